/*
 * Receives looked-up track info for an item, closes dialog 3, fills the activity's track-info
 * fields and shows dialog 2. The title and description always come from the item. A null result
 * leaves artist, album and year empty, and the Shoutcast field is always cleared. Unlike the
 * fallback, it prepares the dialog after the fields are applied.
 */
package com.solvovia.populer.offline;

final class TrackInfoLoadCallback implements InfoCallback {

	final Audio543076 activity;
	final AudioItem item;

	TrackInfoLoadCallback(Audio543076 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.onTrackInfoReady();
		activity.trackInfoTitle = item.title;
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
