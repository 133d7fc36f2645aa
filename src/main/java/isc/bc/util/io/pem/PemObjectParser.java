package isc.bc.util.io.pem;

import java.io.IOException;

import org.bouncycastle.util.io.pem.PemObject;

/**
 * Turns a generic PemObject into a typed object.
 */
public interface PemObjectParser {
    /**
     * Parse the given PemObject and return an appropriate object
     *
     * @throws IOException if the object cannot be parsed
     */
    public Object parseObject(PemObject obj) throws IOException;
}
