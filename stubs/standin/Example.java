/*
 * Runs the service's calls in the order an application would. It loads the settings file (first
 * argument or the default path), sets config and ticket, then does an authentication scan, a
 * type-3 registration and a signing scan. The phone's SM3 digest and signature are made through
 * IscJcrypt and posted to /phone/scan before verifySign, and the socket pool is shut down last.
 */
package standin;

import com.alibaba.fastjson.JSON;

import isc.authclt.IscJcrypt;
import isc.pool.SocketPool;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import xtqm.code.server.service.XTQMJarService;
import xtqm.code.server.vo.Result;
import xtqm.code.server.vo.UserData;

/**
 * The library's example: what an application does with XTQMJarService, with the phone's part
 * played against the platform. Run it with the stand-ins through RunExample.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        String settingsFile = args.length > 0 ? args[0] : "src/main/resources/xtqm.properties";
        Properties settings = settings(settingsFile);
        XTQMJarService service = new XTQMJarService();
        print("setConfig", service.setConfig(settingsFile));
        print("setTicket", service.setTicket("0123456789ABCDEF"));

        // authentication: show the QR code, the phone scans it, read the result
        Result auth = service.scanQRCodeAuth("TAX0001");
        String authKey = key(auth);
        System.out.println("scanQRCodeAuth: " + auth.getCode() + " key=" + authKey);
        phonePosts(settings, authKey, "{\"loginid\":\"A1-13800000000\",\"status\":\"authenticated\"}");
        print("getQRCodeResult", service.getQRCodeResult(authKey));

        UserData user = new UserData();
        user.setUserType("3");
        user.setMobilePhoneNumber("13800000000");
        user.setPassword("example-password");
        print("userRegister", service.userRegister(user));

        // signing: the phone signs the SM3 digest of the data, the service verifies it
        String data = "48656C6C6F";
        Result sign = service.scanQRCodeSign(data, "TAX0001");
        String signKey = key(sign);
        System.out.println("scanQRCodeSign: " + sign.getCode() + " key=" + signKey);
        IscJcrypt phone = new IscJcrypt();
        phone.setConfInfo(settings);
        phone.openDevice("authclt");
        phone.digestData(data, data.length() / 2, "GBSM3");
        phone.signData(phone.getStrResult(), 32, "SHA2withRSA", null, 0x10);
        phone.closeDevice();
        phonePosts(settings, signKey, "{\"signature\":\"" + phone.getStrResult() + "\"}");
        Result verified = service.verifySign(signKey, data);
        System.out.println("verifySign: " + verified.getCode() + " " + verified.getMessage());

        SocketPool.getInstance().shutdown(true);
    }

    static Properties settings(String file) throws Exception {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            settings.load(in);
        }
        return settings;
    }

    private static String key(Result result) {
        return (String) ((Map<?, ?>) result.getData()).get("key");
    }

    private static void print(String call, Result result) {
        System.out.println(call + ": " + JSON.toJSONString(result));
    }

    /** The phone's part: it posts what it read from the QR code under the code's key. */
    private static void phonePosts(Properties settings, String key, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(settings.getProperty("serverIpPort") + "/phone/scan?key=" + key).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("phone scanned " + key + ": HTTP " + connection.getResponseCode());
    }
}
