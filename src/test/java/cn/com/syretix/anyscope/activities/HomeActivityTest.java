/*
 * Tests HomeActivity against a WifiScope server that records each request and answers by its
 * settings. await idles the main looper and sleeps so socket threads can move on. Once serving is
 * set, await also creates and starts CommunicationService for each start the app asked for. Tests
 * check requests, nowUseDevice, started activities and toasts. BWSocket, TaskCenter, the
 * ClientManager client and MainApplication fields outlive a test, so tearDown drops callbacks,
 * disconnects, stops the server and joins named socket threads before the next test.
 */
package cn.com.syretix.anyscope.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import cn.com.syretix.anyscope.BuildConfig;
import cn.com.syretix.anyscope.R;
import cn.com.syretix.anyscope.application.Constants;
import cn.com.syretix.anyscope.jieli.ClientManager;
import cn.com.syretix.anyscope.jieli.CommunicationService;
import cn.com.syretix.anyscope.jieli.MainApplication;
import cn.com.syretix.anyscope.widget.bwsocket.BWSocket;
import cn.com.syretix.anyscope.widget.bwsocket.TaskCenter;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.serenegiant.usb.USBMonitor;

import scope.WifiScope;

/** Issue 3: the home screen's jobs against the Wi-Fi scope stand-in on loopback, then their rules. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The player that most routes open.
     */
    private static final String SDL = ControlPanelActivitysdl.class.getName();
    private final WifiScope scope = new WifiScope();
    private Application app;
    private ActivityController<HomeActivity> home;
    /**
     * Built from the first service start and reused for later ones.
     */
    private ServiceController<CommunicationService> service;
    /** When set, await runs the CommunicationService starts asked for, as the system would. */
    private boolean serving;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        scope.start();
    }

    @After
    public void tearDown() throws Exception {
        if (home != null) home.pause().stop().destroy();
        if (service != null) service.destroy();
        BWSocket.getInstance().setCallback(null);
        TaskCenter.sharedCenter().setReceivedCallback(null);
        TaskCenter.sharedCenter().disconnect();
        scope.stop();
        // Waits up to 4 s for each thread named BWSocket or DeviceClient to end, so none of them
        // acts during the next test.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("BWSocket") || t.getName().equals("DeviceClient")) t.join(4000);
        }
        ClientManager.getClient().disconnect();
        idle();
    }

    private HomeActivity open() {
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        return home.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until c holds, for up to 5 s. */
    private boolean await(Callable<Boolean> c) throws Exception {
        for (int n = 0; n < 250; n++) {
            // Takes every pending service start. The first one creates the service, and each is
            // delivered through startCommand with flags 0 and start id 1.
            for (Intent i; serving && (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null) service = Robolectric.buildService(CommunicationService.class, i).create();
                service.withIntent(i).startCommand(0, 1);
            }
            idle();
            if (c.call()) return true;
            // The sleep gives real time to socket threads, which idling alone would not.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Counts requests containing part as a substring, so "GETINFO" matches any request that
     * mentions it.
     */
    private int asked(String part) {
        int n = 0;
        for (String r : scope.requests()) if (r.contains(part)) n++;
        return n;
    }

    private boolean asked(final String part, final int times) throws Exception {
        return await(new Callable<Boolean>() {
            public Boolean call() {
                return asked(part) >= times;
            }
        });
    }

    private boolean device(final int d) throws Exception {
        return await(new Callable<Boolean>() {
            public Boolean call() {
                return MainApplication.getApplication().nowUseDevice == d;
            }
        });
    }

    private boolean connected() throws Exception {
        // serving stays true for the rest of the test, so later awaits also run service starts.
        serving = true;
        return await(new Callable<Boolean>() {
            public Boolean call() {
                return ClientManager.getClient().isConnected();
            }
        });
    }

    private Intent started() throws Exception {
        // Waits up to 5 s, then takes the next started activity. The result is null if none
        // started.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Returns and takes away the activity the click started, or null if it started none.
     */
    private Intent click(View v) throws Exception {
        v.performClick();
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Reads a private field of the current home screen by reflection.
     */
    private Object field(String name) throws Exception {
        Field f = HomeActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(home.get());
    }

    /**
     * Builds the map didGetInformation takes: METHOD plus one answer key.
     */
    private static HashMap<String, String> reply(String method, String key, String value) {
        HashMap<String, String> m = new HashMap<>();
        m.put("METHOD", method);
        m.put(key, value);
        return m;
    }

    private static void network(NetworkInfo.DetailedState d, NetworkInfo.State s) {
        // A connected Wi-Fi NetworkInfo of the given state, sent in a connectivity broadcast.
        NetworkInfo info = ShadowNetworkInfo.newInstance(d, ConnectivityManager.TYPE_WIFI, 0, true, s);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
    }

    @Test
    public void job1_startAsksScopeAndConnectsClientEvery500msUntilRecognised() throws Exception {
        open();
        assertTrue(asked("GETINFO", 1));
        int n = asked("GETINFO");
        // Another 500 ms brings another GETINFO.
        idleFor(500);
        assertTrue(asked("GETINFO", n + 1));
        assertTrue(connected());
        assertTrue(device(1));
        // After recognition the count is taken, and 2 more seconds bring no further GETINFO. The
        // sleeps give the server time to record any request.
        idleFor(600);
        Thread.sleep(200);
        n = asked("GETINFO");
        idleFor(2000);
        Thread.sleep(200);
        assertEquals(n, asked("GETINFO"));
    }

    @Test
    public void connectCallsShareOneRetryChain() throws Exception {
        open();
        // Together with the start, these make three connect calls and three GETINFOs.
        app.sendBroadcast(new Intent("com.jieli.dv.running2_reconnect_ctp"));
        app.sendBroadcast(new Intent("com.jieli.dv.running2_reconnect_ctp"));
        assertTrue(asked("GETINFO", 3));
        idleFor(500);
        Thread.sleep(300);
        // 500 ms later only one more request arrives, so the calls share a single retry.
        assertEquals(4, asked("GETINFO"));
    }

    @Test
    public void job2_versionAnswerOpensPlayer() throws Exception {
        // The server restarts with a version starting y1 and no device client link.
        scope.setVersion("y1.07");
        scope.stop();
        scope.setServesDeviceClient(false);
        scope.start();
        // MIN_VALUE marks that no state has arrived yet.
        final int[] state = {Integer.MIN_VALUE};
        OnConnectStateListener l = new OnConnectStateListener() {
            public void onStateChanged(Integer s) {
                state[0] = s;
            }
        };
        ClientManager.getClient().registerConnectStateListener(l);
        open();
        serving = true;
        assertEquals(SDL, started().getComponent().getClassName());
        // the device client's try is refused (state 3), as a y1 scope has no such link
        assertTrue(await(new Callable<Boolean>() {
            public Boolean call() {
                return state[0] == 3;
            }
        }));
        ClientManager.getClient().unregisterConnectStateListener(l);
        assertEquals(5, MainApplication.getApplication().nowUseDevice);
    }

    @Test
    public void versionAnswerStillOpensPlayerAfterHelpAndBack() throws Exception {
        Intent i = click(open().mHelpButton);
        assertEquals(HelpActivity.class.getName(), i.getComponent().getClassName());
        // These calls follow the order the system uses when going to help and coming back.
        home.pause().stop();
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class, i).setup();
        help.pause();
        home.restart().resume();
        help.stop().destroy();
        scope.setVersion("Y1.9");
        // The next ask after 500 ms gets the Y1 version and opens the player with device 5.
        idleFor(500); // home asks again
        assertEquals(SDL, started().getComponent().getClassName());
        assertEquals(5, MainApplication.getApplication().nowUseDevice);
    }

    @Test
    public void job3_verifyAnswerOpensJianrongPlayer50msLater() throws Exception {
        // Product "1" lies in the accepted range.
        scope.setProduct("1");
        open();
        BWSocket.getInstance().verify("0011223344556677");
        assertTrue(device(4));
        assertEquals(1, asked("RANDOM=0011223344556677"));
        // The player starts only after a 50 ms delay.
        assertNull(shadowOf(app).peekNextStartedActivity());
        idleFor(50);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(SDL, i.getComponent().getClassName());
        // This route marks the player's device type as "jianrong".
        assertEquals("jianrong", i.getStringExtra("deviceType"));
    }

    @Test
    public void job4_connectedClientAsksAccessWithAppVersion() throws Exception {
        open();
        assertTrue(connected());
        assertTrue(device(1));
        assertTrue(asked("APP_ACCESS", 1)); // the scope reads the request a moment after it is sent
        for (String r : scope.requests()) {
            if (r.contains("APP_ACCESS")) {
                // The request's params.ver carries the app's version name.
                assertEquals(BuildConfig.VERSION_NAME, new JSONObject(r).getJSONObject("params").getString("ver"));
            }
        }
        // Access is asked once, not on every retry.
        assertEquals(1, asked("APP_ACCESS"));
    }

    @Test
    public void job5_deviceAnswersBecomeBroadcasts() throws Exception {
        scope.setVideoReady(false);
        scope.setDeviceVersion("H1", "S2");
        open();
        assertTrue(connected());
        // access granted -> PULL_VIDEO_STATUS -> not ready: waits
        assertTrue(asked("PULL_VIDEO_STATUS", 1));
        assertTrue(await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(app.getString(R.string.HomeActivity_enter_camera));
            }
        }));
        assertNull(shadowOf(app).peekNextStartedActivity());
        // CMD_VERSION, asked by the help screen, is shown there
        final ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
        assertTrue(await(new Callable<Boolean>() {
            public Boolean call() {
                return "HWH1 SWS2".equals(help.get().fwVerTextView.getText().toString());
            }
        }));
        help.pause().stop().destroy();
        // connection lost -> connects again; video ready now -> the player opens
        scope.setVideoReady(true);
        scope.dropDeviceClients();
        assertTrue(asked("APP_ACCESS", 2));
        // Video is ready now, so access granted this time opens the player.
        assertEquals(SDL, started().getComponent().getClassName());
        // a player's back button stops auto play
        app.sendBroadcast(new Intent("com.jieli.dv.running2_notplay"));
        idle();
        assertTrue(MainApplication.getApplication().NotAutoPlay);
        app.sendBroadcast(new Intent("com.jieli.dv.running2_autoplay"));
        idleFor(100);
        // After the not-play broadcast, an autoplay broadcast opens nothing.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void job6_usbScopeAsksPermissionThenOpensUvcPlayer() throws Exception {
        // Camera permission is granted so the USB route reaches the permission step.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        open();
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 239, 2, 1, "m", "p", "1.0",
                new UsbConfiguration[0], "s", false, false, false, false, true).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String p) {
                        return "s";
                    }
                });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev));
        idle();
        // An attached scope without permission only shows a toast.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.uvc_usb_attach)));
        assertNull(shadowOf(app).peekNextStartedActivity());
        app.sendBroadcast(new Intent(USBMonitor.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, dev)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        // Permission sets device 2 and opens the USB screen.
        assertEquals(2, MainApplication.getApplication().nowUseDevice);
        assertEquals(ControlPanelActivityuvc.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void job7_playWithCompatibleDeviceWarnsAndOpensDefaultAfter1s() throws Exception {
        // The server is stopped, so nothing answers.
        scope.stop();
        open();
        serving = true; // the device client is refused: state 3, a compatible device
        assertTrue(await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) field("isJianrongDevice");
            }
        }));
        // Play starts nothing at once; the warning and the player follow 1 s later.
        assertNull(click(home.get().mPlayButton));
        idleFor(1000);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.warning_connect_right_device)));
        assertEquals(SDL, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(4, MainApplication.getApplication().nowUseDevice);
    }

    @Test
    public void job8_settingsAndWifiButtons() throws Exception {
        HomeActivity a = open();
        Intent i = click(a.mSettingButton);
        assertEquals(SettingActivity.class.getName(), i.getComponent().getClassName());
        // The default is true, so false here means the extra is present and set to false.
        assertFalse(i.getBooleanExtra("isJianrongDevice", true));
        assertEquals("android.settings.WIFI_SETTINGS", click(a.mGo2wifi).getAction());
    }

    @Test
    public void job9_networkUpConnectsAgainAndLossDisconnects() throws Exception {
        open();
        assertTrue(connected());
        // Losing the network disconnects the client, and getting it back connects again.
        network(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        idle();
        assertFalse(ClientManager.getClient().isConnected());
        network(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        assertTrue(connected());
    }

    @Test
    public void destroyedHomeHearsNoBroadcast() throws Exception {
        open();
        home.pause().stop().destroy();
        home = null;
        app.sendBroadcast(new Intent("com.jieli.dv.running2_notplay"));
        idle();
        // The destroyed screen's receiver is gone, so the flag stays false.
        assertFalse(MainApplication.getApplication().NotAutoPlay);
    }

    @Test
    public void versionRouting_y1AnyCaseIs5_w2AndOtherAre4() throws Exception {
        HomeActivity a = open();
        String[] versions = {"Y1abc", "w2.1", "x9"};
        // A Y1 prefix in any letter case gives 5, and any other version, w2 included, gives 4.
        // Each opens the same player.
        int[] devices = {5, 4, 4};
        for (int n = 0; n < versions.length; n++) {
            MainApplication.getApplication().nowUseDevice = 0;
            a.didGetInformation(reply("GETINFO", "VERSION", versions[n]));
            assertEquals(versions[n], devices[n], MainApplication.getApplication().nowUseDevice);
            assertEquals(SDL, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // play before any answer: the answer opens one player, routed by its version
        MainApplication.getApplication().nowUseDevice = 0;
        a.connectDevice(Constants.SERVER_ADDRESS);
        // Play before any answer opens nothing, and the answer then opens exactly one player, as
        // the second, empty getNextStartedActivity shows.
        assertNull(click(a.mPlayButton));
        a.didGetInformation(reply("GETINFO", "VERSION", "Y1abc"));
        assertEquals(5, MainApplication.getApplication().nowUseDevice);
        assertEquals(SDL, shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void productRange_1to99Only() throws Exception {
        HomeActivity a = open();
        for (String p : new String[] {"0", "100", "1", "99"}) {
            MainApplication.getApplication().nowUseDevice = 0;
            a.didGetInformation(reply("VERIFY", "product", p));
            // 100 ms covers the 50 ms delay before the player starts.
            idleFor(100);
            boolean in = !p.equals("0") && !p.equals("100");
            // "0" and "100" leave the device at 0 and start nothing. "1" and "99" set 4 and open
            // the player typed "jianrong".
            assertEquals(p, in ? 4 : 0, MainApplication.getApplication().nowUseDevice);
            Intent i = shadowOf(app).getNextStartedActivity();
            assertEquals(p, in ? "jianrong" : null, i == null ? null : i.getStringExtra("deviceType"));
        }
    }

    @Test
    public void stateCodes() throws Exception {
        scope.setAccessGranted(false); // no auto play to open a player between the clicks
        HomeActivity a = open();
        OnConnectStateListener l = (OnConnectStateListener) field("deviceConnectStateListener");
        l.onStateChanged(4);
        // State 4 marks the device as compatible.
        assertTrue(click(a.mSettingButton).getBooleanExtra("isJianrongDevice", false));
        assertTrue(connected()); // 0, access sent: 1 and no longer merely compatible
        assertTrue(device(1));
        assertFalse(click(a.mSettingButton).getBooleanExtra("isJianrongDevice", true));
        l.onStateChanged(3);
        // State 3 also marks it as compatible.
        assertTrue(click(a.mSettingButton).getBooleanExtra("isJianrongDevice", false));
        // State −1 disconnects the client.
        l.onStateChanged(-1);
        assertFalse(ClientManager.getClient().isConnected());
        l.onStateChanged(0); // access cannot be sent
        assertTrue(device(3));
        app.sendBroadcast(new Intent("com.jieli.dv.running2_reconnect_ctp"));
        assertTrue(connected());
        // State 1 disconnects the client as well.
        l.onStateChanged(1);
        assertFalse(ClientManager.getClient().isConnected());
    }

    @Test
    public void playRouting_andNoDeviceWarning() throws Exception {
        HomeActivity a = open();
        // With no device known, play opens nothing and warns.
        assertNull(click(a.mPlayButton));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.warning_connect_right_device)));
        String uvc = ControlPanelActivityuvc.class.getName();
        int[] devices = {1, 2, 4, 5};
        // Device 2 opens the USB screen, and devices 1, 4 and 5 open the same player.
        String[] players = {SDL, uvc, SDL, SDL};
        for (int n = 0; n < devices.length; n++) {
            MainApplication.getApplication().nowUseDevice = devices[n];
            assertEquals(players[n], click(a.mPlayButton).getComponent().getClassName());
        }
    }
}
