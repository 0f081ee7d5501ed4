package com.solvovia.populer.offline;

final class TrackInfoDownloadCallback implements ShoutcastInfoDownloader.DownloadCallback {

	final Audio543076 activity;
	final AudioItem item;

	TrackInfoDownloadCallback(Audio543076 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastinfo) {
		activity.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String real, int type) {
		// Only status types -3 and -1 keep the text as the last track info HTML; other types are
		// ignored.
		if (type == -3 || type == -1) {
			activity.lastTrackInfoHtml = real;
		}
	}
}
