/*
 * Keeps one named cache as a numbered series of XML files on disk, written by a producer thread
 * through addCacheFile and read by other threads through getOldFile, which waits until the
 * requested file exists or population is marked complete. Each file name is built from the
 * optional cache path, the cache name and a 1-based index. Two counters track progress:
 * m_numCacheFiles counts indexes claimed by getNewFile, while m_numActiveCacheFiles counts files
 * fully written and closed. A parallel Vector holds one validity flag per written file.
 * freeResultCacheEntries stops a running producer, deletes the files and resets the counters so
 * the entry can be filled again.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.xml.DOMSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ResultCacheEntry implements Serializable
{
    private static final Logger log = LogManager.getLogger(ResultCacheEntry.class);

    static final String PKG_NAME = "PAGECACHE";
    static String CACHE_NAME = "com.selnolia.dataservices.rsCache";
    String m_name; // cache name
    /**
     * Highest index claimed so far; getNewFile pre-increments it, so the first file gets index 1.
     */
    int m_numCacheFiles;
    /**
     * Count of files whose serialization finished; volatile so a reader polling in getOldFile on
     * another thread sees the writer's increments.
     */
    volatile int m_numActiveCacheFiles;
    /**
     * Volatile for the same reason: waiting readers check it to decide between sleeping again and
     * giving up.
     */
    volatile boolean m_populationComplete;
    /**
     * Holds one Boolean per written file, where index idx sits at position idx-1; each successful
     * write appends true.
     */
    Vector m_cacheFileState;
    /**
     * When null, file names have no directory part and resolve against the process working
     * directory.
     */
    String m_cachePath = null;
    /**
     * Producer filling this entry, registered by ResultCacheThread and cleared when it finishes.
     */
    ResultCacheThread m_thread = null;

    ResultCacheEntry(String name, String cachePath)
    {
        m_name = name;
        m_cachePath = cachePath;
        m_numCacheFiles = 0;
        m_numActiveCacheFiles = 0;
        m_populationComplete = false;
        m_cacheFileState = new Vector();
    }

    /**
     * Serialize Business Object and add as Cache file.
     *
     * @param   bean
     *          business object to be serialized.
     */
    void addCacheFile(DataBean bean, DsElement results)
    throws DataServicesException
    {
        FileOutputStream oStream = null;

        try
        {
            // Claims the next index before writing; if serialization below fails, the index stays
            // claimed but is never counted as active.
            oStream = getNewFile();
        }
        catch (Exception ex)
        {
            log.error("ResultCacheEntry.addCacheFile Error creating new file:"+ex.getMessage());
            throw new DataServicesException(ex);
        }

        try
        {
            DOMSerializer.serialize(bean.serializeToXml(results), oStream);
            oStream.close();
        }
        catch (Exception ex)
        {
            log.error("ResultCacheEntry.addCacheFile Error serializing business object:"+ex.getMessage());
            // Closing again releases the file handle after a failed write; close errors are
            // ignored so the serialization exception is the one rethrown.
            try { oStream.close(); } catch (Exception e) { }
            throw new DataServicesException(ex);
        }

        // The file counts as active only after it is fully written and closed, so a reader waiting
        // in getOldFile never opens a half-written file.
        m_numActiveCacheFiles++;
        m_cacheFileState.add(new Boolean(true));

        if ( log.isDebugEnabled() )
            log.debug("Result Cache Entry - Added Cache File: "+Long.toString(m_numActiveCacheFiles)+
                " for Cache: "+m_name);
    }

    /**
     * Serialize Business Object or List to file and add as Cache file.
     *
     * @param   beanOrList
     *          business object or list containing the business objects to be serialized.
     */
    void addCacheFile(DsPersistent beanOrList) throws DataServicesException
    {
        FileOutputStream oStream = null;

        try
        {
            oStream = getNewFile();
        }
        catch (Exception ex)
        {
            log.error("ResultCacheEntry.addCacheFile Error creating new file:"+ex.getMessage());
            throw new DataServicesException(ex);
        }

        try
        {
            // Same sequence as the DataBean variant, except the object serializes itself without a
            // results element.
            DOMSerializer.serialize(beanOrList.serializeToXml(), oStream);
            oStream.close();
        }
        catch (Exception ex)
        {
            log.error("ResultCacheEntry.addCacheFile Error serializing business object:"+ex.getMessage());
            try { oStream.close(); } catch (Exception e) { }
            throw new DataServicesException(ex);
        }

        m_numActiveCacheFiles++;
        m_cacheFileState.add(new Boolean(true));

        if ( log.isDebugEnabled() )
            log.debug("Result Cache Entry - Added Cache File: "+Long.toString(m_numActiveCacheFiles)+
                " for Cache: "+m_name);
    }

    /**
     * Overwrites the file at an existing index with pretty-printed XML; counters and validity
     * flags are left as they are, so a flag set false by markCacheFileInvalid stays false.
     */
    void replaceCacheFile(DataBean bean, int cacheIdx)
        throws DataServicesException
    {
        FileOutputStream oStream = null;

        try
        {
            // FileOutputStream truncates whatever the path already holds.
            oStream = new FileOutputStream( getFileName(cacheIdx) );
        }
        catch (Exception ex)
        {
            log.error("ResultCacheEntry.replaceCacheFile Error opening: "+
                       getFileName(cacheIdx));
            throw new DataServicesException(ex);
        }

        try
        {
            DOMSerializer.prettyPrint( bean.serializeToXml(), oStream );
            oStream.close();
        }
        catch (Exception ex)
        {
            log.error("ResultCacheEntry.replaceCacheFile Error serializing business object:"+ex.getMessage());
            try { oStream.close(); } catch (Exception e) { }
            throw new DataServicesException( ex );
        }

        if ( log.isDebugEnabled() )
            log.debug("Result Cache Entry - Replaced Cache File: "+Long.toString(cacheIdx)+
                " for Cache: "+m_name);
    }

    String getName()
    {
        return m_name;
    }

    /**
     * Opens the file for the next index, e.g. with path /tmp and name rs the third call opens
     * /tmp/rs3.xml. A leftover file at that path is deleted and recreated with a warning; if that
     * fails, a DataServicesException is raised.
     */
    FileOutputStream getNewFile()
    throws DataServicesException
    {
        FileOutputStream oStream = null;
        File oFile = null;

        try
        {
            oFile = new File(getFileName(++m_numCacheFiles));
            if (oFile.createNewFile() == false)
            {
                // file already exists, try to delete the existing file
                if (oFile.delete() && oFile.createNewFile())
                {
                    // the existing file was overwritten
                    log.warn("ResultCacheEntry.getNewFile file "+oFile.getName()+" already exists and was overwritten");
                    oStream = new FileOutputStream(oFile);
                    return oStream;
                }
                else
                {
                    log.error("ResultCacheEntry.getNewFile file "+oFile.getName()+" already exists and could not be deleted");
                    DataServicesException ex = new DataServicesException("ResultCacheEntry.getNewFile file "+oFile.getName()+" already exists");
                    ex.printStackTrace();
                    throw ex;
                }
            }
            oStream = new FileOutputStream( oFile );
        }
        catch (Exception ex)
        {
            // The exception raised above for a file that could not be deleted also lands here and
            // is wrapped again.
            log.error("ResultCacheEntry.getNewFile Error opening: "+
                                 getFileName(m_numCacheFiles));
            ex.printStackTrace();
            throw new DataServicesException(ex);
        }

        return  oStream;
    }

    /**
     * While fewer than cacheIdx files are active and population is still running, sleeps 200 ms
     * and checks again; interrupts are swallowed and the loop goes on. Once population is complete
     * and the index is still beyond the active count, it logs and returns null instead of
     * throwing; otherwise it opens the file for reading.
     */
    FileInputStream getOldFile(int cacheIdx)
    throws DataServicesException
    {
        FileInputStream iStream = null;

        while (m_numActiveCacheFiles < cacheIdx)
        {
            if (populationComplete() == false )
            {
                try
                {
                   Thread.sleep(200);
                } catch (InterruptedException e)
                { }
            }
            else
            {
                // Rechecked because the writer may have finished another file between the loop
                // test and the completion check.
                if (m_numActiveCacheFiles < cacheIdx)
                {
                    log.error("ResultCacheEntry.getOldFile Error requested index does not exist for file: "+
                                      getFileName(cacheIdx));
                    // This exception is only printed; the caller receives null.
                    DataServicesException ex = new DataServicesException("ResultCacheEntry.getOldFile Error requested index does not exist for file: "+
                                      getFileName(m_numCacheFiles));
                    ex.printStackTrace();
                    return null;
                }
                else
                    break;
            }
        }

        try
        {
            iStream = new FileInputStream( getFileName(cacheIdx) );
        }
        catch (Exception ex)
        {
            log.error("ResultCacheEntry.getOldFile Error opening: "+
                                 getFileName(cacheIdx));
            throw new DataServicesException(ex);
        }

        if ( log.isDebugEnabled() )
            log.debug("Result Cache Entry - Returning Cache File "+Long.toString(cacheIdx)+
                " for Cache: "+m_name);

        return iStream;
    }

    int getNumCacheFiles()
    {
        // Counts finished files, which can be fewer than the claimed indexes.
        return m_numActiveCacheFiles;
    }

    String getFileName(int cacheIdx)
    {
        String cacheName;
        // E.g. a null path, name rs and index 12 give rs12.xml.
        if (m_cachePath != null)
            cacheName = m_cachePath + "/" + m_name+Integer.toString(cacheIdx)+".xml";
        else
            cacheName = m_name+Integer.toString(cacheIdx)+".xml";

        return cacheName;
    }

    boolean populationComplete()
    {
        return m_populationComplete;
    }

    void setPopulationComplete()
    {
        if ( log.isDebugEnabled() )
            log.debug("Result Cache Entry - Population complete for Cache: "+m_name+" - "+
                Long.toString(m_numActiveCacheFiles)+" files created");
        // After this, a request in getOldFile beyond the active count returns null instead of
        // waiting.
        m_populationComplete=true;
    }

    boolean isCacheFileValid(int cacheFileIdx)
    {
        // Indexes are 1-based: index 3 reads Vector position 2. An index above the active count is
        // reported invalid without touching the Vector.
        if (cacheFileIdx > m_numActiveCacheFiles)
            return false;

        Boolean state;
        state = (Boolean)m_cacheFileState.elementAt(cacheFileIdx - 1);

        return state.booleanValue();
    }

    void markCacheFileInvalid(int cacheFileIdx)
    {
        // The bound here is the claimed index count; isCacheFileValid then reports the marked file
        // invalid.
        if (cacheFileIdx <= m_numCacheFiles)
            m_cacheFileState.setElementAt(new Boolean(false),cacheFileIdx - 1);
    }

    void freeResultCacheEntries()
    {
        if ( log.isDebugEnabled() )
            log.debug("Result Cache Entry - Free Cache Entries for Cache: "+m_name);

        // Flags are cleared first, so isCacheFileValid on a low index fails from here on until new
        // files are added.
        m_cacheFileState.clear();

        // verify that we can delete the cached file. 
        if ( populationComplete() == false )
        {
            // file is still active
            // shutdown result thread
            stopResultThread();

            try
            {
                // Fixed wait, not a join, giving the producer time to react to the shutdown
                // request before its files are deleted.
                Thread.sleep(200);
            } catch (InterruptedException e)
            { }

            log.warn("ResultCacheEntry.freeResultCacheEntries freeing cache while population is still occurring for Cache: "+m_name);
            DataServicesException ex = new DataServicesException("ResultCacheEntry.freeResultCacheEntries freeing cache while population is still occurring for Cache: "+m_name);
            ex.printStackTrace();
        }

        // Deletes indexes 1 through the active count, checking existence first so a missing file
        // is skipped.
        for(int idx=1; idx<=getNumCacheFiles(); idx++)
        {
            File cacheFile = new File(getFileName(idx));
            if ( cacheFile.exists() == true )
            {
                cacheFile.delete();
                if ( log.isDebugEnabled() )
                    log.debug("                   - Deleting File "+Long.toString(idx)+" of "+
                    Long.toString(getNumCacheFiles())+" for Cache: "+m_name);
            }
        }

        // Reset together so the next getNewFile starts again at index 1 and readers wait again.
        m_numActiveCacheFiles=0;
        m_numCacheFiles=0;
        m_populationComplete=false;
    }

    void setResultThread(ResultCacheThread rsltThread)
    {
        m_thread = rsltThread;
    }

    void stopResultThread()
    {
        // Shutdown only asks the producer to stop; dropping the reference makes a second call do
        // nothing.
        if ( m_thread != null )
        {
            m_thread.shutdown();
            m_thread = null;
        }
    }
}
