package com.selnolia.appservices.productService;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataResourceList;
import com.selnolia.bean.simple.ResourceListBean;
import com.selnolia.bean.simple.IDataResourceSet;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the beans that are effective between a start and an end date and own resources
 * (images, documents ... in the Resource rows of their resource key).
 */
public abstract class ProdServEffectiveResource extends ProdServBeanRoot
{
    private Long m_resourceKey = null;

    public abstract Timestamp getStartDate();

    public abstract void setStartDate(Timestamp value) throws DataServicesException;

    public abstract Timestamp getEndDate();

    public abstract void setEndDate(Timestamp value) throws DataServicesException;

    /** TRUE when now is within the start and end dates; a missing date does not limit. */
    public Boolean isEffective()
    {
        long now = System.currentTimeMillis();
        Timestamp start = getStartDate();
        Timestamp end = getEndDate();
        boolean effective = (start == null || start.getTime() <= now) && (end == null || end.getTime() >= now);
        return Boolean.valueOf(effective);
    }

    public Long getResourceKey()
    {
        return m_resourceKey;
    }

    public void setResourceKey(Long resourceKey)
    {
        m_resourceKey = resourceKey;
    }

    /** Gets a new resource key (a new ResourceSet row) for a bean that has none. */
    protected void retrieveUniqueKey() throws ICCException
    {
        IDataResourceSet set = (IDataResourceSet) OMWrapper.getObjectByName("com.selnolia.bean.simple.ResourceSetBean");
        DataContext dc = new DataContext();
        dc.disableAccessCheck();
        set.generateKeys();
        set.persist(dc);
        m_resourceKey = set.getResourceKey();
    }

    /** The Resource rows of this bean's resource key; empty without a key. */
    public List getResources() throws ICCException
    {
        if (m_resourceKey == null)
        {
            return new ArrayList(0);
        }
        IDataResourceList list = (IDataResourceList) OMWrapper.getObjectByName("com.selnolia.bean.simple.ResourceListBean");
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        IDsQuery q = QueryHelper.newWhereClause("ResourceKey", DsQueryOperators.EQUALS, m_resourceKey);
        try
        {
            list.restore(dc, q);
        }
        catch (NoDataFoundException e)
        {
            return new ArrayList(0);
        }
        return new ArrayList(((ResourceListBean) list).getResourceVector());
    }
}
