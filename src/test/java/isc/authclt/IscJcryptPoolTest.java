/*
 * Runs isc.authclt.IscJcrypt over the shared SocketPool against SigningServerStandIn servers on
 * loopback. Each test first ends any pool still running and then hands the pool new settings
 * before the first openDevice. The settings come from DevicePool.use, setConfInfo or a settings
 * file. The @After hook ends the pool again, so the next test builds its own pool from its own
 * settings. The tests cover which host runs the handshake, where settings come from, how
 * connections held by pending hellos are handed back, graceful shutdown and the code returned when
 * no server answers.
 */
package isc.authclt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import isc.pool.SocketPool;
import standin.SigningServerStandIn;
import testsupport.DevicePool;

/** How the socket pool is set up and picks a host: settings from a file, the server auth on the server random's host, no host at all. */
public class IscJcryptPoolTest {
    /**
     * Gives each test its own directory, deleted afterwards; settingsFromAFile writes its settings
     * file and checks a missing one here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void endPool() {
        // Calls shutdown(true) on the pool, if there is one, so no connection or host list carries
        // over into another test.
        DevicePool.shutdown();
    }

    @Test
    public void serverAuthRunsOnTheHostThatMadeTheServerRandom() throws Exception {
        // The pool is shared within the JVM, so ending it here also covers a pool left behind by
        // another test class.
        DevicePool.shutdown();
        // The first server binds port 0 to get a free port, and the second reuses that number on
        // 127.0.0.2. DevicePool.use takes a single port for every host it is given.
        try (SigningServerStandIn first = new SigningServerStandIn("127.0.0.1", 0);
             SigningServerStandIn second = new SigningServerStandIn("127.0.0.2", first.getPort())) {
            // The two hosts become hostip1 and hostip2 in the pool settings.
            DevicePool.use(first.getPort(), "127.0.0.1", "127.0.0.2");
            IscJcrypt client = new IscJcrypt();
            IscJcrypt server = new IscJcrypt();
            // The client and server objects both draw their connections from the same pool.
            assertEquals(0, client.openDevice("authclt"));
            assertEquals(0, server.openDevice("authclt"));
            Set<Byte> hosts = new HashSet<Byte>();
            // Rounds 1 and 3 each make one extra pool call first. Across the four rounds, both
            // hosts must therefore serve a hello, which the set size checks after the loop.
            for (int i = 0; i < 4; i++) {
                if (i % 2 == 1) {
                    // one more call turns the pool's queue, so the hello lands on the other host
                    server.getRandom(4);
                }
                assertEquals(0, client.clientHello(0));
                // The client's hello goes to serverHello, which returns the server random. Its
                // reply in strResult then goes to clientAuth, and the client's auth result goes to
                // serverAuth.
                String serverRandom = server.serverHello(client.getStrResult());
                assertEquals(0, server.getErrCode());
                assertEquals(0, client.clientAuth(server.getStrResult()));
                byte[] random = Hex.decode(serverRandom);
                // The test takes byte 1 of the decoded random as the mark of the host that made
                // it. The set keeps one entry per distinct mark.
                hosts.add(random[1]);
                if (i == 3) {
                    // pointed at the other host, which never issued this random
                    random[1] ^= 1;
                    // With the altered random, serverAuth must return 81. On the other three
                    // rounds the unaltered random returns 0.
                    assertEquals(81, server.serverAuth(client.getStrResult(), Hex.toHexString(random)));
                } else {
                    assertEquals(0, server.serverAuth(client.getStrResult(), serverRandom));
                }
            }
            // Exactly two distinct marks show that the hellos really alternated between the two
            // hosts.
            assertEquals(2, hosts.size());
            client.closeDevice();
            server.closeDevice();
        }
    }

    @Test
    public void settingsFromAFile() throws Exception {
        DevicePool.shutdown();
        try (SigningServerStandIn device = new SigningServerStandIn("127.0.0.1", 0)) {
            File file = folder.newFile("authclt.ini");
            // The port is read from the running server so that the file points at it. minSockets
            // and maxSockets keep the pool at one or two connections.
            Files.write(file.toPath(), ("hostip1=127.0.0.1\nport=" + device.getPort() + "\nminSockets=1\nmaxSockets=2\n").getBytes(StandardCharsets.US_ASCII));
            // Because setConfigFilePath is static, it sets the file used by IscJcrypt objects made
            // after the call.
            IscJcrypt.setConfigFilePath(file.getPath());
            IscJcrypt isc = new IscJcrypt();
            assertEquals(0, isc.openDevice("authclt"));
            assertEquals(16, isc.getRandom(16).length);
            assertEquals(0, isc.getErrCode());
        }
        try {
            // A path to a file that does not exist must throw FileNotFoundException. fail()
            // catches the case where the call returns normally.
            IscJcrypt.setConfigFilePath(new File(folder.getRoot(), "none.ini").getPath());
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void settingsOfTheTwelveStringFormReachTheirPort() throws Exception {
        DevicePool.shutdown();
        try (SigningServerStandIn device = new SigningServerStandIn("127.0.0.1", 0)) {
            IscJcrypt isc = new IscJcrypt();
            // Twelve positional strings: the host and this server's port come first, and the rest
            // are passed as written. openDevice and getRandom then prove that this form reached
            // the server.
            isc.setConfInfo("127.0.0.1", String.valueOf(device.getPort()), "5", "0", "0", "1", "2", "10", "authclt", "1", "1", "0");
            assertEquals(0, isc.openDevice("authclt"));
            assertEquals(16, isc.getRandom(16).length);
            assertEquals(0, isc.getErrCode());
        }
    }

    @Test
    public void aNewClientHelloHandsBackThePendingOnesConnection() throws Exception {
        DevicePool.shutdown();
        try (SigningServerStandIn device = new SigningServerStandIn("127.0.0.1", 0)) {
            // DevicePool.use returns the settings it has already handed over, so the test can
            // change them and hand them over again.
            Properties settings = DevicePool.use(device.getPort(), "127.0.0.1");
            settings.setProperty("timeOut", "1");  // a pending hello is given up after 3 s
            // Replaces the settings before openDevice builds the pool, so the timeOut of 1 takes
            // effect.
            new IscJcrypt().setConfInfo(settings);
            IscJcrypt client = new IscJcrypt();
            IscJcrypt server = new IscJcrypt();
            assertEquals(0, client.openDevice("authclt"));
            assertEquals(0, server.openDevice("authclt"));
            // clientHello(2) returns 11 here. Per the test name, it still leaves a pending hello
            // that holds a connection.
            assertEquals(11, client.clientHello(2));
            Thread.sleep(1500);
            assertEquals(0, client.clientHello(0));
            String serverRandom = server.serverHello(client.getStrResult());
            // Timing: the first hello starts at 0 s and the second at about 1.5 s. The auth runs
            // at about 3.5 s, which is more than 3 s after the first hello but only about 2 s
            // after the second.
            Thread.sleep(2000);  // past the first hello's time, within the second's
            assertEquals(0, client.clientAuth(server.getStrResult()));
            // Success shows that dropping the first hello did not take the second hello's
            // connection with it.
            assertEquals(0, server.serverAuth(client.getStrResult(), serverRandom));
        }
    }

    @Test
    public void aServiceErrorHandsBackThePendingHellosConnection() throws Exception {
        DevicePool.shutdown();
        try (SigningServerStandIn device = new SigningServerStandIn("127.0.0.1", 0)) {
            Properties settings = DevicePool.use(device.getPort(), "127.0.0.1");
            settings.setProperty("timeOut", "1");
            // Swaps the container name, and each openDevice below is given the same name.
            settings.setProperty("strContainer", "ledger");
            new IscJcrypt().setConfInfo(settings);
            IscJcrypt x = new IscJcrypt();
            IscJcrypt y = new IscJcrypt();
            IscJcrypt z = new IscJcrypt();
            assertEquals(0, x.openDevice("ledger"));
            assertEquals(0, y.openDevice("ledger"));
            assertEquals(0, z.openDevice("ledger"));
            assertEquals(0, x.clientHello(0));
            // serverAuth with the bogus values "00" and "01" returns 81 while x still has a
            // pending hello. Per the test name, that error hands x's connection back.
            assertEquals(81, x.serverAuth("00", "01"));
            assertEquals(0, y.clientHello(0));
            // maxSockets is 2, so y's hello and z's getRandom can both get a connection only if
            // x's connection came back.
            assertEquals(4, z.getRandom(4).length);
            assertEquals(0, z.getErrCode());
        }
    }

    @Test
    public void aGracefulShutdownEndsOnceTheConnectionInUseComesBack() throws Exception {
        DevicePool.shutdown();
        try (SigningServerStandIn device = new SigningServerStandIn("127.0.0.1", 0)) {
            DevicePool.use(device.getPort(), "127.0.0.1");
            final IscJcrypt isc = new IscJcrypt();
            assertEquals(0, isc.openDevice("authclt"));
            assertEquals(0, isc.clientHello(0));  // the pending hello keeps its connection in use
            final SocketPool pool = SocketPool.getInstance();
            // shutdown(false) runs on its own thread because it waits for the connection in use.
            // Making the thread a daemon means a wait that never ends cannot keep the JVM alive.
            Thread shutdown = new Thread(() -> pool.shutdown(false));
            shutdown.setDaemon(true);
            shutdown.start();
            Thread.sleep(300);
            // After 300 ms the shutdown must still be waiting on the pending hello's connection.
            assertTrue(shutdown.isAlive());
            // closeDevice on a second thread hands the connection back, which lets the waiting
            // shutdown finish.
            Thread handBack = new Thread(isc::closeDevice);
            handBack.setDaemon(true);
            handBack.start();
            // The test waits at most 5 s; by then the shutdown thread must have ended.
            shutdown.join(5000);
            assertFalse(shutdown.isAlive());
        }
    }

    @Test
    public void noAnsweringServerGivesTheNetworkError() throws Exception {
        DevicePool.shutdown();
        int port;
        // Binding port 0 and closing the socket at once yields a port number that most likely has
        // no listener.
        try (ServerSocket unused = new ServerSocket(0)) {
            port = unused.getLocalPort();
        }
        DevicePool.use(port, "127.0.0.1");
        IscJcrypt isc = new IscJcrypt();
        assertEquals(0, isc.openDevice("authclt"));
        // openDevice still returns 0 here. Only the calls that need the server, sign and readCert,
        // return 95.
        assertEquals(95, isc.sign("hello", 0, "SHA1withRSA", 0));
        assertEquals(95, isc.readCert(2));
    }
}
