/*
 * Covers the IscJcrypt helpers that need no device: digests, Base64 and hex conversion, time byte
 * layouts, error texts, hash-algorithm lookup from DER bytes, certificate name parsing, and
 * closing of a certificate file after it is read.
 */
package isc.authclt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testsupport.TestCrypto;

/** The calls of isc.authclt.IscJcrypt that need no server. */
public class IscJcryptLocalTest {
    /**
     * The known SM3 and SHA-1 digests of "abc", in the lowercase hex that getStrResult returns.
     */
    private static final String SM3_ABC = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";
    private static final String SHA1_ABC = "a9993e364706816aba3e25717850c26c9cd0d89d";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final IscJcrypt isc = new IscJcrypt();

    @Test
    public void digestsOfTextAndOfHexInput() {
        // With length 0 the text itself is digested.
        assertEquals(0, isc.digestData("abc", 0, "GBSM3"));
        assertEquals(SM3_ABC, isc.getStrResult());
        // With length 3, "616263" is decoded as hex into the three bytes of "abc", so it gives the
        // same digest as the text.
        assertEquals(0, isc.digestData("616263", 3, "SHA1"));
        assertEquals(SHA1_ABC, isc.getStrResult());
        // The one-argument form gives the SHA-1 result.
        assertEquals(0, isc.digestData("abc"));
        assertEquals(SHA1_ABC, isc.getStrResult());
    }

    @Test
    public void digestRefusesEmptyDataAndUnknownAlgorithms() {
        // Empty data gives 9 (data length), and an unknown algorithm name gives 58.
        assertEquals(9, isc.digestData("", 0, "SHA1"));
        assertEquals(58, isc.digestData("abc", 0, "NOPE"));
    }

    @Test
    public void base64AndHexConversions() {
        // 0xff and 0x00 check that high-bit and zero bytes survive the round trip; four bytes
        // leave two padding characters.
        byte[] bytes = {0x0a, (byte) 0xff, 0x00, 0x41};
        assertEquals("Cv8AQQ==", isc.byteTobase64(bytes));
        assertArrayEquals(bytes, isc.base64Tobyte("Cv8AQQ=="));
        assertEquals("0aff0041", isc.byteToHex(bytes));
        assertArrayEquals(bytes, isc.hexToByte("0AFF0041"));
        // Odd-length hex yields null rather than a partial array.
        assertNull(isc.hexToByte("0AF"));
        // Offset 1 and length 2 of "xABy" give "AB".
        assertEquals("AB", isc.toString2("xABy".getBytes(), 1, 2));
    }

    @Test
    public void timeConversions() {
        // The time text becomes 24 and 0, followed by the month, day, hour, minute and second
        // bytes.
        assertArrayEquals(new byte[]{24, 0, 6, 7, 12, 7, 29}, isc.timeStrToByte("20240607 12:07:29"));
        // Here the year is read as the big-endian pair 0x07e8, which is 2024.
        assertEquals("20240607 12:07:29", isc.timeByteToStr(new byte[]{0x07, (byte) 0xe8, 6, 7, 12, 7, 29}));
    }

    @Test
    public void errorMessages() {
        assertEquals("网络错误", isc.getErrMsg(95));
        // The two-argument form puts the operation name and "--" in front of the message.
        assertEquals("open--成功", isc.getErrMsg("open", 0));
    }

    @Test
    public void hashAlgorithmIdFromTheOidInASignature() {
        assertEquals(0x220, isc.getHashAlgId(Hex.decode("06052b0e03021a0500")));
        assertEquals(0x21, isc.getHashAlgId(Hex.decode("06082a811ccf55018375")));
        assertEquals(0, isc.getHashAlgId(new byte[]{1, 2, 3}));
    }

    @Test
    public void certificateNamesWithAnEscapedCommaOrAnEqualsSign() throws Exception {
        // In the subject text, "\\," and "\\=" are escaped characters inside values, so parsing
        // must not split there; the expected values come back without the backslashes.
        X509Certificate cert = TestCrypto.certificate(TestCrypto.keyPair(false), false, "Smith\\, John,OU=a\\=b", BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L));
        assertEquals("Smith, John", isc.getCertInfo(Base64.getEncoder().encodeToString(cert.getEncoded()), 27));
        assertEquals("a=b", new X509Cert().getCertInfo(cert, 25));
        assertEquals("Smith, John", new X509CertJDK16().getCertInfo(cert.getEncoded(), 9));
        assertEquals("a=b", new X509CertJDK16().getCertInfo(cert.getEncoded(), 25));
    }

    @Test
    public void certificateFileIsClosedOnceRead() throws Exception {
        File file = folder.newFile("cert.cer");
        Files.write(file.toPath(), TestCrypto.certificate(TestCrypto.keyPair(false), false, "Alice", BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L)).getEncoded());
        assertEquals("Alice", new X509Cert().getCertInfo(file.getPath(), 27));
        int open = 0;
        // Counts the descriptors in /proc/self/fd that link to the file's real path; zero means
        // the reader closed its stream. This only works where that directory exists, as on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (Files.isSymbolicLink(fd.toPath()) && Files.readSymbolicLink(fd.toPath()).equals(file.toPath().toRealPath())) {
                open++;
            }
        }
        assertEquals(0, open);
    }
}
