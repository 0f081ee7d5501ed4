package com.solvovia.populer.offline;

import android.media.MediaMetadataRetriever;

/**
 * Reads a local file's tags. An InfoCallback gets the tags, or null for a missing or unreadable
 * file; a MetadataLoaderMetadataTaskCallback gets ShoutcastInfo.empty(), as a file has no stream
 * info.
 */
final class LocalMetadataLoader extends MetadataTask<String> {
    private final MetadataLoaderMetadataTaskCallback listener;
    private final InfoCallback callback;
    private TrackInfo trackInfo;

    LocalMetadataLoader(MetadataLoaderMetadataTaskCallback listener) {
        this.listener = listener;
        this.callback = null;
    }

    LocalMetadataLoader(InfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A missing file throws IllegalArgumentException.
            retriever.setDataSource(paths[0]);
            trackInfo = readTags(retriever);
        } catch (RuntimeException e) {
            // The tags can't be read: trackInfo stays null.
            e.printStackTrace();
        } finally {
            release(retriever);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (callback != null) {
            callback.onTrackInfo(trackInfo);
        } else {
            listener.onPostExecute(ShoutcastInfo.empty());
        }
    }
}
