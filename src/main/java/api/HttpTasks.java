package api;

import com.lorsatix.mthink.TTTalkApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.response.BaseResponse;
import app.response.ErrorResponse;
import logging.Logger;

/**
 * Sends requests to the server on background threads and hands the replies to their callbacks on
 * the main thread.
 */
public class HttpTasks {

    /** Error code for a server that cannot be reached (ErrorResponse: network not available). */
    static final int ERROR_NETWORK = 1002;

    /**
     * One POST request: a JSON body, or a multipart form with one file. A reply with status 200 goes
     * to parseResponse and onSuccess; any other status is read as an ErrorResponse.
     */
    public static class HttpTask implements Runnable {
        private final int requestCode;
        private final String url;
        private final String userId;
        private final String accessKey;
        private final String json;
        private final String[] fields;
        private final File file;
        private final RequestCallback callback;
        private volatile boolean running = true;
        private volatile boolean cancelled = false;
        private volatile HttpURLConnection connection;

        HttpTask(int requestCode, String url, String userId, String accessKey, String json, String[] fields, File file, RequestCallback callback) {
            this.requestCode = requestCode;
            this.url = url;
            this.userId = userId;
            this.accessKey = accessKey;
            this.json = json;
            this.fields = fields;
            this.file = file;
            this.callback = callback;
        }

        HttpTask start() {
            TTTalkApplication.AppExecutor.execute(this);
            return this;
        }

        public boolean isRunning() {
            return running;
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            deliver(false, new Runnable() {
                public void run() {
                    callback.onStart(requestCode, url);
                }
            });
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                connection = c;
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(15000);
                c.setReadTimeout(60000);
                if (userId != null) {
                    c.setRequestProperty("X-User-Id", userId);
                }
                if (accessKey != null) {
                    c.setRequestProperty("X-Access-Key", accessKey);
                }
                if (file == null) {
                    byte[] body = json.getBytes(StandardCharsets.UTF_8);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    // No streaming mode here: the JDK's HttpURLConnection then drops the body of a 401 reply.
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body);
                    }
                } else {
                    writeMultipart(c);
                }
                final int status;
                String reply;
                try {
                    status = c.getResponseCode();
                    try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                        reply = in == null ? "" : readAll(in);
                    }
                } finally {
                    c.disconnect();
                }
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                if (status == HttpURLConnection.HTTP_OK) {
                    final BaseResponse response = callback.parseResponse(requestCode, url, reply);
                    deliver(true, new Runnable() {
                        public void run() {
                            callback.onSuccess(requestCode, url, response);
                        }
                    });
                } else {
                    fail(status, new ErrorResponse().parse(reply));
                }
            } catch (IOException e) {
                if (cancelled) {
                    deliver(true, new Runnable() {
                        public void run() {
                            callback.onCancel(requestCode, url);
                        }
                    });
                } else {
                    Logger.error("HttpTask", "run - " + url + " Exception=" + e.getMessage(), e);
                    fail(-1, new ErrorResponse(ERROR_NETWORK));
                }
            }
        }

        private void fail(final int status, final ErrorResponse error) {
            deliver(true, new Runnable() {
                public void run() {
                    callback.onFailure(requestCode, status, error);
                }
            });
        }

        private void deliver(final boolean last, final Runnable runnable) {
            TTTalkApplication.MainHandler.post(new Runnable() {
                public void run() {
                    if (last) {
                        running = false;
                    }
                    runnable.run();
                }
            });
        }

        /** Writes the fields and the file as multipart/form-data, reporting progress in percent. */
        private void writeMultipart(HttpURLConnection c) throws IOException {
            String boundary = "----" + Long.toHexString(System.nanoTime());
            StringBuilder head = new StringBuilder();
            for (int i = 0; i + 1 < fields.length; i += 2) {
                if (fields[i + 1] == null) {
                    continue;
                }
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                        .append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
            }
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            byte[] headBytes = head.toString().getBytes(StandardCharsets.UTF_8);
            byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
            long size = file.length();
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            c.setFixedLengthStreamingMode(headBytes.length + size + tailBytes.length);
            HttpCallback progress = callback instanceof HttpCallback ? (HttpCallback) callback : null;
            try (OutputStream out = c.getOutputStream(); InputStream in = new FileInputStream(file)) {
                out.write(headBytes);
                byte[] buffer = new byte[16384];
                long sent = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    out.write(buffer, 0, n);
                    sent += n;
                    if (progress != null) {
                        progress.onProgress(requestCode, url, sent * 100f / size);
                    }
                }
                out.write(tailBytes);
            }
        }

        private static String readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        }
    }
}
