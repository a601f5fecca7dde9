package service.ipc;

import java.io.IOException;

/**
 * Writing a message failed, most often because the buffer is too small.
 */
public class MessageException extends IOException {
    public MessageException(Throwable cause) {
        super(cause);
    }
}
