/*
 * Builds test key pairs and self-signed certificates with Bouncy Castle, reads the signing time
 * from a CMS signature, and returns SM3 digests in hex. It also reverses QR content back to its
 * plain text. The static block registers the BC provider when the class loads, which the "BC"
 * lookups and the SM2 and SM3 algorithms below rely on.
 */
package testsupport;

import isc.authclt.SMS4;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

/** Test helper: certificates made here, and the phone's side of the QR payload. */
public final class TestCrypto {
    static {
        // Without this registration, getInstance(..., "BC") and setProvider("BC") would find no
        // provider by that name.
        Security.addProvider(new BouncyCastleProvider());
    }

    private TestCrypto() {
    }

    /**
     * true gives an EC key on the sm2p256v1 curve from BC; false gives a 2048-bit RSA key from the
     * default provider.
     */
    public static KeyPair keyPair(boolean sm2) throws Exception {
        if (sm2) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
            return generator.generateKeyPair();
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A self-signed certificate for CN=cn, serial, valid from notBefore to notAfter. */
    public static X509Certificate certificate(KeyPair keys, boolean sm2, String cn, BigInteger serial, Date notBefore, Date notAfter) throws Exception {
        // The same name serves as subject and issuer, so the certificate is self-signed. ST, O and
        // C are fixed for every certificate.
        X500Name name = new X500Name("CN=" + cn + ",ST=Beijing,O=Test,C=CN");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, serial, notBefore, notAfter, name, keys.getPublic());
        // SM2 keys sign with SM3withSM2 and RSA keys with SHA256withRSA. The pair's own private
        // key signs its public key into the certificate.
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(
                builder.build(new JcaContentSignerBuilder(sm2 ? "SM3withSM2" : "SHA256withRSA").setProvider("BC").build(keys.getPrivate())));
    }

    /** The signingTime attribute of a CMS signature given in hex or Base64. */
    public static Date signingTime(String signed) throws Exception {
        // A string made only of hex digits is decoded as hex; anything else is decoded as Base64.
        byte[] der = signed.matches("[0-9a-fA-F]+") ? Hex.decode(signed) : java.util.Base64.getDecoder().decode(signed);
        // Only the first signer of the CMS structure is read.
        SignerInformation signer = new CMSSignedData(der).getSignerInfos().getSigners().iterator().next();
        // Returns the first value of the signed signingTime attribute, converted through CMS Time.
        return Time.getInstance(signer.getSignedAttributes().get(CMSAttributes.signingTime).getAttrValues().getObjectAt(0)).getDate();
    }

    /**
     * SM3 always yields 32 bytes, so the result is 64 lower-case hex characters.
     */
    public static String sm3Hex(byte[] data) {
        SM3Digest digest = new SM3Digest();
        digest.update(data, 0, data.length);
        byte[] out = new byte[32];
        digest.doFinal(out, 0);
        return Hex.toHexString(out);
    }

    /** What the phone does with a QR code: strip "xtqm_", Base64-decode and SM4-decrypt. */
    public static String openQrContent(String content) throws Exception {
        // Content without the five-character prefix throws, with the content as the message.
        if (!content.startsWith("xtqm_")) {
            throw new IllegalArgumentException(content);
        }
        byte[] cipherText = java.util.Base64.getDecoder().decode(content.substring(5));
        // SM4 with PKCS7 padding, initialised for decryption with SMS4.KEY read as ASCII bytes.
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(false, new KeyParameter(SMS4.KEY.getBytes(StandardCharsets.US_ASCII)));
        byte[] out = new byte[cipher.getOutputSize(cipherText.length)];
        int len = cipher.processBytes(cipherText, 0, cipherText.length, out, 0);
        // doFinal strips the padding, and len adds up the bytes from both steps so that only real
        // output is turned into text.
        len += cipher.doFinal(out, len);
        return new String(out, 0, len, StandardCharsets.UTF_8);
    }
}
