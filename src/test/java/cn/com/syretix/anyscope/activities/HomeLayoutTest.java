/*
 * Checks under Robolectric that the home activity lays out its main LinearLayout vertically in
 * portrait and horizontally in landscape. It also checks that play, with no device attached, shows
 * a warning toast and that help starts HelpActivity. Each test builds the activity through open(),
 * which grants the storage permission first.
 */
package cn.com.syretix.anyscope.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import cn.com.syretix.anyscope.R;

/** The home screen inflates its portrait or landscape layout and binds it; its buttons reach onClick. */
@RunWith(RobolectricTestRunner.class)
public class HomeLayoutTest {

    private HomeActivity open() {
        // The permission is granted on the application's shadow before setup, so any permission
        // check made while the activity is created finds it held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() drives create, start and resume, so the layout is inflated and its fields bound
        // before the test reads them.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        return controller.get();
    }

    @Test
    @Config(qualifiers = "port")
    public void portraitBindsAndPlayWarnsWithNoDevice() {
        HomeActivity activity = open();
        assertEquals(LinearLayout.VERTICAL, activity.mLinearLayout.getOrientation());
        activity.mPlayButton.performClick();
        // Idling the main looper runs work the click posted, such as showing the toast, before the
        // assert reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // The test environment connects no device, so play takes the warning branch.
        assertEquals(activity.getString(R.string.warning_connect_right_device), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeBindsAndHelpOpensHelp() {
        HomeActivity activity = open();
        assertEquals(LinearLayout.HORIZONTAL, activity.mLinearLayout.getOrientation());
        activity.mHelpButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shadow records started intents instead of launching them, so the test inspects the
        // one the help click produced.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
    }
}
