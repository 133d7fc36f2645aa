/*
 * Single-method contract for producing a PemObject, failing with PemGenerationException when it
 * cannot.
 */
package isc.bc.util.io.pem;

import org.bouncycastle.util.io.pem.PemGenerationException;
import org.bouncycastle.util.io.pem.PemObject;

public interface PemObjectGenerator {
    public PemObject generate() throws PemGenerationException;
}
