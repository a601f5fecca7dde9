package api;

/**
 * Reports an upload: a request that also tells, from its background thread, how much of the file
 * has been sent, in percent.
 */
public interface HttpCallback extends RequestCallback {

    default void onProgress(int requestCode, String url, float percent) {
    }
}
