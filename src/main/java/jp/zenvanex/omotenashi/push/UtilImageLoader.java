/*
 * Downloads one image over HTTP and decodes it to a Bitmap, either synchronously through
 * getBitmapFromURL or on a private single-thread executor through loadAsync. loadAsync wraps a
 * LoadCallable in a FutureTask. The task's done hook reads the finished result and hands it to the
 * constructor's callback on the main looper, so the callback always runs on the main thread.
 */
package jp.zenvanex.omotenashi.push;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import jp.zenvanex.omotenashi.core.OmoteLog;

class UtilImageLoader {
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    final CyPushImageLoaderCallback _callback;

    public UtilImageLoader(CyPushImageLoaderCallback cyPushImageLoaderCallback) {
        _callback = cyPushImageLoaderCallback;
    }

    /**
     * Returns null when the URL is malformed or the connection fails. BitmapFactory also returns
     * null for data it cannot decode, so callers must handle null either way.
     */
    public static Bitmap getBitmapFromURL(final String imageUrlStr) {
        try {
            final URL imageUrl = new URL(imageUrlStr);
            final HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setDoInput(true);
            connection.connect();

            try (InputStream stream = connection.getInputStream()) {
                return BitmapFactory.decodeStream(stream);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            OmoteLog.w("Invalid image URL: %s", imageUrlStr);
            return null;
        }
    }

    /**
     * Only the first URL is loaded. Calling with no arguments throws
     * ArrayIndexOutOfBoundsException here, before anything is queued.
     */
    public void loadAsync(final String... imageUrlArr) {
        final Callable<Bitmap> load = new LoadCallable(imageUrlArr);

        final FutureTask<Bitmap> task = new FutureTask<Bitmap>(load) {
            @Override
            public void done() {
                // A null callback still runs the download, but the result is discarded.
                if (_callback != null) {
                    try {
                        final Bitmap bitmap = get();
                        // The bitmap may be null and is delivered as is.
                        new Handler(Looper.getMainLooper()).post(() -> _callback.callback(bitmap));
                    } catch (ExecutionException e) {
                        OmoteLog.w("load bitmap(ASync) has unknown exception: %s", e.getMessage());
                    } catch (InterruptedException e) {
                        OmoteLog.w(" load bitmap(ASync) was interrupted: %s", e.getMessage());
                    }
                }
            }
        };

        executorService.execute(task);
        // shutdown lets the queued task finish but refuses later tasks, so each loader instance
        // serves a single loadAsync call.
        executorService.shutdown();
    }

    public interface CyPushImageLoaderCallback {
        void callback(Bitmap bitmap);
    }

    private static class LoadCallable implements Callable<Bitmap> {
        final String imageUrl;

        LoadCallable(String... imageUrlArr) {
            this.imageUrl = imageUrlArr[0];
        }

        @Override
        public Bitmap call() {
            return getBitmapFromURL(imageUrl);
        }
    }
}
