/*
 * Robolectric tests of the USB camera control screen. Helpers add a device to the UsbManager
 * shadow and open screens through controllers kept in OPENED. They then poll
 * UVCCameraHandlerMultiSurface.getCurrent() until it previews. Tests drive buttons, made-up
 * multi-touch gestures, configuration changes and camera messages, then check icons, toasts, saved
 * files and view transforms. OPENED and the handler's supported-size list are static state shared
 * between tests, so closeAll runs after every test. ControlPanelActivityuvcbakTest reuses these
 * helpers through a static import.
 */
package cn.com.syretix.anyscope.activities;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.syretix.anyscope.R;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usbcameracommon.UVCCameraHandlerMultiSurface;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import syretix.common.Utilities;

/** The USB scope screen, the camera stand-in plugged in through the UsbManager shadow. */
@RunWith(RobolectricTestRunner.class)
public class ControlPanelActivityuvcTest {

    /**
     * Holds every controller open() built. closeAll destroys the ones still alive, orient changes
     * the last one, and job3 pauses and resumes index 0.
     */
    static final List<ActivityController<?>> OPENED = new ArrayList<ActivityController<?>>();
    /**
     * Centre of every made-up gesture in pixels. pinch and turn place their fingers around it, and
     * the landscape matrix checks use it as the pivot.
     */
    static final float CX = 110, CY = 200;
    static final int REC = R.id.control_panel_record_video_button;

    @After
    public void tearDown() {
        // Without this, live screens and a changed size list would carry over into the next test.
        closeAll();
    }

    static void closeAll() {
        for (ActivityController<?> c : OPENED) {
            // Tests such as job8 destroy some screens themselves, so those are skipped here.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        OPENED.clear();
        // setSupportedSizes is static and several tests change it, so it goes back to the default
        // list each time.
        UVCCameraHandlerMultiSurface.setSupportedSizes(UVCCameraHandlerMultiSurface.DEFAULT_SIZES);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static UsbManager usb() {
        return (UsbManager) app().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs a UVC scope in, with or without permission already given. */
    static UsbDevice plug(boolean granted) {
        // Uses device class 239.
        return plug(granted, 239);
    }

    /** Plugs a device of class cls in: 239 the UVC scope, 8 a USB stick. */
    static UsbDevice plug(boolean granted, int cls) {
        // The device name ends in the class number, so a stick (…/8) and a scope (…/239) get
        // different names and can be added side by side. The serial reader answers "s", the same
        // serial passed to the builder.
        UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/" + cls, 0x1234, 0x5678, cls, 2, 1, "m", "p", "1.0",
                new UsbConfiguration[0], "s", false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "s";
                    }
                });
        // granted decides whether the shadow reports permission for this device. Calling it again
        // for the same device updates that answer, as job1 and job8 do.
        shadowOf(usb()).addOrUpdateUsbDevice(d, granted);
        return d;
    }

    static UsbDevice attach(UsbDevice d) {
        // Only broadcasts the attach event, so the device must already be added through plug. idle
        // then delivers the broadcast to the screen's receivers on the main looper.
        app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
        idle();
        return d;
    }

    static void space(int availableBlocks) {
        // Gives external storage 100000 total blocks, with the given count both free and
        // available. The threshold test shows 25600 available blocks is refused and 25601
        // accepted.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, availableBlocks, availableBlocks);
    }

