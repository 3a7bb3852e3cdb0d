/*
 * Builds the status-page URL from the stream uri, fetches it on the worker thread and parses it
 * into ShoutcastMetadata. Failures are recorded in errorCode. A task gets either a TaskCallback or
 * a Listener, never both, because each constructor sets only one. onPostExecute first passes the
 * result to the superclass, then tells the listener.
 */
package com.fenmevia.suraharrahmanmp3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast status page, {@code <stream>/7.html}, whose body holds
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * A page it cannot read leaves {@link #isBadHtml()} true and {@link ShoutcastMetadata#empty()} as
 * the result.
 */
public class RemoteTrackInfoTask extends TrackAsyncTask<String, ShoutcastMetadata> {

    /** Told on the main thread: onError(stream uri, code) for a bad page, then onMetadata. */
    public interface Listener {
        void onMetadata(ShoutcastMetadata meta);
        void onError(String uri, int code);
    }

    /** The page is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server answered with an HTTP error, or the page could not be read. */
    static final int ERROR_HTTP = -3;

    private final Listener listener;
    /**
     * Written in doInBackground on the worker thread and read on the main thread, hence volatile.
     */
    private volatile String uri;
    /**
     * 0 means the page was read and parsed; otherwise it holds one of the negative codes above.
     */
    private volatile int errorCode;

    public RemoteTrackInfoTask(TaskCallback callback) {
        super(callback);
        listener = null;
    }

    public RemoteTrackInfoTask(Listener listener) {
        super(null);
        this.listener = listener;
    }

    /**
     * Reports false until doInBackground has set a code, so it only has meaning once the task has
     * finished.
     */
    public boolean isBadHtml() {
        return errorCode != 0;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... params) {
        uri = params[0];
        String url = uri;
        // A stream uri ending in "/" would otherwise give "//7.html"; stripping it leaves exactly
        // one slash before the page name.
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        url += "/7.html";

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(url).openConnection();
            // Shoutcast servers send the audio stream instead of the page to non-browser clients.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode sends the request. Any answer other than 200, such as 404, gives
            // ERROR_HTTP and the empty instance.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_HTTP;
                return ShoutcastMetadata.empty();
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line breaks, so the lines are joined with nothing between
                    // them; the status page is expected on one line.
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            ShoutcastMetadata meta = parse(page.toString());
            if (meta == null) {
                errorCode = ERROR_NOT_STATUS_PAGE;
                return ShoutcastMetadata.empty();
            }
            return meta;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_HTTP;
            return ShoutcastMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // The seven values between <body> and </body> (or the whole page without them); the song
    // title is the rest of the line, commas included. Null when the page is not a status page.
    private static ShoutcastMetadata parse(String page) {
        // The tags are searched in a lower-case copy so that "<BODY>" matches too. The indices
        // found are then used to cut the original page.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        start = start >= 0 ? start + "<body>".length() : 0;
        // The search starts after the body tag, so a "</body>" earlier in the page is not taken as
        // the end.
        int end = lower.indexOf("</body>", start);
        if (end < 0) {
            end = page.length();
        }
        // The limit of 7 keeps commas in the title. For example, "5,1,10,100,8,128,Artist, Song"
        // gives the title "Artist, Song". Fewer than seven fields means the page is not a status
        // page.
        String[] parts = page.substring(start, end).trim().split(",", 7);
        if (parts.length != 7) {
            return null;
        }
        try {
            // Each figure must be a plain integer after trimming. A field such as "128kbps" throws
            // NumberFormatException and gives null.
            return new ShoutcastMetadata(
                    Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()),
                    Integer.parseInt(parts[2].trim()),
                    Integer.parseInt(parts[3].trim()),
                    Integer.parseInt(parts[4].trim()),
                    Integer.parseInt(parts[5].trim()),
                    parts[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata result) {
        super.onPostExecute(result);
        if (listener != null) {
            // onError comes first, and onMetadata is still called afterwards, with the empty
            // instance.
            if (isBadHtml()) {
                listener.onError(uri, errorCode);
            }
            listener.onMetadata(result);
        }
    }
}
