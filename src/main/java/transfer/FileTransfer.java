package transfer;

/**
 * File transfers between members. ChannelListener.onFileReceived hands on a FileInfo; no part of
 * the app sends one yet.
 */
public class FileTransfer {

    /** A file received from a member. */
    public static class FileInfo {
    }
}
