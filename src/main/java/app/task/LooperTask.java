package app.task;

import android.os.Handler;
import android.os.Looper;

/**
 * A job run once on its own TaskThread, AsyncTask-like. Whoever starts it sets params, mainThread
 * (whether the starter is on the main looper's thread) and cancelled under the task's monitor.
 * doInBackground runs on the TaskThread; onPostExecute (or onCancelled once cancelled) runs on the
 * main looper when the starter was on the main thread, otherwise on the TaskThread itself.
 */
public abstract class LooperTask<Params, Progress, Result> {
    public Params[] params;
    public boolean mainThread;
    public boolean cancelled;

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    public void onCancelled() {
    }

    public final synchronized void cancel() {
        cancelled = true;
    }

    public final synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * Called by TaskThread.
     */
    public final void execute() {
        Params[] taskParams;
        boolean onMain;
        synchronized (this) {
            taskParams = params;
            onMain = mainThread;
        }
        final Result result = doInBackground(taskParams);
        Runnable finish = new Runnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    onCancelled();
                } else {
                    onPostExecute(result);
                }
            }
        };
        if (onMain) {
            new Handler(Looper.getMainLooper()).post(finish);
        } else {
            finish.run();
        }
    }
}
