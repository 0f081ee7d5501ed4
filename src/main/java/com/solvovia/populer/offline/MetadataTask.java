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
     * Reads a file's tags: an InfoCallback gets them, or null when they can't be read; a
     * MetadataLoaderMetadataTaskCallback gets ShoutcastInfo.empty(), as a file has no stream info.
     */
    abstract static class TagReader<P> extends MetadataTask<P> {
        private final MetadataLoaderMetadataTaskCallback listener;
        private final InfoCallback callback;
        private TrackInfo trackInfo;

        TagReader(MetadataLoaderMetadataTaskCallback listener, InfoCallback callback) {
            this.listener = listener;
            this.callback = callback;
        }

        /**
         * Points the retriever at the file; throws a RuntimeException when it can't be read.
         */
        abstract void setDataSource(MediaMetadataRetriever retriever, P file);

        @Override
        protected Void doInBackground(P... files) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first argument is read. An empty array throws
                // ArrayIndexOutOfBoundsException, a RuntimeException, so trackInfo stays null.
                setDataSource(retriever, files[0]);
                // Created only after the source is set, so a file that can't be opened gives null
                // rather than blank tags.
                trackInfo = new TrackInfo();
                trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            } catch (RuntimeException e) {
                // The tags can't be read: trackInfo stays null.
                e.printStackTrace();
            } finally {
                // Released on every path, including failure, so the retriever is not left open.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // When the callback is set, the listener is never told.
            if (callback != null) {
                callback.onTrackInfo(trackInfo);
            } else {
                listener.onPostExecute(ShoutcastInfo.empty());
            }
        }
    }
}
