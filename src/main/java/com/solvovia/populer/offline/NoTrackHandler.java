package com.solvovia.populer.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying that the track info could not be got.
 */
final class NoTrackHandler implements Runnable {
    final Audio543094 activity;

    NoTrackHandler(Audio543094 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // removeDialog drops dialog 3, so it is built anew the next time it is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
