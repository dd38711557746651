/*
 * Tests the help screen against a WifiScope server that is started before each test and stopped
 * after it. tearDown destroys the screen, drops the TaskCenter and BWSocket callbacks, disconnects
 * TaskCenter and stops the server, so these shared singletons start clean. c is set only by
 * open(), so every test must call open() before tearDown runs. Page turns are advanced frame by
 * frame, and label changes that arrive over sockets are awaited by idling and sleeping.
 */
package cn.com.syretix.anyscope.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.com.syretix.anyscope.R;
import cn.com.syretix.anyscope.application.Constants;
import cn.com.syretix.anyscope.fragments.HelpPageFragment;
import cn.com.syretix.anyscope.widget.bwsocket.BWSocket;
import cn.com.syretix.anyscope.widget.bwsocket.TaskCenter;
import scope.WifiScope;

/** The help screen: its pages and page buttons, its version labels, back. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private final WifiScope scope = new WifiScope();
    private ActivityController<HelpActivity> c;

    @Before
    public void setUp() throws Exception {
        scope.start();
    }

    @After
    public void tearDown() {
        c.pause().stop().destroy();
        TaskCenter.sharedCenter().setReceivedCallback(null);
        TaskCenter.sharedCenter().disconnect();
        BWSocket.getInstance().setCallback(null);
        scope.stop();
    }

    private HelpActivity open() {
        c = Robolectric.buildActivity(HelpActivity.class).setup();
        return c.get();
    }

    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a page button and runs the pager's scroll frame by frame, as drawing does. */
    private static void turn(HelpActivity a, View button) {
        click(button);
        // 40 frames of 16 ms give 640 ms of looper time. computeScroll moves the pager's scroll on
        // at each frame.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            a.mViewPager.computeScroll();
        }
    }

    private static void await(TextView t, String text) throws InterruptedException {
        // Up to 150 tries with a 20 ms sleep each, about 3 s. contentEquals compares against any
        // CharSequence.
        for (int i = 0; i < 150 && !text.contentEquals(t.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // If the wait runs out, this reports the text the label actually had.
        assertEquals(text, t.getText().toString());
    }

    private static String caption(HelpActivity a, int page) {
        // Takes the fragment the adapter gives for the page and reads the caption view from the
        // fragment's layout.
        View v = ((HelpPageFragment) a.mViewPager.getAdapter().instantiateItem(a.mViewPager, page)).getView();
        return ((TextView) v.findViewById(R.id.help_page_caption)).getText().toString();
    }

    @Test
    public void fivePagesAppVersionNoFirmwareYetAndBack() throws Exception {
        HelpActivity a = open();
        assertEquals(5, a.mViewPager.getAdapter().getCount());
        assertEquals("App 1.01", a.appVerTextView.getText().toString().trim());
        assertEquals(a.getResources().getStringArray(R.array.help_page_captions)[0], caption(a, 0));
        turn(a, a.nextPageButton);
        assertEquals(1, a.mViewPager.getCurrentItem());
        turn(a, a.prevPageButton);
        assertEquals(0, a.mViewPager.getCurrentItem());
        // the scope answers GETINFO with no VERSION
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(scope.requests().contains("METHOD=GETINFO"));
        // With no version in the answer, the firmware label stays invisible.
        assertEquals(View.INVISIBLE, a.fwVerTextView.getVisibility());
        click(a.backButton);
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageButtonsHideAtTheEnds() {
        HelpActivity a = open();
        // The previous button is hidden on page 0 and the next button hidden on page 4.
        assertEquals(View.INVISIBLE, a.prevPageButton.getVisibility());
        assertEquals(View.VISIBLE, a.nextPageButton.getVisibility());
        for (int i = 0; i < 4; i++) turn(a, a.nextPageButton);
        assertEquals(4, a.mViewPager.getCurrentItem());
        assertEquals(View.VISIBLE, a.prevPageButton.getVisibility());
        assertEquals(View.INVISIBLE, a.nextPageButton.getVisibility());
        assertEquals(a.getResources().getStringArray(R.array.help_page_captions)[4], caption(a, 4));
        turn(a, a.prevPageButton);
        assertEquals(3, a.mViewPager.getCurrentItem());
        assertEquals(View.VISIBLE, a.nextPageButton.getVisibility());
    }

    @Test
    public void firmwareLabelShowsTheLastSource() throws Exception {
        scope.setVersion("2.0.7");
        HelpActivity a = open();
        // The server's version reaches the label as "Fw 2.0.7".
        await(a.fwVerTextView, "Fw 2.0.7");
        assertEquals(View.VISIBLE, a.fwVerTextView.getVisibility());
        // A version broadcast takes over the label. putExtra changes this same Intent later, so HW
        // stays 1.2 when only SW changes.
        Intent version = new Intent("com.jieli.dv.running2_version").putExtra("HW_version", "1.2").putExtra("SW_version", "3.4");
        a.sendBroadcast(version);
        await(a.fwVerTextView, "HW1.2 SW3.4");
        TaskCenter.sharedCenter().connect(Constants.SERVER_ADDRESS, Constants.SERVER_PORT_ANYWII);
        assertTrue(scope.awaitTaskCenter(3000));
        // A message on the TaskCenter link with ANGLE_VAL also takes over the label, with the text
        // "90".
        scope.sendToTaskCenter("{\"ANGLE_VAL\":\"16384\"}");
        await(a.fwVerTextView, "90");
        a.sendBroadcast(version.putExtra("SW_version", "3.5"));
        await(a.fwVerTextView, "HW1.2 SW3.5");
    }
}
