/*
 * Fills a cache entry in the background: construction registers the thread with the entry taken
 * from the context, and run puts the context in restore-to-cache mode, lets the SQL data object
 * process its results, then clears the mode and the registration. On any Throwable it marks the
 * entry's population complete so readers polling in ResultCacheEntry.getOldFile stop waiting.
 */
package com.selnolia.dataservices;

import com.selnolia.api.authentication.CredentialCollection;
import com.selnolia.api.authentication.ThreadCredentialCollectionFactory;
import com.selnolia.api.dataservices.SQLStat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ResultCacheThread extends Thread
{
    private static final Logger log = LogManager.getLogger(ResultCacheThread.class);

    private DsContext m_dsContext;
    private SqlDataObject m_dataObj;
    private String m_parentThreadName;
    private ResultCacheEntry m_rsltEntry;

    ResultCacheThread(DsContext dsContext, SqlDataObject dataObj)
    {
        init(dsContext, dataObj);
        // Read in the constructor, which runs on the creating thread, so run can log which thread
        // started it.
        m_parentThreadName = Thread.currentThread().getName();
    }

    public void init(DsContext dsContext, SqlDataObject dataObj)
    {
        m_dsContext = dsContext;
        m_dataObj = dataObj;
        m_rsltEntry = dsContext.getCacheEntry(false);
        m_rsltEntry.setResultThread(this);
    }

    public void shutdown()
    {
        // Only sets a flag on the data object; the thread itself is not interrupted.
        m_dataObj.markForShutdown();
    }

    public void run()
    {
        log.info("> ResultCacheThread.run "+m_parentThreadName);
        // Zeroes the SQL statistics so the counts logged in finally start from this run.
        SQLStat.reset();
        try
        {
            m_dsContext.setRestoreToCache();
            m_dataObj.processResults(m_dsContext, null, null);
            m_dsContext.unsetRestoreToCache();
            m_rsltEntry.setResultThread(null);
            resetCredentialCollection();
        }
        catch (Throwable ex)
        {
            // Marking completion here releases readers that would otherwise keep polling for files
            // that will never be written.
            m_rsltEntry.setPopulationComplete();
            m_rsltEntry.setResultThread(null);
            log.error("ResultCacheThread.run Error: "+ex.getMessage(),ex);
            return;
        }
        finally
        {
            log.info("< ResultCacheThread.run "+m_parentThreadName+" sql="+SQLStat.toLogString());
        }
    }

    // Reset the credential collection held for this thread
    private void resetCredentialCollection() {
        ThreadCredentialCollectionFactory factory = ThreadCredentialCollectionFactory.getInstance();
        CredentialCollection threadCollection = factory.getCollection();
        threadCollection.reset();
    }

}
