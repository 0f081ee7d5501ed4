package com.solvovia.populer.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast, since the value 1 is Toast.LENGTH_LONG.
 */
final class NoTrackHandler implements Runnable {
    final Audio543094 this$0;

    NoTrackHandler(Audio543094 audio543094_1) {
        this$0 = audio543094_1;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
