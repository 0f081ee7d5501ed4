/*
 * Checks that the launcher lists five screens, titled from string resources, and that tapping one
 * records an intent for the matching activity.
 */
package com.solvovia.populer.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Test
    public void listsTheFiveScreensAndStartsTheTappedOne() {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        ListView list = launcher.getListView();
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(launcher.getString(R.string.Audio543061_activity_title), list.getAdapter().getItem(0));
        assertEquals(launcher.getString(R.string.Audio543101_activity_title), list.getAdapter().getItem(4));

        // The third entry maps to Audio543076. getNextStartedActivity reads the intent the tap
        // recorded; it does not start that activity.
        shadowOf(list).performItemClick(2);
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals("com.solvovia.populer.offline.Audio543076", started.getComponent().getClassName());
    }
}
