/*
 * A Runnable that dismisses dialog 3 and shows dialog 2 with just the item's title and
 * description, clearing the artist, album, year and shoutcast fields on the activity.
 */
package com.solvovia.populer.offline;

final class ClearTrackInfoRunnable implements Runnable {
    final Audio543101 activity;
    final AudioItem item;

    ClearTrackInfoRunnable(Audio543101 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Just clear the track info
        activity.onTrackInfoReady();
        // The dialog is prepared before the fields are set, and applyTrackInfo then pushes the new
        // values.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
