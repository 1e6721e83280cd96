/*
 * Sends requests on one background thread: schedule waits the given seconds, then POSTs the body
 * with the headers over HttpURLConnection and calls back with the status and body, or with the
 * IOException when no answer came.
 */
package jp.zenvanex.omotenashi.core;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class ApiExecutor {
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * One daemon thread named omotenashi-api runs every task, so requests never overlap and each
     * waits for the one before it; being a daemon, it does not keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "omotenashi-api");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Either the status and body are set with a null error, or the error is set with status 0 and
     * a null body.
     */
    interface Callback {
        void onComplete(int statusCode, String responseBody, Exception error);
    }

    static class Task implements Runnable {
        private final Map<String, String> headers;
        private final Uri uri;
        private final byte[] body;
        private final Callback callback;

        Task(Map<String, String> headers, Uri uri, byte[] body, Callback callback) {
            this.headers = headers;
            this.uri = uri;
            this.body = body;
            this.callback = callback;
        }

        /**
         * Runs on the executor thread; the callback is called there too, once, after the
         * connection is closed.
         */
        @Override
        public void run() {
            int statusCode;
            String responseBody;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                try {
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setDoOutput(true);
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        // Headers with a null value are left out, so only set values reach the
                        // server.
                        if (header.getValue() != null) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                    statusCode = connection.getResponseCode();
                    // HttpURLConnection throws from getInputStream on a 4xx or 5xx answer, so
                    // those bodies come from the error stream, which may be null and then gives an
                    // empty body.
                    InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                    responseBody = in == null ? "" : read(in);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // Any IOException, including a 30-second connect or read timeout, reports status 0
                // and no body, which ApiResponse counts as retryable.
                callback.onComplete(0, null, e);
                return;
            }
            callback.onComplete(statusCode, responseBody, null);
        }

        private static String read(InputStream in) throws IOException {
            try (InputStream stream = in) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                // Reads until the end of the stream; each chunk holds up to 4096 bytes.
                while ((n = stream.read(chunk)) > 0) {
                    buffer.write(chunk, 0, n);
                }
                // Decoded as UTF-8 whatever charset the server names.
                return buffer.toString(StandardCharsets.UTF_8.name());
            }
        }
    }

    /**
     * The delay counts from this call; 0 runs the task as soon as the thread is free.
     */
    void schedule(int seconds, Task task) {
        executor.schedule(task, seconds, TimeUnit.SECONDS);
    }
}
