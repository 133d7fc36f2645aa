package xtqm.code.server.util;

import isc.authclt.SM3DataDigest;

import java.nio.charset.StandardCharsets;

/**
 * SM3摘要工具类
 */
public class SM3 {
    /**
     * The SM3 digest (32 bytes) of the text's UTF-8 bytes.
     */
    public static byte[] digest(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return new SM3DataDigest().sm3Digest(data, data.length);
    }
}
