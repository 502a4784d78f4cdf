package app.task;

/**
 * The thread one LooperTask runs on; it ends when the task's background part has run.
 */
public final class TaskThread extends Thread {
    public final LooperTask task;

    public TaskThread(LooperTask task, String name) {
        super(name);
        this.task = task;
    }

    @Override
    public void run() {
        task.execute();
    }
}
