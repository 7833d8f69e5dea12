package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IDsQuery;

import java.util.Iterator;
import java.util.Vector;

/**
 * A list of DsBean objects of one type. Restore fills the list with one bean per row; persist
 * writes every bean of the list in one unit. Beans marked deleted or erased stay in the list
 * (counted by the delete count) until the state is reset after a commit.
 */
public abstract class DsListBean extends DsBean {

    protected Vector m_beans = new Vector();
    protected int m_deleteCount = 0;

    public DsListBean() throws DataServicesException {
        super();
    }

    /**
     * The class of the beans this list holds; restore makes one instance per row.
     */
    public abstract Class getBeanClass();

    public boolean isListBean() {
        return true;
    }

    public void addBean(DsBean bean) {
        bean.setParent(this);
        m_beans.add(bean);
    }

    Vector getVector() {
        return m_beans;
    }

    int getDeleteCount() {
        return m_deleteCount;
    }

    void incrementDeleteCount() {
        m_deleteCount++;
    }

    void decrementDeleteCount() {
        m_deleteCount--;
    }

    ResultCacheEntry getCacheEntry(boolean newCache) {
        return DsManager.getDM().getCacheEntry(m_dsContext, newCache);
    }

    public void restore(DataContext appContext, IDsQuery query) throws DataServicesException {
        if (appContext != null) {
            m_dsContext.setAppContext(appContext);
        }
        m_dsContext.setQuery(query);
        m_dsContext.unsetRestoreToCache();
        new SqlProcessor().restoreList(m_dsContext, this);
    }

    public void persist(DataContext context) throws DataServicesException {
        if (context != null) {
            m_dsContext.setAppContext(context);
        }
        new SqlProcessor().persistList(m_dsContext, this, true, null);
    }

    /**
     * Resets every bean of the list; beans that were deleted or erased are dropped from it.
     */
    void resetState(boolean cascade) {
        m_state = 1;
        Iterator beanIter = m_beans.iterator();
        while (beanIter.hasNext()) {
            DsBean bean = (DsBean) beanIter.next();
            if (bean.isDeleted() || bean.isErased()) {
                beanIter.remove();
            } else {
                bean.resetState(cascade);
            }
        }
        m_deleteCount = 0;
    }
}
