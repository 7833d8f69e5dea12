/*
 * Wraps one stored model version and persists it through its bean, using a fresh DataContext for
 * each call. The version's root item is found by querying items that have parent key -1 and this
 * version's key, and it is cached in m_rootItem until load, setVersionBean or remove clears it.
 * remove deletes that root item before erasing the version. getItems queries every item of the
 * version on each call, without caching.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizVersion;
import com.selnolia.api.apps.visualModeler.IPresItem;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ConfigVersionBean;
import com.selnolia.bean.simple.IAccConfigVersion;
import com.selnolia.bean.simple.ItemsBean;
import com.selnolia.bean.simple.ItemsListBean;

import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Business wrapper around one ConfigVersionBean. Every item of a model belongs to one version of
 * it; the version's root item (parent key -1) is the model's root.
 */
public class BizVersion extends BizCmgtElement implements IBizVersion {

    private static final Logger log = LogManager.getLogger(BizVersion.class);

    /**
     * This bean is replaced by setVersionBean, and by a fresh bean after remove, so the wrapper
     * then describes a new, unsaved version.
     */
    private ConfigVersionBean m_versionBean = (ConfigVersionBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigVersionBean");

    /**
     * Null means either not looked up yet or no root found, so a version without items queries
     * again on each getRootItem call.
     */
    private IBizItem m_rootItem = null;

    public BizVersion() throws ICCException {
    }

    public BizVersion(Long id) throws ICCException {
        load(id);
    }

    /**
     * The id must not be null, because the comparison unboxes it. The method returns 0 after
     * restoring and -1 without touching the bean when the id is not positive.
     */
    public int load(Long id) throws ICCException {
        if (id > 0) {
            m_versionBean.setVersionKey(id);
            try {
                m_versionBean.restore(new DataContext(), null);
            } catch (InvalidBizobjException e) {
                throw new ICCException(e);
            }
            m_rootItem = null;
            return 0;
        }
        return -1;
    }

    public int create() throws ICCException {
        m_versionBean.persist(new DataContext());
        return 0;
    }

    public int update() throws ICCException {
        m_versionBean.persist(new DataContext());
        return 0;
    }

    /**
     * Removes the version's items (the root item removes its children, their rules and values),
     * then the version.
     */
    public int remove() throws ICCException {
        // The root item is removed before the version is erased.
        IBizItem root = (IBizItem)getRootItem();
        if (root != null) {
            root.remove();
        }
        m_versionBean.erase();
        m_versionBean.persist(new DataContext());
        // A fresh bean keeps later calls from acting on the erased record.
        m_versionBean = (ConfigVersionBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigVersionBean");
        m_rootItem = null;
        return 0;
    }

    public int getElementType() { return 3; }

    public Long getId() { return m_versionBean.getVersionKey(); }
    public Long getModelID() { return m_versionBean.getModelKey(); }
    public Long getVersionNo() { return m_versionBean.getVersionNo(); }

    public void setModelID(Long modelId) throws ICCException { m_versionBean.setModelKey(modelId); }
    public void setVersionNo(Long versionNo) throws ICCException { m_versionBean.setVersionNo(versionNo); }

    public void setVersionBean(IAccConfigVersion bean) {
        m_versionBean = (ConfigVersionBean)bean;
        m_rootItem = null;
    }

    public String getModelName() throws ICCException {
        // The model is fetched by its key on every call; nothing is cached.
        IBizModel model = (IBizModel)OMWrapper.getObject(IBizModel.class, getModelID());
        return model.getName();
    }

    /**
     * The item of this version without a parent item, or null when the version has no items.
     */
    public IPresItem getRootItem() throws ICCException {
        if (m_rootItem != null) return m_rootItem;
        ItemsListBean items = (ItemsListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemsListBean");
        // Both conditions must hold: the parent key is -1 and the item belongs to this version.
        IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, new Long(-1));
        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "VersionKey", DsQueryOperators.EQUALS, getId());
        items.restore(new DataContext(), query);
        ListIterator li = items.getIterator();
        // When several items match, the first one in result order becomes the root.
        if (li.hasNext()) {
            IBizItem root = (IBizItem)OMWrapper.getObject(IBizItem.class);
            root.setItemBean((ItemsBean)li.next());
            m_rootItem = root;
        }
        return m_rootItem;
    }

    /**
     * All items of the version (IBizItem), the root included.
     */
    public ArrayList getItems() throws ICCException {
        // Each call builds new wrappers, which are separate from the object that getRootItem
        // caches.
        ItemsListBean items = (ItemsListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemsListBean");
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        items.restore(dc, QueryHelper.newWhereClause("VersionKey", DsQueryOperators.EQUALS, getId()));
        ArrayList result = new ArrayList();
        ListIterator li = items.getIterator();
        while (li.hasNext()) {
            IBizItem item = (IBizItem)OMWrapper.getObject(IBizItem.class);
            item.setItemBean((ItemsBean)li.next());
            result.add(item);
        }
        return result;
    }
}
