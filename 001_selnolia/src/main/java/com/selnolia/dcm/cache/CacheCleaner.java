package com.selnolia.dcm.cache;

import com.selnolia.api.globalcache.GlobalCache;
import com.selnolia.api.globalcache.GlobalCacheManager;
import com.selnolia.dcm.cron.SystemCron;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheCleaner
    extends SystemCron {
  private static final Logger log = LogManager.getLogger(CacheCleaner.class);

    // Caches used:
    protected GlobalCache cache = null;

    /**
     * Initialisation.
     * Get all of the required cache handles, setting variables used during
     * servicing.
     */
    public boolean init() {
        // Runs the base cron setup first; its result does not decide what this method returns.
        super.init();
        try {
          // Get the cache handles.
          cache = GlobalCacheManager.getGlobalCache();
          return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            log.error(getCronConfiguration().getCronName() + " cron job failed to instantiate.");
            return false;
        }
        catch (Throwable t) {
            t.printStackTrace();
            log.error(getCronConfiguration().getCronName() + " cron job failed to instantiate.");
            return false;
        }
    }

    /**
     * The "work" method of this cron job.
     * returning false ends the cron job
     */
    public boolean service() {
        String sResult = "";                  // The return result
        boolean doRepeat = true;              // Return result to cron
        boolean globalCacheRepeat = true;

        globalCacheRepeat = globalCacheCleaner();

        // The cron is always asked to repeat; the cleaner's result only reaches
        // setExecutionOutcome.
        return doRepeat;
    }

    /**
     * The global cache cleaner method.
     * returning false ends the cron job
     */
    public boolean globalCacheCleaner() {
        String sResult = "";                  // The return result
        boolean doRepeat = true;              // Return result to cron

        // Fetches the cache handle again if init did not get one, so a late-starting cache still
        // gets cleaned.
        if (cache==null){
           cache = GlobalCacheManager.getGlobalCache();
        }
        if (cache != null) {
            log.debug("Cleaning up global cache entries");
            // The result of gc() decides whether this cleaner asks to repeat.
            doRepeat = cache.gc();
            sResult = "CRON_EXEC_STATUS_SUCCESS";
        }
        else {
            // With no handle, the run is reported through this message and the cleaner still asks
            // to repeat.
            sResult = "Global cache handle null";
        }
        setExecutionOutcome(sResult);
        return doRepeat;
    }

}
