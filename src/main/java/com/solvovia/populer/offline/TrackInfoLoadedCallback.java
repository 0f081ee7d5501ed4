/*
 * Receives looked-up track info, fills the activity's track info fields from it and from the item,
 * then applies them and shows dialog 2 after dismissing dialog 3.
 */
package com.solvovia.populer.offline;

final class TrackInfoLoadedCallback implements InfoCallback {
    final Audio543101 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio543101 activity, AudioItem item) {

        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);

        // We have the track info
        activity.onTrackInfoReady();

        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings instead of null, so
        // applyTrackInfo always gets text.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.applyTrackInfo();

        activity.showingTrackInfo = true;

        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
