package isc.bc.util.test;

/**
 * A named check that reports its outcome as a TestResult.
 */
public interface Test {

    /**
     * The name of the test
     */
    public String getName();

    /**
     * Perform the test and return a result (failed or successful)
     *
     * @return the TestResult object
     */
    public TestResult perform();
}
