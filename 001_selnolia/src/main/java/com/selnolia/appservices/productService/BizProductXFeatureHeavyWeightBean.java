/*
 * Represents a product-feature assignment joined with feature details (name, feature type key and
 * meta type) and reads its assign type as bits. The constants give the bit values.
 * getEffectiveAssignType reduces a combined value to a single kind, and canDeleteDirectly decides
 * whether a user may remove the row. The category assignment delete uses INHERITED to find the
 * features to drop. Name, feature type and meta type have getters only.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizProductXFeatureHeavyWeight;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataProductXFeatureHeavyWeight;

/**
 * The assignment of a feature to a product with the feature's name, type and meta type.
 */
public class BizProductXFeatureHeavyWeightBean extends ProdServBeanRoot implements IBizProductXFeatureHeavyWeight
{
    /**
     * The single data bean behind every accessor, and behind getIData and getIRdRoot.
     */
    protected IDataProductXFeatureHeavyWeight m_iDataBean;

    public BizProductXFeatureHeavyWeightBean() throws ICCException
    {
        m_iDataBean = (IDataProductXFeatureHeavyWeight) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductXFeatureHeavyWeightBean");
    }

    public BizProductXFeatureHeavyWeightBean(IDataProductXFeatureHeavyWeight aIDataBean)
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
        // Keyed by ProductID alone. The feature key is not part of it.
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
        return m_iDataBean.getAssignType();
    }

    public void setAssignType(Long value) throws DataServicesException
    {
        m_iDataBean.setAssignType(value);
    }

    public Long getProductRelationType()
    {
        return m_iDataBean.getProductRelationType();
    }

    public void setProductRelationType(Long value) throws DataServicesException
    {
        m_iDataBean.setProductRelationType(value);
    }

    public Long getSequenceNumber()
    {
        return m_iDataBean.getSequenceNumber();
    }

    public void setSequenceNumber(Long value) throws DataServicesException
    {
        m_iDataBean.setSequenceNumber(value);
    }

    public String getName()
    {
        return m_iDataBean.getName();
    }

    public Long getFeatureTypeKey()
    {
        return m_iDataBean.getFeatureTypeKey();
    }

    public Long getFeatureMetaType()
    {
        return m_iDataBean.getFeatureMetaType();
    }

    /** Assign type bits: aggregated from the children, direct, inherited from the category or parent. */
    public static final long AGGREGATED = 1L;
    public static final long DIRECT = 4L;
    public static final long INHERITED = 8L;

    /** The strongest kind of the assignment: inherited, else direct, else aggregated. */
    public long getEffectiveAssignType()
    {
        // A null assign type counts as 0, so it falls through every check and yields 0.
        long type = (getAssignType() == null) ? 0L : getAssignType().longValue();
        // The checks run from the highest bit down, so a combined value reports its strongest
        // part. For example, 13 (8+4+1) gives 8, and 5 (4+1) gives 4.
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
        // When no known bit is set, the raw value comes back: 0 stays 0, and 2 stays 2.
        return type;
    }

    /** Only an assignment made directly, and not also inherited, may be removed by the user. */
    public boolean canDeleteDirectly()
    {
        long type = (getAssignType() == null) ? 0L : getAssignType().longValue();
        // Returns true when the direct bit is set and the inherited bit is clear. So 4 and 5 give
        // true, 12 gives false, and 1 gives false.
        return ((type & DIRECT) != 0) && ((type & INHERITED) == 0);
    }
}
