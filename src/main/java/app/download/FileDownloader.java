/*
 * Downloads one URL straight into a file the caller chooses, reusing the client and credential
 * handling of WebDownloader. download records the target file and its parent folder, then enqueues
 * the request with this object as callback. onResponse later runs on an OkHttp thread and writes
 * the file there. Progress reaches the listener as onProgressStart, repeated onProgress,
 * onProgressEnd and then onComplete; any failure ends in onError instead. Unlike the parent, the
 * written file is kept after completion.
 */
package app.download;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.remote.ViewUtils;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

// ===============================================================================================================
// Class: FileDownloader
// ===============================================================================================================

public class FileDownloader extends WebDownloader {

    /**
     * These four fields are set by download and read by onResponse, so download must run before
     * its response arrives.
     */
    private String directoryPath = "";
    private String filePath2 = "";
    private File directory;
    private File targetFile;

    public FileDownloader() {
    }

    public FileDownloader(String user, String password, boolean anonymous) {
        super(user, password, anonymous);
    }

    /**
     * Returns false after telling the listener when the client cannot be built or the request
     * cannot be queued. True only means the request was enqueued; the outcome comes later through
     * the listener.
     */
    public boolean download(String url, String file, DownloadListener listener) {
        boolean ret = true;

        this.listener = listener;

        directoryPath = "";
        filePath2 = "";

        // A different host, user, password or anonymous flag than the previous request drops the
        // old client, so createClient builds one with the current credentials.
        if(configChanged(url) == true)
            reset();

        if (!createClient()) {
            if (this.listener != null)
                this.listener.onError("error");
            ret = false;
            return ret;
        }

        try {
            this.listener = listener;
            filePath2 = file;
            directoryPath = ViewUtils.parentPath(file);
            directory = new File(directoryPath);
            targetFile = new File(filePath2);
            final Request request = new Request.Builder().url(url).build();
            call = request;
            client.newCall(request).enqueue(this);
        } catch (Exception ex) {
            // silent
            if (this.listener != null)
                this.listener.onError("error");
            ret = false;
        }

        return ret;
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if(!response.isSuccessful()) {
                response.close();
                if (this.listener != null)
                    this.listener.onError("error");
                return;
            }
            // The folder is created and any old file removed first, so the download starts from an
            // empty file. If createNewFile fails, onError is reported and the body is never read.
            if(!directory.exists())
                directory.mkdirs();
            if(targetFile.exists())
                targetFile.delete();
            try {
                targetFile.createNewFile();
            } catch (IOException ex) {
                // silent
                if (this.listener != null)
                    this.listener.onError("error");
                return;
            }

            if(response.body() != null) {
                try (InputStream input = response.body().byteStream();
                     FileOutputStream output = new FileOutputStream(targetFile);
                     BufferedOutputStream bufferedOutput = new BufferedOutputStream(output)) {

                    // contentLength is -1 when the server sends no length, and that value is
                    // passed on as the total.
                    final long fileSize = response.body().contentLength();

                    if(listener != null)
                        listener.onProgressStart(0, fileSize);

                    // Read and write data to the file in chunks
                    byte[] buffer = new byte[16384];
                    int bytesRead;
                    long writtenBytes = 0;

                    // Progress is cumulative. If every read fills the buffer, a 40000-byte body
                    // reports 16384, 32768 and then 40000. Nothing in this loop checks for
                    // cancellation; it stops only at end of stream or on an exception.
                    while ((bytesRead = input.read(buffer, 0, 16384)) != -1) {
                        writtenBytes += bytesRead;
                        bufferedOutput.write(buffer, 0, bytesRead);
                        if(listener != null)
                            listener.onProgress(writtenBytes, fileSize);
                    }

                    // Ensure all data is written to the file
                    bufferedOutput.flush();

                    if(listener != null)
                        listener.onProgressEnd(writtenBytes, fileSize);

                    if (listener != null)
                        listener.onComplete();

                } catch (Exception e) {
                    // silent
                    if (this.listener != null)
                        this.listener.onError("error");
                }
            } else {
                // A response without a body is reported as an error, and the empty file just
                // created stays in place.
                try {
                    if (this.listener != null)
                        this.listener.onError("error");
                } catch (Exception e) {
                    // silent
                }
            }

        } catch(Exception ex) {
            // silent
            if (this.listener != null)
                this.listener.onError("error");
        }
    }

}
