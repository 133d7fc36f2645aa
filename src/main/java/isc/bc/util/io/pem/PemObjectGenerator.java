package isc.bc.util.io.pem;

public interface PemObjectGenerator {
    /**
     * Failures surface as PemGenerationException.
     */
    public PemObject generate() throws PemGenerationException;
}
