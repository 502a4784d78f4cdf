package tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs BackgroundTasks on a shared pool; a task with a timeout is interrupted when it runs longer.
 */
public final class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();

    public static TaskExecutor getInstance() {
        return instance;
    }

    public void execute(final BackgroundTask<?> task) {
        final Future<?> future = pool.submit(task);
        if (task.timeout > 0) {
            watchdog.schedule(new Runnable() {
                @Override
                public void run() {
                    future.cancel(true);
                }
            }, task.timeout, TimeUnit.MILLISECONDS);
        }
    }
}
