package tasks;

/**
 * A named job of the location library run off the caller's thread by TaskExecutor, with the
 * parameters it was made with. timeout (ms, 0 = none) is how long it may run before the executor
 * interrupts it.
 */
public abstract class BackgroundTask<T> implements Runnable {
    public final T[] params;
    public long timeout = 0;
    private String name = getClass().getSimpleName();

    @SafeVarargs
    public BackgroundTask(T... params) {
        this.params = params;
    }

    public abstract void doInBackground();

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    @Override
    public final void run() {
        Thread.currentThread().setName(name);
        doInBackground();
    }
}
