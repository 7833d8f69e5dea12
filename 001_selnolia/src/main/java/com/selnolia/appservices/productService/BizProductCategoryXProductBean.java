/*
 * Represents one product-to-category assignment over its data bean, and adds a delete that also
 * cleans up the product's features. delete loads the product and the category by key, then removes
 * the assignment row through the base class. After that it unassigns from the product the features
 * it held only by inheritance from that category. deleteWithoutFTCleanup is the plain removal that
 * delete uses.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizProductCategoryXProduct;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataProductCategoryXProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * The assignment of a product to a category.
 */
public class BizProductCategoryXProductBean extends ProdServBeanRoot implements IBizProductCategoryXProduct
{
    /**
     * The data bean that holds ProductID, ProductCategoryKey and SequenceId. Every accessor
     * delegates to it.
     */
    protected IDataProductCategoryXProduct m_iDataBean;

    public BizProductCategoryXProductBean() throws ICCException
    {
        m_iDataBean = (IDataProductCategoryXProduct) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductCategoryXProductBean");
    }

    public BizProductCategoryXProductBean(IDataProductCategoryXProduct aIDataBean)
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
        // The key built here holds only the ProductID. The category key is not part of it.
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

    public Long getProductCategoryKey()
    {
        return m_iDataBean.getProductCategoryKey();
    }

    public void setProductCategoryKey(Long value) throws DataServicesException
    {
        m_iDataBean.setProductCategoryKey(value);
    }

    public Long getSequenceId()
    {
        return m_iDataBean.getSequenceId();
    }

    public void setSequenceId(Long value) throws DataServicesException
    {
        m_iDataBean.setSequenceId(value);
    }

    /**
     * Removes the assignment, then the features the product had only because the category gave
     * them (assign type 8 alone).
     */
    public void delete() throws ICCException
    {
        // The product and the category are loaded before the row is removed. A failed lookup only
        // skips the feature cleanup; it does not stop the deletion.
        BizProductBean product = new BizProductBean();
        product.setProductID(getProductID());
        boolean productFound = product.restoreAndReturnBoolean();
        BizProductCategoryBean category = new BizProductCategoryBean();
        category.setProductCategoryKey(getProductCategoryKey());
        boolean categoryFound = category.restoreAndReturnBoolean();
        // The row removal is requested before the cleanup, so an exception thrown by the cleanup
        // comes after the removal call has been made.
        deleteWithoutFTCleanup();
        if (productFound && categoryFound)
        {
            List categoryFeatures = category.getFeatureKeys();
            List assignments = product.getFeatureAssignments();
            List inheritedOnly = new ArrayList();
            for (int i = 0; i < assignments.size(); i++)
            {
                BizProductXFeatureHeavyWeightBean pxf = (BizProductXFeatureHeavyWeightBean) assignments.get(i);
                // Collects only those assignments of this category's features whose assign type is
                // exactly 8. A type of 8 qualifies. A type of 12 (direct plus inherited) or a null
                // type is kept, so a feature that was also assigned directly survives.
                if (categoryFeatures.contains(pxf.getFeatureKey()) && pxf.getAssignType() != null
                    && pxf.getAssignType().longValue() == BizProductXFeatureHeavyWeightBean.INHERITED)
                {
                    inheritedOnly.add(pxf.getFeatureKey());
                }
            }
            // Passes the whole collected list in one call. The list is empty when no feature was
            // inherited alone.
            product.unassignFeature(inheritedOnly, false);
        }
    }

    /** Removes the assignment only. */
    public void deleteWithoutFTCleanup() throws ICCException
    {
        // Calls the base class delete directly, which skips the feature cleanup in the override
        // above.
        super.delete();
    }
}
