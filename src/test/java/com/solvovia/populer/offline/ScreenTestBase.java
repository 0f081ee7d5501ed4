package com.solvovia.populer.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the screen tests share: the screen as the launcher starts it, with Robolectric playing the
 * device, and the looks that the tests take at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    private final String name;
    Device device;
    Activity screen;

    ScreenTestBase(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        device = new Device();
        screen = device.open(Robolectric.setupActivity(LauncherActivity.class), name);
    }

    /**
     * Leaves the screen with Back and opens it again from the launcher.
     */
    void reopen() throws Exception {
        device.back();
        screen = device.open(Robolectric.setupActivity(LauncherActivity.class), name);
    }

    /**
     * A setting that the screens keep in their shared preferences.
     */
    String pref(String key) {
        return screen.getSharedPreferences("com.solvovia.populer.offline.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /**
     * The text of a view in the latest dialog, or null when the view isn't shown.
     */
    String dialogText(int viewId) {
        View view = ShadowDialog.getLatestDialog().findViewById(viewId);
        return view.getVisibility() == View.VISIBLE ? Device.text(view) : null;
    }

    void askTrackInfo(int position) {
        assertTrue(device.contextAction(screen, position, R.string.audio_context_menu_track_info));
    }

    /**
     * The share that the screen started.
     */
    Intent shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }
}
