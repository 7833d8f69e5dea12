/*
 * Wraps one import set data bean and passes every accessor through to it. Unlike the Long keys of
 * the other beans here, its primary key is a String, the import set name, so the name is both a
 * field and the identity.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizImportSet;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataImportSet;

/**
 * A named catalog import definition.
 */
public class BizImportSetBean extends ProdServBeanRoot implements IBizImportSet
{
    protected IDataImportSet m_iDataBean;

    public BizImportSetBean() throws ICCException
    {
        // Creates a fresh data bean by its class name through OMWrapper.
        m_iDataBean = (IDataImportSet) OMWrapper.getObjectByName("com.selnolia.bean.simple.ImportSetBean");
    }

    public BizImportSetBean(IDataImportSet aIDataBean)
    {
        // Wraps an existing data bean as it is.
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
        // Builds a new key from the current import set name. Renaming the set with
        // setImportSetName therefore changes the key the next call returns.
        return new ProdServOneColumnKey(getImportSetName());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // Value 0 of the key must be a String; any other type throws ClassCastException.
        setImportSetName((String) aKey.getKeyValue(0));
    }

    public String getImportSetName()
    {
        return m_iDataBean.getImportSetName();
    }

    public void setImportSetName(String value) throws DataServicesException
    {
        m_iDataBean.setImportSetName(value);
    }

    public String getFileName()
    {
        return m_iDataBean.getFileName();
    }

    public void setFileName(String value) throws DataServicesException
    {
        m_iDataBean.setFileName(value);
    }

    public String getImportFormat()
    {
        return m_iDataBean.getImportFormat();
    }

    public void setImportFormat(String value) throws DataServicesException
    {
        m_iDataBean.setImportFormat(value);
    }

    public String getSupplierName()
    {
        return m_iDataBean.getSupplierName();
    }

    public void setSupplierName(String value) throws DataServicesException
    {
        m_iDataBean.setSupplierName(value);
    }

    public Long getPriceListKey()
    {
        return m_iDataBean.getPriceListKey();
    }

    public void setPriceListKey(Long value) throws DataServicesException
    {
        m_iDataBean.setPriceListKey(value);
    }

    public Long getInsertionPoint()
    {
        return m_iDataBean.getInsertionPoint();
    }

    public void setInsertionPoint(Long value) throws DataServicesException
    {
        m_iDataBean.setInsertionPoint(value);
    }
}
