/*
 * Runnable that closes dialog 3 and shows dialog 2, filled only with the item's own title and
 * description while artist, album, year and Shoutcast are cleared.
 */
package com.solvovia.populer.offline;

final class TrackInfoFallback implements Runnable {

	final Audio543076 activity;
	final AudioItem item;

	TrackInfoFallback(Audio543076 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.onTrackInfoReady();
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
