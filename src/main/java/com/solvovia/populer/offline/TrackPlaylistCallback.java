package com.solvovia.populer.offline;

/**
 * Forwards the downloaded stream info to the activity for track info display.
 */
final class TrackPlaylistCallback implements ShoutcastInfoDownloader.DownloadCallback {
    final Audio543101 activity;
    final AudioItem item;

    TrackPlaylistCallback(Audio543101 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo data) {
        activity.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the stream URL
        if (errorCode == -3
                || errorCode == -1) {
            activity.lastFailedUrl = url;
        }
    }
}
