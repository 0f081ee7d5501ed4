/*
 * Runnable that, run against the given activity, closes dialog 3 and opens dialog 2 filled from
 * the audio item alone. Only the item's title and description are used; artist, album, year and
 * shoutcast are cleared.
 */
package com.solvovia.populer.offline;

final class AssetErrorHandler implements Runnable {
    final AudioItem item;
    final Audio543094 activity;

    AssetErrorHandler(Audio543094 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.onTrackInfoReady();
        // Here the dialog is prepared before the track fields are set, so its content comes from
        // applyTrackInfo afterwards.
        activity.prepareTrackInfoDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
