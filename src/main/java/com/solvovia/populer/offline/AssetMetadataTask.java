/*
 * Feeds an asset's file descriptor to MetadataTask.TagReader's retriever, built with either a
 * loader callback or an info callback, the other left null.
 */
package com.solvovia.populer.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads an asset's tags from its file descriptor.
 */
final class AssetMetadataTask extends MetadataTask.TagReader<AssetFileDescriptor> {
    AssetMetadataTask(MetadataLoaderMetadataTaskCallback listener) {
        super(listener, null);
    }

    AssetMetadataTask(InfoCallback callback) {
        super(null, callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // An asset's descriptor can cover a larger file such as the APK, so the start offset and
        // length keep reading to this asset's bytes only.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }
}
