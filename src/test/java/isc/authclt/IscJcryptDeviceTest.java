/*
 * Runs the device-backed calls of IscJcrypt end to end. One SigningServerStandIn is started on a
 * local port for the whole class, DevicePool is pointed at it, and each test opens the device
 * before its body and closes it after. The tests read each result through getStrResult right after
 * the call that produced it.
 */
package isc.authclt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.SigningServerStandIn;
import testsupport.DevicePool;
import testsupport.TestCrypto;
import xtqm.code.server.service.XTQMJarService;
import xtqm.code.server.vo.Result;
import xtqm.code.server.vo.SystemConstrantEnum;

/** The device calls of isc.authclt.IscJcrypt through the socket pool, against the signing-server stand-in. */
public class IscJcryptDeviceTest {
    /**
     * Code 81, the verification-failure entry in CryptError's table.
     */
    private static final int VERIFY_FAILED = 81;
    /**
     * One server shared by all tests; its certificate is the device certificate that every
     * verification here uses.
     */
    private static SigningServerStandIn device;
    /**
     * Base64 of the device certificate's DER bytes, the form the verify and envelope calls take.
     */
    private static String deviceCert;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final IscJcrypt isc = new IscJcrypt();

    @BeforeClass
    public static void startDevice() throws Exception {
        DevicePool.shutdown();
        // Port 0 asks for any free port; the port actually in use is read back with getPort for
        // the pool.
        device = new SigningServerStandIn("127.0.0.1", 0);
        deviceCert = Base64.getEncoder().encodeToString(device.getCertificate().getEncoded());
        DevicePool.use(device.getPort(), "127.0.0.1");
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        DevicePool.shutdown();
        device.close();
    }

    @Before
    public void open() {
        // Every test relies on an open device under the container name "authclt"; if this fails,
        // the test fails before its body runs.
        assertEquals(0, isc.openDevice("authclt"));
    }

    @After
    public void close() {
        assertEquals(0, isc.closeDevice());
    }

    @Test
    public void signatureVerifiesAndAlteredOnesDoNot() {
        assertEquals(0, isc.sign("hello", 0, "SHA1withRSA", 0));
        String signature = isc.getStrResult();
        assertEquals(0, isc.verify(signature, "hello", 5, deviceCert));
        // A one-letter change in the data has to fail with 81 specifically, not with some other
        // error.
        assertEquals(VERIFY_FAILED, isc.verify(signature, "hellp", 5, deviceCert));
        // Replaces the first hex digit with a different one, e.g. "3f…" becomes "0f…" and "0f…"
        // becomes "1f…", so the signature really changes.
        String altered = (signature.charAt(0) == '0' ? "1" : "0") + signature.substring(1);
        assertEquals(VERIFY_FAILED, isc.verify(altered, "hello", 5, deviceCert));
        assertEquals(58, isc.sign("hello", 0, "NOPE", 0));
    }

    @Test
    public void signedDataVerifiesAttachedDetachedAndOverAHash() throws Exception {
        // With flag 1 the result verifies with empty data and no certificate, so the content and
        // the signer certificate travel inside it; verifySign then returns that certificate as
        // hex.
        assertEquals(0, isc.signData("hello", 5, "SHA1withRSA", null, 1));
        String attached = isc.getStrResult();
        assertEquals(0, isc.verifySign(attached, "", 0, null));
        assertEquals(Hex.toHexString(device.getCertificate().getEncoded()), isc.getStrResult());

        // With flag 0 the signature is detached, so the same data has to be passed again to verify
        // it.
        assertEquals(0, isc.signData("hello", 5, "SHA2withRSA", null, 0));
        String detached = isc.getStrResult();
        assertEquals(0, isc.verifySign(detached, "hello", 5, deviceCert));
        assertEquals(VERIFY_FAILED, isc.verifySign(detached, "hellp", 5, deviceCert));
        byte[] bytes = Hex.decode(detached);
        // Finds the signature value inside the DER by searching its hex; half the hex index is the
        // byte offset (hex index 600 gives byte 300), and bit 0 of the byte 8 further on is
        // flipped.
        bytes[Hex.toHexString(bytes).indexOf(Hex.toHexString(new CMSSignedData(bytes).getSignerInfos().getSigners().iterator().next().getSignature())) / 2 + 8] ^= 1;
        assertEquals(VERIFY_FAILED, isc.verifySign(Hex.toHexString(bytes), "hello", 5, deviceCert));

        // With flag 0x08 and a time text, that time is embedded as the signing time and read back
        // equal to the same text parsed with the same pattern.
        assertEquals(0, isc.signData("hello", 5, "SHA1withRSA", "20230405 10:20:30", 0x08));
        assertEquals(new SimpleDateFormat("yyyyMMdd HH:mm:ss").parse("20230405 10:20:30"), TestCrypto.signingTime(isc.getStrResult()));

        String sm3 = TestCrypto.sm3Hex("hello".getBytes(StandardCharsets.US_ASCII));
        // With flag 0x10 the input is the hex of TestCrypto.sm3Hex over "hello", 32 bytes long,
        // and verification repeats the flag with an empty certificate.
        assertEquals(0, isc.signData(sm3, 32, "SHA2withRSA", null, 0x10));
        assertEquals(0, isc.verifySign(isc.getStrResult(), sm3, 32, "", 0x10));
    }

