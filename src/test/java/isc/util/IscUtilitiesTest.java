/*
 * Checks the isc utilities. IscLog writes to a file per day and filters by level. IscLog's
 * no-argument form logs once an isc.log file sits in the classes folder. IscProperties trims
 * values and falls back to a given default. The tests also cover CommonMethod's hex conversions
 * and its string replacement.
 */
package isc.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import isc.log.IscLog;
import isc.property.IscProperties;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The public utilities of the isc packages: the log, the properties and the hex conversions. */
public class IscUtilitiesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logWritesTheDaysFileUpToItsLevel() throws Exception {
        File marker = folder.newFile("app.log");
        // The file passed in only names the log. Entries go to a sibling file with the day of the
        // month added, so on the 7th app.log leads to app7.log.
        IscLog log = new IscLog(marker.getPath());
        // At level "error", the debug line is dropped, while the error and pool lines are both
        // written.
        log.setlogLevel("error");
        log.error("broken");
        log.debug("hidden");
        log.pool("pooled");
        File day = new File(folder.getRoot(), "app" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + ".log");
        String text = new String(Files.readAllBytes(day.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("ERROR") && text.contains("broken"));
        assertTrue(text.contains("POOL") && text.contains("pooled"));
        assertFalse(text.contains("hidden"));
    }

    @Test
    public void iscLogInTheClassesFolderSwitchesTheDefaultLogOn() throws Exception {
        // Finds the folder or jar location that IscLog was loaded from, which is where the
        // no-argument IscLog looks for isc.log.
        File classes = new File(IscLog.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File marker = new File(classes, "isc.log");
        File day = new File(classes, "isc" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + ".log");
        // The marker file both switches the default log on and sets its level to error.
        Files.write(marker.toPath(), "logLevel=error\n".getBytes(StandardCharsets.US_ASCII));
        try {
            new IscLog().error("from the classes folder");
            assertTrue(new String(Files.readAllBytes(day.toPath()), StandardCharsets.UTF_8).contains("from the classes folder"));
        } finally {
            // Both files are removed, so later runs do not find the marker and log without being
            // asked.
            Files.delete(marker.toPath());
            Files.deleteIfExists(day.toPath());
        }
    }

    @Test
    public void propertiesAreTrimmedAndFallBackToTheDefault() throws Exception {
        File file = folder.newFile("isc.properties");
        // Spaces around "=" and trailing spaces must not survive into the value, which reads back
        // as "debug".
        Files.write(file.toPath(), "logLevel = debug  \n".getBytes(StandardCharsets.US_ASCII));
        IscProperties properties = new IscProperties(file.getPath());
        assertEquals("debug", properties.iscGetProperty("logLevel"));
        assertEquals("pool", properties.iscGetProperty("missing", "pool"));
    }

    @Test
    public void hexConversions() {
        // The second argument is the number of bytes to convert, and the output is upper-case.
        assertEquals("0AFF41", CommonMethod.byteToHexStr(new byte[]{0x0a, (byte) 0xff, 0x41}, 3));
        // Hex digits are read in either case. The odd fifth digit "c" has no partner and is
        // dropped, giving two bytes.
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, CommonMethod.hexStrToByte("0aFFc"));
        assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), CommonMethod.strToByte("abc"));
    }

    @Test
    public void replaceAlsoReplacesASourceEqualToTheText() {
        // A source that equals the search text as a whole is replaced entirely.
        assertEquals("b", CommonMethod.stringReplace("a", "a", "b"));
        assertEquals("a-b-", CommonMethod.stringReplace("aXbX", "X", "-"));
    }
}
