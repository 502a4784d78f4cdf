package queue;

/**
 * A named job for TaskQueue, holding the arguments it was made with.
 */
public abstract class QueuedTask<T> implements Runnable {
    public final T[] args;
    private String name = getClass().getSimpleName();

    @SafeVarargs
    public QueuedTask(T... args) {
        this.args = args;
    }

    public abstract void execute();

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    @Override
    public final void run() {
        execute();
    }
}
