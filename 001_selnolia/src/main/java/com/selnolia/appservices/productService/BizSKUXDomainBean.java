/*
 * Wraps one data bean that holds a product's classification code in one domain. It is built either
 * around a fresh SKUXDomainBean from the object manager or around a bean passed in, which is how
 * BizSKUXDomainListBean.wrap uses it. Every getter and setter reads or writes that one bean, so
 * ProdServBeanRoot's restores and writes act on the same data. The primary key is the single
 * SKUName column.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizSKUXDomain;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataSKUXDomain;

/**
 * The classification code of a product in one classification domain.
 */
public class BizSKUXDomainBean extends ProdServBeanRoot implements IBizSKUXDomain
{
    /**
     * The data bean behind every accessor; getIData and getIRdRoot both hand it to
     * ProdServBeanRoot.
     */
    protected IDataSKUXDomain m_iDataBean;

    public BizSKUXDomainBean() throws ICCException
    {
        m_iDataBean = (IDataSKUXDomain) OMWrapper.getObjectByName("com.selnolia.bean.simple.SKUXDomainBean");
    }

    public BizSKUXDomainBean(IDataSKUXDomain aIDataBean)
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

    /**
     * Builds a new one-column key on each call. Before SKUName is set the key value is null, so
     * ProdServBeanRoot.compareTo places the bean first when sorting ascending.
     */
    public IProdServKey getPrimaryKey()
    {
        return new ProdServOneColumnKey(getSKUName());
    }

    /**
     * Only the key's first value is read, and it must be a String or the cast throws
     * ClassCastException.
     */
    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        setSKUName((String) aKey.getKeyValue(0));
    }

    public String getSKUName()
    {
        return m_iDataBean.getSKUName();
    }

    public void setSKUName(String value) throws DataServicesException
    {
        m_iDataBean.setSKUName(value);
    }

    public Long getDomainKey()
    {
        return m_iDataBean.getDomainKey();
    }

    public void setDomainKey(Long value) throws DataServicesException
    {
        m_iDataBean.setDomainKey(value);
    }

    public String getClassificationCode()
    {
        return m_iDataBean.getClassificationCode();
    }

    public void setClassificationCode(String value) throws DataServicesException
    {
        m_iDataBean.setClassificationCode(value);
    }

    public Long getCreatedBy()
    {
        return m_iDataBean.getCreatedBy();
    }

    public Long getUpdatedBy()
    {
        return m_iDataBean.getUpdatedBy();
    }
}
