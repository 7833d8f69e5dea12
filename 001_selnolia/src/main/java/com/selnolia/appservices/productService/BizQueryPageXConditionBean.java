/*
 * Represents the placement of one condition on an advisor query page, with its position in the
 * sequence, over a data bean. Every accessor delegates to m_iDataBean, and the key built for it
 * holds only the QueryPageKey. BizQueryPageXConditionListBean loads these placements per page,
 * sorted by SequenceId.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizQueryPageXCondition;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataQueryPageXCondition;

/**
 * A question placed on an advisor query page.
 */
public class BizQueryPageXConditionBean extends ProdServBeanRoot implements IBizQueryPageXCondition
{
    /**
     * A constructor sets it once. getIData and getIRdRoot give the base class this same object.
     */
    protected IDataQueryPageXCondition m_iDataBean;

    public BizQueryPageXConditionBean() throws ICCException
    {
        m_iDataBean = (IDataQueryPageXCondition) OMWrapper.getObjectByName("com.selnolia.bean.simple.QueryPageXConditionBean");
    }

    public BizQueryPageXConditionBean(IDataQueryPageXCondition aIDataBean)
    {
        m_iDataBean = aIDataBean;
    }

    protected IData getIData()
    {
        return m_iDataBean;
    }

    protected IRdRoot getIRdRoot()
    {
        return m_iDataBean;
    }

    public IProdServKey getPrimaryKey()
    {
        // Only the page key goes into the key, so placements on the same page share the same key
        // value.
        return new ProdServOneColumnKey(getQueryPageKey());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        setQueryPageKey((Long) aKey.getKeyValue(0));
    }

    public Long getQueryPageKey()
    {
        return m_iDataBean.getQueryPageKey();
    }

    public void setQueryPageKey(Long value) throws DataServicesException
    {
        m_iDataBean.setQueryPageKey(value);
    }

    public Long getConditionKey()
    {
        return m_iDataBean.getConditionKey();
    }

    public void setConditionKey(Long value) throws DataServicesException
    {
        m_iDataBean.setConditionKey(value);
    }

    public Long getSequenceId()
    {
        // The position that BizQueryPageXConditionListBean sorts on when it restores a page.
        return m_iDataBean.getSequenceId();
    }

    public void setSequenceId(Long value) throws DataServicesException
    {
        m_iDataBean.setSequenceId(value);
    }
}
