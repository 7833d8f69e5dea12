/*
 * Wraps one feature data bean and passes every getter and setter straight through to it, so the
 * wrapper holds no feature values apart from that reference. One class serves the feature,
 * related-product and related-category interfaces. Its identity is the single FeatureKey value.
 * compareTo orders features by sequence id or by name, using the sort method and direction fields
 * it inherits.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizFeature;
import com.selnolia.api.appservices.productService.IBizRelatedCategory;
import com.selnolia.api.appservices.productService.IBizRelatedProduct;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.appservices.productService.util.I18NUtil;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataFeature;

import java.sql.Timestamp;

/**
 * A feature, also used for the features that stand for related products and related categories.
 */
public class BizFeatureBean extends ProdServEffectiveResource implements IBizFeature, IBizRelatedProduct, IBizRelatedCategory
{
    /**
     * The data bean that every accessor reads from and writes to; a constructor sets it and
     * nothing here reassigns it.
     */
    protected IDataFeature m_iDataBean;

    public BizFeatureBean() throws ICCException
    {
        // Creates a fresh data bean by its class name through OMWrapper. EffectiveHelper must run
        // after this assignment, because any accessor it calls on this wrapper goes to
        // m_iDataBean.
        m_iDataBean = (IDataFeature) OMWrapper.getObjectByName("com.selnolia.bean.simple.FeatureBean");
        EffectiveHelper.initStartEndDate(this);
    }

    public BizFeatureBean(IDataFeature aIDataBean)
    {
        // Wraps an existing data bean, as BizFeatureListBean.wrap does, without the
        // EffectiveHelper step, so the data bean's values are left as they are.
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
        // Builds a new one-column key from the current FeatureKey on each call, so a key taken
        // before setFeatureKey does not follow later changes.
        return new ProdServOneColumnKey(getFeatureKey());
    }

    protected String getPrimaryKeyName()
    {
        // Column name that matches the single value getPrimaryKey returns.
        return "FeatureKey";
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // Reads value 0 of the key and casts it to Long; a first value of any other type throws
        // ClassCastException.
        setFeatureKey((Long) aKey.getKeyValue(0));
    }

    public Long getFeatureKey()
    {
        return m_iDataBean.getFeatureKey();
    }

    public void setFeatureKey(Long value) throws DataServicesException
    {
        m_iDataBean.setFeatureKey(value);
    }

    public Long getFeatureTypeKey()
    {
        return m_iDataBean.getFeatureTypeKey();
    }

    public void setFeatureTypeKey(Long value) throws DataServicesException
    {
        m_iDataBean.setFeatureTypeKey(value);
    }

    public String getName()
    {
        return m_iDataBean.getName();
    }

    public void setName(String value) throws DataServicesException
    {
        m_iDataBean.setName(value);
    }

    public String getDescription()
    {
        return m_iDataBean.getDescription();
    }

    public void setDescription(String value) throws DataServicesException
    {
        m_iDataBean.setDescription(value);
    }

    public Long getUsageFlag()
    {
        return m_iDataBean.getUsageFlag();
    }

    public void setUsageFlag(Long value) throws DataServicesException
    {
        m_iDataBean.setUsageFlag(value);
    }

    public Long getFeatureMetaType()
    {
        return m_iDataBean.getFeatureMetaType();
    }

    public void setFeatureMetaType(Long value) throws DataServicesException
    {
        m_iDataBean.setFeatureMetaType(value);
    }

    public Long getSequenceId()
    {
        return m_iDataBean.getSequenceId();
    }

    public void setSequenceId(Long value) throws DataServicesException
    {
        m_iDataBean.setSequenceId(value);
    }

    public Timestamp getStartDate()
    {
        return m_iDataBean.getStartDate();
    }

    public void setStartDate(Timestamp value) throws DataServicesException
    {
        m_iDataBean.setStartDate(value);
    }

    public Timestamp getEndDate()
    {
        return m_iDataBean.getEndDate();
    }

    public void setEndDate(Timestamp value) throws DataServicesException
    {
        m_iDataBean.setEndDate(value);
    }

    /** By sequence id with SORT_BY_SEQUENCE_ID, else by name. */
    public int compareTo(Object obj)
    {
        // obj must be a BizFeatureBean; any other type makes this cast throw ClassCastException.
        BizFeatureBean bean = (BizFeatureBean) obj;
        int result;
        if (SORT_BY_SEQUENCE_ID.equals(sortMethod))
        {
            Long s1 = getSequenceId();
            Long s2 = bean.getSequenceId();
            // Null sequence ids sort first: null against 5 gives -1, 5 against null gives 1, two
            // nulls give 0, and two values are compared with Long.compareTo.
            result = (s1 == null) ? ((s2 == null) ? 0 : -1) : ((s2 == null) ? 1 : s1.compareTo(s2));
        }
        else
        {
            result = I18NUtil.compare(getName(), bean.getName());
        }
        // Only Boolean.FALSE flips the sign; null or TRUE keeps ascending order. With FALSE, the
        // null-against-5 case above becomes 1.
        return Boolean.FALSE.equals(ascending) ? -result : result;
    }
}
