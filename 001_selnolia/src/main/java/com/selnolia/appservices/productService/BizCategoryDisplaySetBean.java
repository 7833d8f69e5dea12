/*
 * Adapts one data-layer category display set row, identified by the single display set key, to the
 * business bean API. Each getter and setter passes straight through to the wrapped data bean. A
 * setter's change is therefore visible to anyone else holding that same data bean.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizCategoryDisplaySet;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataCategoryDisplaySet;

import java.sql.Timestamp;

/**
 * One run of the category product-count calculation.
 */
public class BizCategoryDisplaySetBean extends ProdServBeanRoot implements IBizCategoryDisplaySet
{
    protected IDataCategoryDisplaySet m_iDataBean;

    /**
     * Creates an empty data bean by class name. The one-argument constructor instead adopts an
     * existing data bean, such as one handed out by BizCategoryDisplaySetListBean.wrap.
     */
    public BizCategoryDisplaySetBean() throws ICCException
    {
        m_iDataBean = (IDataCategoryDisplaySet) OMWrapper.getObjectByName("com.selnolia.bean.simple.CategoryDisplaySetBean");
    }

    public BizCategoryDisplaySetBean(IDataCategoryDisplaySet aIDataBean)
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
        // A one-column key, so two beans with the same display set key share a primary key.
        return new ProdServOneColumnKey(getDisplaySetKey());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // The key's first value must be a Long, or the cast throws ClassCastException.
        setDisplaySetKey((Long) aKey.getKeyValue(0));
    }

    public Long getDisplaySetKey()
    {
        return m_iDataBean.getDisplaySetKey();
    }

    public void setDisplaySetKey(Long value) throws DataServicesException
    {
        m_iDataBean.setDisplaySetKey(value);
    }

    public String getName()
    {
        return m_iDataBean.getName();
    }

    public void setName(String value) throws DataServicesException
    {
        m_iDataBean.setName(value);
    }

    /**
     * The status is kept as a raw Long; this class gives its values no meaning.
     */
    public Long getDisplaySetStatus()
    {
        return m_iDataBean.getDisplaySetStatus();
    }

    public void setDisplaySetStatus(Long value) throws DataServicesException
    {
        m_iDataBean.setDisplaySetStatus(value);
    }

    public Timestamp getValidDate()
    {
        return m_iDataBean.getValidDate();
    }

    /**
     * The value is not checked here; any DataServicesException comes from the data bean.
     */
    public void setValidDate(Timestamp value) throws DataServicesException
    {
        m_iDataBean.setValidDate(value);
    }

    public Timestamp getCompletionDate()
    {
        return m_iDataBean.getCompletionDate();
    }

    public void setCompletionDate(Timestamp value) throws DataServicesException
    {
        m_iDataBean.setCompletionDate(value);
    }
}
