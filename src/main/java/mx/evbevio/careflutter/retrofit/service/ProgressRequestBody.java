/*
 * OkHttp request body that streams a file in 1024-byte chunks and reports the running byte count
 * to a listener. writeTo runs on the caller's thread. Each chunk posts a ProgressUpdater to the
 * Android main looper, so listener calls arrive later on the main thread, in order.
 */
package mx.evbevio.careflutter.retrofit.service;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

public class ProgressRequestBody extends RequestBody {

    private File mFile;
    private UploadCallbacks mListener;
    private MediaType mediaType;

    public interface UploadCallbacks {
        void onProgressUpdate(long uploaded, long total);
    }

    public ProgressRequestBody(File file, UploadCallbacks listener, MediaType mediaType) {
        this.mFile = file;
        this.mListener = listener;
        this.mediaType = mediaType;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before streaming and used as the total in every update.
        long fileLength = mFile.length();

        byte[] buffer = new byte[1024];
        FileInputStream in = new FileInputStream(mFile);

        try {
            Handler handler = new Handler(Looper.getMainLooper());
            long uploaded = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                uploaded += read;
                // Posted before the chunk is written, so the listener may see a count slightly
                // ahead of the sink. A 2500-byte file gives updates of 1024, 2048 and 2500.
                handler.post(new ProgressUpdater(uploaded, fileLength));
                sink.write(buffer, 0, read);
            }
        } finally {
            // Closes the file even when a sink write throws.
            in.close();
        }
    }

    private class ProgressUpdater implements Runnable {
        private Long mUploaded;
        private Long mTotal;

        public ProgressUpdater(Long uploaded, Long total) {
            mUploaded = uploaded;
            mTotal = total;
        }

        @Override
        public void run() {
            try {
                // Listener exceptions are printed and caught so they don't escape into the main
                // looper.
                if(mUploaded != null && mTotal != null)
                    mListener.onProgressUpdate(mUploaded, mTotal);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }}
