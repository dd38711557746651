/*
 * Stand-in for the Wi-Fi scope (a device), serving on loopback at Constants.SERVER_ADDRESS. What it
 * answers is set through its setters, before or while it runs, so one run can act as each kind of scope:
 *  - TCP Constants.SERVER_PORT (7070): BWSocket's requests, in BWSocket's format (encode/decode):
 *    GETINFO is answered with VERSION when a version is set, VERIFY with product when one is set;
 *  - TCP DeviceClient.PORT (3333): the device client's JSON lines, each answered with one line
 *    {"topic":T,"params":{..}}: APP_ACCESS {"ret":"1"|"0"}, CMD_VERSION {"hw":..,"sw":..},
 *    PULL_VIDEO_STATUS {"status":"1"|"0"} (1: video ready); with setServesDeviceClient(false) this
 *    port is not opened, so the device client is refused as by a w2 or y1 scope, which has no such link;
 *  - TCP Constants.SERVER_PORT_ANYWII (554): TaskCenter's connection; sendToTaskCenter writes to it;
 *  - UDP Constants.SERVER_PORT_ANYWII (554): remembers the sender of any datagram (the greeting) and
 *    sendUdp sends it datagrams, one JSON object each: {"ANGLE_VAL":"<raw>"},
 *    {"QUATERNION_VAL":"x.y.z.w"} or {"BAT_LEVEL":"<n>"}.
 * stop() closes every socket, so the ports are free for the next start().
 */
package scope;

import cn.com.syretix.anyscope.application.Constants;
import cn.com.syretix.anyscope.widget.bwsocket.BWSocket;

