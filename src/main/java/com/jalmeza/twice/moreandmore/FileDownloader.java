/*
 * Downloads one URL to one path per request intent, on the worker thread, and answers each step by
 * local broadcast. A request first yields DOWNLOADING, then a PROGRESS for each chunk written,
 * then exactly one of DOWNLOADED, ERROR or CANCELLED. Every answer carries FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME from the request through answer, so listeners can match it to the download
 * and cache. The shared cancelled flag is checked before starting and after each read; a partial
 * file left by a cancel or an error is deleted.
 */
package com.jalmeza.twice.moreandmore;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

// Downloads one file for each intent that AudioCacheService.startDownload sends, and reports
// DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED by local broadcast.
public class FileDownloader extends CancellableIntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests without FROM_URI, such as the CANCEL intent, get no answer at all.
        if(intent == null || intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI") == null)
            return; // the CANCEL intent, handled in onStartCommand.
        // Once cancelled, this and every later queued request end as CANCELLED without a
        // DOWNLOADING broadcast.
        if(cancelled) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);

        String toPath = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.TO_PATH");
        // Without OVERWRITE, a file already at the path is kept and answered as downloaded.
        if(!intent.getBooleanExtra("com.jalmeza.twice.moreandmore.extra.OVERWRITE", false) && new File(toPath).exists()) {
            broadcaster.sendBroadcast(downloaded(intent));
            return;
        }
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.jalmeza.twice.moreandmore.extra.ACCEPT_HEADER");
            if(accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status other than 200 goes to the ERROR path, with the code and message as its
            // text.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());

            // A type such as "text/html; charset=utf-8" is compared without its parameters.
            String type = connection.getContentType();
            // The base type is lower-cased before the lookup, so "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg"; list entries must be lower case to match.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.jalmeza.twice.moreandmore.extra.UNACCEPTABLE_MIME_TYPES");
            if(type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable type " + type);

            // The length is -1 when the server gives none, and TOTAL_BYTES then carries -1.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(toPath);
            byte[] buffer = new byte[65536];
            // read returns -1 at the end; with a 64 KiB buffer it does not return 0, so the loop
            // ends only at the end or on a cancel.
            for(int count; (count = in.read(buffer)) > 0; ) {
                // A chunk read after the cancel is not written.
                if(cancelled)
                    break;
                out.write(buffer, 0, count);
                progressBytes += count;
                Intent progress = answer("PROGRESS", intent);
                progress.putExtra("com.jalmeza.twice.moreandmore.extra.PROGRESS_BYTES", progressBytes);
                progress.putExtra("com.jalmeza.twice.moreandmore.extra.TOTAL_BYTES", totalBytes);
                broadcaster.sendBroadcast(progress);
            }
            // Closed before the delete below, so the file is complete or removed, never left open.
            out.close();
            if(cancelled) {
                new File(toPath).delete();
                broadcast("CANCELLED", intent);
                return;
            }
            broadcaster.sendBroadcast(downloaded(intent));
        } catch(IOException e) {
            // A file begun for this download is not kept as audio.
            if(out != null) {
                // When out is null the file was never opened, so there is nothing of this download
                // to delete.
                try { out.close(); } catch(IOException ignored) { }
                new File(toPath).delete();
            }
            Intent error = answer("ERROR", intent);
            // String.valueOf turns an exception with no message into the text "null".
            error.putExtra("com.jalmeza.twice.moreandmore.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcaster.sendBroadcast(error);
        } finally {
            if(connection != null)
                connection.disconnect();
        }
    }

    // Every answer names the download and the cache that it was started for.
    private Intent answer(String what, Intent request) {
        Intent broadcast = new Intent("com.jalmeza.twice.moreandmore.FileDownloader.broadcast." + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI", request.getStringExtra("com.jalmeza.twice.moreandmore.extra.FROM_URI"));
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.TO_PATH", request.getStringExtra("com.jalmeza.twice.moreandmore.extra.TO_PATH"));
        broadcast.putExtra("com.jalmeza.twice.moreandmore.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.jalmeza.twice.moreandmore.extra.AUDIO_CACHE_FILENAME"));
        return broadcast;
    }

    private Intent downloaded(Intent request) {
        Intent downloaded = answer("DOWNLOADED", request);
        downloaded.putExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY", request.getBooleanExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY", false));
        downloaded.putExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY_INTENT", (PendingIntent) request.getParcelableExtra("com.jalmeza.twice.moreandmore.extra.AUTOPLAY_INTENT"));
        return downloaded;
    }

    private void broadcast(String what, Intent request) {
        broadcaster.sendBroadcast(answer(what, request));
    }
}
