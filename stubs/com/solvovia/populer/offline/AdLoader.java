package com.solvovia.populer.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad is loaded, and the ad layout is left
 * empty.
 */
public final class AdLoader {
    private AdLoader() {
    }

    /**
     * Draws nothing into the layout.
     */
    static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    static void resume() {
    }
}
