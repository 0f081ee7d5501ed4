package com.solvovia.populer.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's tags from its file descriptor. An InfoCallback gets the tags, or null when
 * they can't be read; a MetadataLoaderMetadataTaskCallback gets ShoutcastInfo.empty(), as a file
 * has no stream info.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    private final MetadataLoaderMetadataTaskCallback listener;
    private final InfoCallback callback;
    private TrackInfo trackInfo;

    AssetMetadataTask(MetadataLoaderMetadataTaskCallback listener) {
        this.listener = listener;
        this.callback = null;
    }

    AssetMetadataTask(InfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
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
