/*
 * getInfo and verify build a request map and pass it to send. send starts a daemon thread for each
 * request, so overlapping requests run in parallel and their callbacks may interleave. That thread
 * connects, reports the connection, writes the request, reads one reply, and posts the results
 * through post. A failure is only logged. Callers learn of it only by getting no
 * didGetInformation, plus a didDisconnectFromHost if the connection had been made.
 */
package cn.com.syretix.anyscope.widget.bwsocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import cn.com.syretix.anyscope.application.Constants;

/**
 * Asks the scope at Constants.SERVER_ADDRESS:SERVER_PORT for its information, one TCP connection per
 * request, on a worker thread. Request and reply are lines KEY=VALUE ended by an empty line (encode,
 * decode); a request names its METHOD (GETINFO, or VERIFY with RANDOM). The reply's fields, with
 * METHOD set to the request's, reach the callback on the main thread.
 */
public class BWSocket {
    private static final String TAG = "BWSocket";
    /**
     * Created on the first getInstance, which is synchronized, so concurrent first calls still
     * share one instance.
     */
    private static BWSocket instance;
    /**
     * Volatile because it is set on one thread and read on the main thread. Each posted task reads
     * it when it runs, so changing or clearing it also affects callbacks already queued.
     */
    private volatile BWSocketCallback callback;

    public interface BWSocketCallback {
        void didConnectToHost(String host, int port);

        void didDisconnectFromHost();

        void didGetInformation(HashMap<String, String> map);
    }

    public static synchronized BWSocket getInstance() {
        if (instance == null) instance = new BWSocket();
        return instance;
    }

    public void setCallback(BWSocketCallback callback) {
        this.callback = callback;
    }

    public void getInfo() {
        // HashMap iteration order is unspecified, so encode may write the fields in any order.
        HashMap<String, String> request = new HashMap<>();
        request.put("METHOD", "GETINFO");
        send(request);
    }

    public void verify(String random) {
        HashMap<String, String> request = new HashMap<>();
        request.put("METHOD", "VERIFY");
        // A null random is sent as the text "null", since StringBuilder appends a null that way.
        request.put("RANDOM", random);
        send(request);
    }

    /**
     * Example: {METHOD=VERIFY, RANDOM=42} becomes "METHOD=VERIFY\nRANDOM=42\n\n"; the trailing
     * empty line ends the message.
     */
    public static String encode(Map<String, String> fields) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            text.append(field.getKey()).append('=').append(field.getValue()).append('\n');
        }
        return text.append('\n').toString();
    }

    /** Reads one message: lines KEY=VALUE up to an empty line or the end of the stream. */
    public static HashMap<String, String> decode(BufferedReader in) throws IOException {
        HashMap<String, String> fields = new HashMap<>();
        String line;
        // Example: lines "A=1", "B=x=y", "=z", "noeq" and then an empty line give A→"1" and
        // B→"x=y", because the split is at the first '='. "=z" is skipped since eq is 0, and
        // "noeq" is skipped since eq is -1. A repeated key keeps its last value. End of stream
        // also stops the loop, so an unterminated reply returns what was read.
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            int eq = line.indexOf('=');
            if (eq > 0) fields.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return fields;
    }

    private void send(final HashMap<String, String> request) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final String host = Constants.SERVER_ADDRESS;
                final int port = Constants.SERVER_PORT;
                // Created unconnected outside the try, so the finally block can ask isConnected
                // whether or not connect succeeded.
                Socket socket = new Socket();
                try {
                    // Connecting waits at most 2000 ms. setSoTimeout makes each blocking read give
                    // up after 2000 ms with a SocketTimeoutException, which is an IOException and
                    // ends the request.
                    socket.connect(new InetSocketAddress(host, port), 2000);
                    socket.setSoTimeout(2000);
                    // Posted before the request is written, so the callback hears of the
                    // connection before any reply.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.didConnectToHost(host, port);
                        }
                    });
                    OutputStream out = socket.getOutputStream();
                    out.write(encode(request).getBytes("UTF-8"));
                    out.flush();
                    final HashMap<String, String> reply = decode(new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), "UTF-8")));
                    // Overwrites any METHOD the scope sent, so the callback can tell which request
                    // this reply answers.
                    reply.put("METHOD", request.get("METHOD"));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.didGetInformation(reply);
                        }
                    });
                } catch (IOException e) {
                    Log.e(TAG, request.get("METHOD") + " failed: " + e);
                } finally {
                    // isConnected stays true after a successful connect, even if a later read
                    // failed. So every request that connected is followed by
                    // didDisconnectFromHost, and a failed connect never is.
                    if (socket.isConnected()) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.didDisconnectFromHost();
                            }
                        });
                    }
                    try {
                        // A failure to close is ignored; the request has already finished either
                        // way.
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }, TAG);
        // A daemon thread does not keep the VM alive while it blocks on the scope.
        worker.setDaemon(true);
        worker.start();
    }

    /** Runs r on the main thread when a callback is set. */
    private void post(final Runnable r) {
        // The callback is checked when the task runs on the main thread, not when it is posted, so
        // a callback cleared in between is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) r.run();
            }
        });
    }
}
