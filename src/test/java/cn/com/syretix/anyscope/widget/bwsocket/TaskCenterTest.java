/*
 * Drives the TaskCenter from sharedCenter() against a local ServerSocket that plays the scope,
 * bound where TaskCenter connects. One test sends JSON angle and quaternion messages, reads the
 * degree strings from the receive callback, sends bytes back and disconnects. The other checks
 * that a second connect opens no new socket, that the connected callback may send, and that a
 * close or reset from the scope ends the reader and heartbeat threads, which it reads by
 * reflection. The last test calls the parsers directly, and every connecting test clears callbacks
 * and disconnects in finally.
 */
package cn.com.syretix.anyscope.widget.bwsocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.com.syretix.anyscope.application.Constants;

/** TaskCenter's connection to the scope, and how it turns the scope's values into degrees. */
@RunWith(RobolectricTestRunner.class)
public class TaskCenterTest {
    private final TaskCenter center = TaskCenter.sharedCenter();

    /** The test plays the scope, listening where TaskCenter connects. */
    private static ServerSocket listen() throws Exception {
        ServerSocket server = new ServerSocket();
        // Address reuse lets a later test bind the same port right after this socket closes, while
        // the old connection may still linger in TIME_WAIT.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(Constants.SERVER_ADDRESS, Constants.SERVER_PORT_ANYWII));
        // With the timeout, accept throws SocketTimeoutException after three seconds instead of
        // hanging the test.
        server.setSoTimeout(3000);
        return server;
    }

    @Test
    public void connectsReceivesDegreesSendsAndDisconnects() throws Exception {
        // The blocking queue carries each degree from the callback's thread to the test, which
        // polls with a timeout.
        final LinkedBlockingQueue<String> degrees = new LinkedBlockingQueue<String>();
        center.setReceivedCallback(new TaskCenter.OnReceiveCallbackBlock() {
            @Override
            public void callback(String degree) {
                degrees.add(degree);
            }
        });
        ServerSocket server = listen(); // to see what TaskCenter sends
        try {
            // The server listens before connect is called, so the connection finds a listener.
            center.connect(Constants.SERVER_ADDRESS, Constants.SERVER_PORT_ANYWII);
            Socket scope = server.accept();
            scope.setSoTimeout(3000);
            OutputStream out = scope.getOutputStream();
            out.write("{\"ANGLE_VAL\":\"-16384\"}".getBytes("UTF-8"));
            // "-16384" comes back as "270", the same value parseAngle gives for it below.
            assertEquals("270", degrees.poll(3, TimeUnit.SECONDS));
            out.write("{\"QUATERNION_VAL\":\"16384.0.0.0\"}".getBytes("UTF-8"));
            // A quaternion whose first part is 16384 and whose other parts are 0 reads as "180".
            assertEquals("180", degrees.poll(3, TimeUnit.SECONDS));
            assertTrue(center.isConnected());
            center.send("HI".getBytes("UTF-8"));
            InputStream in = scope.getInputStream();
            assertEquals('H', in.read());
            assertEquals('I', in.read());
            center.disconnect();
            assertFalse(center.isConnected());
            // A read returning -1 shows TaskCenter closed its end of the socket.
            assertEquals(-1, in.read());
            scope.close();
        } finally {
            // The callback is cleared so the shared center cannot call into this finished test.
            center.setReceivedCallback(null);
            center.disconnect();
            server.close();
        }
    }

    /** TaskCenter's own thread of that name: "thread" reads the connection, "heartThread" times it. */
    private Thread thread(String name) throws Exception {
        // The private field is read each time it is needed, because a new connect may store a new
        // thread in it.
        Field f = TaskCenter.class.getDeclaredField(name);
        f.setAccessible(true);
        return (Thread) f.get(center);
    }

    @Test
    public void oneConnectionAtATime_endsWhenTheScopeClosesOrResetsIt() throws Exception {
        center.setConnectedCallback(new TaskCenter.OnServerConnectedCallbackBlock() {
            @Override
            public void callback() {
                center.send(new byte[] {'H'});
                try {
                    Thread.sleep(300); // the send runs while the callback still holds the connecting thread
                } catch (InterruptedException e) {
                }
            }
        });
        ServerSocket server = listen();
        try {
            // This is the heartbeat thread held before connecting; comparing it with the one read
            // later proves a new one started.
            Thread oldBeat = thread("heartThread");
            center.connect(Constants.SERVER_ADDRESS, Constants.SERVER_PORT_ANYWII);
            Socket scope = server.accept();
            scope.setSoTimeout(3000);
            // the connected callback can send at once
            assertEquals('H', scope.getInputStream().read());
            // The second connect happens while the first connection is still open.
            center.connect(Constants.SERVER_ADDRESS, Constants.SERVER_PORT_ANYWII);
            // The short timeout keeps the wait for an unwanted second socket brief; timing out is
            // the passing case.
            server.setSoTimeout(500);
            try {
                server.accept().close();
                fail("a second socket while one is open");
            } catch (SocketTimeoutException expected) {
            }
            // the heartbeat runs while connected
            Thread beat = thread("heartThread");
            assertTrue(beat != oldBeat && beat.isAlive());
            // the scope closes: TaskCenter closes its side and its reader ends
            Thread reader = thread("thread");
            scope.close();
            reader.join(3000);
            assertFalse(reader.isAlive());
            assertFalse(center.isConnected());
            // a reset ends the reader too; the new connection's heartbeat replaces the old one
            center.setConnectedCallback(null);
            center.connect(Constants.SERVER_ADDRESS, Constants.SERVER_PORT_ANYWII);
            server.setSoTimeout(3000);
            scope = server.accept();
            reader = thread("thread");
            // SO_LINGER with 0 makes close send a reset (RST) instead of an orderly FIN, so
            // TaskCenter sees a reset rather than end of stream.
            scope.setSoLinger(true, 0);
            scope.close();
            reader.join(3000);
            assertFalse(reader.isAlive());
            beat.join(3000);
            assertFalse(beat.isAlive());
        } finally {
            center.setConnectedCallback(null);
            center.disconnect();
            server.close();
        }
    }

    @Test
    public void angleAndQuaternionEdges() {
        // The fractional part ".7" still yields exactly 90.
        assertEquals(90, center.parseAngle("16384.7"));
        assertEquals(270, center.parseAngle("-16384"));
        // An angle of 0 reads as 360, not 0.
        assertEquals(360, center.parseAngle("0"));
        assertEquals(0, center.parseQuaternion("0.0.0.16384"));
        // atan2(-2, -1) is -116.6 degrees
        assertEquals(244, center.parseQuaternion("-16384.0.0.16384"));
        // quaternionString joins three whole-degree values with '#'. For the identity quaternion
        // all three are 0.
        assertEquals("0#0#0", center.quaternionString(0, 0, 0, 16384));
        assertEquals("-116#0#0", center.quaternionString(-16384, 0, 0, 16384));
        // "abc" goes to parseAngle and fails number parsing. "1.2.x.4" fails on "x". "1.2.3" has
        // only three parts, so indexing a fourth throws ArrayIndexOutOfBoundsException.
        for (String bad : new String[]{"abc", "1.2.x.4", "1.2.3"}) {
            try {
                if (bad.contains(".")) center.parseQuaternion(bad);
                else center.parseAngle(bad);
                fail(bad);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException expected) {
            }
        }
    }
}
