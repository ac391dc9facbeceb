/*
 * Download requests run one at a time on the IntentService worker thread, in arrival order. A
 * cancel request is recorded in onStartCommand on the main thread, so a running copy loop can see
 * it, and is dropped again when it reaches onHandleIntent. A download checks the target file and
 * the cancel set, announces DOWNLOADING, checks the HTTP status and content type, then copies the
 * body. During the copy it polls the cancel set once per buffer and sends PROGRESS. It finishes
 * with an ERROR, CANCELLED or DOWNLOADED broadcast.
 */
package com.solrovio.lagudennycaknanlosdol;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * FileDownloader fetches FROM_URI over HTTP into TO_PATH, one request at a
 * time. A failed or cancelled download leaves no file behind.
 * </p><p>
 * Results are reported with local broadcasts-
 * {@link LocalBroadcastManager}- each carrying the request's extras.
 * </p>
 */
public class FileDownloader extends IntentService {

    /**
     * Only the action of an incoming intent tells a cancel request from a download request; any
     * other action is treated as a download.
     */
    private static final String ACTION_CANCEL = "com.solrovio.lagudennycaknanlosdol.FileDownloader.action.CANCEL";

    /**
     * URIs asked to be cancelled. Every download of such a URI queued before the cancel request
     * stops; the request itself clears the URI once it is handled, so later downloads run.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Set in onCreate, before any intent is delivered, and used from the worker thread for every
     * broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is marked here, on the main thread, because onHandleIntent runs queued intents
        // one at a time and would not reach it until the running download finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI");
            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        // Passing the cancel intent on to super queues it like any other, so it reaches
        // onHandleIntent after the downloads ahead of it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request only needs this URI; the remaining extras are read for downloads alone.
        String fromUri = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(fromUri);
            return;
        }

        String toPath = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.solrovio.lagudennycaknanlosdol.extra.ACCEPT_HEADER");
        // Defaults to false, so a request without the extra fails when the file is already there.
        boolean overwrite = intent.getBooleanExtra("com.solrovio.lagudennycaknanlosdol.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.solrovio.lagudennycaknanlosdol.extra.UNACCEPTABLE_MIME_TYPES");

        File file = new File(toPath);
        if (!overwrite && file.exists()) {
            // The file there is not ours, so it is left alone.
            broadcastError(intent, "File already exists: " + toPath);
            return;
        }
        // A cancel that arrived before this download started ends it here, with no connection
        // opened and no file touched.
        if (cancelledUris.contains(fromUri)) {
            broadcast("com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.CANCELLED", intent);
            return;
        }
        broadcast("com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.DOWNLOADING", intent);

        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Sends the request and waits for the status line. Any status other than 200,
            // including redirects the connection did not follow, is reported as an error.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            // The check is skipped when the server sends no Content-Type or the request lists no
            // types to reject. Matching ignores case.
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters such as "; charset=utf-8" are not part of the type.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        broadcastError(intent, "Unacceptable content type: " + contentType);
                        return;
                    }
                }
            }

            // This is -1 when the length is unknown. Example: 5,000,000 bytes gives a step of
            // 50,000, so about 100 PROGRESS broadcasts. Under 100 bytes the step is 0, so every
            // read reports.
            long totalBytes = connection.getContentLengthLong();
            // Progress is reported about once per percent, or every 64 KiB when the size is unknown.
            long step = totalBytes > 0 ? totalBytes / 100 : 64 * 1024;
            long progressBytes = 0;
            long reportedBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Cancel is seen only between reads; a read blocked on the network delays it.
                    if (cancelledUris.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Measuring from the last report, not the last read, means a run of small
                    // reads still triggers a report once they add up to a step.
                    if (progressBytes - reportedBytes >= step) {
                        reportedBytes = progressBytes;
                        broadcastProgress(intent, progressBytes, totalBytes);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            broadcastError(intent, e.toString());
            return;
        } finally {
            // This runs on every path out of the try block, including the early returns for a bad
            // status or content type.
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (cancelled) {
            // The output stream has already truncated the file, so with overwrite set an earlier
            // file at this path is removed as well.
            file.delete();
            broadcast("com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.CANCELLED", intent);
        } else {
            broadcast("com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.DOWNLOADED", intent);
        }
    }

    private void broadcastProgress(Intent intent, long progressBytes, long totalBytes) {
        Intent progressIntent = result("com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.PROGRESS", intent);
        progressIntent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.PROGRESS_BYTES", progressBytes);
        // TOTAL_BYTES carries -1 when the server sent no length, so receivers cannot always
        // compute a percentage.
        progressIntent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    private void broadcastError(Intent intent, String message) {
        Intent errorIntent = result("com.solrovio.lagudennycaknanlosdol.FileDownloader.broadcast.ERROR", intent);
        errorIntent.putExtra("com.solrovio.lagudennycaknanlosdol.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcast(String action, Intent intent) {
        broadcastManager.sendBroadcast(result(action, intent));
    }

    /**
     * The result carries every extra of the request, so a receiver can match it to its download by
     * FROM_URI or TO_PATH. The default category is added to the intent as well.
     */
    private static Intent result(String action, Intent intent) {
        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent.getExtras());
        return resultIntent;
    }
}
