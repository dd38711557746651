/*
 * Builds SettingActivity and checks its version label and the four adapter rows in order: the
 * About and Support headings, each followed by one entry. It then checks that the back button
 * finishes the activity.
 */
package cn.com.syretix.anyscope.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings screen: the version, the About and Support sections, back. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void versionSectionsAndBack() {
        ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity a = c.get();
        assertEquals("Version 1.01", a.mVersionTextView.getText().toString());
        ListAdapter rows = a.mListView.getAdapter();
        assertEquals(4, rows.getCount());
        String[] want = {"About", "App version", "Support", "Help"};
        for (int i = 0; i < 4; i++) assertEquals(want[i], rows.getItem(i));
        a.backButton.performClick();
        // isFinishing turns true once finish() is called, before the lifecycle has torn the
        // activity down.
        assertTrue(a.isFinishing());
        // The activity is destroyed explicitly because the test keeps no field for an @After
        // method.
        c.pause().stop().destroy();
    }
}
