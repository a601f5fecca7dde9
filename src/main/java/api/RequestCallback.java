package api;

import app.response.BaseResponse;
import app.response.ErrorResponse;

/**
 * Reports one request to the server. parseResponse runs on the request's background thread; the
 * other methods run on the main thread. status is the HTTP status, or -1 when the server could not
 * be reached.
 */
public interface RequestCallback {

    default void onStart(int requestCode, String url) {
    }

    default BaseResponse parseResponse(int requestCode, String url, String body) {
        return null;
    }

    default void onSuccess(int requestCode, String url, BaseResponse response) {
    }

    default void onFailure(int requestCode, int status, ErrorResponse error) {
    }

    default void onCancel(int requestCode, String url) {
    }
}
