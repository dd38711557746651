/*
 * Stand-in for the scope vendor's device SDK client (no registry serves it), written from its callers.
 * A TCP connection to the device's control port PORT. Each command goes out as one JSON line
 * {"topic":T,"op":OP,"params":{..}}; each line the device sends, {"topic":T,"params":{..}}, reaches the
 * notify listener. The access request is topic TOPIC_ACCESS with params {"ver":appVersion}. Every
 * callback runs on the main thread.
 */
package com.jieli.lib.dv.control;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.SettingCmd;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceClient {
    public static final int PORT = 3333;
    public static final String TOPIC_ACCESS = "APP_ACCESS";
    private static final String TAG = "DeviceClient";

    /** Hears each message the device sends: its topic and parameters. */
    public interface OnNotifyListener {
        void onNotify(String topic, Map<String, String> params);
    }

    private final List<OnConnectStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private volatile OnNotifyListener notifyListener;
    private Socket socket;
    private boolean connecting;
    /** Counts disconnect calls, so that a connect still under way when one comes is dropped. */
    private int generation;

    public void registerConnectStateListener(OnConnectStateListener listener) {
        if (!stateListeners.contains(listener)) stateListeners.add(listener);
    }

    public void unregisterConnectStateListener(OnConnectStateListener listener) {
        stateListeners.remove(listener);
    }

    public void setNotifyListener(OnNotifyListener listener) {
        notifyListener = listener;
    }

    public synchronized boolean isConnected() {
        return socket != null;
    }

    /** Connects to the device at ip on a worker thread, unless connected or connecting already. */
    public void connect(final String ip) {
        final int g;
        synchronized (this) {
            if (connecting || socket != null) return;
            connecting = true;
            g = generation;
        }
        start(new Runnable() {
            @Override
            public void run() {
                session(ip, g);
            }
        });
    }

    /** Closes the connection or drops the one under way; a loss caused here is not reported to the listeners. */
    public void disconnect() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
            connecting = false;
            generation++;
        }
        close(s);
    }

    public void tryToPut(SettingCmd cmd, SendResponse response) {
        send(cmd.getTopic(), cmd.getOperation(), Collections.<String, String>emptyMap(), response);
    }

    public void tryToAccessDevice(String appVersion, SendResponse response) {
        send(TOPIC_ACCESS, "PUT", Collections.singletonMap("ver", appVersion), response);
    }

    private void session(String ip, int g) {
        Socket s = new Socket();
        IOException failure = null;
        try {
            s.connect(new InetSocketAddress(ip, PORT), 3000);
        } catch (IOException e) {
            failure = e;
        }
        boolean current;
        synchronized (this) {
            current = g == generation;
            if (current) {
                connecting = false;
                if (failure == null) socket = s;
            }
        }
        if (!current || failure != null) {
            close(s);
            if (current) postState(failure instanceof SocketTimeoutException ? 4 : 3);
            return;
        }
        postState(0);
        int lost = 1;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                received(line);
            }
        } catch (IOException e) {
            lost = -1;
        }
        boolean dropped;
        synchronized (this) {
            dropped = socket == s;
            if (dropped) socket = null;
        }
        close(s);
        if (dropped) postState(lost);
    }

    private void received(String line) {
        try {
            JSONObject o = new JSONObject(line);
            final String topic = o.optString("topic");
            final Map<String, String> params = new HashMap<>();
            JSONObject p = o.optJSONObject("params");
            if (p != null) {
                for (Iterator<String> keys = p.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    params.put(key, p.optString(key));
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    OnNotifyListener listener = notifyListener;
                    if (listener != null) listener.onNotify(topic, params);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "not a message: " + line);
        }
    }

    private void send(String topic, String op, Map<String, String> params, final SendResponse response) {
        Map<String, Object> message = new HashMap<>();
        message.put("topic", topic);
        message.put("op", op);
        message.put("params", new JSONObject(params));
        final String line = new JSONObject(message) + "\n";
        start(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                Socket s;
                synchronized (DeviceClient.this) {
                    s = socket;
                }
                if (s != null) {
                    try {
                        synchronized (s) {
                            OutputStream out = s.getOutputStream();
                            out.write(line.getBytes("UTF-8"));
                            out.flush();
                        }
                        code = 1;
                    } catch (IOException e) {
                        Log.e(TAG, "send failed: " + e);
                    }
                }
                final int result = code;
                post(new Runnable() {
                    @Override
                    public void run() {
                        response.onResponse(result);
                    }
                });
            }
        });
    }

    private void postState(final int state) {
        post(new Runnable() {
            @Override
            public void run() {
                for (OnConnectStateListener listener : stateListeners) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        t.start();
    }

    private static void close(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }
}
