/*
 * Calls the XTQMJarService methods that work without a server: loading settings, checking the
 * ticket length, building authentication and signing QR codes, reading certificate items and a CMS
 * signer's serial. It also checks PassWordUtil's password encoding. Before each test, configure
 * sets appId A1 and container authclt. The payload helper turns either a QR content string or a
 * PNG image back into the decrypted JSON and checks that its key matches the result's key.
 */
package xtqm.code.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.TestCrypto;
import xtqm.code.server.util.PassWordUtil;
import xtqm.code.server.vo.Result;
import xtqm.code.server.vo.SystemConstrantEnum;

/** The calls of XTQMJarService that need no server. */
public class XTQMJarServiceLocalTest {
    private static final String HEX_DATA = "48656C6C6F"; // "Hello"
    private static final String PHONE = "13800000000";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new service per test, because JUnit builds a new test object for each method.
     */
    private final XTQMJarService service = new XTQMJarService();

    @Before
    public void configure() {
        Properties settings = new Properties();
        settings.setProperty("appId", "A1");
        settings.setProperty("strContainer", "authclt");
        // The Properties form of setConfig; the file-path form is tested below.
        service.setConfig(settings);
    }

    @Test
    public void settingsFileIsLoadedAndAMissingOneIsReported() throws Exception {
        File file = folder.newFile("xtqm.properties");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("appId=B2\nstrContainer=authclt\n");
        }
        assertEquals(0, service.setConfig(file.getPath()).getCode());
        // Loading the file replaces appId A1 with B2, so the key now starts with B2 followed by
        // "110".
        assertTrue(key(service.scanQRCodeAuthContent()).startsWith("B2110"));

