package isc.base64;

import java.util.regex.Pattern;

/**
 * Base64编解码，以及输入字符串类型(Base64、16进制、明文)的判断
 */
public class Base64 {
    /** getStringType: Base64 text */
    private static final int TYPE_BASE64 = 64;
    /** getStringType: hex text of even length */
    private static final int TYPE_HEX = 16;
    /** getStringType: plain text */
    private static final int TYPE_TEXT = 0;

    private static final Pattern HEX = Pattern.compile("^([0-9A-Fa-f]{2})+$");
    private static final Pattern BASE64 = Pattern.compile("^[A-Za-z0-9+/]+={0,2}$");

    /**
     * Base64 of the first len bytes, on one line.
     */
    public static String encode(byte[] data, int len) {
        return java.util.Base64.getEncoder().encodeToString(copy(data, len));
    }

    /**
     * Base64 of the first len bytes, broken into lines of 64 characters by CR LF.
     */
    public static String encodeLfCr(byte[] data, int len) {
        return java.util.Base64.getMimeEncoder(64, new byte[]{'\r', '\n'}).encodeToString(copy(data, len));
    }

    /**
     * Decodes Base64 text; line breaks are skipped. Returns null for text that is not Base64.
     */
    public static byte[] decode(String text) {
        try {
            return java.util.Base64.getDecoder().decode(text.replaceAll("[\r\n]", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * TYPE_HEX for hex text of even length, TYPE_BASE64 for other Base64 text, TYPE_TEXT for the
     * rest.
     */
    public static int getStringType(String text) {
        if (text == null || text.isEmpty()) {
            return TYPE_TEXT;
        }
        if (HEX.matcher(text).matches()) {
            return TYPE_HEX;
        }
        String joined = text.replaceAll("[\r\n]", "");
        if (joined.length() % 4 == 0 && BASE64.matcher(joined).matches()) {
            return TYPE_BASE64;
        }
        return TYPE_TEXT;
    }

    /** True for Base64 text, the empty string (no bytes) included. */
    public static boolean isBase64String(String text) {
        return "".equals(text) || getStringType(text) == TYPE_BASE64;
    }

    private static byte[] copy(byte[] data, int len) {
        byte[] out = new byte[len];
        System.arraycopy(data, 0, out, 0, len);
        return out;
    }
}
