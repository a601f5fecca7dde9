package api;

import android.util.JsonReader;

import app.response.BaseResponse;
import app.response.ErrorResponse;

/**
 * Reports a request whose reply is read as a stream: parseResponse reads it on the request's
 * background thread; the other methods run on the main thread.
 */
public interface ResponseHandler {

    BaseResponse parseResponse(int requestCode, JsonReader reader);

    default void onSuccess(int requestCode, BaseResponse response) {
    }

    default void onFailure(int requestCode, int status, ErrorResponse error) {
    }
}
