/*
 * Adapts one category-to-feature-type row to the business bean API. The row holds a category key,
 * a feature type key and a filter flag, each forwarded to the wrapped data bean.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizCategoryXType;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataCategoryXType;

/**
 * A feature type assigned to a product category.
 */
public class BizCategoryXTypeBean extends ProdServBeanRoot implements IBizCategoryXType
{
    protected IDataCategoryXType m_iDataBean;

    /**
     * Looks up a new data bean by class name. The one-argument constructor is the one
     * BizCategoryXTypeListBean.wrap uses for restored rows.
     */
    public BizCategoryXTypeBean() throws ICCException
    {
        m_iDataBean = (IDataCategoryXType) OMWrapper.getObjectByName("com.selnolia.bean.simple.CategoryXTypeBean");
    }

    public BizCategoryXTypeBean(IDataCategoryXType aIDataBean)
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
        // The key is the category key alone, so the feature type key takes no part in identity
        // here.
        return new ProdServOneColumnKey(getProductCategoryKey());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // The first key value must be a Long, or the cast throws ClassCastException.
        setProductCategoryKey((Long) aKey.getKeyValue(0));
    }

    public Long getProductCategoryKey()
    {
        return m_iDataBean.getProductCategoryKey();
    }

    public void setProductCategoryKey(Long value) throws DataServicesException
    {
        m_iDataBean.setProductCategoryKey(value);
    }

    public Long getFeatureTypeKey()
    {
        return m_iDataBean.getFeatureTypeKey();
    }

    public void setFeatureTypeKey(Long value) throws DataServicesException
    {
        m_iDataBean.setFeatureTypeKey(value);
    }

    /**
     * The flag is a raw Long; this class gives its values no meaning.
     */
    public Long getFilterFlag()
    {
        return m_iDataBean.getFilterFlag();
    }

    public void setFilterFlag(Long value) throws DataServicesException
    {
        m_iDataBean.setFilterFlag(value);
    }
}
