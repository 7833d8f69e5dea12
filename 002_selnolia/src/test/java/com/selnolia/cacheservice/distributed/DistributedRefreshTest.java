/*
 * Tests the logging and preferences refreshes carried through DistributedEventService between
 * nodes. One test starts a second JVM, which sends a logger level and a preferences refresh that
 * this JVM must apply. The other tests call LoggingRefreshHandler directly. They check that a
 * handler ignores refreshes tagged with its own service id, that "root" names the root logger, and
 * that an unknown level becomes INFO.
 */
package com.selnolia.cacheservice.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import net.sf.ehcache.Element;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.After;
import org.junit.Test;

import com.selnolia.api.preferences.Preferences;

public class DistributedRefreshTest {

    /** The second node: sends a log level and a preferences refresh, then stops. */
    public static class Sender {
        /**
         * Runs in the second JVM. It sets the logger named by args[0] to the level in args[1],
         * sends a preferences refresh, and shuts down. It exits with 0 so the test can tell
         * success from failure.
         */
        public static void main(String[] args) throws Exception {
            DistributedEventService.startup();
            LoggerChangeList changes = new LoggerChangeList();
            changes.insertEntry(args[0], args[1]);
            LoggingRefreshService.getInstance().notifyRefresh(changes);
            PreferencesRefreshService.getInstance().notifyRefresh();
            DistributedEventService.shutdown();
            System.exit(0);
        }
    }

    /**
     * Shuts the service down and restores the default preferences store, so each test starts with
     * no node running.
     */
    @After
    public void stop() {
        DistributedEventService.shutdown();
        System.clearProperty("selnolia.preferences.store");
        Preferences.reloadPreferences();
    }

    @Test(timeout = 120000)
    public void refreshesSentByASecondNodeOnThisMachineAreApplied() throws Exception {
        File dir = Files.createTempDirectory("refresh").toFile();
        File prefs = new File(dir, "prefs.xml");
        Files.writeString(prefs.toPath(), "<Preferences><refreshTest>old</refreshTest></Preferences>");
        System.setProperty("selnolia.preferences.store", prefs.getPath());
        Preferences.reloadPreferences();
        DistributedEventService.startup();
        PreferencesRefreshService.getInstance();
        LoggingRefreshService.getInstance();
        // The file now says "new", but the preferences keep "old". Only the refresh from the other
        // node may bring in the new value.
        Files.writeString(prefs.toPath(), "<Preferences><refreshTest>new</refreshTest></Preferences>");
        assertEquals("old", Preferences.getPreferences().getProperty("refreshTest"));

        // The second node listens on the peer port and sends to this one: its copy of the
        // configuration, ports swapped, comes first on its class path.
        InputStream in = DistributedEventService.class.getResourceAsStream("/DistributedEventService-config.xml");
        String config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        // Swaps the two ports through a placeholder. For example, "40001…40002" becomes "#…40002",
        // then "#…40001", then "40002…40001". Without the placeholder, both ports would end up as
        // 40001.
        config = config.replace("40001", "#").replace("40002", "40001").replace("#", "40002");
        Files.writeString(new File(dir, "DistributedEventService-config.xml").toPath(), config);
        // The temporary folder comes first on the child's class path, so its swapped configuration
        // is found before the original.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            dir + File.pathSeparator + System.getProperty("java.class.path"), Sender.class.getName(),
            "com.selnolia.refreshtest.remote", "DEBUG").inheritIO().start();
        try {
            // waitFor returns false if the child is still running after 90 s. The child is killed
            // in every case before its exit value is read.
            assertTrue(p.waitFor(90, TimeUnit.SECONDS));
        } finally {
            p.destroyForcibly();
        }
        assertEquals(0, p.exitValue());
        assertEquals(Level.DEBUG, LogManager.getLogger("com.selnolia.refreshtest.remote").getLevel());
        assertEquals("new", Preferences.getPreferences().getProperty("refreshTest"));
    }

    @Test
    public void aNodeSkipsItsOwnRefreshAndAppliesAnotherNodesOne() {
        // The second entry for the same logger leaves one entry, and TRACE is what gets applied. A
        // put tagged "this" matches the handler's own id and is skipped. An update tagged "other"
        // is applied.
        LoggingRefreshHandler handler = new LoggingRefreshHandler("com.selnolia.logging");
        handler.setServiceId("this");
        LoggerChangeList changes = new LoggerChangeList();
        changes.insertEntry("com.selnolia.refreshtest.own", "TRACE");
        changes.insertEntry("com.selnolia.refreshtest.own", null);
        assertEquals(1, changes.getEntryList().size());
        handler.notifyElementPut(null, new Element("com.selnolia.logging", new RefreshValue(changes, "this")));
        assertNotEquals(Level.TRACE, LogManager.getLogger("com.selnolia.refreshtest.own").getLevel());
        handler.notifyElementUpdated(null, new Element("com.selnolia.logging", new RefreshValue(changes, "other")));
        assertEquals(Level.TRACE, LogManager.getLogger("com.selnolia.refreshtest.own").getLevel());
    }

    @Test
    public void rootNamesTheRootLoggerAndAnUnknownLevelMeansInfo() {
        // Saves the root level first and restores it afterwards, because setting "root" changes
        // the whole process's logging.
        Level root = LogManager.getRootLogger().getLevel();
        LoggerChangeList changes = new LoggerChangeList();
        changes.insertEntry("root", "WARN");
        changes.insertEntry("com.selnolia.refreshtest.unknown", "LOUD");
        try {
            new LoggingRefreshHandler("com.selnolia.logging").refreshReceived(new RefreshValue(changes, "other"));
            assertEquals(Level.WARN, LogManager.getRootLogger().getLevel());
            assertEquals(Level.INFO, LogManager.getLogger("com.selnolia.refreshtest.unknown").getLevel());
        } finally {
            Configurator.setRootLevel(root);
        }
    }
}
