/*
 * Checks that GlobalCacheInitHelper starts whichever implementation the
 * GlobalCache.globalCacheImplClass preference names, and that GlobalCacheManager then hands it
 * out. Each test writes a fresh preferences file, reloads the preferences and runs the init
 * helper, so every start replaces the cache built by the one before. One shared temporary deployed
 * folder and one preferences file serve all tests. Each implementation must store, read and remove
 * an entry the same way; the tests differ in how leases, expiry and garbage collection behave. A
 * start with no valid implementation must fail and leave no cache at all.
 */
package com.selnolia.api.globalcache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selnolia.api.initialization.InitManagerException;
import com.selnolia.api.initialization.KeyValuePair;
import com.selnolia.api.preferences.Preferences;
import com.selnolia.api.resourceLocator.ResourceLocator;
import com.selnolia.globalcache.GlobalCacheHelper;
import com.selnolia.globalcache.GlobalCacheInitHelper;

/**
 * GlobalCacheInitHelper starts the implementation named by GlobalCache.globalCacheImplClass; each
 * one stores, reads, removes and expires an entry.
 */
public class GlobalCacheManagerTest {

    private static File deployed;
    private static File prefs;

    /**
     * Creates WEB-INF/internal/runtime under the deployed folder because FSCache needs it. Points
     * both system properties at the temporary folder and file before any preferences are read.
     */
    @BeforeClass
    public static void deployedDir() throws Exception {
        deployed = Files.createTempDirectory("globalcache").toFile();
        new File(deployed, "WEB-INF/internal/runtime").mkdirs();
        prefs = new File(deployed, "prefs.xml");
        System.setProperty("selnolia.deployed.dir", deployed.getPath());
        System.setProperty("selnolia.preferences.store", prefs.getPath());
    }

    /**
     * Clears the two properties so later test classes fall back to their own defaults.
     */
    @AfterClass
    public static void clear() {
        System.clearProperty("selnolia.deployed.dir");
        System.clearProperty("selnolia.preferences.store");
    }

    /**
     * Rewrites the preferences file on every call and reloads it, so the init helper reads the new
     * implementation class. A null implClass leaves out the GlobalCache element entirely. The
     * globalCacheParameters string feeds GlobalCacheHelper.getParameter: the pair with an empty
     * value reads back as "", and the entry without "=" reads back as null. The LookupAccessor
     * entry sets the discovery class that SpacesCache uses.
     */
    private static GlobalCache start(String implClass) throws Exception {
        FileWriter w = new FileWriter(prefs);
        w.write("<Preferences>"
            + (implClass == null ? "" : "<GlobalCache><globalCacheImplClass>" + implClass
                + "</globalCacheImplClass></GlobalCache>")
            + "<C3_Commerce_Manager><General><globalCacheParameters>"
            + "javaspacesname=JavaSpace,transactionservername=,noValue,=x"
            + "</globalCacheParameters></General></C3_Commerce_Manager>"
            + "<LookupAccessor><discoveryManagementClass>localjini.LocalDiscovery</discoveryManagementClass>"
            + "</LookupAccessor></Preferences>");
        w.close();
        Preferences.reloadPreferences();
        List params = new ArrayList();
        params.add(new KeyValuePair("DistributedGlobalCacheConfig",
            "com/selnolia/globalcache/TestGlobalCache-Config.xml"));
        new GlobalCacheInitHelper().init(params, new ArrayList(), ResourceLocator.getDefaultResourceLocator());
        return GlobalCacheManager.getGlobalCache();
    }

    /**
     * After a removal, both get and a second remove give null rather than throwing.
     */
    private static void storeReadRemove(GlobalCache g) {
        String id = g.store(new CacheableString("kept"));
        assertEquals("kept", ((CacheableString) g.get(id)).getString());
        assertEquals("kept", ((CacheableString) g.remove(id)).getString());
        assertNull(g.get(id));
        assertNull(g.remove(id));
    }

