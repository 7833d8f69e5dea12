/*
 * Wraps one feature type group data bean, passing its key, name, description and sequence id
 * through to it, and holds an in-memory list of feature types alongside it. It extends
 * ProdServBeanRoot rather than ProdServEffectiveResource, so neither constructor involves
 * EffectiveHelper. compareTo orders groups by sequence id or by name.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizFeatureType;
import com.selnolia.api.appservices.productService.IBizFeatureTypeGroup;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.appservices.productService.util.I18NUtil;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataFeatureTypeGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of feature types; the feature types shown with it are held in memory.
 */
public class BizFeatureTypeGroupBean extends ProdServBeanRoot implements IBizFeatureTypeGroup
{
    protected IDataFeatureTypeGroup m_iDataBean;

    public BizFeatureTypeGroupBean() throws ICCException
    {
        // Creates a fresh data bean by its class name through OMWrapper.
        m_iDataBean = (IDataFeatureTypeGroup) OMWrapper.getObjectByName("com.selnolia.bean.simple.FeatureTypeGroupBean");
    }

    public BizFeatureTypeGroupBean(IDataFeatureTypeGroup aIDataBean)
    {
        // Wraps an existing data bean, as BizFeatureTypeGroupListBean.wrap does.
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
        return new ProdServOneColumnKey(getFeatureTypeGroupKey());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // Value 0 of the key must be a Long, or the cast throws ClassCastException.
        setFeatureTypeGroupKey((Long) aKey.getKeyValue(0));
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

    /** By sequence id with SORT_BY_SEQUENCE_ID, else by name. */
    public int compareTo(Object obj)
    {
        BizFeatureTypeGroupBean bean = (BizFeatureTypeGroupBean) obj;
        int result;
        if (SORT_BY_SEQUENCE_ID.equals(sortMethod))
        {
            Long s1 = getSequenceId();
            Long s2 = bean.getSequenceId();
            // Null sequence ids sort first: null against 4 gives -1, 4 against null gives 1, and
            // two nulls give 0.
            result = (s1 == null) ? ((s2 == null) ? 0 : -1) : ((s2 == null) ? 1 : s1.compareTo(s2));
        }
        else
        {
            result = I18NUtil.compare(getName(), bean.getName());
        }
        // Boolean.FALSE in ascending reverses the result; null and TRUE keep ascending order.
        return Boolean.FALSE.equals(ascending) ? -result : result;
    }

    /**
     * Feature types attached for display, filled by setFeatureTypes or addFeatureType. The list
     * starts empty and is never set to null.
     */
    private List m_featureTypes = new ArrayList();

    public List getFeatureTypes()
    {
        return m_featureTypes;
    }

    public void setFeatureTypes(List featureTypes)
    {
        // Stores the given list itself, so later changes to it show here; null becomes a new empty
        // list.
        m_featureTypes = (featureTypes == null) ? new ArrayList() : featureTypes;
    }

    public void addFeatureType(IBizFeatureType featureType)
    {
        // Appends without checking for duplicates, so adding the same feature type twice lists it
        // twice.
        m_featureTypes.add(featureType);
    }
}