    @Test
    public void fileSignatureVerifiesUntilTheFileChanges() throws Exception {
        File file = folder.newFile("data.txt");
        Files.write(file.toPath(), "file content".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, isc.signFile(file.getPath(), "SHA1withRSA"));
        String signature = isc.getStrResult();
        assertEquals(0, isc.verifySignFile(signature, file.getPath(), null));
        assertEquals(0, isc.verifySignFile(signature, file.getPath(), deviceCert));
        // Appending one byte to the file has to make the old signature fail.
        Files.write(file.toPath(), "file contents".getBytes(StandardCharsets.US_ASCII));
        assertEquals(VERIFY_FAILED, isc.verifySignFile(signature, file.getPath(), null));
        assertEquals(13, isc.signFile(new File(folder.getRoot(), "none").getPath(), "SHA1withRSA"));
    }

    @Test
    public void symmetricEncryptionRoundTrips() {
        byte[] key = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] plain = "secret message".getBytes(StandardCharsets.US_ASCII);
        assertEquals(0, isc.encrypt(plain, key, "SM4_CBC"));
        byte[] cipherText = Hex.decode(isc.getStrResult());
        // The 14 plaintext bytes come back as one 16-byte SM4 block, so the call pads to the block
        // size.
        assertEquals(16, cipherText.length);
        assertEquals(0, isc.dencrypt(cipherText, key, "SM4_CBC"));
        assertEquals(Hex.toHexString(plain), isc.getStrResult());
        assertNotEquals(0, isc.encrypt(plain, key, "SSF33"));
    }

    @Test
    public void envelopeOpensBackToItsData() {
        assertEquals(0, isc.envelopData(deviceCert, "enveloped data", 0, "DES3_CBC", "SHA1withRSA"));
        String enveloped = isc.getStrResult();
        assertEquals(0, isc.unenvelopData(enveloped));
        assertEquals("enveloped data", isc.getStrResult());
        // an empty signer certificate made at run time takes the no-certificate path too
        assertEquals(0, isc.unenvelopData(enveloped, new String(new char[0])));
        assertEquals("enveloped data", isc.getStrResult());

        // The D9 variant, with a null fifth argument and flag 0x00400000, still has to open with
        // the plain unenvelopData.
        assertEquals(0, isc.envelopDataforD9(deviceCert, "d9 data", 0, "DES3_CBC", null, 0x00400000));
        assertEquals(0, isc.unenvelopData(isc.getStrResult()));
        assertEquals("d9 data", isc.getStrResult());
    }

    @Test
    public void randomBytesDiffer() {
        byte[] first = isc.getRandom(16);
        assertEquals(0, isc.getErrCode());
        assertEquals(16, first.length);
        // Two 16-byte draws match with odds of 2^-128, so comparing them is a fair check that the
        // output varies.
        assertFalse(java.util.Arrays.equals(first, isc.getRandom(16)));
        BigInteger big = isc.getBigIntegerRandom(8);
        assertTrue(big.signum() >= 0 && big.bitLength() <= 64);
    }

    @Test
    public void certificateOfTheDeviceAndItsStatus() throws Exception {
        // readCert(2) returns the device certificate as hex DER, equal byte for byte to the
        // server's.
        assertEquals(0, isc.readCert(2));
        assertArrayEquals(device.getCertificate().getEncoded(), Hex.decode(isc.getStrResult()));
        assertEquals(0, isc.getCertName("authclt"));
        assertEquals("Signing Server Stand-in", isc.getStrResult());

        // A self-made certificate, valid for one day (86400000 ms), that has nothing to do with
        // the device.
        X509Certificate foreign = TestCrypto.certificate(TestCrypto.keyPair(false), false, "Other", BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L));
        String foreignCert = Base64.getEncoder().encodeToString(foreign.getEncoded());
        assertEquals(0, isc.getCertStatus(deviceCert));
        // The status text is "0" for the device certificate and "2" for the foreign one, while
        // both calls themselves succeed.
        assertEquals("0", isc.getStrResult());
        assertEquals(0, isc.getCertStatus(foreignCert));
        assertEquals("2", isc.getStrResult());
        assertEquals(0, isc.verifyACert(deviceCert));
        assertEquals(VERIFY_FAILED, isc.verifyACert(foreignCert));
    }

    @Test
    public void deviceHash() {
        assertEquals(0, isc.HashData("abc", 3, "SHA1"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", isc.getStrResult());
        // Unlike digestData, HashData refuses a zero length with 9, the data-length code.
        assertEquals(9, isc.HashData("abc", 0, "SHA1"));
    }

    @Test
    public void clientAndServerHandshake() {
        IscJcrypt server = new IscJcrypt();
        assertEquals(0, server.openDevice("authclt"));
        assertEquals(0, isc.clientHello(0));
        // serverHello returns the server random and leaves the hello reply in getStrResult for
        // clientAuth to use.
        String serverRandom = server.serverHello(isc.getStrResult());
        assertEquals(0, server.getErrCode());
        assertEquals(0, isc.clientAuth(server.getStrResult()));
        String clientAuth = isc.getStrResult();

        assertEquals(0, server.serverAuth(clientAuth, serverRandom));
        assertEquals(device.getCertificate().getSerialNumber(), new BigInteger(server.getSerialNumber(), 16));

        // the same client auth with another server random is refused
        assertEquals(0, isc.clientHello(0));
        String otherRandom = server.serverHello(isc.getStrResult());
        assertEquals(0, isc.clientAuth(server.getStrResult()));
        // The first clientAuth is tied to the first server random, so pairing it with a later
        // random fails with 81.
        assertEquals(VERIFY_FAILED, server.serverAuth(clientAuth, otherRandom));
        // no server random: the service's own check answers, not the pool
        assertEquals(7, server.serverAuth(clientAuth, null));
        assertEquals(0, server.closeDevice());
    }

    @Test
    public void serviceFrontAnswersServerHelloAndServerAuth() {
        XTQMJarService service = new XTQMJarService();
        service.setConfig(DevicePool.use(device.getPort(), "127.0.0.1"));
        assertEquals(0, isc.clientHello(0));
        Result hello = service.serverHello(isc.getStrResult());
        assertEquals(0, hello.getCode());
        // The hello Result carries a map with the reply under "serverHelloResult" and the random
        // under "serverRandom".
        Map<?, ?> data = (Map<?, ?>) hello.getData();
        assertEquals(0, isc.clientAuth((String) data.get("serverHelloResult")));
        Result auth = service.serverAuth(isc.getStrResult(), (String) data.get("serverRandom"));
        assertEquals(0, auth.getCode());

        int paramNotFind = SystemConstrantEnum.PARAM_NOT_FIND.getCode();
        // Empty hello text and a null server random are caught by the service itself and answered
        // with PARAM_NOT_FIND (10002).
        assertEquals(paramNotFind, service.serverHello("").getCode());
        assertEquals(paramNotFind, service.serverAuth("00", null).getCode());
    }
}
