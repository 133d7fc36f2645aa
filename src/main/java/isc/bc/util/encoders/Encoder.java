package isc.bc.util.encoders;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encode and decode byte arrays (typically from binary to 7-bit ASCII
 * encodings).
 */
public interface Encoder {
    /**
     * Encodes length bytes of data starting at off and writes the result to out; the int returned
     * is the count of bytes written.
     */
    int encode(byte[] data, int off, int length, OutputStream out) throws IOException;

    /**
     * Reverse of encode over the same slice of data, writing the decoded bytes to out.
     */
    int decode(byte[] data, int off, int length, OutputStream out) throws IOException;

    int decode(String data, OutputStream out) throws IOException;
}
