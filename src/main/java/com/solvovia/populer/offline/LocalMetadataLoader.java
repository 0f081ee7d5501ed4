/*
 * Gives the tag-reading task a data source from a file path; the constructor used picks who hears
 * back: an InfoCallback gets the tags, a listener gets empty stream info.
 */
package com.solvovia.populer.offline;

import android.media.MediaMetadataRetriever;

/**
 * Reads a local file's tags.
 */
final class LocalMetadataLoader extends MetadataTask.TagReader<String> {
    LocalMetadataLoader(MetadataLoaderMetadataTaskCallback listener) {
        super(listener, null);
    }

    LocalMetadataLoader(InfoCallback callback) {
        super(null, callback);
    }

    /**
     * A missing file throws IllegalArgumentException.
     */
    @Override
    void setDataSource(MediaMetadataRetriever retriever, String path) {
        // A failure here is caught in doInBackground, so an InfoCallback then receives null.
        retriever.setDataSource(path);
    }
}
