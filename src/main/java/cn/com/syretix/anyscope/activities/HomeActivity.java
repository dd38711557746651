/*
 * Home screen that finds a connected camera over Wi-Fi or USB and opens the matching control panel
 * activity. On resume, and whenever a network link comes up, connectDevice asks
 * CommunicationService to connect, sends getInfo over the BWSocket (or verify when VERIFYAPP is
 * set) and re-posts itself every 500 ms until isGoPlay is set. Answers arrive by three routes:
 * didGetInformation for socket replies, deviceConnectStateListener for the ClientManager access
 * handshake, and mOnDeviceConnectListener for a USB camera. Each route records the device kind in
 * devicetype and in the application's nowUseDevice. The play button and the autoplay broadcast
 * read those values to start ControlPanelActivitysdl or ControlPanelActivityuvc, while
 * notAutoPlay, reqPermission and isInfront hold back automatic launches.
 */
package cn.com.syretix.anyscope.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.com.syretix.anyscope.R;
import cn.com.syretix.anyscope.jieli.ClientManager;
import cn.com.syretix.anyscope.jieli.CommunicationService;
import cn.com.syretix.anyscope.jieli.Dbug;
import cn.com.syretix.anyscope.jieli.MainApplication;
import cn.com.syretix.anyscope.widget.bwsocket.AYSocket;
import cn.com.syretix.anyscope.widget.bwsocket.BWSocket;
import cn.com.syretix.anyscope.widget.bwsocket.TaskCenter;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.utils.Constants;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.USBMonitor;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class HomeActivity extends AppCompatActivity implements BWSocket.BWSocketCallback, ActivityCompat.OnRequestPermissionsResultCallback, CameraDialog.CameraDialogParent{
    /**
     * When false, the VERIFY reply path also connects TaskCenter before opening the panel; while
     * it is true that connect is skipped.
     */
    private boolean USE_UDP = true;
    private MainApplication mApplication;
    @BindView(R.id.home_linearLayout) LinearLayout mLinearLayout;
    @BindView(R.id.home_play_button) ImageButton mPlayButton;
    @BindView(R.id.home_setting_button) ImageButton mSettingButton;
    @BindView(R.id.home_help_button) ImageButton mHelpButton;
    @BindView(R.id.Go2wifi) Button mGo2wifi;
    private AYSocket anywiiSocket;
    private BWSocket asyncSocket;
    private HomeActivityNetworkConnectChangedReceiver networkRec;
    private USBMonitor mUSBMonitor;
    public Thread testThread;
    private String tag = "HomeActivity";
    private String HW_V = "";
    private String SW_V = "";
    private boolean isVerify = false;
    private boolean isJianrongDevice = false;
    /**
     * Set by whichever route recognised the device: 0 after a GETINFO reply, 1 after a VERIFY
     * reply with product 1 to 99, 2 after a USB connect. connectDevice resets it to 3, which the
     * play button treats as unknown and answers with a fresh getInfo.
     */
    private int devicetype = 3;
    private boolean isGoUvc = false;
    private boolean isWifiDis = false;
    private boolean isAutoPlay = true;
    /**
     * True after onCreate, after a network drop and when the play button opens a panel. The next
     * autoplay broadcast then launches at once and clears it, and waitingreplay shows its toast
     * only while it is set.
     */
    private boolean startPlay = false;
    private boolean isInfront = false;
    /**
     * Mirrors the application's NotAutoPlay so the choice outlives this activity. While true,
     * connectDevice does nothing and neither the autoplay broadcast nor a USB connect launches a
     * panel.
     */
    private boolean notAutoPlay = false;
    /**
     * Set while a runtime permission request is open. It holds back automatic launches and the
     * network-triggered connect until onRequestPermissionsResult clears it.
     */
    private boolean reqPermission = false;
    private boolean isInTop = true;
    /**
     * Once true, the pending connectDevice retry stops re-posting itself. It is set when a reply
     * or the access handshake identifies the device, or when a panel is launched from a reply.
     */
    private boolean isGoPlay = false;
    private Handler autoPlayHandler;
    /**
     * The retry currently posted by connectDevice, kept so the next call can cancel it.
     */
    private Runnable connectRetry;
    /**
     * Challenge sent with asyncSocket.verify; connectDevice replaces it with 16 new hex digits
     * whenever VERIFYAPP is true.
     */
    private String randomNo = "1122334455667788";
    private boolean VERIFYAPP = false;
    /**
     * True while a getInfo request sent by the play button awaits its answer. Both the GETINFO
     * reply and the one-second fallback clear it, so the fallback acts only if no reply came
     * first.
     */
    private boolean isFirstVersionW2 = false;
    /**
     * Handles USB camera events from mUSBMonitor. Attach asks for camera and USB permission;
     * connect marks the device as UVC and opens the UVC panel unless a permission prompt or
     * notAutoPlay holds it back.
     */
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(final UsbDevice device) {
            reqCamera();
            // Asks permission for the first device in getUsbDeviceList, so that list must be
            // non-null and non-empty at this point.
            mUSBMonitor.requestPermission(getUsbDeviceList().get(0));
            if (!notAutoPlay) {
                Toast.makeText(HomeActivity.this, R.string.uvc_usb_attach, Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            MainApplication.getApplication().nowUseDevice = 2;
            devicetype = 2;
            isGoUvc = true;
            // While a prompt is open, the isGoUvc flag set above lets onRequestPermissionsResult
            // open the UVC panel later.
            if(reqPermission || notAutoPlay){

            }else {
                Intent i = new Intent(HomeActivity.this, ControlPanelActivityuvc.class);
                isGoPlay = true;
                startActivity(i);
            }
        }
        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
        }
        @Override
        public void onDettach(final UsbDevice device) {
            Toast.makeText(HomeActivity.this, R.string.uvc_usb_detach, Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onCancel(final UsbDevice device) {
        }
    };
    /**
     * Returns the devices matching the first filter in res/xml/device_filter, or null when the
     * monitor or the filter list is missing.
     */
    public List<UsbDevice> getUsbDeviceList() {
        final List<DeviceFilter> deviceFilters = DeviceFilter.getDeviceFilters(this.getApplicationContext(), R.xml.device_filter);
        return mUSBMonitor != null && deviceFilters != null ? mUSBMonitor.getDeviceList(deviceFilters.get(0)) : null;
    }
    private void reqCamera() {
        // Asked only on API 26 and above. Request code 1 is shared with the storage request in
        // onCreate, and onRequestPermissionsResult handles both codes the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            reqPermission = true;
        }
    }
    @Override
    protected void onStart() {
        Log.e(tag,"onStart");
        super.onStart();
        isInTop = true;
    }
    @Override
    protected void onResume(){
        super.onResume();
        isInfront = true;
        // Sets the callback again so that replies to the request connectDevice sends next reach
        // didGetInformation here. connectDevice does nothing unless isInfront is already true,
        // which is why isInfront is set first.
        asyncSocket.setCallback(this);
        connectDevice(cn.com.syretix.anyscope.application.Constants.SERVER_ADDRESS);
        Log.e(tag,"onResume");
    }
    @Override
    protected void onPause(){
        super.onPause();
        isInfront = false;
        Log.e(tag,"pause1");
    }
    @Override
    protected void onStop(){
        super.onStop();
        isInTop = false;
    }
    @Override
    protected void onDestroy() {
        Log.e(tag,"ondestory notAutoPlay"+notAutoPlay);
            // Tears down what onCreate and connectDevice set up. mainReceiver was registered on
            // the application context, so it is unregistered there as well.
            stopService(new Intent(this, CommunicationService.class));
        unregisterReceiver(networkRec);
        getApplicationContext().unregisterReceiver(mainReceiver);
        TaskCenter.sharedCenter().disconnect();
        ClientManager.getClient().unregisterConnectStateListener(deviceConnectStateListener);
        ClientManager.getClient().disconnect();
        mUSBMonitor.destroy();
        super.onDestroy();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.e(tag,"save bubdle"+notAutoPlay);
        outState.putBoolean("notAutoPlay", notAutoPlay);
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // notAutoPlay is read from the application object, which keeps it across activity
        // instances, rather than from savedInstanceState.
        notAutoPlay = MainApplication.getApplication().NotAutoPlay;
            Log.e(tag, "read bubdle" + notAutoPlay);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mApplication = MainApplication.getApplication();
        Intent in = new Intent(this, CommunicationService.class);
        startService(in);
        asyncSocket = BWSocket.getInstance();
        asyncSocket.setCallback(this);
        // Storage permission is requested on API 23 and above; while the prompt is open,
        // reqPermission blocks automatic launches and network-triggered connects.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
                reqPermission = true;
            }
        }
        Log.e(tag,"onCreate reqPermission"+reqPermission);
        autoPlayHandler = new Handler();
        // The custom actions handled by mainReceiver, which is registered on the application
        // context.
        IntentFilter filter = new IntentFilter("com.jieli.dv.running2_verify");
        filter.addAction("com.jieli.dv.running2_version");
        filter.addAction("com.jieli.dv.running2_replay");
        filter.addAction("com.jieli.dv.running2_autoplay");
        filter.addAction("com.jieli.dv.running2_waitingreplay");
        filter.addAction("com.jieli.dv.running2_notplay");
        filter.addAction("com.jieli.dv.running2_reconnect_ctp");
        getApplicationContext().registerReceiver(mainReceiver, filter);

        // The layout follows the orientation at creation: landscape uses activity_home, portrait
        // uses activity_home_p.
        int mCurrentOrientation = getResources().getConfiguration().orientation;
        if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_home);
        } else if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_home_p);
        }
        ButterKnife.bind(this);
        // The monitor must exist before any USB callback or getUsbDeviceList call; onDestroy
        // destroys it.
        mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener);
        mUSBMonitor.register();
        IntentFilter mFilter = new IntentFilter();
        // These network actions are added to filter, so networkRec is registered for them plus the
        // custom actions above; its onReceive acts only on the three network actions.
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkRec = new HomeActivityNetworkConnectChangedReceiver();
        registerReceiver(networkRec, filter);
        // Arms the first autoplay broadcast to open the panel immediately.
        startPlay = true;
    }
    /**
     * Watches Wi-Fi and connectivity changes. A usable Wi-Fi or mobile link starts connectDevice;
     * a lost link disconnects the ClientManager client and re-arms startPlay.
     */
    public class HomeActivityNetworkConnectChangedReceiver extends BroadcastReceiver {
        /**
         * Returns the log label for a connection type; types other than mobile and Wi-Fi get an
         * empty string.
         */
        private String getConnectionType(int type) {
            String connType = "";
            if (type == ConnectivityManager.TYPE_MOBILE) {
                connType = "3G网络数据";
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                connType = "WIFI网络";
            }
            return connType;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            //如果相等的话就说明网络状态发生了变化
            if (android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        break;
                }
            }
            boolean isConnected = false;
            if (android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable parcelableExtra = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();
                    isConnected = state == NetworkInfo.State.CONNECTED;
                }
            }
            //如果相等的话就说明网络状态发生了变化
            if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    if (NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable()) {
                        // isJianrongDevice is set before connecting, so a play press that comes
                        // before any reply takes the getInfo branch.
                        if (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            Log.e(tag, getConnectionType(info.getType()) + "connect");
                            isJianrongDevice = true;
                            // A pending permission prompt defers the connect;
                            // onRequestPermissionsResult runs it afterwards.
                            if (!reqPermission){
                                connectDevice(cn.com.syretix.anyscope.application.Constants.SERVER_ADDRESS);
                            }
                        }
                    } else {
                        // A lost or unavailable link re-arms startPlay so the next autoplay
                        // broadcast launches at once.
                        startPlay = true;
                        Log.e(tag,getConnectionType(info.getType()) + "disconnect");
                        isJianrongDevice = true;
                        ClientManager.getClient().disconnect();
                    }
                }
            }
        }
    }
    /**
     * Handles the custom actions: stores the hardware and software versions, reports verification,
     * launches or suppresses autoplay, and restarts connectDevice on reconnect_ctp.
     */
    private BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null)
                return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "com.jieli.dv.running2_version":
                    HW_V = intent.getStringExtra("HW_version");
                    SW_V = intent.getStringExtra("SW_version");
                    break;
                case "com.jieli.dv.running2_verify":
                    boolean ret = intent.getBooleanExtra("verify_ret", false);
                    // On success the device is marked nowUseDevice 1, which the play button routes
                    // to ControlPanelActivitysdl, and the pull-video status is requested; the
                    // toast reports either result.
                    isVerify = ret;
                    String warning = "验证失败";
                    if (isVerify) {
                        getPullStatus();
                        warning = "验证成功";
                        MainApplication.getApplication().nowUseDevice = 1;

                    }
                    Toast.makeText(HomeActivity.this, "ret" + warning, Toast.LENGTH_LONG).show();
                    break;
                case "com.jieli.dv.running2_type":
                    String PID = intent.getStringExtra("PID");

                    break;
                case "com.jieli.dv.running2_batstatus":
                    String MID = intent.getStringExtra("PID");
                    break;
                case "com.jieli.dv.running2_autoplay":
                    // Nothing launches while automatic play is disabled, a permission prompt is
                    // open or the activity is not in front.
                    if(notAutoPlay || reqPermission) {

                    }else if(!isInfront){

                    } else {
                        Log.e("arsen", "ACTION_AUTO_PLAY"+startPlay+"isAutoPlay"+isAutoPlay);
                        // The first broadcast after onCreate or after a link drop opens the panel
                        // immediately; later broadcasts go through isAutoPlay.
                        if (startPlay) {
                            Intent i = new Intent(HomeActivity.this, ControlPanelActivitysdl.class);
                            startActivity(i);
                            startPlay = false;
                            break;
                        }
                        // Posts a launch 50 ms later and clears isAutoPlay, so repeated broadcasts
                        // open one panel until waitingreplay sets it again.
                        if (isAutoPlay) {
                            Runnable myTask = new Runnable() {
                                @Override
                                public void run() {
                                    Intent i = new Intent(HomeActivity.this, ControlPanelActivitysdl.class);
                                    startActivity(i);
                                }
                            };
                            isAutoPlay = false;
                            autoPlayHandler.removeCallbacks(myTask);
                            autoPlayHandler.postDelayed(myTask, 50);
                        }

                    }
                    break;
                case "com.jieli.dv.running2_notplay":
                    // Also written to the application, so a new instance still sees it in
                    // onCreate; only the play button clears it.
                    notAutoPlay = true;
                    MainApplication.getApplication().NotAutoPlay = true;
                    Log.e(tag,"ACTION_WAITING_NOT_REPLAY"+notAutoPlay);
                    break;
                case "com.jieli.dv.running2_waitingreplay":
                    if (startPlay) {
                        Toast.makeText(HomeActivity.this, R.string.HomeActivity_enter_camera, Toast.LENGTH_LONG).show();
                    }
                    isAutoPlay = true;
                    break;
                case "com.jieli.dv.running2_replay":
                    break;
                case "com.jieli.dv.running2_reconnect_ctp":
                    // Starts a new connect attempt, which also replaces any pending retry.
                    connectDevice(cn.com.syretix.anyscope.application.Constants.SERVER_ADDRESS);
                    break;

            }
        }
    };
    @Override
    public void didConnectToHost(String ip, int port) {
    }


    @Override
    public void didDisconnectFromHost() {
    }

    /**
     * Parses socket replies keyed by METHOD. A GETINFO reply with VERSION opens
     * ControlPanelActivitysdl at once, and a VERIFY reply with product 1 to 99 opens it after 50
     * ms; both set isGoPlay, which ends the connectDevice retries.
     */
    @Override
    public void didGetInformation(HashMap<String, String> map) {
        String methodString = map.get("METHOD");
        if (methodString != null && methodString.compareTo("GETINFO") == 0) {
            String versionString = map.get("VERSION");
            if (versionString != null) {
                Log.e("arsen", "versionString" + versionString);
                isJianrongDevice = true;
                isGoPlay = true;
                devicetype = 0;
                // The answer stops the play button's fallback; the version routing below opens the player
                if(isFirstVersionW2){
                    MainApplication.getApplication().nowUseDevice = 4;
                    isFirstVersionW2 = false;
                }
                // Only the first two characters count, compared case-insensitively. "y1" gives
                // nowUseDevice 5, and any other prefix, "W2" included, gives 4. VERSION must be at
                // least two characters long or substring throws.
                if (versionString.substring(0, 2).equalsIgnoreCase("y1")) {
                    devicetype = 0;
                    MainApplication.getApplication().nowUseDevice = 5;
                    Intent i = new Intent(this,ControlPanelActivitysdl.class);
                    startActivity(i);
                } else if (versionString.substring(0, 2).equalsIgnoreCase("w2")) {
                    devicetype = 0;
                    MainApplication.getApplication().nowUseDevice = 4;
                    Intent i = new Intent(this,ControlPanelActivitysdl.class);
                    startActivity(i);
                }else{
                    devicetype = 0;
                    MainApplication.getApplication().nowUseDevice = 4;
                    Intent i = new Intent(this,ControlPanelActivitysdl.class);
                    startActivity(i);
                }
            }
        }else if(methodString != null && methodString.compareTo("VERIFY") == 0){
            // product must be a decimal integer; a missing or non-numeric value makes parseInt
            // throw.
            int product=Integer.parseInt(map.get("product"));
            Log.e("arsen","product"+product);
            isJianrongDevice = true;
            isGoPlay = true;
            // A product outside 1 to 99 only sets the flags and opens nothing.
            if(product >= 1 && product < 100){
                devicetype = 1;
                MainApplication.getApplication().nowUseDevice = 4;
                isGoPlay = true;
                Runnable myTask = new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(HomeActivity.this, ControlPanelActivitysdl.class);
                        // TaskCenter is connected here only when USE_UDP is false; the panel gets
                        // the extra deviceType "jianrong".
                        if(!USE_UDP){
                        TaskCenter.sharedCenter().connect(cn.com.syretix.anyscope.application.Constants.SERVER_ADDRESS, cn.com.syretix.anyscope.application.Constants.SERVER_PORT_ANYWII);
                        }
                        i.putExtra("deviceType", "jianrong");
                        startActivity(i);
                    }
                };
                autoPlayHandler.removeCallbacks(myTask);
                autoPlayHandler.postDelayed(myTask, 50);
            }
        }
    }

    @Override
    public USBMonitor getUSBMonitor() {
        return mUSBMonitor;
    }

    @Override
    public void onDialogResult(boolean b) {
    }

    @OnClick({R.id.home_play_button, R.id.home_setting_button, R.id.home_help_button,R.id.Go2wifi})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.Go2wifi:
                Intent wifiSettingsIntent = new Intent("android.settings.WIFI_SETTINGS");
                startActivity(wifiSettingsIntent);
                break;
            case R.id.home_play_button:
                // An explicit press re-enables automatic play for this instance and later ones.
                notAutoPlay = false;
                MainApplication.getApplication().NotAutoPlay = false;
                Log.e("arsen", "nowdevice" + MainApplication.getApplication().nowUseDevice + "isJianrongDevice"+isJianrongDevice);
                if (MainApplication.getApplication().nowUseDevice == 1 || MainApplication.getApplication().nowUseDevice == 4 || MainApplication.getApplication().nowUseDevice == 5) {
                    startPlay = true;
                    Intent i = new Intent(this, ControlPanelActivitysdl.class);
                    startActivity(i);
                }else if(MainApplication.getApplication().nowUseDevice == 2){
                    startPlay = true;
                    Intent i = new Intent(this, ControlPanelActivityuvc.class);
                    startActivity(i);
                }else{
                    // Example: right after connectDevice, devicetype is 3 and no reply has set
                    // nowUseDevice. With isJianrongDevice true, the press sends getInfo and arms
                    // the one-second fallback below.
                    if (isJianrongDevice) {
                        Log.e("arsen","decie"+devicetype);
                        if (devicetype == 1) {
                            Intent i = new Intent(this, ControlPanelActivitysdl.class);
                            startActivity(i);
                        }else if(devicetype == 0) {
                            Intent i = new Intent(this, ControlPanelActivitysdl.class);
                            startActivity(i);
                        }else if(devicetype == 2) {
                            Intent i = new Intent(this, ControlPanelActivityuvc.class);
                            startActivity(i);
                        }else{
                            asyncSocket.getInfo();
                            isFirstVersionW2 = true;
                            // Fall back to the default player if no device info arrives in time
                            Runnable myTask = new Runnable() {
                                @Override
                                public void run() {
                                    if(isFirstVersionW2){
                                        MainApplication.getApplication().nowUseDevice = 4;
                                        Toast.makeText(HomeActivity.this, R.string.warning_connect_right_device, Toast.LENGTH_LONG).show();
                                        Intent i = new Intent(HomeActivity.this,ControlPanelActivitysdl.class);
                                        startActivity(i);
                                        isFirstVersionW2 = false;
                                    }
                                }
                            };
                            autoPlayHandler.postDelayed(myTask, 1*1000);
                        }
                        isGoPlay = true;
                    } else if(!isVerify){
                        Toast.makeText(HomeActivity.this, R.string.warning_connect_right_device, Toast.LENGTH_LONG).show();
                        break;
                    }
                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                }

                break;
            case R.id.home_setting_button:
                Intent i = new Intent(this, SettingActivity.class);
                i.putExtra("isJianrongDevice",isJianrongDevice);
                startActivity(i);
                break;
            case R.id.home_help_button:
                Intent in = new Intent(this, HelpActivity.class);
                startActivity(in);
                break;
        }
    }

    /**
     * Repeatedly connects TaskCenter, waits 800 ms and disconnects, counting cycles in times. The
     * loop has no exit, and an interrupt is only printed.
     */
    public void test(){
        testThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    TaskCenter.sharedCenter().connect(cn.com.syretix.anyscope.application.Constants.SERVER_ADDRESS, cn.com.syretix.anyscope.application.Constants.SERVER_PORT_ANYWII);
                    try{
                        // sleep is static, so this pauses the worker thread running the loop.
                        testThread.sleep(800);
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    TaskCenter.sharedCenter().disconnect();
                    times++;
                }
            }
        });
        testThread.start();
    }

    /**
     * Cycle counter updated by test and test1 from their worker threads.
     */
    public int times = 0;

    /**
     * On a worker thread, re-fetches BWSocket every second, points its callback here and sends
     * getInfo, counting cycles in times.
     */
    public void test1(){
        testThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    asyncSocket = BWSocket.getInstance();
                    asyncSocket.setCallback(HomeActivity.this);
                    asyncSocket.getInfo();
                    try{
                        testThread.sleep(1000);
                    }catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    times++;
                }
            }
        });
        testThread.start();
    }
    /**
     * Starts one connect attempt: asks CommunicationService (command 1) to connect to ip, listens
     * for the ClientManager state, and sends getInfo or, with VERIFYAPP, a verify challenge. It
     * does nothing while the activity is in the background or notAutoPlay is set.
     */
    public void connectDevice(String ip) {
        // Resetting devicetype to 3 makes the play button query the device again until a new reply
        // classifies it.
        devicetype = 3;
        Dbug.e("arsen", "Second,, connect device IP=" + ip + ", isConnected=" + ClientManager.getClient().isConnected());
        Log.e(tag,"notAutoPlaynotAutoPlay"+notAutoPlay);
        if(!isInfront || notAutoPlay){
        }else{
            MainApplication.getApplication().sendCommandToService(1, ip);
            ClientManager.getClient().registerConnectStateListener(deviceConnectStateListener);
            Dbug.e("arsen", "connectDevice");
            if(VERIFYAPP){
                byte[] bytes = new byte[8];
                Random random = new Random();
                for (int i = 0; i < 8; i++) {
                    // nextInt(255) gives 0 to 254 per byte, and the eight bytes become 16 hex
                    // digits; for example, bytes starting {0x0A, 0xFF} give a string starting
                    // "0AFF".
                    bytes[i] = (byte) (random.nextInt(255) & 0xFF);
                }
                randomNo = byte2HexStr(bytes);
                asyncSocket.verify(randomNo);
            }else {
                asyncSocket.getInfo();
            }
            // Keep retrying until a device has been recognised
            Runnable myTask = new Runnable() {
                @Override
                public void run() {
                    // A recognising reply sets isGoPlay and ends the chain; otherwise
                    // connectDevice runs again and re-checks isInfront and notAutoPlay.
                    if(isGoPlay){

                    }else{
                        connectDevice(cn.com.syretix.anyscope.application.Constants.SERVER_ADDRESS);
                    }
                }
            };
            // One retry chain: this call's retry replaces the one pending
            autoPlayHandler.removeCallbacks(connectRetry);
            connectRetry = myTask;
            autoPlayHandler.postDelayed(myTask, 500);
        }
    }
    /**
     * Follows the ClientManager link. On state 0 it tries to access the device with the app
     * version: a response of 1 sets nowUseDevice to 1 and stops the retries, while any other
     * response sets 3 and leaves isJianrongDevice true.
     */
    private final OnConnectStateListener deviceConnectStateListener = new OnConnectStateListener() {
        @Override
        public void onStateChanged(Integer state) {
            Dbug.e(tag, "--onStateChanged-- " + Constants.getConnectDescription(state));
            // States 3 and 4 set isJianrongDevice, 1 and -1 drop the connection, and other states
            // are ignored.
            switch (state) {
                case 3:
                case 4:
                    isJianrongDevice = true;
                    break;
                case 1:
                case -1:
                    Dbug.e(tag, "Disconnect with device!!! Code=" + state);
                    ClientManager.getClient().disconnect();
                    break;
                case 0:
                    Dbug.e(tag, "Third, connect device success...");
                    ClientManager.getClient().tryToAccessDevice(String.valueOf(mApplication.getAppVersion()), new SendResponse() {
                        @Override
                        public void onResponse(Integer integer) {
                            if (integer != 1) {
                                Dbug.e(tag, "Send failed!!!");
                                isJianrongDevice = true;
                                MainApplication.getApplication().nowUseDevice = 3;
                            }else{
                                isGoPlay = true;
                                isJianrongDevice = false;
                                MainApplication.getApplication().nowUseDevice = 1;
                                Dbug.e(tag, "tryToAccessDevice  ok  d!!!");
                            }
                        }
                    });
                    break;
                default:
                    break;
            }

        }
    };
    /**
     * Asks the device for PULL_VIDEO_STATUS with a GET; the response is not acted on here.
     */
    private void getPullStatus() {
        SettingCmd settingBean = new SettingCmd();
        settingBean.setTopic("PULL_VIDEO_STATUS");
        settingBean.setOperation("GET");
        ClientManager.getClient().tryToPut(settingBean, new SendResponse() {
            @Override
            public void onResponse(Integer integer) {
                if (integer != 1) {

                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Cleared whatever the grant results are, so automatic launches resume even if permission
        // was denied.
        reqPermission = false;
        // A USB camera that connected while the prompt was open is opened now.
        if(isGoUvc) {
            isGoUvc = false;
            Intent i = new Intent(HomeActivity.this, ControlPanelActivityuvc.class);
            isGoPlay = true;
            startActivity(i);
        }
        // Runs the connect that the prompt held back.
        connectDevice(cn.com.syretix.anyscope.application.Constants.SERVER_ADDRESS);
    }

    /**
     * Each byte becomes two uppercase hex digits, zero-padded: {0x0A, 0x3C} gives "0A3C".
     */
    private static String byte2HexStr(byte[] b) {
        StringBuilder builder = new StringBuilder("");
        String stmp;
        for (int n = 0; n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            builder.append((stmp.length() == 1) ? ("0" + stmp) : stmp);
        }
        return builder.toString().toUpperCase().trim();
    }

    /**
     * Pairs of hex digits become bytes after upper-casing: "0aFF" gives {0x0A, (byte) 0xFF}. An
     * odd trailing digit is dropped, and null or empty input returns null.
     */
    public static byte[] hexStringToBytes(String hexString) {
        byte[] bytes = null;
        if ((hexString != null) && (!hexString.equals(""))) {
            hexString = hexString.toUpperCase();
            int length = hexString.length() / 2;
            char[] hexChars = hexString.toCharArray();
            bytes = new byte[length];
            for (int index = 0; index < length; index++) {
                int pos = index * 2;
                bytes[index] = ((byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[(pos + 1)])));
            }
        }
        return bytes;
    }

    private static byte charToByte(char c) {
        // Characters outside 0-9 and A-F give -1, so they are not rejected.
        return (byte) "0123456789ABCDEF".indexOf(c);
    }
    // TEA-decrypts the device response and checks that it matches the random challenge
    public static boolean verify(String random, String response) {
        boolean flag = false;
        // random is split into equal high and low halves of hex digits, and response is cut at the
        // same offsets, so response must be at least as long as random. A 16-digit challenge gives
        // two 32-bit halves.
        String randomHigh = random.substring(0, random.length() / 2);
        String randomLow = random.substring(random.length() / 2, random.length());
        String responseHigh = response.substring(0, random.length() / 2);
        String responseLow = response.substring(random.length() / 2, random.length());
        Long key0 = 574209744L;
        Long key1 = 2805937877L;
        Long key2 = 2830616277L;
        Long key3 = 3841192689L;
        Long sum = 3337565984L;
        Long delta = 2654435769L;
        // The halves are parsed in base 16; a non-hex response throws NumberFormatException.
        Long low = Long.valueOf(Long.parseLong(responseLow, 16));
        Long high = Long.valueOf(Long.parseLong(responseHigh, 16));
        // Runs 32 rounds; each undoes low and then high using the fixed key words and the current
        // sum, masks both to 32 bits, and steps sum down by delta.
        for (int round = 0; round < 32; round++) {
            low = Long.valueOf(0xFFFFFFFFL & low.longValue() - (0xFFFFFFFFL & ((high.longValue() << 4) + key2.longValue() ^ high.longValue() + sum.longValue() ^ (high.longValue() >> 5) + key3.longValue())));
            high = Long.valueOf(0xFFFFFFFFL & high.longValue() - (0xFFFFFFFFL & ((low.longValue() << 4) + key0.longValue() ^ low.longValue() + sum.longValue() ^ (low.longValue() >> 5) + key1.longValue())));
            sum = Long.valueOf(0xFFFFFFFFL & sum.longValue() - delta.longValue());
        }
        // The halves are masked, printed and parsed back, then compared numerically with the
        // challenge halves, so leading zeros and letter case in the strings do not matter.
        String highHex = Long.toHexString(0xFFFFFFFFL & high.longValue());
        String lowHex = Long.toHexString(0xFFFFFFFFL & low.longValue());
        Long decryptedLow = Long.valueOf(Long.parseLong(lowHex, 16));
        Long decryptedHigh = Long.valueOf(Long.parseLong(highHex, 16));
        Long expectedLow = Long.valueOf(Long.parseLong(randomLow, 16));
        Long expectedHigh = Long.valueOf(Long.parseLong(randomHigh, 16));
        if ((decryptedHigh.equals(expectedHigh)) && (decryptedLow.equals(expectedLow))) {
            flag = true;
        }
        return flag;
    }

}
