/*
 * Robolectric tests that run a small AndromoActivity subclass, Screen, and check the base class's
 * hook order, its toolbar, what it keeps across a configuration change and where up navigation
 * goes. Screen records its hooks in calls as they run, and copies whatever was retained into kept
 * during onCreate. Its parent list puts a name that matches no class ahead of LauncherActivity.
 */
package com.solvovia.populer.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /**
     * One object compared by identity, so the rebuilt screen must get this very instance back, not
     * an equal one.
     */
    static final Object KEPT = new Object();

    /** Shaped like the audio screens; its parent list names an absent class before the launcher. */
    public static class Screen extends AndromoActivity {
        /**
         * Static, so one checker serves every Screen, including the one rebuilt by recreate().
         */
        private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
        /**
         * Hook names in the order they ran; the first test compares the whole list, so an extra or
         * reordered call fails it.
         */
        final List<String> calls = new ArrayList<String>();
        Object kept;

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            return parentChecker.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The first name matches no class, so up must skip it and use LauncherActivity.
            return new String[] { "com.solvovia.populer.offline.Absent", LauncherActivity.class.getName() };
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio543061_activity_title);
        }

        @Override
        protected void setContentView() {
            calls.add("setContentView");
            setContentView(R.layout.audio_main);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio543061_activity_title);
            kept = getLastNonConfigurationInstance();
            // Added after super.onCreate, so "setContentView" coming first shows that the base
            // onCreate calls that hook.
            calls.add("onCreate");
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
            // Logged as hex. For ff3f51b5, getPrimaryTextColor's brightness is (299*63 + 587*81 +
            // 114*181)/1000 = 87, below 128, so the text is dfffffff, the light one.
            calls.add("swatch " + Integer.toHexString(swatchColor) + " " + Integer.toHexString(foregroundColor));
        }

        @Override
        public Object onRetainCustomNonConfigurationInstance() {
            // The first test expects the rebuilt Screen's kept to be this same KEPT.
            return KEPT;
        }
    }

    @Test
    public void setsUpTheToolbarAndCallsTheHooksInOrder() {
        // setup() takes the activity through create, start and resume, so every hook has run
        // before the checks.
        ActivityController<Screen> controller = Robolectric.buildActivity(Screen.class).setup();
        Screen screen = controller.get();
        // The toolbar's colour (the theme's colorPrimary) is the swatch, with light text on it.
        assertEquals(Arrays.asList("setContentView", "onCreate", "swatch ff3f51b5 dfffffff"), screen.calls);
        Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio543061_activity_title), toolbar.getTitle().toString());
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // A configuration change keeps what the screen hands over.
        assertSame(KEPT, controller.recreate().get().kept);
    }

    @Test
    public void upGoesToTheFirstParentThatResolves() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), up.getComponent().getClassName());
        // Up starts the launcher with CLEAR_TOP and closes this screen.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
