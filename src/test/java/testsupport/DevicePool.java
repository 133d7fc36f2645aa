package testsupport;

import isc.authclt.IscJcrypt;
import isc.pool.SocketPool;

import java.util.Properties;

/** Test helper: the socket pool's settings pointing at signing-server stand-ins on loopback. */
public final class DevicePool {
    private DevicePool() {
    }

    /** Settings for hosts on one port, handed to the pool before it is first built. */
    public static Properties use(int port, String... hosts) {
        Properties settings = new Properties();
        for (int i = 0; i < hosts.length; i++) {
            settings.setProperty("hostip" + (i + 1), hosts[i]);
        }
        settings.setProperty("port", String.valueOf(port));
        settings.setProperty("timeOut", "5");
        settings.setProperty("minSockets", "1");
        settings.setProperty("maxSockets", "2");
        settings.setProperty("getSocketTimeOut", "1");
        settings.setProperty("strContainer", "authclt");
        new IscJcrypt().setConfInfo(settings);
        return settings;
    }

    /** Ends the pool so the next test class builds its own from its own settings. */
    public static void shutdown() {
        SocketPool pool = SocketPool.getInstance();
        if (pool != null) {
            pool.shutdown(true);
        }
    }
}
