/*
 * Wraps a Runnable as a BackgroundTask whose doInBackground just runs it and returns null; the
 * listener goes to the superclass.
 */
package app.chat;

class RunnableAsyncTask extends BackgroundTask<Void, Void, Void> {
    final Runnable runnable;

    RunnableAsyncTask(BackgroundTask.FeedListener chainer, Runnable runnable) {
        super(chainer);
        this.runnable = runnable;
    }

    @Override
    protected Void doInBackground(Void... params) {
        runnable.run();
        return null;
    }
}
