/*
 * Runs XTQMJarService against a local PlatformStandIn HTTP server and a SigningServerStandIn
 * device. Both are started once for the class on system-chosen ports and wired into shared
 * settings. Each test gets a fresh service, configured by @Before, and checks one group of
 * platform calls, posting the phone's part straight into the platform. Users, tokens, scans and
 * call counts persist across tests, so each test uses its own phone numbers and taxpayer codes.
 */
package xtqm.code.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import isc.authclt.IscJcrypt;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.PlatformStandIn;
import standin.SigningServerStandIn;
import testsupport.DevicePool;
import testsupport.TestCrypto;
import xtqm.code.server.util.PassWordUtil;
import xtqm.code.server.vo.CommonUser;
import xtqm.code.server.vo.Result;
import xtqm.code.server.vo.SystemConstrantEnum;
import xtqm.code.server.vo.UserData;

/** The calls of XTQMJarService that talk to the collaborative-signing platform, against its stand-in. */
public class XTQMJarServicePlatformTest {
    private static final String HEX_DATA = "48656C6C6F"; // "Hello"
    private static PlatformStandIn platform;
    private static SigningServerStandIn device;
    private static Properties settings;

    /**
     * JUnit 4 creates a new test instance for each test method, so every test starts with an
     * unconfigured service and relies on configure() below.
     */
    private final XTQMJarService service = new XTQMJarService();

    @BeforeClass
    public static void startStandIns() throws Exception {
        DevicePool.shutdown();
        // Port 0 lets the system pick a free port, so the settings below can only be built once
        // both servers are listening, from their getPort values.
        platform = new PlatformStandIn("127.0.0.1", 0);
        device = new SigningServerStandIn("127.0.0.1", 0);
        settings = DevicePool.use(device.getPort(), "127.0.0.1");
        settings.setProperty("appId", "A1");
        settings.setProperty("serverIpPort", "http://127.0.0.1:" + platform.getPort());
        settings.setProperty("timeout", "3000");
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        DevicePool.shutdown();
        platform.close();
        device.close();
    }

    @Before
    public void configure() {
        // The shared settings are applied to each fresh service; platformDownGivesTheHttpError
        // configures a copy instead, so these keep pointing at the live platform.
        service.setConfig(settings);
        assertEquals(0, service.setTicket("0123456789ABCDEF").getCode());
    }

    @Test
    public void authenticateGivesAToken() {
        Result result = service.authenticate("A1");
        assertEquals(0, result.getCode());
        assertNotNull(JSON.parseObject(JSON.toJSONString(result.getData())).getString("token"));
    }

    @Test
    public void scanResultBeforeAndAfterThePhoneAndAfterTheTokenExpired() throws Exception {
        String key = (String) ((Map<?, ?>) service.scanQRCodeAuth("TAX1").getData()).get("key");
        // No scan is stored under this key yet, so the platform's /getValue answers 20001 and the
        // service must report a non-zero code.
        assertNotEquals(0, service.getQRCodeResult(key).getCode());

        platform.postScanResult(key, Collections.<String, Object>singletonMap("loginid", "A1-13800000001"));
        Result scanned = service.getQRCodeResult(key);
        assertEquals(0, scanned.getCode());
        assertEquals("A1-13800000001", ((JSONObject) scanned.getData()).getString("loginid"));

        // a restarted platform no longer knows the token: the service signs in again once
        int port = platform.getPort();
        // A new PlatformStandIn on the same port starts with empty token and scan maps. The
        // service's old token therefore draws 20018, and the scan has to be posted again before
        // the result can succeed.
        platform.close();
        platform = new PlatformStandIn("127.0.0.1", port);
        platform.postScanResult(key, Collections.<String, Object>singletonMap("loginid", "A1-13800000001"));
        assertEquals(0, service.getQRCodeResult(key).getCode());
    }

    @Test
    public void registrationOfEachTypePostsTheEncodedPassword() {
        // Columns are userType, phone, taxpayerCode, taxCode, identifyCard and the expected
        // loginid, which joins appId and that type's fields with underscores; for example, type 2
        // uses only taxCode, giving A1_TAXMAN22.
        String[][] users = {
                {"1", "13800000011", "TAXPAYER11", null, null, "A1_13800000011_TAXPAYER11"},
                {"2", null, null, "TAXMAN22", null, "A1_TAXMAN22"},
                {"3", "13800000033", null, null, null, "A1_13800000033"},
                {"4", "13800000044", null, null, "110101200001010044", "A1_13800000044_110101200001010044"}};
        for (String[] fields : users) {
            UserData user = user(fields[0], fields[1], fields[2], fields[3], fields[4]);
            assertEquals(0, service.userRegister(user).getCode());
            // The expected value is PassWordUtil's encoding of the plain "pw-" + type, as set by
            // user(), with the loginid; it is compared with what the platform stored under that
            // loginid.
            assertEquals(PassWordUtil.getEncPassword("pw-" + fields[0], fields[5]), platform.user(fields[5]).getString("password"));
        }
        // This gives the same loginid as the third row, so the platform's putIfAbsent finds it
        // taken and 20003 comes back.
        assertEquals(20003, service.userRegister(user("3", "13800000033", null, null, null)).getCode());
        assertEquals(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), service.userRegister(user("1", "13800000012", null, null, null)).getCode());
        assertEquals(SystemConstrantEnum.FAIL.getCode(), service.userRegister(user("7", "13800000013", null, null, null)).getCode());

