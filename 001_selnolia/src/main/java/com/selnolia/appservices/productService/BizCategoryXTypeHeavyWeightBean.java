/*
 * Adapts one category-to-feature-type assignment row, which also carries the feature type's name,
 * to the business bean API. Besides the pass-through accessors, it reads the AssignType bit field.
 * getEffectiveAssignType reduces it to one kind by priority, and canDeleteDirectly tells whether
 * the user may remove the assignment. The bit constants and both methods match those of
 * BizCategoryXFeatureHeavyWeightBean.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizCategoryXTypeHeavyWeight;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataCategoryXTypeHeavyWeight;

/**
 * The assignment of a feature type to a product category with the feature type's name.
 */
public class BizCategoryXTypeHeavyWeightBean extends ProdServBeanRoot implements IBizCategoryXTypeHeavyWeight
{
    protected IDataCategoryXTypeHeavyWeight m_iDataBean;

    public BizCategoryXTypeHeavyWeightBean() throws ICCException
    {
        m_iDataBean = (IDataCategoryXTypeHeavyWeight) OMWrapper.getObjectByName("com.selnolia.bean.simple.CategoryXTypeHeavyWeightBean");
    }

    public BizCategoryXTypeHeavyWeightBean(IDataCategoryXTypeHeavyWeight aIDataBean)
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
        // Only the category key forms the key; the feature type key is left out.
        return new ProdServOneColumnKey(getProductCategoryKey());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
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

    public Long getAssignType()
    {
        return m_iDataBean.getAssignType();
    }

    public void setAssignType(Long value) throws DataServicesException
    {
        m_iDataBean.setAssignType(value);
    }

    public String getName()
    {
        return m_iDataBean.getName();
    }

    /** Assign type bits: aggregated from the children, direct, inherited from the category or parent. */
    public static final long AGGREGATED = 1L;
    /**
     * Bits combine within one AssignType; the value 2 matches none of them.
     */
    public static final long DIRECT = 4L;
    public static final long INHERITED = 8L;

    /** The strongest kind of the assignment: inherited, else direct, else aggregated. */
    public long getEffectiveAssignType()
    {
        // Null is treated as 0, which matches no bit and falls through to return 0.
        long type = (getAssignType() == null) ? 0L : getAssignType().longValue();
        // Inherited is tested first, so 9 (8+1) gives INHERITED, 5 (4+1) gives DIRECT, and 3 (2+1)
        // gives AGGREGATED.
        if ((type & INHERITED) != 0)
        {
            return INHERITED;
        }
        if ((type & DIRECT) != 0)
        {
            return DIRECT;
        }
        if ((type & AGGREGATED) != 0)
        {
            return AGGREGATED;
        }
        // Returns the raw value when no known bit is set, for example 2.
        return type;
    }

    /** Only an assignment made directly, and not also inherited, may be removed by the user. */
    public boolean canDeleteDirectly()
    {
        long type = (getAssignType() == null) ? 0L : getAssignType().longValue();
        // Examples: 4 or 6 give true; 12 gives false because the inherited bit blocks deletion;
        // null or 1 give false.
        return ((type & DIRECT) != 0) && ((type & INHERITED) == 0);
    }
}
