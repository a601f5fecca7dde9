package app.chat;

import com.lorsatix.mthink.TTTalkApplication;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and onPostExecute on the main thread. A task joins the
 * FeedListener it is built with, which can cancel all of its running tasks at once.
 */
public abstract class BackgroundTask<P, Pr, R> {

    /** The group of tasks that one screen runs; cancelAll stops their results from arriving. */
    public static class FeedListener {
        private final Set<BackgroundTask<?, ?, ?>> tasks = new HashSet<>();

        synchronized void add(BackgroundTask<?, ?, ?> task) {
            tasks.add(task);
        }

        synchronized void remove(BackgroundTask<?, ?, ?> task) {
            tasks.remove(task);
        }

        public synchronized void cancelAll() {
            for (BackgroundTask<?, ?, ?> task : tasks) {
                task.cancel();
            }
            tasks.clear();
        }
    }

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final FeedListener listener;
    private volatile boolean cancelled = false;

    public BackgroundTask(FeedListener listener) {
        this.listener = listener;
    }

    public static BackgroundTask<Void, Void, Void> execute(Runnable runnable) {
        return new RunnableAsyncTask(null, runnable).execute((Void[]) null);
    }

    protected abstract R doInBackground(P... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(R result) {
    }

    @SafeVarargs
    public final BackgroundTask<P, Pr, R> execute(final P... params) {
        if (listener != null) {
            listener.add(this);
        }
        onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final R result = doInBackground(params);
                TTTalkApplication.MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(result);
                    }
                });
            }
        });
        return this;
    }

    /** Same as execute for a task that takes no parameters. */
    public BackgroundTask<P, Pr, R> start() {
        return execute((P[]) null);
    }

    /** Runs the task at once on the calling thread. */
    public void run() {
        onPreExecute();
        finish(doInBackground((P[]) null));
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    private void finish(R result) {
        if (listener != null) {
            listener.remove(this);
        }
        if (!cancelled) {
            onPostExecute(result);
        }
    }
}
