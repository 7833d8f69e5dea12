package com.selnolia.appservices;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.selnolia.test.WebHarness;

/**
 * CacheMap's main (README): 10,000 entries put into a cache of the cache manager, each reported in
 * memory or on disk, then the manager shut down (in a JVM of its own).
 */
public class CacheMapTest {

  @Test
  public void mainFillsACacheAndShutsItDown() throws Exception {
    String out = WebHarness.runMain(new File("target"), CacheMap.class.getName());
    assertTrue(out, out.contains("Item 0: Memory") && out.contains("Item 9999: ") && out.contains("Here 3"));
  }
}
