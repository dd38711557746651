/*
 * A started service, never bound. In onCreate it attaches a connection-state listener and an
 * answer listener to the process-wide DeviceClient, and in onDestroy it detaches them.
 * onStartCommand acts only on CMD_CONNECT, connecting the client to the given ip. Each recognised
 * answer topic is turned into exactly one broadcast; other topics are logged and dropped.
 */
package cn.com.syretix.anyscope.jieli;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jieli.lib.dv.control.DeviceClient;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;

import java.util.Map;

/**
 * Runs the device client: connects it on CMD_CONNECT and turns the device's answers and a lost
 * connection into the com.jieli.dv.running2_* broadcasts the screens handle.
 */
public class CommunicationService extends Service {
    /**
     * These keys are filled in by MainApplication.sendCommandToService.
     */
    static final String EXTRA_COMMAND = "command";
    static final String EXTRA_IP = "ip";
    static final int CMD_CONNECT = 1;
    private static final String TAG = "CommunicationService";

    private final OnConnectStateListener stateListener = new OnConnectStateListener() {
        @Override
        public void onStateChanged(Integer state) {
            // States 1 and -1 both ask the screens to reconnect; any other state sends nothing.
            if (state == 1 || state == -1) {
                sendBroadcast(new Intent("com.jieli.dv.running2_reconnect_ctp"));
            }
        }
    };

    private final DeviceClient.OnNotifyListener notifyListener = new DeviceClient.OnNotifyListener() {
        @Override
        public void onNotify(String topic, Map<String, String> params) {
            Intent intent;
            switch (topic) {
                case DeviceClient.TOPIC_ACCESS:
                    intent = new Intent("com.jieli.dv.running2_verify");
                    // Comparing as "1".equals keeps a missing ret from throwing; a missing or
                    // other value gives false.
                    intent.putExtra("verify_ret", "1".equals(params.get("ret")));
                    break;
                case "PULL_VIDEO_STATUS":
                    // A status of "1" means autoplay; any other value, or none, means waiting for
                    // replay.
                    intent = new Intent("1".equals(params.get("status"))
                            ? "com.jieli.dv.running2_autoplay" : "com.jieli.dv.running2_waitingreplay");
                    break;
                case "CMD_VERSION":
                    intent = new Intent("com.jieli.dv.running2_version");
                    // A key missing from the answer puts a null extra.
                    intent.putExtra("HW_version", params.get("hw"));
                    intent.putExtra("SW_version", params.get("sw"));
                    break;
                default:
                    Dbug.e(TAG, "unhandled answer " + topic);
                    // Returning here skips the broadcast, since no intent was built for this
                    // topic.
                    return;
            }
            sendBroadcast(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ClientManager.getClient().registerConnectStateListener(stateListener);
        ClientManager.getClient().setNotifyListener(notifyListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing command extra reads as 0, which is not CMD_CONNECT, so such starts are
        // ignored.
        if (intent != null && intent.getIntExtra(EXTRA_COMMAND, 0) == CMD_CONNECT) {
            ClientManager.getClient().connect(intent.getStringExtra(EXTRA_IP));
        }
        // If the process is killed, the service is not restarted until another command arrives, so
        // an interrupted connect is not retried.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ClientManager.getClient().unregisterConnectStateListener(stateListener);
        // Clears the listener so that the shared client stops calling into this destroyed service.
        ClientManager.getClient().setNotifyListener(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
