/*
 * Tests ControlPanelActivitygyroscope, started fresh per test after a loopback WifiScope. Input
 * reaches the screen three ways: clicks and broadcasts on the main looper; messages and RTCP bytes
 * pushed through static hooks on the player class; and real UDP datagrams sent by the scope. UDP
 * arrives on other threads, so those checks poll with sleep plus idle rather than a single idle.
 * Results are read from view visibility, the latest toast, drawable resource ids, the animation on
 * the render view and whether the player class has a current instance.
 */
package cn.com.syretix.anyscope.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.com.syretix.anyscope.R;
import cn.com.syretix.anyscope.application.Constants;
import cn.com.syretix.anyscope.widget.media.IjkVideoView;
import scope.WifiScope;
import syretix.common.Utilities;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/** The Wi-Fi gyroscope screen, against the player stand-in and the Wi-Fi scope on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelActivitygyroscopeTest {

    private WifiScope scope;
    private ActivityController<ControlPanelActivitygyroscope> c;
    private ControlPanelActivitygyroscope a;

    @Before
    public void open() throws Exception {
        scope = new WifiScope();
        scope.start();
        // setup runs create, start, postCreate, resume and visible, so each test begins with the
        // screen resumed.
        c = Robolectric.buildActivity(ControlPanelActivitygyroscope.class).setup();
        a = c.get();
    }

    @After
    public void close() {
        // Tests that destroy the activity themselves are skipped here, so the lifecycle is not run
        // to the end twice.
        if (!a.isDestroyed()) c.pause().stop().destroy();
        scope.stop();
    }

    @Test
    public void job1PlaysTheScopeStreamAndHidesTheBackgroundOncePrepared() {
        idle();
        // The HUD's first cell holds the stream URL followed by a space and more text.
        TextView hud = (TextView) ((TableRow) ((TableLayout) v(R.id.hud_view)).getChildAt(0)).getChildAt(0);
        assertTrue(hud.getText().toString().startsWith("rtsp://" + Constants.SERVER_ADDRESS + ":7070/webcam "));
        assertNotNull(IjkMediaPlayer.current());
        assertEquals(View.INVISIBLE, v(R.id.control_panel_backgroundView).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.control_panel_progressBar).getVisibility());
    }

    @Test
    public void job2ErrorOrBusMessage100RestartsTheStream500msLater() throws Exception {
        idle();
        IjkMediaPlayer p = IjkMediaPlayer.current();
        // An error from the current player brings the background and spinner back on the next
        // idle.
        p.fail(1, 0);
        idle();
        assertEquals(View.VISIBLE, v(R.id.control_panel_backgroundView).getVisibility());
        assertEquals(View.VISIBLE, v(R.id.control_panel_progressBar).getVisibility());
        // 450 ms after the error the old player is gone and no new one exists; by 500 ms a
        // different player runs, so the restart fires in that window.
        idleFor(450);
        assertNull(IjkMediaPlayer.current());
        idleFor(50);
        assertNotSame(p, IjkMediaPlayer.current());
        assertNotNull(IjkMediaPlayer.current());
        assertEquals(View.INVISIBLE, v(R.id.control_panel_backgroundView).getVisibility());

        // Posted from a worker thread; 101 leaves the picture alone, while 100 shows the
        // background until the restart 500 ms later.
        busFromWorker(101);
        assertEquals(View.INVISIBLE, v(R.id.control_panel_backgroundView).getVisibility());
        busFromWorker(100);
        assertEquals(View.VISIBLE, v(R.id.control_panel_backgroundView).getVisibility());
        idleFor(500);
        assertEquals(View.INVISIBLE, v(R.id.control_panel_backgroundView).getVisibility());
    }

    @Test
    public void job3PhotoButtonSavesIntoThePhotoFolderWithShutter() {
        idle();
        click(R.id.control_panel_take_photo_button);
        File f = savedFile(R.string.control_panel_alert_save_photo_success);
        assertEquals(Utilities.getPhotoDirPath(), f.getParent());
        assertTrue(f.isFile());
        // The pool is read from a private field; its shadow records which sound resources were
        // played.
        SoundPool sp = ReflectionHelpers.getField(a, "mSoundPool");
        assertTrue(shadowOf(sp).wasResourcePlayed(R.raw.shutter));
    }

    @Test
    public void job4RecordStartsStopsAndStopsOnLeavingOrLowSpace() {
        idle();
        // 200 MiB is 209,715,200 bytes, or 51,200 blocks of 4096, above the 100 MiB floor.
        space(200L << 20);
        click(R.id.control_panel_record_video_button);
        assertRecording(true);
        click(R.id.control_panel_record_video_button);
        assertRecording(false);
        File f = savedFile(R.string.control_panel_alert_record_video_success);
        assertEquals(Utilities.getVideoDirPath(), f.getParent());
        assertTrue(f.isFile());

        click(R.id.control_panel_record_video_button);
        // Pausing while recording stops it and saves a second file, so the latest toast names a
        // path different from the first.
        c.pause();
        idle();
        assertRecording(false);
        assertFalse(f.equals(savedFile(R.string.control_panel_alert_record_video_success)));
        c.resume();

        // At 104,857,600 bytes recording is refused with a toast formatted with 100 MB, so the
        // space must be strictly above the floor.
        space(100L << 20); // just the threshold is not enough
        click(R.id.control_panel_record_video_button);
        assertEquals(a.getString(R.string.control_panel_insufficient_storage_alert, 100f), ShadowToast.getTextOfLatestToast());
        assertRecording(false);

        space(200L << 20);
        click(R.id.control_panel_record_video_button);
        assertRecording(true);
        // Space falls to 50 MiB mid-recording; within 1000 ms of looper time the recording stops
        // without a click.
        space(50L << 20);
        idleFor(1000);
        assertRecording(false);
    }

    @Test
    public void job5ReviewOpensReviewAndClosesAndLetsThePlayerGo() {
        idle();
        click(R.id.control_panel_review_button);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), next.getComponent().getClassName());
        // The screen finishes at once, but the player is released only by destroy.
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        assertNull(IjkMediaPlayer.current());
    }

    @Test
    public void job6MirrorTogglesHalfTurnAndResetClearsItAndScale() {
        idle();
        TextureView tv = render();
        // Each mirror click toggles between a half turn with scaleX -1 and no turn with scaleX 1.
        click(R.id.control_panel_lfmirror_button);
        assertEquals(180f, tv.getRotation(), 0f);
        assertEquals(-1f, tv.getScaleX(), 0f);
        click(R.id.control_panel_lfmirror_button);
        assertEquals(0f, tv.getRotation(), 0f);
        assertEquals(1f, tv.getScaleX(), 0f);
        click(R.id.control_panel_lfmirror_button);
        tv.setScaleX(-1);
        tv.setScaleY(2);
        // Rotate-screen resets rotation and both scales even after scales set by hand, and clears
        // the mirror flag.
        click(R.id.control_panel_rotate_screen_button);
        assertEquals(0f, tv.getRotation(), 0f);
        assertEquals(1f, tv.getScaleX(), 0f);
        assertEquals(1f, tv.getScaleY(), 0f);
        click(R.id.control_panel_lfmirror_button); // reset cleared the flag: this turns again
        assertEquals(180f, tv.getRotation(), 0f);
    }

    @Test
    public void job7UdpAngleTurnsThePictureIn300msAndShowsInReadout() throws Exception {
        idle();
        View readout = v(R.id.testdegree);
        // Long-clicking mirror and then rotate hides the readout; the same pair again shows it.
        v(R.id.control_panel_lfmirror_button).performLongClick();
        v(R.id.control_panel_rotate_screen_button).performLongClick();
        assertEquals(View.INVISIBLE, readout.getVisibility());
        v(R.id.control_panel_lfmirror_button).performLongClick();
        v(R.id.control_panel_rotate_screen_button).performLongClick();
        assertEquals(View.VISIBLE, readout.getVisibility());

        // The raw value 16384 shows as "  90" and turns the picture from 0 to -90 over 300 ms;
        // fillAfter keeps the final turn in place.
        angle("16384", "  90");
        Animation an = render().getAnimation();
        assertEquals(300, an.getDuration());
        assertTrue(an.getFillAfter());
        assertEquals(0f, angleAt(an, 0), 0.01f);
        assertEquals(-90f, angleAt(an, 300), 0.01f);
    }

    @Test
    public void udpBatteryBelowTwoShowsLowBatteryTwoHidesIt() throws Exception {
        // Blocks up to 3000 ms until the scope has received the screen's first UDP datagram; the
        // test fails if none arrives.
        assertTrue(scope.awaitUdpGreeting(3000));
        scope.sendUdpBattery(1);
        assertEquals(View.VISIBLE, await(R.id.control_panel_lowbattery, View.VISIBLE));
        scope.sendUdpBattery(2);
        assertEquals(View.INVISIBLE, await(R.id.control_panel_lowbattery, View.INVISIBLE));
    }

    @Test
    public void udpAngleWhileMirroredOnlyUpdatesReadoutAndNextTurnStartsFromLastApplied() throws Exception {
        idle();
        click(R.id.control_panel_lfmirror_button);
        angle("16384", "  90");
        assertNull(render().getAnimation());
        click(R.id.control_panel_rotate_screen_button);
        angle("8192", "  45");
        Animation an = render().getAnimation();
        assertEquals(0f, angleAt(an, 0), 0.01f);
        assertEquals(-45f, angleAt(an, 300), 0.01f);
    }

    @Test
    public void udpQuaternionTurnsAndBadDatagramsAreDropped() throws Exception {
        // The plain text, the short quaternion and the non-numeric angle change nothing; only the
        // last datagram's dotted value moves the readout to "  180".
        assertTrue(scope.awaitUdpGreeting(3000));
        scope.sendUdp("not json");
        scope.sendUdp("{\"QUATERNION_VAL\":\"1.2\"}");
        scope.sendUdpAngle("x");
        scope.sendUdp("{\"QUATERNION_VAL\":\"16384.0.0.0\"}");
        readout("  180");
    }

    @Test
    public void job8RtcpReportTakesPhotoAndSetsLowBattery() {
        idle();
        // A report whose last two bytes are 7 and 1 saves a photo; a fourth byte of 4 shows the
        // low-battery icon and 6 hides it.
        rtcp(sr(0, 7, 1));
        assertTrue(savedFile(R.string.control_panel_alert_save_photo_success).isFile());
        rtcp(sr(4, 0, 0));
        assertEquals(View.VISIBLE, v(R.id.control_panel_lowbattery).getVisibility());
        rtcp(sr(6, 0, 0));
        assertEquals(View.INVISIBLE, v(R.id.control_panel_lowbattery).getVisibility());
    }

    @Test
    public void rtcpHeaderLengthAndByteRules() {
        idle();
        // Bumping any one of the four header bytes makes the report ignored; so are a six-byte
        // report and last bytes 6,1 or 7,2, so no toast appears.
        for (int i = 0; i < 4; i++) {
            byte[] d = sr(0, 7, 1);
            d[i]++;
            rtcp(d);
        }
        rtcp(new byte[] {0xF, 'Z', 0x1E, 'i', 0, 7});
        rtcp(sr(0, 6, 1));
        rtcp(sr(0, 7, 2));
        assertEquals(0, ShadowToast.shownToastCount());
        View low = v(R.id.control_panel_lowbattery);
        // Among the tested fourth bytes, 4 and 5 show the icon, 6 and 9 hide it, and 3 and 10
        // leave it as it was.
        rtcp(sr(5, 0, 0));
        assertEquals(View.VISIBLE, low.getVisibility());
        rtcp(sr(10, 0, 0));
        assertEquals(View.VISIBLE, low.getVisibility());
        rtcp(sr(9, 0, 0));
        assertEquals(View.INVISIBLE, low.getVisibility());
        rtcp(sr(3, 0, 0));
        assertEquals(View.INVISIBLE, low.getVisibility());
    }

    @Test
    public void job9WifiLostClosesTheScreenButOtherNetworkNewsDoesNot() {
        // A Wi-Fi connect or a mobile disconnect leaves the screen open; only a Wi-Fi disconnect
        // finishes it.
        network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_WIFI);
        network(NetworkInfo.State.DISCONNECTED, ConnectivityManager.TYPE_MOBILE);
        assertFalse(a.isFinishing());
        IjkMediaPlayer.current().fail(1, 0); // the stream drops with the Wi-Fi
        network(NetworkInfo.State.DISCONNECTED, ConnectivityManager.TYPE_WIFI);
        assertTrue(a.isFinishing());
        c.pause().stop().destroy();
        // The restart queued by the failure runs after destroy and must not create a new player.
        idleFor(500);
        assertNull(IjkMediaPlayer.current());
    }

    @Test
    public void job10BackNotifiesStopsAndClosesAndDestroyLetsGo() throws Exception {
        idle();
        click(R.id.control_panel_back_button);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Back sends a broadcast first; its action is checked as sent.
        assertEquals("com.jieli.dv.running2_notplay", app.getBroadcastIntents().get(0).getAction());
        assertNull(IjkMediaPlayer.current());
        assertTrue(a.isFinishing());

        assertTrue(scope.awaitUdpGreeting(3000));
        c.pause().stop().destroy();
        // After destroy, bus message 100 no longer shows the background, a UDP low battery no
        // longer shows the icon, and the network receiver is unregistered.
        busFromWorker(100);
        assertEquals(View.INVISIBLE, v(R.id.control_panel_backgroundView).getVisibility());
        scope.sendUdpBattery(1);
        // Real time for the datagram to arrive before the looper runs.
        Thread.sleep(300);
        idle();
        assertEquals(View.INVISIBLE, v(R.id.control_panel_lowbattery).getVisibility());
        for (ShadowApplication.Wrapper w : app.getRegisteredReceivers()) {
            assertFalse(w.getBroadcastReceiver() instanceof ControlPanelActivitygyroscope.ControlGyroActivityNetworkConnectChangedReceiver);
        }
    }

    private View v(int id) {
        return a.findViewById(id);
    }

    private TextureView render() {
        return (TextureView) ((IjkVideoView) v(R.id.video_view)).getmRenderView().getView();
    }

    private void click(int id) {
        v(id).performClick();
        // Idling after the click runs whatever the handler posted.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until view id has visibility vis or 3 s pass; returns the last seen. */
    private int await(int id, int vis) throws InterruptedException {
        // 150 rounds of 20 ms cap the wait at about 3 s.
        for (int i = 0; i < 150 && v(id).getVisibility() != vis; i++) {
            Thread.sleep(20);
            idle();
        }
        return v(id).getVisibility();
    }

    /** The scope sends raw as its angle; waits for the readout to show text. */
    private void angle(String raw, String text) throws Exception {
        assertTrue(scope.awaitUdpGreeting(3000));
        scope.sendUdpAngle(raw);
        readout(text);
    }

    private void readout(String text) throws InterruptedException {
        TextView readout = (TextView) v(R.id.testdegree);
        // contentEquals compares the CharSequence as shown, so formatting such as leading spaces
        // must match.
        for (int i = 0; i < 150 && !text.contentEquals(readout.getText()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(text, readout.getText().toString());
    }

    /** The rotation in degrees the animation puts on the view ms after its start. */
    private static float angleAt(Animation an, long ms) {
        Transformation t = new Transformation();
        // Fixing the start at 0 makes ms the elapsed time since start.
        an.setStartTime(0);
        an.getTransformation(ms, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        // For a rotation by θ the matrix holds sin θ at skew-Y and cos θ at scale-X, so atan2
        // returns θ; at -90 that is atan2(-1, 0).
        return (float) Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X]));
    }

    private static void busFromWorker(int what) throws InterruptedException {
        final Message m = Message.obtain();
        m.what = what;
        // Posted from another thread and joined before idling, so the message is queued before the
        // main looper runs.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                IjkMediaPlayer.getMessageBus().post(m);
            }
        });
        t.start();
        t.join();
        idle();
    }

    private static byte[] sr(int b4, int b5, int b6) {
        // Seven bytes: a fixed four-byte header followed by the three values that are varied.
        return new byte[] {0xF, 'Z', 0x1E, 'i', (byte) b4, (byte) b5, (byte) b6};
    }

    private static void rtcp(byte[] d) {
        // Needs a current player, so callers idle first to let it start.
        IjkMediaPlayer.current().receiveRtcpSrData(d);
        idle();
    }

    private static void space(long bytes) {
        int blocks = (int) (bytes / 4096);
        // The same block count serves as total, free and available blocks; the int cast holds up
        // to about 8 TiB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    private File savedFile(int prefixId) {
        String prefix = a.getString(prefixId);
        String t = ShadowToast.getTextOfLatestToast().toString();
        assertTrue(t, t.startsWith(prefix));
        // The toast is the prefix text followed by the saved file's path.
        return new File(t.substring(prefix.length()));
    }

    private void assertRecording(boolean on) {
        assertEquals(on ? View.VISIBLE : View.INVISIBLE, v(R.id.control_panel_chronometer).getVisibility());
        ImageButton b = (ImageButton) v(R.id.control_panel_record_video_button);
        // The button's drawable is checked by the resource id it was created from.
        assertEquals(on ? R.mipmap.con_video_h : R.mipmap.con_video, shadowOf(b.getDrawable()).getCreatedFromResId());
    }

    private void network(NetworkInfo.State state, int type) {
        // DetailedState.valueOf takes the state's name, so only states named in both enums work;
        // CONNECTED and DISCONNECTED do.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), type, 0, true, state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        idle();
    }
}
