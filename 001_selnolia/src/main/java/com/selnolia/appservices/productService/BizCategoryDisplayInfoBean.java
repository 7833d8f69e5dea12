/*
 * Adapts one data-layer category display info row to the business bean API. The row is keyed by
 * display set, category and price list together. Every accessor forwards to the wrapped data bean,
 * so this object holds no row values of its own.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizCategoryDisplayInfo;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServMultiColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataCategoryDisplayInfo;

/**
 * The number of displayable products of one category for one price list within a display set.
 */
public class BizCategoryDisplayInfoBean extends ProdServBeanRoot implements IBizCategoryDisplayInfo
{
    protected IDataCategoryDisplayInfo m_iDataBean;

    /**
     * Obtains a fresh data bean by class name through OMWrapper. The other constructor wraps an
     * existing data bean instead, as list beans do for restored rows.
     */
    public BizCategoryDisplayInfoBean() throws ICCException
    {
        m_iDataBean = (IDataCategoryDisplayInfo) OMWrapper.getObjectByName("com.selnolia.bean.simple.CategoryDisplayInfoBean");
    }

    public BizCategoryDisplayInfoBean(IDataCategoryDisplayInfo aIDataBean)
    {
        m_iDataBean = aIDataBean;
    }

    protected IData getIData()
    {
        return m_iDataBean;
    }

    /**
     * Returns the same object as getIData, since the one data bean serves both roles.
     */
    protected IRdRoot getIRdRoot()
    {
        return m_iDataBean;
    }

    public IProdServKey getPrimaryKey()
    {
        // The key order (display set, category, price list) must match the indexes 0, 1 and 2 that
        // setPrimaryKey reads.
        return new ProdServMultiColumnKey(new Object[] { getDisplaySetKey(), getCategoryKey(), getPriceListKey() });
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // Each key value must be a Long, or the cast throws ClassCastException.
        setDisplaySetKey((Long) aKey.getKeyValue(0));
        setCategoryKey((Long) aKey.getKeyValue(1));
        setPriceListKey((Long) aKey.getKeyValue(2));
    }

    public Long getDisplaySetKey()
    {
        return m_iDataBean.getDisplaySetKey();
    }

    public void setDisplaySetKey(Long value) throws DataServicesException
    {
        m_iDataBean.setDisplaySetKey(value);
    }

    public Long getCategoryKey()
    {
        return m_iDataBean.getCategoryKey();
    }

    public void setCategoryKey(Long value) throws DataServicesException
    {
        m_iDataBean.setCategoryKey(value);
    }

    public Long getPriceListKey()
    {
        return m_iDataBean.getPriceListKey();
    }

    public void setPriceListKey(Long value) throws DataServicesException
    {
        m_iDataBean.setPriceListKey(value);
    }

    public Long getProductCount()
    {
        return m_iDataBean.getProductCount();
    }

    public void setProductCount(Long value) throws DataServicesException
    {
        m_iDataBean.setProductCount(value);
    }
}
