package com.solvovia.populer.offline;

/**
 * Shows the track dialog with only the item's own title and description, clearing the other
 * fields.
 */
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
        Audio543101.resetTrackViews(activity);
        Audio543101.hideTrackProgress(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio543101.refreshTrackViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