import com.jieli.lib.dv.control.DeviceClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class WifiScope {
    private static final int BWSOCKET = 0, DEVICE = 1, TASK_CENTER = 2;

    private volatile String version;
    private volatile String product;
    private volatile boolean accessGranted = true;
    private volatile boolean videoReady = true;
    private volatile boolean servesDeviceClient = true;
    private volatile String hwVersion = "";
    private volatile String swVersion = "";

    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final List<Socket> deviceClients = new CopyOnWriteArrayList<>();
    private final List<Thread> listeners = new CopyOnWriteArrayList<>();
    private volatile Socket taskCenter;
    private volatile DatagramSocket udp;
    private volatile SocketAddress udpPeer;

    /** GETINFO's VERSION; null (the default): GETINFO is answered with no VERSION. */
    public void setVersion(String version) {
        this.version = version;
    }

    /** VERIFY's product number; null (the default): VERIFY is answered with no product. */
    public void setProduct(String product) {
        this.product = product;
    }

    /** The answer to the device client's access request; granted by default. */
    public void setAccessGranted(boolean granted) {
        accessGranted = granted;
    }

    /** PULL_VIDEO_STATUS's answer; ready by default. */
    public void setVideoReady(boolean ready) {
        videoReady = ready;
    }

    /** Whether start() listens on DeviceClient.PORT; true by default. False: as a w2 or y1 scope, it refuses the device client. */
    public void setServesDeviceClient(boolean serves) {
        servesDeviceClient = serves;
    }

    /** CMD_VERSION's answer. */
    public void setDeviceVersion(String hw, String sw) {
        hwVersion = hw;
        swVersion = sw;
    }

    public synchronized void start() throws IOException {
        InetAddress host = InetAddress.getByName(Constants.SERVER_ADDRESS);
        if (!host.isLoopbackAddress()) throw new IOException("scope.address must be a loopback address");
        try {
            listen(host, Constants.SERVER_PORT, BWSOCKET);
            if (servesDeviceClient) listen(host, DeviceClient.PORT, DEVICE);
            listen(host, Constants.SERVER_PORT_ANYWII, TASK_CENTER);
            final DatagramSocket socket = new DatagramSocket(null);
            open.add(socket);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(host, Constants.SERVER_PORT_ANYWII));
            udp = socket;
            listeners.add(daemon(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[1024];
                    try {
                        while (true) {
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            socket.receive(packet);
                            udpPeer = packet.getSocketAddress();
                        }
                    } catch (IOException closed) {
                    }
                }
            }));
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public synchronized void stop() {
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        open.clear();
        // a socket closed while a thread waits on it is released once that thread leaves it
        for (Thread t : listeners) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        listeners.clear();
        deviceClients.clear();
        taskCenter = null;
        udp = null;
        udpPeer = null;
    }

    /** Every request received so far, in order: a device client JSON line or a BWSocket request's text. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Closes the device client connections, as a scope that drops them. */
    public void dropDeviceClients() {
        for (Socket s : deviceClients) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean awaitTaskCenter(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (taskCenter == null && System.currentTimeMillis() < end) Thread.sleep(10);
        return taskCenter != null;
    }

    /** Writes one JSON object, e.g. {"ANGLE_VAL":"16384"}, to the connected TaskCenter. */
    public void sendToTaskCenter(String json) throws IOException {
        Socket s = taskCenter;
        if (s == null) throw new IllegalStateException("no TaskCenter connected");
        OutputStream out = s.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.flush();
    }

    public boolean awaitUdpGreeting(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (udpPeer == null && System.currentTimeMillis() < end) Thread.sleep(10);
        return udpPeer != null;
    }

    /** Sends one JSON object as one datagram to whoever greeted the UDP port last. */
    public void sendUdp(String json) throws IOException {
        SocketAddress peer = udpPeer;
        DatagramSocket socket = udp;
        if (peer == null || socket == null) throw new IllegalStateException("no UDP greeting received");
        byte[] data = json.getBytes("UTF-8");
        socket.send(new DatagramPacket(data, data.length, peer));
    }

    public void sendUdpAngle(String raw) throws IOException {
        sendUdp("{\"ANGLE_VAL\":\"" + raw + "\"}");
    }

    public void sendUdpBattery(int level) throws IOException {
        sendUdp("{\"BAT_LEVEL\":\"" + level + "\"}");
    }

    private void listen(InetAddress host, int port, final int kind) throws IOException {
        final ServerSocket server = new ServerSocket();
        open.add(server);
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        listeners.add(daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket s = server.accept();
                        open.add(s);
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    serve(s, kind);
                                } catch (IOException | JSONException e) {
                                    // the client went away or sent no valid request
                                } finally {
                                    try {
                                        s.close();
                                    } catch (IOException ignored) {
                                    }
                                    open.remove(s);
                                    deviceClients.remove(s);
                                    if (taskCenter == s) taskCenter = null;
                                }
                            }
                        });
                    }
                } catch (IOException closed) {
                }
            }
        }));
    }

    private void serve(Socket s, int kind) throws IOException, JSONException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
        OutputStream out = s.getOutputStream();
        if (kind == BWSOCKET) {
            s.setSoTimeout(2000);
            HashMap<String, String> request = BWSocket.decode(in);
            requests.add(BWSocket.encode(request).trim());
            HashMap<String, String> reply = new HashMap<>();
            String method = request.get("METHOD");
            if ("GETINFO".equals(method) && version != null) reply.put("VERSION", version);
            if ("VERIFY".equals(method) && product != null) reply.put("product", product);
            out.write(BWSocket.encode(reply).getBytes("UTF-8"));
            out.flush();
        } else if (kind == DEVICE) {
            deviceClients.add(s);
            String line;
            while ((line = in.readLine()) != null) {
                requests.add(line);
                String answer = answer(new JSONObject(line).optString("topic"));
                if (answer != null) {
                    out.write((answer + "\n").getBytes("UTF-8"));
                    out.flush();
                }
            }
        } else {
            taskCenter = s;
            while (in.read() != -1) {
                // TaskCenter's own messages are read and dropped; the connection stays open
            }
        }
    }

    private String answer(String topic) {
        Map<String, String> params = new HashMap<>();
        if (DeviceClient.TOPIC_ACCESS.equals(topic)) {
            params.put("ret", accessGranted ? "1" : "0");
        } else if ("CMD_VERSION".equals(topic)) {
            params.put("hw", hwVersion);
            params.put("sw", swVersion);
        } else if ("PULL_VIDEO_STATUS".equals(topic)) {
            params.put("status", videoReady ? "1" : "0");
        } else {
            return null;
        }
        Map<String, Object> message = new HashMap<>();
        message.put("topic", topic);
        message.put("params", new JSONObject(params));
        return new JSONObject(message).toString();
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "WifiScope");
        t.setDaemon(true);
        t.start();
        return t;
    }
}
