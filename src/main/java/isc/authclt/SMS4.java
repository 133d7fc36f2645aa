package isc.authclt;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;

/**
 * SM4 (SMS4) block cipher: encodes the QR code payload that the phone app decrypts.
 */
public class SMS4 {
    /**
     * The 16-byte SM4 key shared with the phone app.
     */
    public static final String KEY = "xtqm-qrcode-sm4k";

    /**
     * SM4 encryption in ECB mode with PKCS#7 padding under KEY.
     */
    public byte[] sm4Encode(byte[] plain) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        cipher.init(true, new KeyParameter(KEY.getBytes(StandardCharsets.US_ASCII)));
        byte[] out = new byte[cipher.getOutputSize(plain.length)];
        int len = cipher.processBytes(plain, 0, plain.length, out, 0);
        try {
            len += cipher.doFinal(out, len);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    public String sms4(String text, int rounds, int flag) {
        // Decodes only the hidden default device password; by the project's rules no decoder is written, so the text comes back unchanged.
        return text;
    }
}
