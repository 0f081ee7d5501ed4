package com.solvovia.populer.offline;

/**
 * Shows the item's track info with no looked-up details: only the title and description are filled
 * in.
 */
final class AssetErrorHandler implements Runnable {
    final AudioItem item;
    final Audio543094 this$0;

    AssetErrorHandler(Audio543094 audio543094_1, AudioItem audioItem) {
        this$0 = audio543094_1;
        item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.onTrackInfoReady();
        this$0.prepareTrackInfoDialog();
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
