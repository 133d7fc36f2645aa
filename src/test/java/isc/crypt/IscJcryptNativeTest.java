/*
 * Runs isc.crypt.IscJcrypt, whose results come back through the public strResult and errCode
 * fields. @Before opens the device and keeps the hex certificate from readCert(2) in cert; @After
 * closes the device and expects 0. The tests cover certificate items, refusal of calls on a closed
 * device, digests that must equal those of isc.authclt.IscJcrypt, signature and envelope round
 * trips, the server side of the handshake against the socket client, and error messages.
 */
package isc.crypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bouncycastle.util.encoders.Hex;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import isc.authclt.CryptError;
import standin.SigningServerStandIn;
import testsupport.DevicePool;
import testsupport.TestCrypto;

/** isc.crypt.IscJcrypt through the native stand-in of IscJcryptApi. */
public class IscJcryptNativeTest {
    /**
     * The code that verify, verifySign, verifySignFile and serverAuth return on a mismatch in
     * these tests.
     */
    private static final int VERIFY_FAILED = 81;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test object for each test method, so every test gets its own instance.
     */
    private final IscJcrypt isc = new IscJcrypt();
    private String cert;

    @Before
    public void open() {
        assertEquals(0, isc.openDevice());
        assertEquals(0, isc.readCert(2));
        cert = isc.strResult;
    }

    @After
    public void close() {
        assertEquals(0, isc.closeDevice());
    }

