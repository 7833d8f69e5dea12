/*
 * Represents one product-supplier link over its data bean. It exposes the product ID, the partner
 * key, and the created-by and updated-by keys, and each accessor delegates to m_iDataBean. The
 * no-argument constructor gets an empty data bean from the object manager; the other constructor
 * wraps one that the supplier list has loaded.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizProductSupplier;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataProductSupplier;

/**
 * A supplier (partner) of a product.
 */
public class BizProductSupplierBean extends ProdServBeanRoot implements IBizProductSupplier
{
    /**
     * Used by every accessor and by getIData and getIRdRoot, which hand this same object to the
     * base class.
     */
    protected IDataProductSupplier m_iDataBean;

    public BizProductSupplierBean() throws ICCException
    {
        m_iDataBean = (IDataProductSupplier) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductSupplierBean");
    }

    public BizProductSupplierBean(IDataProductSupplier aIDataBean)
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
        // Keyed by ProductID alone, so the key does not include the partner.
        return new ProdServOneColumnKey(getProductID());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // Value 0 of the key must be a String, or the cast throws ClassCastException.
        setProductID((String) aKey.getKeyValue(0));
    }

    public String getProductID()
    {
        return m_iDataBean.getProductID();
    }

    public void setProductID(String value) throws DataServicesException
    {
        m_iDataBean.setProductID(value);
    }

    public Long getPartnerKey()
    {
        return m_iDataBean.getPartnerKey();
    }

    public void setPartnerKey(Long value) throws DataServicesException
    {
        m_iDataBean.setPartnerKey(value);
    }

    public Long getCreatedBy()
    {
        return m_iDataBean.getCreatedBy();
    }

    public void setCreatedBy(Long value) throws DataServicesException
    {
        m_iDataBean.setCreatedBy(value);
    }

    public Long getUpdatedBy()
    {
        return m_iDataBean.getUpdatedBy();
    }

    public void setUpdatedBy(Long value) throws DataServicesException
    {
        m_iDataBean.setUpdatedBy(value);
    }
}
