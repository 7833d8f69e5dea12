/*
 * Base for list beans that adds sort settings, paging through a result cache and discovery of
 * property and key names from the first child element. m_currPageIdx is zero-based, while the
 * cache calls take one-based page numbers, so pages are passed on as index + 1. A read-access
 * denial during restore empties the list instead of failing.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoReadAccessException;
import com.selnolia.api.exception.ICCException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class DataListBean extends DataBean implements IDataList
{
    static final Logger LOGGER = LogManager.getLogger(DataListBean.class);

    /**
     * Zero-based index of the loaded page; the cache numbers its files from 1.
     */
    private int m_currPageIdx = 0;

    public DataListBean() throws DataServicesException
    {
        super();
    }

    protected DataListBean(DsElement dsElement)
    {
        super(dsElement);
    }

    protected DataListBean(DsElement dsElement, DsContext dsContext)
    {
        super(dsElement, dsContext);
    }

    protected DataListBean(DataBean dataBean) throws DataServicesException
    {
        super(dataBean);
    }

    protected DataListBean(String recipe) throws DataServicesException
    {
        super(recipe);
    }
    
	/**
	 * The sort methods only change the bean's DsContext.
	 */
	public void addSort(String sortBy, boolean ascending)
	{
		m_dsContext.addSort(sortBy, ascending);
	}
	public void insertSort(String sortBy, boolean ascending)
	{
		m_dsContext.insertSort(sortBy, ascending);
	}
	public void clearSort()
	{
		m_dsContext.clearSort();
	}
    
    public void restore(DataContext dataContext, IDsQuery query) throws DataServicesException
    {
        try
        {
            super.restore(dataContext, query);
        }
        catch (NoReadAccessException e)
        {
            m_dsElement.pruneChildren();
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug(e, e);
            }
            else
            {
                LOGGER.warn(e);
            }
            
        }
    }

    public boolean restoreFromCache(int pageIdx) throws DataServicesException
    {
        return getPage(pageIdx);
    }

    void persistToCache() throws DataServicesException
    {
        // Writes only when the cache already holds files, replacing the file of the current page
        // (index + 1).
        if (getCurrPageCount()>0)
        {
            ResultCacheEntry cache = getCacheEntry(false);
            cache.replaceCacheFile(this, m_currPageIdx+1);
        }
    }
    
    public boolean moreResults()
    {
        return m_moreResults;
    }
    
    public boolean incompleteResults()
    {
        return m_moreResults;
    }

    public void freeCache()
    {
        DataManager.getDM().freeCache(m_dsContext);
    }

    public boolean getPage(int pageIndex) throws DataServicesException
    {
        // For page 0 an ICCException from the cache is swallowed and reported as success; for
        // other pages it propagates.
        if (pageIndex == 0)
        {
            m_currPageIdx = pageIndex;
            try
            {
                DataManager.getDM().restoreFromCache(this, pageIndex+1);
            }
                
            catch(ICCException e)
            {
                return true;
            }
        }
        else
            DataManager.getDM().restoreFromCache(this, pageIndex+1);
            
        // A page counts as loaded only if the element has at least one valid child.
        if (m_dsElement!=null && m_dsElement.getCurrentNumValidChildren()>=1)
        {
            m_currPageIdx = pageIndex;
            return true;
        }
        return false;
    }
    
    public boolean getNextPage()  throws DataServicesException
    {
        // The index is advanced before loading, so a failed load leaves it advanced; from page 2
        // an empty page 3 returns false with the index at 3.
        return getPage(++m_currPageIdx);
    }
    
    public boolean getPrevPage()  throws DataServicesException
    {
        if (m_currPageIdx==0) return false;
        else
            return getPage(--m_currPageIdx);
    }
    
    public int getCurrPageIndex() throws DataServicesException
    {
        return m_currPageIdx;
    }
    
    public int getCurrPageCount() throws DataServicesException
    {
        ResultCacheEntry cache = getCacheEntry(false);
        // No cache entry means no pages.
        if (cache == null) return 0;
        return  cache.getNumCacheFiles();
    }
    
    public boolean morePages() throws DataServicesException
    {
        boolean done;
    	// Polls every 200 ms, blocking until a later page exists or population ends. done is read
    	// before the page count so a page added just before completion is still seen. Interrupts
    	// are ignored.
    	for(;;)
		{
			done = pageSetComplete();
			if (m_currPageIdx < (getCurrPageCount()-1) )
				return true;
			if(done)
				return false;
			try
			{
				Thread.sleep(200);
			}
			catch(InterruptedException ie)
			{
			}
		}
    }
    
    public boolean pageSetComplete() throws DataServicesException
    {
        ResultCacheEntry cache = getCacheEntry(false);
        // No cache entry counts as complete.
        if (cache == null) return true;
        return  cache.populationComplete();
    }
    
    public ListIterator getIterator()
    {        
        return m_dsElement.getDataBeanIterator("com.selnolia.bean.simple", this);
    }
    
    Collection getPropertyNames() throws DataServicesException
    {
        Collection result = new ArrayList();
        // An empty list is expanded first so that a first child exists to read names from.
        if (m_dsElement.getCurrentNumValidChildren()==0)
        {
            m_dsElement.expand(m_dsContext, this);
        }
        
        DsElement childElement = m_dsElement.getElementAt(0);  
        // With no first child the result is empty.
        if (childElement==null) return result;
        DsElementIterator iterator = childElement.children();
        while (iterator.hasNext())
        {
            DsElement dsElement = iterator.next();
            int type = dsElement.getType();
            if ((type==3) || (type==2)) continue;
            
            result.add(dsElement.getName());
        }
        return result;
    }
    
    /**
     * Returns the names of the first child's children whose DataMap marks them as keys, expanding
     * an empty list first.
     */
    Collection getKeyNames() throws DataServicesException
    {
        Collection result = new ArrayList();
        if (m_dsElement.getCurrentNumValidChildren()==0)
            m_dsElement.expand(m_dsContext, this);

        DsElement childElement = m_dsElement.getElementAt(0);
        if (childElement!=null)
        {
            DsElementIterator iterator = childElement.children();
            while (iterator.hasNext())
            {
                DsElement dsElement = iterator.next();
                DataMap dataMap = dsElement.getDataMap();
                boolean isKey = dataMap.isKey();
                if (isKey)
                {
                    result.add(dsElement.getName());
                }
            }
        }
        return result;
    }
}