    static <T extends Activity> T open(Class<T> cls) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so it
        // has a layout before the test acts.
        ActivityController<T> c = Robolectric.buildActivity(cls).setup();
        OPENED.add(c);
        return c.get();
    }

    static void idle() {
        // Runs only tasks already due on the paused main looper. Delayed tasks wait for idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the camera handler the screen made last previews. */
    static UVCCameraHandlerMultiSurface previewing() throws InterruptedException {
        // Up to 500 tries with a 10 ms sleep each, about 5 s. The sleep lets threads other than
        // the main looper move on between idles.
        for (int i = 0; i < 500; i++) {
            idle();
            UVCCameraHandlerMultiSurface h = UVCCameraHandlerMultiSurface.getCurrent();
            if (h != null && h.isPreviewing()) {
                // One more idle so main-thread callbacks posted when the preview started have run
                // before the test looks at the screen.
                idle();
                return h;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no preview");
    }

    static ControlPanelActivityuvc scopeScreen() throws InterruptedException {
        // Permission is granted up front, so the screen opens the camera without waiting for a
        // permission broadcast.
        plug(true);
        ControlPanelActivityuvc a = open(ControlPanelActivityuvc.class);
        previewing();
        return a;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static int icon(Activity a, int id) {
        // Compares icons by the resource id the ImageButton's drawable was built from, for example
        // R.mipmap.con_video_h while recording.
        return shadowOf(((ImageButton) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The file a "saved" toast names must exist in dir. */
    static void saved(Activity a, int prefix, String dir) {
        // The toast must be the prefix string followed directly by a file path. The rest of the
        // text after the prefix is taken as that path.
        String t = ShadowToast.getTextOfLatestToast(), p = a.getString(prefix);
        assertTrue(t, t.startsWith(p));
        File f = new File(t.substring(p.length()));
        assertTrue(f.exists());
        // The parent path must equal dir exactly as a string.
        assertEquals(dir, f.getParent());
    }

    static float[] values(Matrix m) {
        // Row-major 3x3 values, indexed by constants such as Matrix.MSCALE_X and MTRANS_X.
        float[] v = new float[9];
        m.getValues(v);
        return v;
    }

    static void orient(String qualifiers) {
        // Qualifiers such as "+land" are added to the current configuration, and
        // configurationChange delivers the change to the last opened screen.
        RuntimeEnvironment.setQualifiers(qualifiers);
        OPENED.get(OPENED.size() - 1).configurationChange();
        idle();
    }

    static void touch(Activity a, int action, float... xy) {
        // xy holds x,y pairs, so four floats make two pointers with ids 0 and 1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same. Sending the event through the activity lets it
        // reach whatever touch handling the screen sets up.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * The action code plus pointer index 1 in the index bits, so the second finger (index 1) goes
     * down or up while the first stays.
     */
    static final int POINTER_DOWN = ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), POINTER_UP = ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT);

    /** One finger drags 40 px right and 30 px down. */
    static void pan(Activity a) {
        touch(a, ACTION_DOWN, CX, CY);
        touch(a, ACTION_MOVE, CX + 40, CY + 30);
        touch(a, ACTION_UP, CX + 40, CY + 30);
    }

    /** Two fingers 180 px apart spread by half again five times: zoom 1, 1.5, 2.25, 3.375, then held. */
    static void pinch(Activity a) {
        pinch(a, 5);
    }

    static void pinch(Activity a, int spreads) {
        // s is half the finger spread, so the fingers start 180 px apart around CX.
        float s = 90;
        touch(a, ACTION_DOWN, CX - s, CY);
        touch(a, POINTER_DOWN, CX - s, CY, CX + s, CY);
        for (int i = 0; i < spreads; i++) {
            // Each move spreads by 1.5. Five spreads give half-spreads 135, 202.5, 303.75 and
            // 455.625, and the portrait check expects a scale of 3.375.
            s *= 1.5f;
            touch(a, ACTION_MOVE, CX - s, CY, CX + s, CY);
        }
        // The second finger lifts first, with both positions still reported, then the first finger
        // lifts alone.
        touch(a, POINTER_UP, CX - s, CY, CX + s, CY);
        touch(a, ACTION_UP, CX - s, CY);
    }

    /** Two fingers 160 px apart turn 30 degrees clockwise about (CX, CY). */
    static void turn(Activity a) {
        // dx ≈ 69.28 and dy = 40 are 80·cos30° and 80·sin30°. The fingers stay 160 px apart, and
        // the line between them turns 30° clockwise because screen y points down.
        float dx = (float) (80 * Math.cos(Math.PI / 6)), dy = 40;
        touch(a, ACTION_DOWN, CX - 80, CY);
        touch(a, POINTER_DOWN, CX - 80, CY, CX + 80, CY);
        touch(a, ACTION_MOVE, CX - dx, CY - dy, CX + dx, CY + dy);
        touch(a, POINTER_UP, CX - dx, CY - dy, CX + dx, CY + dy);
        touch(a, ACTION_UP, CX - dx, CY - dy);
    }

    @Test
    public void job1_opensAfterPermissionAndPreviewsWidestSize() throws Exception {
        // A USB stick is already present when the screen opens, and the scope arrives afterwards
        // without permission.
        plug(true, 8);
        open(ControlPanelActivityuvc.class);
        idle();
        UsbDevice d = attach(plug(false));
        UVCCameraHandlerMultiSurface first = UVCCameraHandlerMultiSurface.getCurrent();
        // Without permission the handler exists but has no resolution yet.
        assertNull(first.getRes());
        // The shadow is updated before the broadcast, so the manager already reports permission
        // when the screen handles it.
        shadowOf(usb()).addOrUpdateUsbDevice(d, true);
        app().sendBroadcast(new Intent(USBMonitor.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, d)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        UVCCameraHandlerMultiSurface h = previewing();
        // Permission makes a new handler, which previews at width 1920, and the first one is
        // released.
        assertTrue(first.isReleased());
        assertEquals(1920, h.getPreviewWidth());
    }

    @Test
    public void job2_photoButtonsAndCameraButtonCaptureStills() throws Exception {
        ControlPanelActivityuvc a = scopeScreen();
        UVCCameraHandlerMultiSurface h = UVCCameraHandlerMultiSurface.getCurrent();
        String dir = Utilities.getPhotoDirPath();
        int ok = R.string.control_panel_alert_save_photo_success;
        click(a, R.id.control_panel_take_photo_button);
        saved(a, ok, dir);
        click(a, R.id.control_panel_take_photo_bottom_button);
        saved(a, ok, dir);
        // Three reports from the camera's own button. Together they take one photo, as the count
        // of three files shows.
        h.pressButton(1, 0);
        h.pressButton(2, 1);
        h.pressButton(1, 1);
        idle();
        saved(a, ok, dir);
        assertEquals(3, new File(dir).list().length);
        // The private SoundPool is read by reflection. The shadow counts each shutter playback,
        // one for each of the three captures.
        SoundPool pool = ReflectionHelpers.getField(a, "mSoundPool");
        assertEquals(3, shadowOf(pool).getResourcePlaybacks(R.raw.shutter).size());
    }

    @Test
    public void job3_recordStartsStopsAndStopsOnLeaving() throws Exception {
        // 100000 available blocks is well over the 25600 that recording refuses.
        space(100000);
        ControlPanelActivityuvc a = scopeScreen();
        String dir = Utilities.getVideoDirPath();
        View clock = a.findViewById(R.id.control_panel_chronometer);
        click(a, REC);
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertEquals(R.mipmap.con_video_h, icon(a, REC));
        // The video file exists while recording is still going on.
        assertEquals(1, new File(dir).list().length);
        click(a, REC);
        saved(a, R.string.control_panel_alert_record_video_success, dir);
        assertEquals(R.mipmap.con_video, icon(a, REC));
        click(a, R.id.control_panel_record_video_bottom_button);
        assertEquals(R.mipmap.con_video_h, icon(a, REC));
        // Pausing the screen stops the recording started from the bottom button, saving the second
        // file and hiding the chronometer.
        OPENED.get(0).pause();
        idle();
        assertEquals(R.mipmap.con_video, icon(a, REC));
        assertEquals(2, new File(dir).list().length);
        assertNotEquals(View.VISIBLE, clock.getVisibility());
        // Resumed so the screen is live again before the back test below.
        OPENED.get(0).resume();
        // back while recording: the release saves the video, and the pause that follows finds no handler
        click(a, REC);
        a.findViewById(R.id.control_panel_back_button).performClick();
        OPENED.get(0).pause();
        idle();
        assertEquals(3, new File(dir).list().length);
    }

    @Test
    public void job4_reviewButtonsOpenReview() {
        // No camera is plugged, so the review buttons work without a preview.
        ControlPanelActivityuvc a = open(ControlPanelActivityuvc.class);
        for (int id : new int[] {R.id.control_panel_review_button, R.id.control_panel_review_bottom_button}) {
            click(a, id);
            // getNextStartedActivity removes the intent it returns, so each pass checks its own
            // button's start.
            assertEquals(ReviewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void job5_mirrorFlipsAndResetClearsMirrorZoomPanTurn() throws Exception {
        ControlPanelActivityuvc a = scopeScreen();
        TextureView v = (TextureView) a.findViewById(R.id.camera_view);
        click(a, R.id.control_panel_lfmirror_button);
        assertEquals(180f, v.getRotationY(), 0);
        // Both mirror buttons toggle one shared state, so the bottom one undoes the side one.
        click(a, R.id.control_panel_lfmirror_bottom_button);
        assertEquals(0f, v.getRotationY(), 0);
        int[] resets = {R.id.control_panel_rotate_screen_bottom_button, R.id.control_panel_rotate_screen_button};
        // The first pass runs in portrait with the bottom reset. orient then switches to
        // landscape, so the second pass uses the side reset.
        for (int reset : resets) {
            click(a, R.id.control_panel_lfmirror_button);
            pan(a);
            pinch(a);
            turn(a);
            // Reset clears mirror, zoom, pan and turn, whether they sit in view properties or in
            // the transform matrix.
            click(a, reset);
            assertEquals(0f, v.getRotationY(), 0);
            assertEquals(1f, v.getScaleX(), 0);
            assertEquals(0f, v.getTranslationX(), 0);
            assertEquals(0f, v.getRotation(), 0);
            assertTrue(v.getTransform(null).isIdentity());
            orient("+land");
        }
        // in landscape each reset clears the zoom total too, so zooming starts again from 1
        for (int reset : resets) {
            pinch(a);
            click(a, reset);
            pinch(a, 3);
            assertEquals(2.25f, values(v.getTransform(null))[Matrix.MSCALE_X], 0.001f);
        }
    }

    @Test
    public void job6_arButtonAndCameraMessagesSwitchArMode() throws Exception {
        ControlPanelActivityuvc a = scopeScreen();
        UVCCameraHandlerMultiSurface h = UVCCameraHandlerMultiSurface.getCurrent();
        TextureView v = (TextureView) a.findViewById(R.id.camera_view);
        assertEquals(R.mipmap.con_ar_h, icon(a, R.id.control_panel_ar));
        click(a, R.id.control_panel_ar);
        assertEquals(R.mipmap.con_ar, icon(a, R.id.control_panel_ar));
        // With AR on, the screen sends 1 to the handler, allows any orientation and ignores
        // panning.
        assertEquals(1, h.getPersonalValue());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.getRequestedOrientation());
        pan(a);
        assertEquals(0f, v.getTranslationX(), 0);
        click(a, R.id.control_panel_ar);
        assertEquals(R.mipmap.con_ar_h, icon(a, R.id.control_panel_ar));
        assertEquals(0, h.getPersonalValue());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        pan(a);
        // With AR off, panning moves the view again by the 40 px drag.
        assertEquals(40f, v.getTranslationX(), 0.01f);

        // A "2-2" message from the camera turns AR on the same way the button does and disables
        // gestures.
        h.sendMessage("2-2");
        idle();
        assertEquals(R.mipmap.con_ar, icon(a, R.id.control_panel_ar));
        assertTrue(a.disableGesture);
        TextView degree = (TextView) a.findViewById(R.id.testShowdegree);
        assertEquals(View.INVISIBLE, degree.getVisibility());
        // Four long clicks in turn on the mirror and rotate buttons make the degree label visible.
        for (int id : new int[] {R.id.control_panel_lfmirror_button, R.id.control_panel_rotate_screen_button,
                R.id.control_panel_lfmirror_button, R.id.control_panel_rotate_screen_button}) {
            a.findViewById(id).performLongClick();
        }
        assertEquals(View.VISIBLE, degree.getVisibility());
        // The last dash-separated part, 45, appears as the degree text, and the transform turns by
        // −45 about the view centre.
        h.sendMessage("1-x-45");
        idle();
        assertEquals("45", degree.getText().toString());
        Matrix m = new Matrix();
        m.setRotate(-45, v.getWidth() / 2, v.getHeight() / 2);
        assertArrayEquals(values(m), values(v.getTransform(null)), 0.001f);
    }

    @Test
    public void job7_gesturesMoveTheViewInPortraitAndTheMatrixInLandscape() throws Exception {
        ControlPanelActivityuvc a = scopeScreen();
        TextureView v = (TextureView) a.findViewById(R.id.camera_view);
        View right = a.findViewById(R.id.control_panel_right_menubar), bottom = a.findViewById(R.id.control_panel_bottom_menubar);
        // In portrait the bottom bar is shown and the right bar hidden, and gestures go to the
        // view's own translation, scale and rotation.
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(View.INVISIBLE, right.getVisibility());
        pan(a);
        pinch(a);
        turn(a);
        assertEquals(40f, v.getTranslationX(), 0.01f);
        assertEquals(30f, v.getTranslationY(), 0.01f);
        assertEquals(3.375f, v.getScaleX(), 0.001f);
        assertEquals(30f, v.getRotation(), 0.01f);
        assertTrue(v.getTransform(null).isIdentity());

        orient("+land");
        // In landscape the bars swap, and gestures build the TextureView matrix instead, leaving
        // view properties at their defaults.
        assertEquals(View.INVISIBLE, bottom.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        pan(a);
        pinch(a);
        turn(a);
        Matrix m = new Matrix();
        // The order is translate, then scale about (CX, CY), then rotate about (CX, CY), matching
        // pan, pinch and turn.
        m.postTranslate(40, 30);
        m.postScale(3.375f, 3.375f, CX, CY);
        m.postRotate(30, CX, CY);
        assertArrayEquals(values(m), values(v.getTransform(null)), 0.01f);
        assertEquals(0f, v.getTranslationX(), 0);
        assertEquals(1f, v.getScaleX(), 0);
        assertEquals(0f, v.getRotation(), 0);

        orient("+port");
        // Going back to portrait clears the landscape matrix.
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertTrue(v.getTransform(null).isIdentity());
    }

    /**
     * Scans every broadcast sent since the last clear for the not-play action. It then clears the
     * list, so each call sees only what the previous way sent.
     */
    static boolean notPlaySent() {
        boolean sent = false;
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            // |= does not short-circuit, so every intent is checked.
            sent |= "com.jieli.dv.running2_notplay".equals(i.getAction());
        }
        shadowOf(app()).clearBroadcastIntents();
        return sent;
    }

    @Test
    public void job8_backButtonsBackKeyUnplugAndDestroyReleaseAndClose() throws Exception {
        UsbDevice d = plug(true);
        // Way 0 is the top back button, 1 the bottom back button, 2 unplugging, 3 the back key and
        // 4 plain destruction.
        for (int way = 0; way < 5; way++) {
            // Added again on every pass, because way 2 removes the device.
            shadowOf(usb()).addOrUpdateUsbDevice(d, true);
            ControlPanelActivityuvc a = open(ControlPanelActivityuvc.class);
            UVCCameraHandlerMultiSurface h = previewing();
            if (way < 2) {
                click(a, way == 0 ? R.id.control_panel_back_button : R.id.control_panel_back_bottom_button);
            } else if (way == 2) {
                shadowOf(usb()).removeUsbDevice(d);
                app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
                idle();
            } else if (way == 3) {
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                idle();
            }
            // Ways 0 to 3 finish the screen. Way 4 never finishes; it is only destroyed.
            assertEquals(way < 4, a.isFinishing());
            if (way >= 3) {
                // Ways 3 and 4 destroy the screen here, while ways 0 to 2 must release the handler
                // without being destroyed.
                OPENED.get(OPENED.size() - 1).pause().stop().destroy();
            }
            assertTrue(h.isReleased());
            // Every way leaves no receiver for attach events.
            assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)));
            // Only the top back button and the back key send the not-play broadcast.
            assertEquals(way == 0 || way == 3, notPlaySent());
        }
    }

    @Test
    public void sizeChoiceIsWidestHereTallestInUvcbakFirstOfEquals() throws Exception {
        // The list includes a null entry. Two sizes share width 1280 and two share height 960.
        List<Size> sizes = Arrays.asList(null, new Size(640, 480), new Size(1280, 720), new Size(1280, 960), new Size(960, 960));
        UVCCameraHandlerMultiSurface.setSupportedSizes(sizes);
        scopeScreen();
        // This screen takes 1280x720, the first of the two widest.
        assertEquals(720, UVCCameraHandlerMultiSurface.getCurrent().getPreviewHeight());
        // closeAll restores the default size list, so the test list is set again for the second
        // screen.
        closeAll();
        UVCCameraHandlerMultiSurface.setSupportedSizes(sizes);
        open(ControlPanelActivityuvcbak.class);
        // The older screen takes height 960, and 1280x960 comes before 960x960.
        assertEquals(960, previewing().getPreviewHeight());
    }

    @Test
    public void noSizesAfterThirtyPollsFallsBackTo1280x720() throws Exception {
        // Plugged once, because closeAll does not remove the device.
        plug(true);
        for (Class<? extends Activity> screen : Arrays.asList(ControlPanelActivityuvc.class, ControlPanelActivityuvcbak.class)) {
            UVCCameraHandlerMultiSurface.setSupportedSizes(null);
            open(screen);
            // the polls leave the main thread free: 640x480 previews on until 3 s have passed
            assertEquals(640, previewing().getPreviewWidth());
            // idleFor moves the looper clock 2999 ms and runs the tasks due by then, one
            // millisecond short of the switch.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
            assertEquals(640, UVCCameraHandlerMultiSurface.getCurrent().getPreviewWidth());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            UVCCameraHandlerMultiSurface h = previewing();
            // At 3000 ms the screen falls back to 1280x720.
            assertEquals(1280, h.getPreviewWidth());
            assertEquals(720, h.getPreviewHeight());
            closeAll();
        }
    }

    @Test
    public void recordingNeedsMoreThanThresholdAndStopsWhenSpaceRunsShort() throws Exception {
        ControlPanelActivityuvc a = scopeScreen();
        // 25600 available blocks is refused.
        space(25600);
        click(a, REC);
        // The refusal toast is the insufficient-storage string formatted with 100f.
        assertEquals(a.getString(R.string.control_panel_insufficient_storage_alert, 100f), ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.con_video, icon(a, REC));
        assertEquals(0, new File(Utilities.getVideoDirPath()).list().length);
        // One block more and recording starts.
        space(25601);
        click(a, REC);
        assertEquals(R.mipmap.con_video_h, icon(a, REC));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.mipmap.con_video_h, icon(a, REC));
        // When space drops back to 25600 during recording, the next second's check stops it and
        // saves the file.
        space(25600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.mipmap.con_video, icon(a, REC));
        saved(a, R.string.control_panel_alert_record_video_success, Utilities.getVideoDirPath());
    }

    @Test
    public void cameraMessages() throws Exception {
        ControlPanelActivityuvc a = scopeScreen();
        UVCCameraHandlerMultiSurface h = UVCCameraHandlerMultiSurface.getCurrent();
        TextureView v = (TextureView) a.findViewById(R.id.camera_view);
        TextView degree = (TextView) a.findViewById(R.id.testShowdegree);
        // "2-4" leaves gestures on and sets no save size.
        h.sendMessage("2-4");
        idle();
        assertFalse(a.disableGesture);
        assertNull(h.getSaveSize());
        // With AR off, the degree text shows 30, but the transform stays unrotated.
        h.sendMessage("1-0-30");
        idle();
        assertEquals("30", degree.getText().toString());
        assertTrue(v.getTransform(null).isIdentity());
        int turn = 90;
        // "2-1" and "2-3" each turn AR on with a save height of 2560. The turns of 90 and then 180
        // rotate the transform by −turn about the view centre, and the AR button turns AR off
        // again.
        for (String on : new String[] {"2-1", "2-3"}) {
            h.sendMessage(on);
            idle();
            assertTrue(a.disableGesture);
            assertEquals(2560, h.getSaveSize().height);
            h.sendMessage("1-7-" + turn);
            idle();
            Matrix m = new Matrix();
            m.setRotate(-turn, v.getWidth() / 2, v.getHeight() / 2);
            turn += 90;
            assertArrayEquals(values(m), values(v.getTransform(null)), 0.001f);
            click(a, R.id.control_panel_ar);
            assertFalse(a.disableGesture);
        }
    }
}
