/*
 * Runnable that closes the activity's dialog with id 3 and shows a long toast saying track info
 * could not be obtained.
 */
package com.solvovia.populer.offline;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {

	final Audio543076 activity;

	TrackInfoErrorNotifier(Audio543076 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