        // Type 5 is expected under appId and phone joined by a hyphen, the form PlatformStandIn
        // builds for routes other than the four typed registrations.
        CommonUser common = new CommonUser();
        common.setUserType("5");
        common.setMobilePhoneNumber("13800000055");
        assertEquals(0, service.userRegister(common).getCode());
        assertNotNull(platform.user("A1-13800000055"));
    }

    @Test
    public void batchManagementAndTheTaxpayerQuery() {
        // The two taxpayers share one taxpayerCode, so the query below has two matches. The third
        // user's empty password still counts as present, since the platform refuses only a missing
        // one.
        ArrayList<UserData> batch = new ArrayList<UserData>();
        batch.add(user("1", "13800000061", "TAXPAYER66", null, null));
        batch.add(user("1", "13800000062", "TAXPAYER66", null, null));
        batch.add(user("3", "13800000065", null, null, null));
        batch.get(2).setPassword("");
        Result managed = service.userManage(batch);
        assertEquals(0, managed.getCode());
        assertEquals(PassWordUtil.getEncPassword("pw-1", "A1_13800000062_TAXPAYER66"), platform.user("A1_13800000062_TAXPAYER66").getString("password"));
        // an empty password is not encoded as if it were one
        assertEquals("", platform.user("A1_13800000065").getString("password"));

        Result found = service.queryUserInfo("TAXPAYER66");
        assertEquals(0, found.getCode());
        // No other test uses TAXPAYER66, and the platform also filters on appId, so the count is 2
        // whatever order the tests run in.
        assertEquals(2, ((List<?>) found.getData()).size());

        ArrayList<UserData> noPassword = new ArrayList<UserData>();
        noPassword.add(user("3", "13800000063", null, null, null));
        // A null password makes the platform reject the whole batch before storing any entry. The
        // service's data is then expected to begin with the platform's error msg and a full-width
        // colon.
        noPassword.get(0).setPassword(null);
        Result refused = service.userManage(noPassword);
        assertEquals(SystemConstrantEnum.FAIL.getCode(), refused.getCode());
        assertTrue(String.valueOf(refused.getData()).startsWith("参数错误："));

        ArrayList<UserData> unknownType = new ArrayList<UserData>();
        unknownType.add(user("9", "13800000064", null, null, null));
        Result unknown = service.userManage(unknownType);
        assertEquals(SystemConstrantEnum.FAIL.getCode(), unknown.getCode());
        assertEquals("userType无效", unknown.getData());
    }

    @Test
    public void flowMonitorCountsTheCalls() {
        // authenticate counts one call for A1, and the flowMonitor request counts another before
        // its reply is built, giving at least 2; earlier tests against the shared platform can
        // only raise the total.
        service.authenticate("A1");
        Result result = service.flowMonitor("20261217");
        assertEquals(0, result.getCode());
        JSONObject data = (JSONObject) result.getData();
        assertEquals("20261217", data.getString("createTime"));
        assertTrue(data.getIntValue("calls") >= 2);
    }

    @Test
    public void scannedSignatureVerifiesForItsDataOnly() {
        String key = (String) ((Map<?, ?>) service.scanQRCodeSign(HEX_DATA, "TAX1").getData()).get("key");
        // the phone signs the SM3 digest of the data
        IscJcrypt phone = new IscJcrypt();
        phone.openDevice("authclt");
        assertEquals(0, phone.signData(TestCrypto.sm3Hex("Hello".getBytes(StandardCharsets.US_ASCII)), 32, "SHA2withRSA", null, 0x10));
        platform.postScanResult(key, Collections.<String, Object>singletonMap("signature", phone.getStrResult()));
        phone.closeDevice();

        assertEquals(0, service.verifySign(key, HEX_DATA).getCode());
        // Only the last byte differs (6F becomes 70), so the same signature must now fail, with
        // code 81.
        assertEquals(81, service.verifySign(key, "48656C6C70").getCode());
    }

    @Test
    public void platformDownGivesTheHttpError() throws Exception {
        Properties down = new Properties();
        down.putAll(settings);
        // Binding port 0 and closing the socket at once yields a port with nothing listening.
        // Requests there are refused, and both calls are expected to report the HTTP error.
        try (ServerSocket unused = new ServerSocket(0)) {
            down.setProperty("serverIpPort", "http://127.0.0.1:" + unused.getLocalPort());
        }
        service.setConfig(down);
        assertEquals(SystemConstrantEnum.HTTP.getCode(), service.authenticate("A1").getCode());
        assertEquals(SystemConstrantEnum.HTTP.getCode(), service.flowMonitor("20261217").getCode());
    }

    private static UserData user(String type, String phone, String taxpayerCode, String taxCode, String identifyCard) {
        UserData user = new UserData();
        user.setUserType(type);
        user.setMobilePhoneNumber(phone);
        user.setTaxpayerCode(taxpayerCode);
        user.setTaxCode(taxCode);
        user.setIdentifyCard(identifyCard);
        user.setPassword("pw-" + type);
        return user;
    }
}
