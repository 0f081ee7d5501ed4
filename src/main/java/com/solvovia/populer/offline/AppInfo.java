package com.solvovia.populer.offline;

import android.content.Context;

/**
 * The app's name, as the source that shared texts name.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * Always the app name's string id; the context is not read.
     */
    static int getShareSourceId(Context context) {
        return R.string.app_name;
    }

    static String getShareSourceName(Context context, int shareSourceId) {
        return context.getString(shareSourceId);
    }
}
