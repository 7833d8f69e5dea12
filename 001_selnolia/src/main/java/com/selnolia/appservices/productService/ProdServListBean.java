package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IComparableBean;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dataservices.DataListBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Base of the product service list beans: a data list bean whose rows are wrapped in business
 * beans after each restore or page change.
 */
public abstract class ProdServListBean implements Serializable
{
    protected IDataList m_list;
    protected List m_items = new ArrayList();
    private DataContext m_dataContext = null;

    protected ProdServListBean(String dataListBeanName) throws ICCException
    {
        m_list = (IDataList) OMWrapper.getObjectByName(dataListBeanName);
    }

    /** The business bean of one row of the data list. */
    protected abstract Object wrap(Object dataBean) throws DataServicesException;

    /** A new data context that reads all rows. */
    public DataContext cloneDefaultDataContext()
    {
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        return dc;
    }

    /**
     * The data context of the list's restores; a list given the context of a paginated restore
     * reads that restore's pages (getPage).
     */
    public void setDataContext(DataContext context)
    {
        m_dataContext = context;
        m_list.setDataContext(context);
    }

    protected DataContext getDataContext()
    {
        if (m_dataContext == null)
        {
            m_dataContext = cloneDefaultDataContext();
        }
        return m_dataContext;
    }

    public void addSort(String fieldName, boolean ascending)
    {
        m_list.addSort(fieldName, ascending);
    }

    public void restore(IDsQuery query) throws DataServicesException
    {
        restore(getDataContext(), query);
    }

    public void restore(DataContext context, IDsQuery query) throws DataServicesException
    {
        m_list.restore((context == null) ? getDataContext() : context, query);
        load();
    }

    /** Wraps the rows the data list holds now. */
    protected void load() throws DataServicesException
    {
        List items = new ArrayList();
        for (ListIterator it = ((DataListBean) m_list).getIterator(); it.hasNext();)
        {
            items.add(wrap(it.next()));
        }
        m_items = items;
    }

    /** Loads one page of a paginated restore; false when there is no such page. */
    public boolean getPage(int page) throws DataServicesException
    {
        if (!m_list.getPage(page))
        {
            return false;
        }
        load();
        return true;
    }

    public void freeCache()
    {
        m_list.freeCache();
    }

    public ListIterator getIterator()
    {
        return m_items.listIterator();
    }

    protected List getItems()
    {
        return m_items;
    }

    protected void setItems(List items)
    {
        m_items = (items == null) ? new ArrayList() : items;
    }

    /** Sorts the beans by the given IComparableBean sort method, ascending. */
    public void sort(Integer sortMethod)
    {
        for (int i = 0; i < m_items.size(); i++)
        {
            ((IComparableBean) m_items.get(i)).setSortMethod(sortMethod);
        }
        Collections.sort(m_items);
    }
}
