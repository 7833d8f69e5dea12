package com.selnolia.api.appservices.search;

import com.selnolia.api.appservices.search.configuration.BuilderConfiguration;
import com.selnolia.api.appservices.search.configuration.IndexSetConfiguration;
import com.selnolia.api.appservices.search.configuration.SearchFieldConfiguration;
import com.selnolia.api.appservices.search.exception.IndexRepositoryException;
import com.selnolia.api.appservices.search.helper.FilePathConstructor;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.FSDirectory;

/**
 * Access to the index of an index set. There is one index per index set path and locale; a
 * session reads the one being built when it has a new index set path, else the active one.
 */
public class IndexSet
{
    private final IndexSetConfiguration m_conf;

    public IndexSet(IndexSetConfiguration conf)
    {
        m_conf = conf;
    }

    public IndexSetConfiguration getIndexSetConfiguration()
    {
        return m_conf;
    }

    public BuilderConfiguration getBuilderConfiguration()
    {
        return m_conf.getBuilderConfiguration();
    }

    public SearchFieldConfiguration getSearchFieldConfiguration(String name)
    {
        return m_conf.getSearchFieldConfiguration(name);
    }

    public IndexReader getReader(SessionContext cntx) throws IndexRepositoryException
    {
        String path = (cntx.getNewIndexSetPath() != null) ? cntx.getNewIndexSetPath() : m_conf.getIndexSetPath();
        File dir = FilePathConstructor.getIndexDirectory(path, cntx.getLocale());
        if (!IndexReader.indexExists(dir))
        {
            throw new IndexRepositoryException("No index of " + m_conf.getName() + " at " + dir);
        }
        try
        {
            return IndexReader.open(FSDirectory.getDirectory(dir));
        }
        catch (IOException e)
        {
            throw new IndexRepositoryException("Cannot open the index at " + dir, e);
        }
    }

    public void releaseReader(IndexReader reader) throws IOException
    {
        if (reader != null)
        {
            reader.close();
        }
    }

    /**
     * A writer on the index of the given path for the session's locale; createNew replaces what
     * is there.
     */
    public IndexWriter getWriter(SessionContext cntx, String path, boolean createNew) throws IOException
    {
        File dir = FilePathConstructor.getIndexDirectory(path, cntx.getLocale());
        boolean create = createNew || !IndexReader.indexExists(dir);
        if (create)
        {
            dir.mkdirs();
        }
        return new IndexWriter(FSDirectory.getDirectory(dir), new StandardAnalyzer(), create,
                               IndexWriter.MaxFieldLength.UNLIMITED);
    }
}
