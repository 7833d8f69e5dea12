/*
 * Runs the DsManager tool as a separate JVM through DsTestSupport.run and checks its exit code and
 * combined output. It runs once with the deployed preferences and once with a preferences file
 * that names a JDBC driver class that cannot be loaded.
 */
package com.selnolia.dataservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class DsManagerTest {

    @Test
    public void starts() throws Exception {
        DsTestSupport.Result r = DsTestSupport.run("com.selnolia.dataservices.DsManager");
        // The tool's output is passed as the assertion message, so a failed start shows its log.
        assertEquals(r.output, 0, r.exit);
    }

    @Test
    public void aDriverThatCannotBeLoadedStopsTheStart() throws Exception {
        File prefs = DsTestSupport.file("nodriver.xml", "<Preferences><DataServices><General>"
            + "<JdbcDriver1>org.example.NoSuchDriver</JdbcDriver1></General></DataServices></Preferences>");
        DsTestSupport.Result r = DsTestSupport.run("com.selnolia.dataservices.DsManager",
            "-Dselnolia.preferences.store=" + prefs.getPath());
        assertNotEquals(0, r.exit);
        // The start must fail with a non-zero exit code, and the class name must appear in the
        // reported ClassNotFoundException.
        assertTrue(r.output, r.output.contains("ClassNotFoundException: org.example.NoSuchDriver"));
    }
}
