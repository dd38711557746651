package cn.com.syretix.anyscope.widget.bwsocket;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import cn.com.syretix.anyscope.application.Constants;

/**
 * Process-wide UDP link to the scope, the counterpart of TaskCenter. On first use it opens a socket
 * and greets the scope at Constants.SERVER_ADDRESS on the anywii port, so the scope knows where to
 * send; it greets again each time a callback is set. One JSON object per datagram:
 * {"ANGLE_VAL":"raw"} and {"QUATERNION_VAL":"x.y.z.w"} come back as type 1 with the degree,
 * {"BAT_LEVEL":"n"} as type 2 with n. Callbacks run on the receiving thread.
 */
public class UdpTaskCenter {

    private static final String TAG = "UdpTaskCenter";
    private static final String GREETING = "HELLO";

    private static UdpTaskCenter instance;

    private DatagramSocket socket;
    private volatile OnReceiveCallbackBlock receivedCallback;

    private UdpTaskCenter() {
    }

    public static synchronized UdpTaskCenter sharedCenter() {
        if (instance == null) {
            instance = new UdpTaskCenter();
        }
        return instance;
    }

    public void setReceivedCallback(OnReceiveCallbackBlock callback) {
        receivedCallback = callback;
        greet();
    }

    public void removeCallback() {
        receivedCallback = null;
    }

    /** Opens the socket and its receiving thread when there is none, then greets the scope. */
    private synchronized void greet() {
        if (socket == null || socket.isClosed()) {
            try {
                socket = new DatagramSocket();
            } catch (IOException e) {
                Log.e(TAG, "cannot open the UDP socket", e);
                return;
            }
            final DatagramSocket receiving = socket;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    receive(receiving);
                }
            }, TAG).start();
        }
        final DatagramSocket sending = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] hello = GREETING.getBytes("UTF-8");
                    sending.send(new DatagramPacket(hello, hello.length,
                            InetAddress.getByName(Constants.SERVER_ADDRESS), Constants.SERVER_PORT_ANYWII));
                } catch (IOException e) {
                    Log.e(TAG, "greeting failed", e);
                }
            }
        }).start();
    }

    /** Runs until the socket fails; it is then closed, and the next greeting opens another. */
    private void receive(DatagramSocket receiving) {
        byte[] buffer = new byte[1024];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            String text;
            try {
                receiving.receive(packet);
                text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            } catch (IOException e) {
                Log.e(TAG, "receive failed", e);
                receiving.close();
                return;
            }
            int type;
            String message;
            try {
                JSONObject json = new JSONObject(text);
                if (json.has("ANGLE_VAL")) {
                    type = 1;
                    message = "" + TaskCenter.sharedCenter().parseAngle(json.getString("ANGLE_VAL"));
                } else if (json.has("QUATERNION_VAL")) {
                    type = 1;
                    message = "" + TaskCenter.sharedCenter().parseQuaternion(json.getString("QUATERNION_VAL"));
                } else if (json.has("BAT_LEVEL")) {
                    type = 2;
                    message = "" + Integer.parseInt(json.getString("BAT_LEVEL").trim());
                } else {
                    Log.e(TAG, "unknown datagram " + text);
                    continue;
                }
            } catch (JSONException | RuntimeException e) {
                // Not JSON, or a value that is not a number or lacks parts.
                Log.e(TAG, "bad datagram " + text, e);
                continue;
            }
            OnReceiveCallbackBlock callback = receivedCallback;
            if (callback != null) {
                callback.callback(type, message);
            }
        }
    }

    public interface OnReceiveCallbackBlock {
        void callback(int type, String message);
    }
}
