/*
 * Checked IOException subtype that carries only a caller-supplied message and adds no state.
 */
package isc.bc.util.io;

import java.io.IOException;

/**
 * Stream Overflow Exception.
 */
public class StreamOverflowException
        extends IOException {

    /**
     * base constructor.
     */
    public StreamOverflowException(
            String msg) {
        super(msg);
    }
}
