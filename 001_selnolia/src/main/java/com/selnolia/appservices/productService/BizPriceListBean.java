/*
 * Wraps a price list data bean so the product service can read it and key it. Every business
 * method delegates to the one data bean in m_iDataBean, and the base class reaches the same object
 * through getIData and getIRdRoot. The key is the single PriceListKey column.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizPriceList;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataPriceList;

/**
 * A price list as the product service sees it.
 */
public class BizPriceListBean extends ProdServBeanRoot implements IBizPriceList
{
    /**
     * The data bean behind every accessor. A constructor sets it once, and nothing here replaces
     * it.
     */
    protected IDataPriceList m_iDataBean;

    public BizPriceListBean() throws ICCException
    {
        // Gets a new, empty data bean from the object manager by class name. The cast fails if
        // that name yields a different type.
        m_iDataBean = (IDataPriceList) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceListBean");
    }

    public BizPriceListBean(IDataPriceList aIDataBean)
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
        return new ProdServOneColumnKey(getPriceListKey());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // Reads value 0 of the key as a Long, so a key built from a non-Long value throws
        // ClassCastException here.
        setPriceListKey((Long) aKey.getKeyValue(0));
    }

    public Long getPriceListKey()
    {
        return m_iDataBean.getPriceListKey();
    }

    public void setPriceListKey(Long value) throws DataServicesException
    {
        m_iDataBean.setPriceListKey(value);
    }

    public String getName()
    {
        return m_iDataBean.getName();
    }
}
