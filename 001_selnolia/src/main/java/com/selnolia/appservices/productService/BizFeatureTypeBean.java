/*
 * Wraps one feature type data bean and passes each field accessor through to it. It also keeps an
 * in-memory list of features that is never read from or written to that data bean. Its identity is
 * the single FeatureTypeKey value. compareTo orders feature types by sequence id or by name, and
 * sortFeatures reorders the held features after giving each one the same sort method.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizFeatureType;
import com.selnolia.api.appservices.productService.IComparableBean;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.appservices.productService.util.I18NUtil;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataFeatureType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A feature type; the features shown with it are held in memory (setFeatures).
 */
public class BizFeatureTypeBean extends ProdServEffectiveResource implements IBizFeatureType
{
    protected IDataFeatureType m_iDataBean;

    public BizFeatureTypeBean() throws ICCException
    {
        // Creates a fresh data bean through OMWrapper; EffectiveHelper runs afterwards because its
        // calls on this wrapper reach m_iDataBean.
        m_iDataBean = (IDataFeatureType) OMWrapper.getObjectByName("com.selnolia.bean.simple.FeatureTypeBean");
        EffectiveHelper.initStartEndDate(this);
    }

    public BizFeatureTypeBean(IDataFeatureType aIDataBean)
    {
        // Wraps an existing data bean, as BizFeatureTypeListBean.wrap does, without the
        // EffectiveHelper step.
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
        // Builds a new key from the current FeatureTypeKey on each call.
        return new ProdServOneColumnKey(getFeatureTypeKey());
    }

    protected String getPrimaryKeyName()
    {
        return "FeatureTypeKey";
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // Value 0 of the key must be a Long, or the cast throws ClassCastException.
        setFeatureTypeKey((Long) aKey.getKeyValue(0));
    }

    public Long getFeatureTypeKey()
    {
        return m_iDataBean.getFeatureTypeKey();
    }

    public void setFeatureTypeKey(Long value) throws DataServicesException
    {
        m_iDataBean.setFeatureTypeKey(value);
    }

    public Long getFeatureTypeGroupKey()
    {
        return m_iDataBean.getFeatureTypeGroupKey();
    }

    public void setFeatureTypeGroupKey(Long value) throws DataServicesException
    {
        m_iDataBean.setFeatureTypeGroupKey(value);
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

    public Long getSequenceId()
    {
        return m_iDataBean.getSequenceId();
    }

    public void setSequenceId(Long value) throws DataServicesException
    {
        m_iDataBean.setSequenceId(value);
    }

    public Long getRowType()
    {
        return m_iDataBean.getRowType();
    }

    public void setRowType(Long value) throws DataServicesException
    {
        m_iDataBean.setRowType(value);
    }

    public Long getUsageFlag()
    {
        return m_iDataBean.getUsageFlag();
    }

    public void setUsageFlag(Long value) throws DataServicesException
    {
        m_iDataBean.setUsageFlag(value);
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
        // obj must be a BizFeatureTypeBean, or the cast throws.
        BizFeatureTypeBean bean = (BizFeatureTypeBean) obj;
        int result;
        if (SORT_BY_SEQUENCE_ID.equals(sortMethod))
        {
            Long s1 = getSequenceId();
            Long s2 = bean.getSequenceId();
            // Null sequence ids come first: null against 2 gives -1, 2 against null gives 1, and
            // two nulls give 0.
            result = (s1 == null) ? ((s2 == null) ? 0 : -1) : ((s2 == null) ? 1 : s1.compareTo(s2));
        }
        else
        {
            result = I18NUtil.compare(getName(), bean.getName());
        }
        // Only Boolean.FALSE in ascending reverses the result; null and TRUE both leave it
        // ascending.
        return Boolean.FALSE.equals(ascending) ? -result : result;
    }

    /**
     * Features attached for display. The list starts empty and is replaced only through
     * setFeatures, which turns null into an empty list, so it is never null.
     */
    private List m_features = new ArrayList();

    public List getFeatures()
    {
        return m_features;
    }

    public void setFeatures(List features)
    {
        // Keeps the caller's list itself rather than a copy, so changes made on either side are
        // seen by both; null becomes a new empty list.
        m_features = (features == null) ? new ArrayList() : features;
    }

    /** Sorts the features held by the given IComparableBean sort method. */
    public void sortFeatures(Integer sortMethod)
    {
        // Every element must be an IComparableBean. Each element gets the same sort method first
        // because compareTo reads the sort method of the element it is called on, and mixed
        // methods would give an inconsistent order.
        for (int i = 0; i < m_features.size(); i++)
        {
            ((IComparableBean) m_features.get(i)).setSortMethod(sortMethod);
        }
        // Collections.sort calls compareTo on the elements, so all of them must compare with one
        // another. Each element keeps its own ascending flag.
        Collections.sort(m_features);
    }
}
