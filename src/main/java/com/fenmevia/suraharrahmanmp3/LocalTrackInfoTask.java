/*
 * Reads track tags on a background thread. The TaskCallback constructor hands its callback to the
 * superclass. The MetadataCallback constructor passes null there and delivers the result itself in
 * onPostExecute. doInBackground always releases the retriever. setDataSource is the hook that
 * points the retriever at the source, and it always closes the descriptor, even when setting the
 * source fails.
 */
package com.fenmevia.suraharrahmanmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of an asset track (an AssetFileDescriptor, closed when read) with
 * MediaMetadataRetriever. The result is null when the file cannot be read.
 */
public class LocalTrackInfoTask extends TrackAsyncTask<Object, TrackMetadata> {

    private final MetadataCallback metadataCallback;

    public LocalTrackInfoTask(TaskCallback callback) {
        super(callback);
        metadataCallback = null;
    }

    public LocalTrackInfoTask(MetadataCallback callback) {
        super(null);
        metadataCallback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // params[0] must be the kind of source setDataSource expects. A wrong type or a
            // missing argument throws a RuntimeException, so the result becomes null.
            setDataSource(retriever, params[0]);
            // Each of the three values is null when the file has no such tag.
            return new TrackMetadata(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Points the retriever at the track: here an AssetFileDescriptor. */
    protected void setDataSource(MediaMetadataRetriever retriever, Object source) {
        AssetFileDescriptor fd = (AssetFileDescriptor)source;
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // super runs first, so the superclass callback sees the result before metadataCallback
        // does.
        super.onPostExecute(result);
        if (metadataCallback != null) {
            metadataCallback.onMetadata(result);
        }
    }
}
