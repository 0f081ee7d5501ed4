/*
 * Callback that turns fetched metadata for one audio item into the activity's track fields,
 * replacing dialog 3 with dialog 2. The title and description come from the item, the rest from
 * the metadata.
 */
package com.solvovia.populer.offline;

final class TrackInfoMetadataCallback implements InfoCallback {
    final AudioItem item;
    final Audio543094 activity;

    TrackInfoMetadataCallback(Audio543094 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.onTrackInfoReady();
        activity.trackTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left empty instead
        // of failing.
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
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
