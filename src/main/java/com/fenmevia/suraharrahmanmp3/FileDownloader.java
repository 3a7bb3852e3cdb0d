/*
 * Runs a serial download queue on the IntentService worker thread, while cancel requests are also
 * seen on the main thread as they arrive. onStartCommand records each cancel in cancelRequests
 * before the intent is queued. download polls isCancelled before connecting, between reads and
 * after closing the streams, so it can stop a transfer already under way. Every outcome goes
 * through resultIntent, which copies the request's extras so a receiver can match a broadcast to
 * its request.
 */
package com.fenmevia.suraharrahmanmp3;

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
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads ...extra.FROM_URI over HTTP to ...extra.TO_PATH, one request at a time. The body goes
 * to TO_PATH + ".part" and is renamed to TO_PATH when complete. Results go out through
 * LocalBroadcastManager as ...FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE), each carrying all of the
 * request's extras. A response outside 2xx or with a content type listed in
 * ...extra.UNACCEPTABLE_MIME_TYPES is an ERROR. With OVERWRITE false, a file already at TO_PATH
 * is reported DOWNLOADED without fetching it again.
 *
 * ...FileDownloader.action.CANCEL is taken in onStartCommand, so it reaches the download that is
 * running: every download of FROM_URI requested at or before the cancel's TIMESTAMP ends as
 * CANCELLED. The mark is dropped when the cancel's own turn in the queue comes.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.fenmevia.suraharrahmanmp3.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.fenmevia.suraharrahmanmp3.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.fenmevia.suraharrahmanmp3.extra.TIMESTAMP";
    private static final int BUFFER_SIZE = 8192;
    /**
     * Progress broadcasts are throttled to at most one per half second. The first chunk always
     * triggers one, because lastProgressTime starts at 0.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Source → TIMESTAMP of the latest cancel for it.
     */
    private final ConcurrentHashMap<String, Long> cancelRequests = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null) {
                // A cancel without TIMESTAMP is stored as Long.MAX_VALUE, which stops every
                // download of that source until the entry is removed. put replaces an older mark,
                // so the latest cancel wins.
                cancelRequests.put(from, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
            }
        }
        // Passing the cancel on to super queues it too, and that queued turn is what clears the
        // mark in onHandleIntent.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download requested before this cancel has had its turn by now
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null) {
                // The two-argument remove deletes the entry only if it still holds this cancel's
                // timestamp. A newer cancel for the same source, recorded meanwhile, stays in
                // force.
                cancelRequests.remove(from, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
            }
            return;
        }
        download(intent);
    }

    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancelRequests.get(from);
        // Example: a cancel stamped 1000 stops a request stamped 900 or 1000, but not one stamped
        // 1100, which was made after it.
        return (cancelTime != null && cancelTime >= timestamp);
    }

    private void download(Intent request) {
        String from = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.TO_PATH");
        // A request without TIMESTAMP reads as 0, so any recorded cancel for its source stops it.
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (from == null || from.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, "Nothing to download");
            return;
        }
        // Checked before the existing-file shortcut and any network work, so a cancelled request
        // reports CANCELLED even when the file is present.
        if (isCancelled(from, timestamp)) {
            broadcast("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.CANCELLED", request);
            return;
        }
        File toFile = new File(toPath);
        if (!request.getBooleanExtra("com.fenmevia.suraharrahmanmp3.extra.OVERWRITE", false)
                && toFile.exists()) {
            broadcast("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.DOWNLOADED", request);
            return;
        }

        broadcast("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.DOWNLOADING", request);

        // Writing to a side file keeps this downloader's partial body from appearing at toPath.
        // The exists() check above therefore sees only its finished downloads.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A non-HTTP URL makes this cast fail. The ClassCastException is caught below and
            // reported as an ERROR.
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                broadcastError(request, "HTTP " + responseCode + " " + connection.getResponseMessage()
                        + ": " + from);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra(
                    "com.fenmevia.suraharrahmanmp3.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and case is ignored before comparing, so "text/html;
                // charset=utf-8" matches a listed "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        broadcastError(request, "Unacceptable content type " + contentType + ": " + from);
                        return;
                    }
                }
            }

            // 0 when the server does not say, as the service reads a missing TOTAL_BYTES
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before writing each chunk, so a cancel stops the copy within one
                    // buffer read, and the chunk already read is discarded.
                    if (isCancelled(from, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        broadcastProgress(request, progressBytes, totalBytes);
                    }
                }
            } finally {
                // Both streams are closed even when reading or writing throws, before the part
                // file is renamed or deleted.
                out.close();
                in.close();
            }

            // Checked once more because a cancel can arrive after the last read. A finished body
            // is then still discarded.
            if (cancelled || isCancelled(from, timestamp)) {
                partFile.delete();
                broadcast("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.CANCELLED", request);
                return;
            }
            // renameTo returns false instead of throwing, so a failure is turned into an ERROR and
            // the part file is removed.
            if (!partFile.renameTo(toFile)) {
                partFile.delete();
                broadcastError(request, "Unable to write " + toPath);
                return;
            }
            // A final progress report with the full count, since throttling may have skipped the
            // last chunk's update. It always precedes DOWNLOADED.
            broadcastProgress(request, progressBytes, totalBytes);
            broadcast("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.DOWNLOADED", request);

        } catch (IOException | ClassCastException e) {
            // Any I/O failure, including timeouts and the failed cast, removes the partial file
            // and reports the exception's text.
            partFile.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = resultIntent("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = resultIntent("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent(action, request));
    }

    private static Intent resultIntent(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request extras carries FROM_URI, TO_PATH and TIMESTAMP into every result.
        // Extras added afterwards override request extras of the same name.
        intent.putExtras(request);
        return (intent);
    }
}
