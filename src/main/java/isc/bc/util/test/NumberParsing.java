package isc.bc.util.test;

public final class NumberParsing {

    private NumberParsing() {
    }

    /**
     * <p>
     * Decode a 64bits long value from a hexadecimal string representation.
     *
     * @param longAsString the string representation of a 64bits long, optinally prefixed by '0x'
     * @return the long value represented by the argument
     * @throws java.lang.NumberFormatException if the string does not contain a parsable long value
     */
    public static long decodeLongFromHex(String longAsString) {
        // Input needs at least two characters; for shorter ones such as "7", charAt(1) throws
        // StringIndexOutOfBoundsException. "0x1F" gives 31, and "ff" with no prefix gives 255.
        final char second = longAsString.charAt(1);
        final long result;
        if ((second == 'x') || (second == 'X')) {
            result = Long.parseLong(longAsString.substring(2), 16);
        } else {
            result = Long.parseLong(longAsString, 16);
        }
        return result;
    }

    /**
     * <p>
     * Decode a 32bits int value from a hexadecimal string representation.
     *
     * @param intAsString the string representation of a 32bits int, optinally prefixed by '0x'
     * @return the int value represented by the argument
     * @throws java.lang.NumberFormatException if the string does not contain a parsable int value
     */
    public static int decodeIntFromHex(String intAsString) {
        // Same two-character precondition and optional prefix as decodeLongFromHex; "0X10" gives
        // 16.
        final char second = intAsString.charAt(1);
        if ((second == 'x') || (second == 'X')) {
            return Integer.parseInt(intAsString.substring(2), 16);
        } else {
            return Integer.parseInt(intAsString, 16);
        }
    }
}
