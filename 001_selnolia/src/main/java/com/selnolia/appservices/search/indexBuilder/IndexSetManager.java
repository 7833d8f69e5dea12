package com.selnolia.appservices.search.indexBuilder;

import com.selnolia.api.appservices.productService.IBizIndexSet;
import com.selnolia.api.appservices.search.ConfigurationBroker;
import com.selnolia.api.appservices.search.SearchEventListener;
import com.selnolia.api.appservices.search.exception.ConfigurationException;
import com.selnolia.api.appservices.search.exception.IndexRepositoryException;
import com.selnolia.api.appservices.search.helper.FilePathConstructor;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Which index of an index set is searched, and the index folders on disk. The active path of an
 * index set is kept in index/&lt;name&gt;.active under the search home.
 */
public class IndexSetManager
{
    private static final Logger log = LogManager.getLogger(IndexSetManager.class);

    /** IndexSetStatus of an index set that was built completely. */
    public static final Long STATUS_VALID = new Long(0);
    /** IndexSetStatus of an index set being built. */
    public static final Long STATUS_BUILDING = new Long(1);
    /** IndexSetStatus of an index set whose build failed. */
    public static final Long STATUS_FAILED = new Long(2);

    /**
     * Preference naming the search homes of the other servers of a cluster (", " separated); a
     * built index set is copied there.
     */
    public static final String CLUSTER_HOMES_PREFERENCE = "ProductMgr.SearchAdmin.clusterSearchHomes";

    private static IndexSetManager s_instance = null;

    private IndexSetManager()
    {
    }

    public static synchronized IndexSetManager getInstance()
    {
        if (s_instance == null)
        {
            s_instance = new IndexSetManager();
        }
        return s_instance;
    }

    /** Makes the index at the given path the one searched for the index set, and tells the listeners. */
    public synchronized void activateIndexSet(String indexSetName, String indexSetPath) throws SelnoliaException
    {
        File home = new File(FilePathConstructor.getHomePath() + "index");
        if (!new File(home, indexSetPath).isDirectory())
        {
            throw new IndexRepositoryException("No index at " + new File(home, indexSetPath));
        }
        ConfigurationBroker.getInstance().setActiveIndexSetPath(indexSetName, indexSetPath);
        try
        {
            home.mkdirs();
            Files.write(new File(home, indexSetName + ".active").toPath(), indexSetPath.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new IndexRepositoryException("Cannot record the active index of " + indexSetName, e);
        }
        log.info("Index set " + indexSetName + " now searches " + indexSetPath);
        ConfigurationBroker.fireEvent(SearchEventListener.SEARCH_EVENT_TYPE_ACTIVE_INDEX_CHANGED, indexSetName);
    }

    /**
     * Copies the index folder to the search homes of the other servers of the cluster, if any are
     * configured; with timestamp above 0 only when the copy there is older.
     */
    public void synchIndexSetInCluster(String indexSetName, String indexSetPath, long timestamp) throws SelnoliaException
    {
        String homes = LegacyPreferences.getString(CLUSTER_HOMES_PREFERENCE);
        if (homes == null || homes.trim().length() == 0)
        {
            return;
        }
        File source = new File(FilePathConstructor.getHomePath() + "index", indexSetPath);
        for (StringTokenizer st = new StringTokenizer(homes, ","); st.hasMoreTokens();)
        {
            File target = new File(new File(st.nextToken().trim(), "index"), indexSetPath);
            if (timestamp > 0 && target.exists() && target.lastModified() >= timestamp)
            {
                continue;
            }
            try
            {
                copyDirectory(source, target);
                log.info("Index set " + indexSetName + " copied to " + target);
            }
            catch (IOException e)
            {
                throw new IndexRepositoryException("Cannot copy " + source + " to " + target, e);
            }
        }
    }

    /**
     * Deletes an index set's folder and record. The index set searched now cannot be deleted.
     */
    public synchronized void deleteIndexSet(Long indexSetKey) throws SelnoliaException
    {
        IBizIndexSet is = (IBizIndexSet) OMWrapper.getObjectByName("com.selnolia.appservices.productService.BizIndexSetBean");
        is.setIndexSetKey(indexSetKey);
        if (!is.restoreAndReturnBoolean())
        {
            return;
        }
        String path = is.getIndexSetPath();
        try
        {
            String active = ConfigurationBroker.getInstance().getIndexSetConfiguration(is.getName()).getIndexSetPath();
            if (active.equals(path))
            {
                throw new ICCException("The index set " + path + " is the one searched now; it cannot be deleted");
            }
        }
        catch (ConfigurationException e)
        {
            // an index set no longer configured can go
        }
        if (path != null && path.length() > 0)
        {
            deleteDirectory(new File(FilePathConstructor.getHomePath() + "index", path));
        }
        ((com.selnolia.appservices.productService.BizIndexSetBean) is).erase();
    }

    static void deleteDirectory(File dir)
    {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            if (files[i].isDirectory())
            {
                deleteDirectory(files[i]);
            }
            else if (!files[i].delete())
            {
                log.warn("cannot delete " + files[i]);
            }
        }
        dir.delete();
    }

    private static void copyDirectory(File source, File target) throws IOException
    {
        target.mkdirs();
        File[] files = source.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            File t = new File(target, files[i].getName());
            if (files[i].isDirectory())
            {
                copyDirectory(files[i], t);
            }
            else
            {
                Files.copy(files[i].toPath(), t.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
