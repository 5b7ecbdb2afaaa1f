/*
 * Fetches an image over HTTP and reports back to a single DownloadListener. Each download call
 * runs on its own new thread: fetch buffers the whole response body in memory, then BitmapFactory
 * decodes it. Progress percentages, the decoded Bitmap and any DownloadError are all posted
 * through a Handler on the main looper, so listener callbacks run on the main thread in the order
 * they were posted. writeToFile is static and independent of any download: it compresses a Bitmap
 * into a file synchronously on the caller's thread and calls its SaveListener directly, with no
 * thread hop.
 */
package com.quasavia.uhdwallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an image on a worker thread. Progress, the decoded Bitmap and errors are delivered on
 * the main thread, since the listeners touch views and dialogs.
 */
public class ImageDownloader {
    /**
     * Error codes: the image could not be fetched, could not be decoded, the target file exists,
     * or the target could not be written.
     */
    private static final int ERROR_FETCH = 1;
    private static final int ERROR_DECODE = -1;
    private static final int ERROR_EXISTS = 2;
    private static final int ERROR_WRITE = 3;

    /**
     * Shared by every download started from this instance, so callbacks from overlapping downloads
     * arrive interleaved on the same listener.
     */
    private final DownloadListener listener;
    /**
     * Created with the object and bound to the main looper; posting to it is the only way the
     * worker threads reach the listener.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface DownloadListener {
        void onProgress(int progress);

        void onDownloaded(Bitmap bitmap);

        void onError(DownloadError error);
    }

    public interface SaveListener {
        void onSaved();

        void onError(DownloadError error);
    }

    /**
     * Pairs an int code, read through getCode, with a human-readable message; toString returns the
     * message, so string concatenation or display of the error shows the text.
     */
    public static class DownloadError {
        private final int code;
        private final String message;

        public DownloadError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            return message;
        }
    }

    public ImageDownloader(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Downloads url and decodes it. With showProgress the percentage read so far is reported
     * while the body arrives.
     */
    public void download(final String url, final boolean showProgress) {
        // Every call starts a separate thread and nothing can cancel it, so two calls download in
        // parallel and both report to the listener.
        new Thread() {
            @Override
            public void run() {
                byte[] data;
                try {
                    // Any IOException, including the one fetch throws for a non-200 status, ends
                    // the download with ERROR_FETCH and skips decoding.
                    data = fetch(url, showProgress);
                } catch (IOException e) {
                    fail(new DownloadError(ERROR_FETCH, "Could not download " + url + ": " + e.getMessage()));
                    return;
                }
                Bitmap bitmap = null;
                try {
                    // decodeByteArray returns null for bytes it cannot decode; an OutOfMemoryError
                    // on a very large image is caught and also leaves bitmap null, so both cases
                    // become ERROR_DECODE.
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                if (bitmap == null) {
                    fail(new DownloadError(ERROR_DECODE, "Could not decode " + url));
                    return;
                }
                // Copied into a final local so the anonymous Runnable can capture it.
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDownloaded(result);
                    }
                });
            }
        }.start();
    }

    /**
     * Returns the whole body as one array; any status other than 200 becomes an IOException whose
     * message carries the code, and disconnect in finally runs whether the read succeeds or
     * throws.
     */
    private byte[] fetch(String url, boolean showProgress) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // getContentLength returns -1 when the length is unknown; the buffer then starts at
            // 8192 bytes and no progress is reported, because of the length > 0 check.
            int length = connection.getContentLength();
            InputStream in = connection.getInputStream();
            // Presizes the buffer to the declared length, but never below 8192 bytes.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(length, 8192));
            byte[] buffer = new byte[8192];
            int read;
            int lastPercent = -1;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                if (showProgress && length > 0) {
                    // The multiplication is done in long to avoid int overflow, since 100 * size
                    // passes Integer.MAX_VALUE beyond about 21 MB; for example, 50000 bytes read
                    // of 200000 gives 100 * 50000 / 200000 = 25.
                    final int percent = (int) (100L * out.size() / length);
                    // Posts only when the whole-number percentage changes, so at most about 101
                    // callbacks are sent no matter how many chunks arrive.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(percent);
                            }
                        });
                    }
                }
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private void fail(final DownloadError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /**
     * Compresses bitmap into file at full quality. An existing file is kept unless overwrite is
     * set.
     */
    public static void writeToFile(File file, Bitmap bitmap, SaveListener saveListener, Bitmap.CompressFormat format, boolean overwrite) {
        // When the file exists and overwrite is false, the call reports ERROR_EXISTS and leaves
        // the file untouched.
        if (file.exists() && !overwrite) {
            saveListener.onError(new DownloadError(ERROR_EXISTS, "File already exists: " + file));
            return;
        }
        try {
            // Opening the stream truncates an existing file; the inner finally closes it even if
            // compress throws.
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Quality 100 is the top of compress's 0 to 100 range; lossless formats such as
                // PNG ignore it.
                bitmap.compress(format, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException | SecurityException e) {
            // SecurityException covers denied file access; like an IOException, it becomes
            // ERROR_WRITE and onSaved is not called.
            saveListener.onError(new DownloadError(ERROR_WRITE, "Cannot write " + file + ": " + e.getMessage()));
            return;
        }
        // Reached only after the stream has closed without an exception; runs on the caller's
        // thread.
        saveListener.onSaved();
    }
}
