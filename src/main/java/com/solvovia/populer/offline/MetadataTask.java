package com.solvovia.populer.offline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up a track's info in the background for the track-info dialog, and delivers it on the
 * main thread. The screens keep the running task so they can cancel it; a cancelled task delivers
 * nothing.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Void> {

    /**
     * Reads artist, album and year from a retriever whose source is set.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return trackInfo;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
