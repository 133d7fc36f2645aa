/*
 * Contract for encoding and decoding byte ranges into output arrays, each direction reporting its
 * block size.
 */
package isc.bc.util.encoders;

public interface Translator {
    int getEncodedBlockSize();

    int encode(byte[] in, int inOff, int length, byte[] out, int outOff);

    int getDecodedBlockSize();

    int decode(byte[] in, int inOff, int length, byte[] out, int outOff);
}
