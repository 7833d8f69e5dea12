/*
 * Adapts one classification domain row, identified by its domain key and carrying a name, to the
 * business bean API. It does this by forwarding each accessor to the wrapped data bean.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizDomain;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataClassificationDomain;

/**
 * A classification domain.
 */
public class BizDomainBean extends ProdServBeanRoot implements IBizDomain
{
    protected IDataClassificationDomain m_iDataBean;

    /**
     * Looks up a new, empty data bean by class name through OMWrapper; the other constructor
     * adopts an existing one.
     */
    public BizDomainBean() throws ICCException
    {
        m_iDataBean = (IDataClassificationDomain) OMWrapper.getObjectByName("com.selnolia.bean.simple.ClassificationDomainBean");
    }

    public BizDomainBean(IDataClassificationDomain aIDataBean)
    {
        m_iDataBean = aIDataBean;
    }

    protected IData getIData()
    {
        return m_iDataBean;
    }

    /**
     * Returns the same data bean as getIData.
     */
    protected IRdRoot getIRdRoot()
    {
        return m_iDataBean;
    }

    public IProdServKey getPrimaryKey()
    {
        return new ProdServOneColumnKey(getDomainKey());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // The key's first value must be a Long, or the cast throws ClassCastException.
        setDomainKey((Long) aKey.getKeyValue(0));
    }

    public Long getDomainKey()
    {
        return m_iDataBean.getDomainKey();
    }

    public void setDomainKey(Long value) throws DataServicesException
    {
        m_iDataBean.setDomainKey(value);
    }

    public String getName()
    {
        return m_iDataBean.getName();
    }

    public void setName(String value) throws DataServicesException
    {
        m_iDataBean.setName(value);
    }
}
