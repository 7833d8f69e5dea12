package com.selnolia.dcm.entitlement;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.GroupListBean;
import com.selnolia.bean.simple.IDataGroup;
import com.selnolia.bean.simple.IDataGroupList;
import com.selnolia.dcm.entitlement.wtcache.WTCPrimaryKey;
import com.selnolia.dcm.entitlement.wtcache.WriteThroughCacheTransferAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GroupTransferAgent.java
 * 
 * A Transfer Agent to persist Group data using Dataservices.
 */
public class GroupTransferAgent implements WriteThroughCacheTransferAgent {
    public GroupTransferAgent() {
        DATA_CONTEXT.disableAccessCheck();
    }

    /**
     * The Logger
     */
    private static final Logger log = LogManager.getLogger(GroupTransferAgent.class);

    /**
     * DataContext specifically for this transfer agent, used with access checking disabled.
     */
    private final DataContext DATA_CONTEXT = new DataContext();

    /**
     * The name of the object manager instance to use for the group bean.
     */
    private static final String GROUP_BEAN_NAME = "com.selnolia.bean.simple.GroupBean";

    /*
     * (non-Javadoc)
     * 
     * @see com.selnolia.dcm.entitlement.wtcache.WriteThroughCacheTransferAgent#fetch(com.selnolia.dcm.entitlement.wtcache.WTCPrimaryKey)
     */
    @Override
    public Object fetch(WTCPrimaryKey key) {
        if (key instanceof GroupKey) {
            try {
                IDataGroup groupBean = (IDataGroup) OMWrapper.getObjectByName(GROUP_BEAN_NAME);
                groupBean.setGroupKey(((GroupKey) key).getKey());
                DATA_CONTEXT.disableAccessCheck();
                groupBean.restore(DATA_CONTEXT, null);
                log.debug("Restoring Group: " + key);
                return groupBean;
            } catch (ICCException ex) {
                log.error("Failure setting element in GroupBean. Key=" + key.toString(), ex);
                return null;
            }
        }
        return null;
    }

    /**
     * We only want to cache this group if it's an ACL-controlled object. So we check for the existence of the ACL key.
     */
    public boolean shouldCache(Object obj) {
        return ((obj instanceof IDataGroup) && (((IDataGroup) obj).getAccessKey() != null));
    }

    @Override
    public Map findByElementValue(String elementName, Object value) throws ICCException {
        Map map = new HashMap();
        if (elementName.equals("GroupKey")) {
            IDataGroup group = (IDataGroup) this.fetch(new GroupKey((Long) value));
            if (group != null) {
                map.put(value, group);
            }
        } else if (elementName.equals("GroupName")) {
            // do query on this element
            map = doSimpleGroupQuery(elementName, value);
        } else if (elementName.equals("PartnerKey")) {
            // do query on this element
            map = doSimpleGroupQuery(elementName, value);
        } else if (elementName.equals("ParentKey")) {
            // do query on this element
            map = doSimpleGroupQuery(elementName, value);
        } else {
            log.warn("Query invalid element: " + elementName);
        }
        return map;
    }

    /**
     * private method to (retrieve) query groups by a single element value.
     */
    private Map doSimpleGroupQuery(String elName, Object value) throws ICCException {
        Map map = new HashMap();
        // do query on this element
        IDataGroupList list = (IDataGroupList) OMWrapper.getObjectByName(GroupListBean.class.getName());
        // 3: QueryHelper operator code
        IDsQuery query = QueryHelper.newWhereClause(elName, DsQueryOperators.EQUALS, value);
        DATA_CONTEXT.disableAccessCheck();
        list.restore(DATA_CONTEXT, query);
        Iterator iter = list.getGroupIterator();
        while (iter.hasNext()) {
            IDataGroup groupBean = (IDataGroup) iter.next();
            map.put(groupBean.getGroupKey(), groupBean);
        }
        return map;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.selnolia.dcm.entitlement.wtcache.WriteThroughCacheTransferAgent#store(java.lang.Object)
     */
    public WTCPrimaryKey store(Object item) throws SelnoliaException {
        if (item instanceof IDataGroup) {
            IDataGroup grp = (IDataGroup) item;
            DATA_CONTEXT.disableAccessCheck();
            grp.persist(DATA_CONTEXT);
            return new GroupKey(grp.getGroupKey());
        } else {
            throw new SelnoliaException("GroupTransferAgent: rcvd object of illegal type: " + item.getClass().getName());
        }
    }
}