        // A missing file is reported through the result code, PROPERTIES_INFO_NOT_FIND, rather
        // than by an exception.
        Result missing = service.setConfig(new File(folder.getRoot(), "none.properties").getPath());
        assertEquals(SystemConstrantEnum.PROPERTIES_INFO_NOT_FIND.getCode(), missing.getCode());
    }

    @Test
    public void ticketMustHaveSixteenCharacters() {
        assertEquals(0, service.setTicket("0123456789ABCDEF").getCode());
        // One character short of 16 gives PARAM_NOT_FIND.
        assertEquals(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), service.setTicket("0123456789ABCDE").getCode());
    }

    @Test
    public void authenticationQrCodesCarryTheKeyAndTag() throws Exception {
        // scanQRCodeAuth returns an image and the Content variants return text; payload accepts
        // either.
        JSONObject payload = payload(service.scanQRCodeAuth("TAX1"));
        // Authentication keys start with the appId followed by "110"; signing keys at 644 start
        // with the appId followed by "210".
        assertTrue(payload.getString("key").startsWith("A1110"));
        assertEquals("TAX1", payload.getString("tagCode"));
        // The form without a tag leaves tagCode out of the payload altogether.
        assertFalse(payload(service.scanQRCodeAuth()).containsKey("tagCode"));
        assertEquals("TAX1", payload(service.scanQRCodeAuthContent("TAX1")).getString("tagCode"));
        // loginid joins the appId and the phone number with "-".
        assertEquals("A1-" + PHONE, payload(service.scanQRCodeAuths(PHONE)).getString("loginid"));
        assertEquals("A1-" + PHONE, payload(service.scanQRCodeAuthContents(PHONE)).getString("loginid"));
    }

    @Test
    public void signingQrCodesCarryTheSm3DigestOfTheData() throws Exception {
        // The expected data is the SM3 of the bytes that HEX_DATA encodes, not of the hex text
        // itself.
        String digest = TestCrypto.sm3Hex("Hello".getBytes(StandardCharsets.US_ASCII));
        // Both the image form and the content form of the tag variant must carry the same fields.
        for (Result result : new Result[]{service.scanQRCodeSign(HEX_DATA, "TAX1"), service.scanQRCodeSignContent(HEX_DATA, "TAX1")}) {
            JSONObject payload = payload(result);
            assertTrue(payload.getString("key").startsWith("A1210"));
            assertEquals(digest, payload.getString("data"));
            assertEquals("TAX1", payload.getString("tagCode"));
        }
        // The phone variants add mobilePhoneNumber and loginid.
        for (Result result : new Result[]{service.scanQRCodeSigns(HEX_DATA, PHONE), service.scanQRCodeSignContents(HEX_DATA, PHONE)}) {
            JSONObject payload = payload(result);
            assertEquals(digest, payload.getString("data"));
            assertEquals(PHONE, payload.getString("mobilePhoneNumber"));
            assertEquals("A1-" + PHONE, payload.getString("loginid"));
        }
    }

    @Test
    public void qrCodesRefuseNonHexDataAndAMissingAppId() {
        int paramNotFind = SystemConstrantEnum.PARAM_NOT_FIND.getCode();
        // Data that is not hex is refused with PARAM_NOT_FIND before any QR code is built.
        assertEquals(paramNotFind, service.scanQRCodeSign("Hello", "TAX1").getCode());
        assertEquals(paramNotFind, service.scanQRCodeSignContents("xyz", PHONE).getCode());
        // Empty settings remove the appId, after which both the authentication and signing forms
        // refuse with PARAM_NOT_FIND.
        service.setConfig(new Properties());
        assertEquals(paramNotFind, service.scanQRCodeAuth().getCode());
        assertEquals(paramNotFind, service.scanQRCodeSigns(HEX_DATA, PHONE).getCode());
    }

    @Test
    public void certificateItemsOfAnRsaCertificate() throws Exception {
        Date notBefore = new Date(1700000000000L);
        Date notAfter = new Date(1900000000000L);
        X509Certificate cert = TestCrypto.certificate(TestCrypto.keyPair(false), false, "Alice", new BigInteger("1a2b3c", 16), notBefore, notAfter);
        // This test passes the certificate in Base64, and the SM2 test passes it in hex;
        // getCertInfo reads both.
        String certBase64 = Base64.getEncoder().encodeToString(cert.getEncoded());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

        // Item 1 is the serial in lower-case hex: 0x1a2b3c gives "1a2b3c".
        assertEquals("1a2b3c", service.getCertInfo(certBase64, 1).getData());
        assertEquals("Alice", service.getCertInfo(certBase64, 27).getData());
        // Items 21 and 22 are the validity bounds in yyyyMMdd HH:mm:ss, compared in the JVM's
        // default time zone.
        assertEquals(format.format(notBefore), service.getCertInfo(certBase64, 21).getData());
        assertEquals(format.format(notAfter), service.getCertInfo(certBase64, 22).getData());
        // Item 37 gives FAIL, and an empty certificate gives PARAM_NOT_FIND.
        assertEquals(SystemConstrantEnum.FAIL.getCode(), service.getCertInfo(certBase64, 37).getCode());
        assertEquals(SystemConstrantEnum.PARAM_NOT_FIND.getCode(), service.getCertInfo("", 1).getCode());
    }

    @Test
    public void certificateItemsOfAnSm2CertificateComeFromTheSecondParser() throws Exception {
        X509Certificate cert = TestCrypto.certificate(TestCrypto.keyPair(true), true, "Bob", BigInteger.valueOf(0x0102), new Date(1700000000000L), new Date(1900000000000L));
        String certHex = Hex.toHexString(cert.getEncoded());

        // Here the serial keeps its leading zero as "0102", unlike "1a2b3c" above.
        assertEquals("0102", service.getCertInfo(certHex, 1).getData());
        assertEquals("Bob", service.getCertInfo(certHex, 27).getData());
        // Item 26 returns the ST value that TestCrypto puts in every name.
        assertEquals("Beijing", service.getCertInfo(certHex, 26).getData());
        // Item 2 returns a dotted OID string for this SM3withSM2-signed certificate.
        assertEquals("1.2.156.10197.1.501", service.getCertInfo(certHex, 2).getData());
    }

    @Test
    public void signerSerialOfACmsSignature() throws Exception {
        KeyPair keys = TestCrypto.keyPair(false);
        X509Certificate cert = TestCrypto.certificate(keys, false, "Signer", new BigInteger("80", 16), new Date(1700000000000L), new Date(1900000000000L));
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // One signer, using SHA256withRSA with the certificate's own key; the certificate is also
        // added to the CMS store.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()), cert));
        generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        // false leaves the signed content out of the encoding, so the signature is detached.
        byte[] signed = generator.generate(new CMSProcessableByteArray("data".getBytes(StandardCharsets.US_ASCII)), false).getEncoded();

        Result result = service.getSignatureResults(Hex.toHexString(signed));
        assertEquals(0, result.getCode());
        // Serial 0x80 comes back as "0080", because its DER INTEGER needs a leading zero byte to
        // stay positive.
        assertEquals("0080", ((Map<?, ?>) result.getData()).get("number"));
        // "3000" is an empty DER SEQUENCE, not a CMS signature, so the call returns FAIL.
        assertEquals(SystemConstrantEnum.FAIL.getCode(), service.getSignatureResults("3000").getCode());
    }

    @Test
    public void passwordEncodingIsSm3OfTheBase64Sm3AndTheLoginId() {
        // First step: SM3 of the password, Base64-encoded.
        String inner = Base64.getEncoder().encodeToString(Hex.decode(TestCrypto.sm3Hex("secret".getBytes(StandardCharsets.UTF_8))));
        // Second step: SM3 of that Base64 text joined with ";" and the login id, again
        // Base64-encoded.
        String expected = Base64.getEncoder().encodeToString(Hex.decode(TestCrypto.sm3Hex((inner + ";A1_139").getBytes(StandardCharsets.UTF_8))));
        assertEquals(expected, PassWordUtil.getEncPassword("secret", "A1_139"));
    }

    private static String key(Result result) {
        return (String) ((Map<?, ?>) result.getData()).get("key");
    }

    /** The decrypted payload of a QR result; an image is decoded back to its content first. */
    private static JSONObject payload(Result result) throws Exception {
        // Every QR result must succeed before its data map is read.
        assertEquals(0, result.getCode());
        Map<?, ?> data = (Map<?, ?>) result.getData();
        String content = (String) data.get("QRCodeContent");
        // A result without QRCodeContent carries a PNG data URL instead, which ZXing reads back
        // with the PURE_BARCODE hint.
        if (content == null) {
            String image = (String) data.get("base64Img");
            assertTrue(image.startsWith("data:image/png;base64,"));
            byte[] png = Base64.getDecoder().decode(image.substring("data:image/png;base64,".length()));
            content = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png))))),
                    Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        }
        // The content is decrypted and parsed as JSON, and the key inside must equal the key in
        // the result's data map.
        JSONObject payload = JSON.parseObject(TestCrypto.openQrContent(content));
        assertEquals(data.get("key"), payload.getString("key"));
        return payload;
    }
}
