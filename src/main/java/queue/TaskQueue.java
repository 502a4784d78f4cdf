package queue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs QueuedTasks one after another on one background thread, in the order they were submitted.
 */
public final class TaskQueue {
    private static final TaskQueue instance = new TaskQueue();

    private final ExecutorService thread = Executors.newSingleThreadExecutor();

    public static TaskQueue getInstance() {
        return instance;
    }

    public void submit(QueuedTask<?> task) {
        thread.execute(task);
    }
}
