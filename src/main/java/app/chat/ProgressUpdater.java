/*
 * Runs on the main thread to record one upload's progress value in the handler's shared array and
 * report the summed percentage to the sender's listeners.
 */
package app.chat;

/**
* 진행상태 업데이트 처리
*/
class ProgressUpdater implements Runnable {
    final AttachmentSendHandler handler;
    final int index;
    final float value;

    ProgressUpdater(AttachmentSendHandler handler, int index, float value) {
        this.handler = handler;
        this.index = index;
        this.value = value;
    }

    @Override
    public void run() {
        // The array is written and summed under the listeners lock, the same lock the listener
        // loop uses.
        synchronized (handler.sender.listeners) {
            float[] progress = handler.progress;

            progress[index] = value;

            float count = 0;

            for (float p : progress) {
                count += p;
            }

            // The sum is divided by total and scaled by 100. With two attachments, total is 200,
            // and slots of 100 and 50 give 150 / 200 * 100 = 75.
            int percent = (int) (count / handler.total * 100);

            for (FeedPostSender.FeedPostListener listener : handler.sender.listeners) {
                listener.onProgress(handler.feed, percent);
            }
        }
    }
}
