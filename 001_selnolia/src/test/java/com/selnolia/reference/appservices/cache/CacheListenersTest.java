package com.selnolia.reference.appservices.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.selnolia.cacheservice.distributed.DistributedEventService;
import com.selnolia.cacheservice.distributed.PreferencesRefreshService;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;

/**
 * The web program's listeners (web.xml): RefreshServiceHelper starts the distributed event service
 * with the program and stops it with it; CacheManagersHelper shuts every cache manager down when
 * the program stops (run in a JVM of its own, as it ends the caches of the whole JVM).
 */
public class CacheListenersTest {

  @Test
  public void refreshServiceStartsAndStopsWithTheProgram() throws Exception {
    int before = CacheManager.ALL_CACHE_MANAGERS.size();
    RefreshServiceHelper helper = new RefreshServiceHelper();
    helper.contextInitialized(null);
    assertEquals(before + 1, CacheManager.ALL_CACHE_MANAGERS.size());
    CacheManager events = (CacheManager) CacheManager.ALL_CACHE_MANAGERS.get(before);
    assertTrue(events.cacheExists("distributedEventCache"));
    assertTrue(DistributedEventService.getInstance().getId() != null);
    PreferencesRefreshService.getInstance().notifyRefresh();

    helper.contextDestroyed(null);
    assertEquals(Status.STATUS_SHUTDOWN, events.getStatus());
    assertEquals(before, CacheManager.ALL_CACHE_MANAGERS.size());
  }

  @Test
  public void cacheManagersAreShutDownWithTheProgram() throws Exception {
    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
        System.getProperty("java.class.path"), StopProgram.class.getName()).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(out, 0, p.waitFor());
    assertTrue(out, out.contains("managers left: 0, shut down: true true"));
  }

  /** The stop of a program holding a cache manager of its own and the singleton one. */
  public static class StopProgram {
    public static void main(String[] args) {
      CacheManager own = new CacheManager(DistributedEventService.class.getResource("/DistributedEventService-config.xml"));
      CacheManager singleton = CacheManager.create();
      new CacheManagersHelper().contextDestroyed(null);
      System.out.println("managers left: " + CacheManager.ALL_CACHE_MANAGERS.size() + ", shut down: "
          + (own.getStatus() == Status.STATUS_SHUTDOWN) + " " + (singleton.getStatus() == Status.STATUS_SHUTDOWN));
      // the RMI threads of the distributed cache outlive its manager, as in a container
      System.exit(0);
    }
  }
}
