/*
 * Removes dialog 3 and tells the user, with a long toast, that track info could not be obtained.
 */
package com.solvovia.populer.offline;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
  final Audio543065 activity;

  TrackInfoFailedRunnable(Audio543065 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
