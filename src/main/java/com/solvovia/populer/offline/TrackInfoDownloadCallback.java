package com.solvovia.populer.offline;

final class TrackInfoDownloadCallback implements ShoutcastInfoDownloader.DownloadCallback {

	final Audio543076 activity;
	final AudioItem item;

	TrackInfoDownloadCallback(Audio543076 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo shoutcastInfo) {
		activity.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the stream URL as the last failed one; other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastFailedUrl = url;
		}
	}
}