    @Test
    public void deviceCertificateAndItsItems() throws Exception {
        // The certificate string is hex, so it is decoded before parsing.
        X509Certificate parsed = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Hex.decode(cert)));
        assertTrue(parsed.getSubjectX500Principal().getName().contains("CN=Signing Server Stand-in"));
        // readCert(5) returns 7 for this device.
        assertEquals(7, isc.readCert(5));
        // getSerialnumber can carry a leading zero, which is stripped before comparing with
        // BigInteger's hex. For example, serial 0x0102 comes back as "0102" at the SM2 check
        // below, while BigInteger gives "102".
        assertEquals(parsed.getSerialNumber().toString(16), isc.getSerialnumber(cert).replaceFirst("^0", ""));
        assertEquals(parsed.getSubjectX500Principal().getName(), isc.getCertInfo(cert, 3));
        // Item 8 is the key length as text: "2048" for the device certificate and "256" for the
        // SM2 certificate below.
        assertEquals("2048", isc.getCertInfo(cert, 8));

        // An SM2 certificate made locally with serial 0x0102 shows that the certificate helpers
        // also handle certificates that did not come from the device.
        String sm2 = Hex.toHexString(TestCrypto.certificate(TestCrypto.keyPair(true), true, "Bob", BigInteger.valueOf(0x0102), new Date(), new Date()).getEncoded());
        assertEquals("0102", isc.getSerialnumber(sm2));
        assertEquals("256", isc.getCertInfo(sm2, 8));
    }

    @Test
    public void aClosedDeviceRefusesDeviceCalls() {
        assertEquals(0, isc.closeDevice());
        // After closeDevice, both readCert and sign return 7. The test reopens the device so that
        // @After's closeDevice still returns 0.
        assertEquals(7, isc.readCert(2));
        assertEquals(7, isc.sign("hello", 0, "SHA1withRSA", 0));
        assertEquals(0, isc.openDevice());
    }

    @Test
    public void digestsEqualTheSocketSdks() {
        isc.authclt.IscJcrypt sdk = new isc.authclt.IscJcrypt();
        for (String alg : new String[]{"SHA1", "MD5", "SHA2", "GBSM3"}) {
            // Each algorithm is checked twice: once on the text "abc" with flag 0 and once on the
            // same bytes given in hex with flag 3. Both must equal the socket SDK's digest of the
            // text.
            assertEquals(0, isc.digestData("abc", 0, alg));
            sdk.digestData("abc", 0, alg);
            assertEquals(sdk.getStrResult(), isc.strResult);
            assertEquals(0, isc.digestData("616263", 3, alg));
            assertEquals(sdk.getStrResult(), isc.strResult);
        }
        // An unknown algorithm name returns 58.
        assertEquals(58, isc.digestData("abc", 0, "NOPE"));
    }

    @Test
    public void signaturesVerifyAndFailOnceAltered() throws Exception {
        assertEquals(0, isc.sign("hello", 0, "SHA1withRSA", 0));
        String signature = isc.strResult;
        assertEquals(0, isc.verify(signature, "hello", 5, cert));
        assertEquals(VERIFY_FAILED, isc.verify(signature, "hell", 4, cert));
        // The first hex digit is swapped between "0" and "1", so the signature always differs in
        // exactly one character.
        assertEquals(VERIFY_FAILED, isc.verify((signature.startsWith("0") ? "1" : "0") + signature.substring(1), "hello", 5, cert));

        // With a null time and flag 0, signData's result verifies through both the four-argument
        // and the two-argument forms of verifySign.
        assertEquals(0, isc.signData("hello", 5, "SHA1withRSA", null, 0));
        String signed = isc.strResult;
        assertEquals(0, isc.verifySign(signed, "hello", 5, cert));
        assertEquals(VERIFY_FAILED, isc.verifySign(signed, "hellp", 5, cert));
        assertEquals(0, isc.verifySign(signed, "hello"));
        assertEquals(VERIFY_FAILED, isc.verifySign(signed, "hellp"));

        // With flag 0x08, the given time must appear as the CMS signingTime attribute, read back
        // by TestCrypto.signingTime.
        assertEquals(0, isc.signData("hello", 5, "SHA1withRSA", "20230405 10:20:30", 0x08));
        assertEquals(new SimpleDateFormat("yyyyMMdd HH:mm:ss").parse("20230405 10:20:30"), TestCrypto.signingTime(isc.strResult));
    }

    @Test
    public void fileSignatureVerifiesUntilTheFileChanges() throws Exception {
        File file = folder.newFile("data.txt");
        Files.write(file.toPath(), "file content".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0, isc.signFile(file.getPath()));
        String signature = isc.strResult;
        assertEquals(0, isc.verifySignFile(signature, file.getPath(), null));
        // Checks the form that takes an explicit algorithm, alongside the default form above.
        assertEquals(0, isc.signFile(file.getPath(), "SHA2withRSA", null, 0));
        assertEquals(0, isc.verifySignFile(isc.strResult, file.getPath(), null));
        Files.write(file.toPath(), "changed".getBytes(StandardCharsets.US_ASCII));
        // After the file changes, the first signature must fail.
        assertEquals(VERIFY_FAILED, isc.verifySignFile(signature, file.getPath(), null));
    }

    @Test
    public void envelopeOpensBackToItsData() {
        // Checks the envelope both with and without a signing algorithm; each must open back to
        // its text.
        assertEquals(0, isc.envelopData(cert, "enveloped data", 0, "DES3_CBC", "SHA1withRSA"));
        assertEquals(0, isc.unenvelopData(isc.strResult));
        assertEquals("enveloped data", isc.strResult);
        assertEquals(0, isc.envelopData(cert, "unsigned envelope", 0, "DES3_CBC"));
        assertEquals(0, isc.unenvelopData(isc.strResult));
        assertEquals("unsigned envelope", isc.strResult);
    }

    @Test
    public void serverSideOfTheHandshake() throws Exception {
        // The pool is ended before and in the finally block, so this test's host and port do not
        // leak into other tests.
        DevicePool.shutdown();
        try (SigningServerStandIn client = new SigningServerStandIn("127.0.0.1", 0)) {
            DevicePool.use(client.getPort(), "127.0.0.1");
            isc.authclt.IscJcrypt sdk = new isc.authclt.IscJcrypt();
            sdk.openDevice("authclt");
            assertEquals(0, sdk.clientHello(0));
            // serverHello returns the server random and leaves its reply for the client in
            // strResult.
            String serverRandom = isc.serverHello(sdk.getStrResult());
            assertEquals(0, isc.errCode);
            assertEquals(0, sdk.clientAuth(isc.strResult));
            String clientAuth = sdk.getStrResult();
            assertEquals(0, isc.serverAuth(clientAuth, serverRandom));
            // From index 30 on, serverAuth's result is the hex serial of the client server's
            // certificate.
            assertEquals(client.getCertificate().getSerialNumber(), new java.math.BigInteger(isc.strResult.substring(30), 16));

            assertEquals(0, sdk.clientHello(0));
            String otherRandom = isc.serverHello(sdk.getStrResult());
            // A new hello gives a new random, and the old clientAuth must fail against it.
            assertEquals(VERIFY_FAILED, isc.serverAuth(clientAuth, otherRandom));
            sdk.closeDevice();
        } finally {
            DevicePool.shutdown();
        }
    }

    @Test
    public void errorMessages() {
        assertEquals(CryptError.Crypt_GetErrorMsg(95), isc.getErrMsg(95));
        // The two-argument form prefixes the label and "--" to CryptError's message.
        assertEquals("open--" + CryptError.Crypt_GetErrorMsg(0), isc.getErrMsg("open", 0));
    }
}
