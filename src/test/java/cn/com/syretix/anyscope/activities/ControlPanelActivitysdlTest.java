/*
 * Tests that ControlPanelActivitysdl hands the SDL player the stream URL and mode for the device
 * in use. Each run sets the application's device, creates the screen, lays out SDLActivity's
 * static surface and polls for the arguments that the screen's SDL thread records on start.
 * Because these live in static fields shared across screens, tearDown destroys the screen, waits
 * for its thread and clears them before the next run.
 */
package cn.com.syretix.anyscope.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import cn.com.syretix.anyscope.jieli.MainApplication;

/** The Wi-Fi player screen starts SDLMain with the URL and mode of the device in use and the surface's size. */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelActivitysdlTest {
    private ActivityController<ControlPanelActivitysdl> c;

    @After
    public void tearDown() throws Exception {
        c.destroy();
        // Waits at most 2 s for the SDL thread to end before the statics are cleared.
        c.get().mSDLThread.join(2000);
        MainApplication.getApplication().nowUseDevice = 0;
        SDLActivity.mSingleton = null;
        SDLActivity.mSurface = null;
        SDLActivity.lastArguments = null;
    }

    /** Opens the screen for device, lays out its surface at 1280x720 and returns the player's arguments. */
    private String[] play(int device) throws Exception {
        // A second call in one test first tears down the previous screen, whose static state the
        // new one would otherwise see.
        if (c != null) tearDown();
        MainApplication.getApplication().nowUseDevice = device;
        c = Robolectric.buildActivity(ControlPanelActivitysdl.class).create();
        // The last two arguments the player receives echo this 1280 by 720 layout.
        SDLActivity.mSurface.layout(0, 0, 1280, 720);
        // Polls up to 3 s, as 150 sleeps of 20 ms; if nothing arrives it returns null and the
        // array assertion fails.
        for (int i = 0; i < 150 && SDLActivity.lastArguments == null; i++) Thread.sleep(20);
        return SDLActivity.lastArguments;
    }

    @Test
    public void devices4And3PlayPort7070InMode1() throws Exception {
        String[] want = {"rtsp://127.0.0.1:7070/webcam", "1", "1280", "720"};
        assertArrayEquals(want, play(4));
        assertArrayEquals(want, play(3));
    }

    @Test
    public void device5PlaysPort7070InMode3() throws Exception {
        assertArrayEquals(new String[]{"rtsp://127.0.0.1:7070/webcam", "3", "1280", "720"}, play(5));
    }

    @Test
    public void otherDevicesPlayPort554InMode2() throws Exception {
        assertArrayEquals(new String[]{"rtsp://127.0.0.1:554/264_rt/XXX.sd", "2", "1280", "720"}, play(1));
    }

    @Test
    public void backEndsThePlayerWithoutNativeExit() throws Exception {
        play(4);
        ControlPanelActivitysdl a = c.get();
        // Back must end the SDL thread within 2 s and finish the screen without the native-exit
        // path, which would log handleNativeExit under the SDL tag.
        a.onBackPressed();
        a.mSDLThread.join(2000);
        assertFalse(a.mSDLThread.isAlive());
        assertTrue(a.isFinishing());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) assertNotEquals("handleNativeExit", item.msg);
    }
}
