package standin;

import java.net.URL;
import java.util.Properties;

/**
 * Starts the two stand-ins where the settings file points (127.0.0.1), runs the example against
 * them and stops them: java standin.RunExample [settings file].
 */
public class RunExample {
    public static void main(String[] args) throws Exception {
        String settingsFile = args.length > 0 ? args[0] : "src/main/resources/xtqm.properties";
        Properties settings = Example.settings(settingsFile);
        try (SigningServerStandIn device = new SigningServerStandIn(settings.getProperty("hostip1"), Integer.parseInt(settings.getProperty("port", "7001")))) {
            PlatformStandIn platform = new PlatformStandIn("127.0.0.1", new URL(settings.getProperty("serverIpPort")).getPort());
            try {
                Example.main(new String[]{settingsFile});
            } finally {
                platform.close();
            }
        }
    }
}
