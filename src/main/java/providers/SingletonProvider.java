package providers;

import com.google.firebase.inject.Provider;

/**
 * A {@link Provider} decorator that memoizes the first invocation's result and
 * returns the same instance on every subsequent call.
 *
 * <p>Use via {@link #wrap(Provider)} to avoid double-wrapping an instance that is
 * already scoped.
 */
public final class SingletonProvider<T> implements Provider<T> {

    /** Sentinel that distinguishes "not yet invoked" from "creator returned null". */
    public static final Object UNINITIALIZED = new Object();

    /**
     * Cached value, read and written with double-checked locking.
     */
    public volatile Object instance = UNINITIALIZED;

    /**
     * Creator delegate. Cleared after the first invocation.
     */
    public volatile Provider<T> provider;

    public SingletonProvider(Provider<T> provider) {
        this.provider = provider;
    }

    /**
     * Wraps {@code provider} so its first invocation result is memoized. Returns
     * {@code provider} unchanged if it is already a {@link SingletonProvider}.
     */
    public static <P extends Provider<T>, T> Provider<T> wrap(P provider) {
        if (provider instanceof SingletonProvider) {
            return provider;
        }
        return new SingletonProvider<T>(provider);
    }

    /**
     * Returns {@code value}, throwing {@link IllegalStateException} if the slot was already
     * resolved to a different instance, which indicates a circular creator dependency.
     */
    public static Object checkRecursion(Object current, Object value) {
        // The comparison is by identity, so an equal but distinct object still counts as a
        // different result.
        if (current != UNINITIALIZED && current != value) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning different results: "
                            + current + " & " + value + ". This is likely due to a circular dependency.");
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final T get() {
        // The volatile field is read once without locking. After initialization every call returns
        // on this path.
        Object current = instance;
        if (current == UNINITIALIZED) {
            synchronized (this) {
                current = instance;
                if (current == UNINITIALIZED) {
                    // A creator that calls get() again on this thread re-enters the monitor. If that
                    // inner call stores a value first, checkRecursion rejects a different outer
                    // result.
                    current = provider.get();
                    checkRecursion(instance, current);
                    instance = current;
                    // Clearing the creator lets it be garbage collected. provider is only read
                    // while instance is UNINITIALIZED, and instance is set first, so it is never
                    // dereferenced as null here.
                    provider = null;
                }
            }
        }
        return (T) current;
    }
}
