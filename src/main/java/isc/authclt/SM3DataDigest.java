/*
 * Hashes the first dataInputLength bytes of dataInput with a new Bouncy Castle SM3 digest on each
 * call, so calls share no state, and returns the 32-byte digest.
 */
package isc.authclt;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SM3Digest;

public class SM3DataDigest {
    /**
     * 功能：计算数据的SM3摘要
     *
     * @param dataInput 输入数据
     * @param dataInputLength 参与计算的数据长度
     * @return byte[] 摘要值
     */
    public byte[] sm3Digest(byte[] dataInput, int dataInputLength) {
        byte[] digest = null;

        byte[] bData = dataInput;

        int bDataLen = dataInputLength;

        Digest md = new SM3Digest();

        md.update(bData, 0, bDataLen);

        digest = new byte[md.getDigestSize()];
        md.doFinal(digest, 0);
        return digest;
    }
}
