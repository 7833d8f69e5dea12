/*
 * Represents one product-feature assignment over its data bean: product ID, feature key and assign
 * type, all delegated to m_iDataBean. An instance either starts as an empty bean from the object
 * manager or is built by BizProductXFeatureListBean.wrap around a loaded row.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizProductXFeature;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataProductXFeature;

/**
 * A feature assigned to a product.
 */
public class BizProductXFeatureBean extends ProdServBeanRoot implements IBizProductXFeature
{
    /**
     * A constructor sets it once, and every accessor uses it.
     */
    protected IDataProductXFeature m_iDataBean;

    public BizProductXFeatureBean() throws ICCException
    {
        m_iDataBean = (IDataProductXFeature) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductXFeatureBean");
    }

    public BizProductXFeatureBean(IDataProductXFeature aIDataBean)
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
        // The key carries only the ProductID. The feature key is not part of it.
        return new ProdServOneColumnKey(getProductID());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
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

    public Long getFeatureKey()
    {
        return m_iDataBean.getFeatureKey();
    }

    public void setFeatureKey(Long value) throws DataServicesException
    {
        m_iDataBean.setFeatureKey(value);
    }

    public Long getAssignType()
    {
        // Returns the raw assign type. The meaning of its bits is worked out in
        // BizProductXFeatureHeavyWeightBean, not here.
        return m_iDataBean.getAssignType();
    }

    public void setAssignType(Long value) throws DataServicesException
    {
        m_iDataBean.setAssignType(value);
    }
}