    @Test
    public void appContextCacheDropsEntriesWhoseLeaseEndedOnGc() throws Exception {
        GlobalCache g = start("com.selnolia.globalcache.AppContextCache");
        storeReadRemove(g);
        // The leased entry is still reported present after 150 ms, past its 50 lease, until gc
        // runs. gc then returns true and drops it. The entry cached with -1 survives gc.
        String leased = g.cache("v", 50);
        String unleased = g.cache("w", -1);
        Thread.sleep(150);
        assertTrue(g.contains(leased));
        assertTrue(g.gc());
        assertFalse(g.contains(leased));
        assertEquals("w", g.get(unleased));
    }

    /**
     * Each id maps to one file under WEB-INF/internal/runtime/globalcache. gc returns false even
     * after the lease of 1 has passed, and the entry can still be removed.
     */
    @Test
    public void fsCacheKeepsOneFilePerIdAndIgnoresLeases() throws Exception {
        GlobalCache g = start("com.selnolia.globalcache.fs.FSCache");
        storeReadRemove(g);
        String id = g.cache("v", 1);
        assertTrue(new File(deployed, "WEB-INF/internal/runtime/globalcache/" + id).isFile());
        Thread.sleep(20);
        assertFalse(g.gc());
        assertEquals("v", g.remove(id));
        assertFalse(g.contains(id));
    }

    /**
     * Entries from cache() expire within 1.5 s under the configuration named in start, while
     * entries from store() stay.
     */
    @Test
    public void distributedCacheExpiresCacheEntriesByItsConfiguration() throws Exception {
        GlobalCache g = start("com.selnolia.globalcache.DistributedCache");
        storeReadRemove(g);
        String stored = g.store("s");
        String cached = g.cache("c");
        assertTrue(g.contains(stored));
        assertTrue(g.contains(cached));
        Thread.sleep(1500);
        assertNull(g.get(cached));
        assertEquals("s", g.get(stored));
    }

    /**
     * SpacesCache finds the space through the discovery class set in start. The lease of 100 has
     * ended by the time 200 ms have passed.
     */
    @Test(timeout = 30000)
    public void spacesCacheFindsTheSpaceByNameAndEndsLeases() throws Exception {
        GlobalCache g = start("com.selnolia.globalcache.space.SpacesCache");
        storeReadRemove(g);
        String id = g.cache("v", 100);
        assertTrue(g.contains(id));
        Thread.sleep(200);
        assertFalse(g.contains(id));
        assertEquals("", GlobalCacheHelper.getParameter("transactionservername"));
        assertNull(GlobalCacheHelper.getParameter("noValue"));
    }

    /**
     * Each start with AppContextCache first sets a working cache. The failed start that follows
     * must still leave getGlobalCache null. Null, a class that is not a cache, and an unknown name
     * each fail with InitManagerException chaining CacheInitializationException.
     */
    @Test
    public void aMissingOrWrongImplementationLeavesNoCache() throws Exception {
        String[] impls = {null, "java.lang.String", "no.such.Cache"};
        for (int i = 0; i < impls.length; i++) {
            start("com.selnolia.globalcache.AppContextCache");
            try {
                start(impls[i]);
                fail(impls[i]);
            } catch (InitManagerException e) {
                assertTrue(e.getChainedException() instanceof CacheInitializationException);
            }
            assertNull(GlobalCacheManager.getGlobalCache());
        }
    }

    @Test
    public void fsCacheNeedsTheRuntimeFolderOfTheDeployedDir() throws Exception {
        // Points the deployed folder at a path that does not exist. The finally block restores it
        // so the other tests still find the runtime folder.
        System.setProperty("selnolia.deployed.dir", new File(deployed, "missing").getPath());
        try {
            start("com.selnolia.globalcache.fs.FSCache");
            fail();
        } catch (InitManagerException e) {
            assertNull(GlobalCacheManager.getGlobalCache());
        } finally {
            System.setProperty("selnolia.deployed.dir", deployed.getPath());
        }
    }
}
