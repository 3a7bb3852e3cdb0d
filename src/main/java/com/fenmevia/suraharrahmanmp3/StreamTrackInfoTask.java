/*
 * Changes only how the retriever receives its source. The source is cast to String and passed with
 * an empty header map, the overload that MediaMetadataRetriever uses for network URIs. A source of
 * any other type throws ClassCastException.
 */
package com.fenmevia.suraharrahmanmp3;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * A {@link LocalTrackInfoTask} for a remote file: reads artist, album and year from its URL.
 */
public class StreamTrackInfoTask extends LocalTrackInfoTask {

    public StreamTrackInfoTask(TaskCallback callback) {
        super(callback);
    }

    public StreamTrackInfoTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, Object source) {
        retriever.setDataSource((String)source, new HashMap<String, String>());
    }
}
