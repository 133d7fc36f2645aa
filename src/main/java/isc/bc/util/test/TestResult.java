/*
 * Result contract reporting success, an associated Throwable and a string form.
 */
package isc.bc.util.test;

public interface TestResult {

    public boolean isSuccessful();

    public Throwable getException();

    @Override
    public String toString();
}
