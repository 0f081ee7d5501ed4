package com.solvovia.populer.offline;

/**
 * Fills the activity's track fields from the result, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoLoadCallback implements InfoCallback {
    final Audio543101 activity;
    final AudioItem item;

    TrackInfoLoadCallback(Audio543101 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);

        // We have the track info
        Audio543101.resetTrackViews(activity);

        activity.trackTitle = item.title;
        // A null trackInfo still shows the dialog, with an empty artist, album and year.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;

        Audio543101.refreshTrackViews(activity);

        activity.showingTrackInfo = true;

        // Views are refreshed before the dialog is shown so the dialog opens with the new values.
        Audio543101.hideTrackProgress(activity);
        activity.showDialog(2);
    }
}
