/*
 * A Runnable that dismisses dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.solvovia.populer.offline;

import android.widget.Toast;

final class TrackErrorRunnable implements Runnable {
    final Audio543101 activity;

    TrackErrorRunnable(Audio543101 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Show an error
        Toast.makeText(activity,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
