/*
 * Wraps one query filter data bean and passes each accessor straight through to it, so all values
 * live in that data bean. Its identity is FilterKey, and ConditionKey ties it to a condition;
 * BizFilterListBean uses that key to restore the filters of one condition. compareTo orders
 * filters by sequence id or by name, using the sort method and direction it inherits.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizFilter;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.appservices.productService.util.I18NUtil;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataQueryFilter;

/**
 * An answer of an advisor question: the search text it adds (FilterText) and its place among the answers.
 */
public class BizFilterBean extends ProdServBeanRoot implements IBizFilter
{
    protected IDataQueryFilter m_iDataBean;

    public BizFilterBean() throws ICCException
    {
        // Creates a fresh data bean by its class name through OMWrapper. This bean extends
        // ProdServBeanRoot, so there is no EffectiveHelper step.
        m_iDataBean = (IDataQueryFilter) OMWrapper.getObjectByName("com.selnolia.bean.simple.QueryFilterBean");
    }

    public BizFilterBean(IDataQueryFilter aIDataBean)
    {
        // Wraps an existing data bean, as BizFilterListBean.wrap does.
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
        // Builds a new key from the current FilterKey on each call.
        return new ProdServOneColumnKey(getFilterKey());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // Value 0 of the key must be a Long, or the cast throws ClassCastException.
        setFilterKey((Long) aKey.getKeyValue(0));
    }

    public Long getFilterKey()
    {
        return m_iDataBean.getFilterKey();
    }

    public void setFilterKey(Long value) throws DataServicesException
    {
        m_iDataBean.setFilterKey(value);
    }

    public Long getConditionKey()
    {
        return m_iDataBean.getConditionKey();
    }

    public void setConditionKey(Long value) throws DataServicesException
    {
        m_iDataBean.setConditionKey(value);
    }

    public String getFilterText()
    {
        return m_iDataBean.getFilterText();
    }

    public void setFilterText(String value) throws DataServicesException
    {
        m_iDataBean.setFilterText(value);
    }

    public String getName()
    {
        return m_iDataBean.getName();
    }

    public void setName(String value) throws DataServicesException
    {
        m_iDataBean.setName(value);
    }

    public Long getSequenceId()
    {
        return m_iDataBean.getSequenceId();
    }

    public void setSequenceId(Long value) throws DataServicesException
    {
        m_iDataBean.setSequenceId(value);
    }

    public Long getNextQueryPageKey()
    {
        return m_iDataBean.getNextQueryPageKey();
    }

    public void setNextQueryPageKey(Long value) throws DataServicesException
    {
        m_iDataBean.setNextQueryPageKey(value);
    }

    public Long getModifier()
    {
        return m_iDataBean.getModifier();
    }

    public void setModifier(Long value) throws DataServicesException
    {
        m_iDataBean.setModifier(value);
    }

    public Long getFeatureKey()
    {
        return m_iDataBean.getFeatureKey();
    }

    public void setFeatureKey(Long value) throws DataServicesException
    {
        m_iDataBean.setFeatureKey(value);
    }

    /** By sequence id with SORT_BY_SEQUENCE_ID, else by name. */
    public int compareTo(Object obj)
    {
        // obj must be a BizFilterBean; any other type makes the cast throw.
        BizFilterBean bean = (BizFilterBean) obj;
        int result;
        if (SORT_BY_SEQUENCE_ID.equals(sortMethod))
        {
            Long s1 = getSequenceId();
            Long s2 = bean.getSequenceId();
            // Null sequence ids come first: null against 1 gives -1, 1 against null gives 1, and
            // two nulls give 0; otherwise Long.compareTo decides.
            result = (s1 == null) ? ((s2 == null) ? 0 : -1) : ((s2 == null) ? 1 : s1.compareTo(s2));
        }
        else
        {
            result = I18NUtil.compare(getName(), bean.getName());
        }
        // Only Boolean.FALSE in ascending reverses the result; with it, null against 1 yields 1
        // instead of -1.
        return Boolean.FALSE.equals(ascending) ? -result : result;
    }
}
