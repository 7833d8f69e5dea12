/*
 * Tests BaseCacheMap, a Map over an ehcache cache. They cover what its demo main prints, how put
 * and remove return previous values, and the ClassCastException when a key or value is not
 * serializable. Building the map with a null cache is rejected with InstantiationException.
 */
package com.selnolia.cacheservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.sf.ehcache.CacheManager;

import org.junit.Test;

public class BaseCacheMapTest {

    @Test(timeout = 60000)
    public void mainKeepsTheFirstThousandInMemoryAndTheRestOnDisk() {
        // Swaps System.out for a buffer while main runs and always restores it. The 10000 lines
        // printed split into 1000 that report Memory and 9000 that report Disk. Item 0 is among
        // the Disk ones.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            BaseCacheMap.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString();
        assertEquals(10000, printed.split("\n").length);
        assertEquals(1000, printed.split(": Memory").length - 1);
        assertEquals(9000, printed.split(": Disk").length - 1);
        assertTrue(printed.contains("Item 0: Disk"));
    }

    @Test
    public void putAndRemoveReturnThePreviousValueAndKeysMustBeSerializable() throws Exception {
        BaseCacheMap m = new BaseCacheMap();
        try {
            assertNull(m.put("k", "a"));
            assertEquals("a", m.put("k", "b"));
            assertEquals("b", m.remove("k"));
            assertNull(m.remove("k"));
            // A non-serializable key in a lookup surfaces as a RuntimeException caused by
            // ClassCastException. A non-serializable value in put throws ClassCastException
            // directly and stores nothing.
            try {
                m.containsKey(new Object());
                fail();
            } catch (RuntimeException e) {
                assertTrue(e.getCause() instanceof ClassCastException);
            }
            try {
                m.put("k", new Object());
                fail();
            } catch (ClassCastException e) {
                assertTrue(m.isEmpty());
            }
        } finally {
            // Drops the map's cache from the singleton CacheManager so it does not outlive the
            // test.
            CacheManager.getInstance().removeCache(m.getCacheName());
        }
    }

    @Test(expected = InstantiationException.class)
    public void aMissingCacheIsRejected() throws Exception {
        new BaseCacheMap(null);
    }
}
