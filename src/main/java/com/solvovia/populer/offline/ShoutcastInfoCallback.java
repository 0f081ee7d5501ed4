package com.solvovia.populer.offline;

/**
 * Receives the result of the Shoutcast info download for one item.
 */
final class ShoutcastInfoCallback implements ShoutcastInfoDownloader.DownloadCallback {
    final Audio543094 this$0;
    final AudioItem item;

    ShoutcastInfoCallback(Audio543094 audio543094_1, AudioItem audioItem) {
        this$0 = audio543094_1;
        item = audioItem;
    }

    @Override
    public final void onInfoDownloaded(ShoutcastInfo result) {
        this$0.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String response, int errorCode) {
        // Only error codes -3 and -1 store the response on this$0; other error codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this$0.lastBadHtml = response;
        }
    }
}
