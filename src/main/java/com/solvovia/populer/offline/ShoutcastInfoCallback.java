package com.solvovia.populer.offline;

/**
 * Receives the result of the Shoutcast info download for one item.
 */
final class ShoutcastInfoCallback implements ShoutcastInfoDownloader.DownloadCallback {
    final Audio543094 activity;
    final AudioItem item;

    ShoutcastInfoCallback(Audio543094 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo result) {
        // The item is the one this download was started for, so the dialog shows the right track.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the stream URL as the last failed one; other error codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            // Other codes leave the previous value in place.
            activity.lastFailedUrl = url;
        }
    }
}
