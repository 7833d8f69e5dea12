/*
 * Adapts one advisor question row to the business bean API and adds two things the row lacks: an
 * in-memory list of answer filters and an ordering. The question text doubles as the bean's name.
 * compareTo sorts by sequence id or by that name, depending on the inherited sortMethod and
 * ascending settings.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizCondition;
import com.selnolia.api.appservices.productService.IBizFilter;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.appservices.productService.util.I18NUtil;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataQueryCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * A question of the advisor, asked about one feature type.
 */
public class BizConditionBean extends ProdServBeanRoot implements IBizCondition
{
    protected IDataQueryCondition m_iDataBean;

    public BizConditionBean() throws ICCException
    {
        m_iDataBean = (IDataQueryCondition) OMWrapper.getObjectByName("com.selnolia.bean.simple.QueryConditionBean");
    }

    public BizConditionBean(IDataQueryCondition aIDataBean)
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
        return new ProdServOneColumnKey(getConditionKey());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        setConditionKey((Long) aKey.getKeyValue(0));
    }

    public Long getConditionKey()
    {
        return m_iDataBean.getConditionKey();
    }

    public void setConditionKey(Long value) throws DataServicesException
    {
        m_iDataBean.setConditionKey(value);
    }

    public String getQuestionText()
    {
        return m_iDataBean.getQuestionText();
    }

    public void setQuestionText(String value) throws DataServicesException
    {
        m_iDataBean.setQuestionText(value);
    }

    public Long getFeatureTypeKey()
    {
        return m_iDataBean.getFeatureTypeKey();
    }

    public void setFeatureTypeKey(Long value) throws DataServicesException
    {
        m_iDataBean.setFeatureTypeKey(value);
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
        // The argument must be a BizConditionBean, or the cast throws ClassCastException.
        BizConditionBean bean = (BizConditionBean) obj;
        int result;
        // Any sortMethod other than SORT_BY_SEQUENCE_ID, including null, falls back to comparing
        // names through I18NUtil.
        if (SORT_BY_SEQUENCE_ID.equals(sortMethod))
        {
            Long s1 = getSequenceId();
            Long s2 = bean.getSequenceId();
            // Nulls sort first: null against 3 gives -1, 3 against null gives 1, and two nulls
            // give 0.
            result = (s1 == null) ? ((s2 == null) ? 0 : -1) : ((s2 == null) ? 1 : s1.compareTo(s2));
        }
        else
        {
            result = I18NUtil.compare(getName(), bean.getName());
        }
        // Only Boolean.FALSE reverses the order. With TRUE or null, sequence 3 against 5 gives -1;
        // with FALSE it gives 1.
        return Boolean.FALSE.equals(ascending) ? -result : result;
    }

    /**
     * Held in this object, not in the wrapped data bean, and starts empty.
     */
    private List m_filters = new ArrayList();

    /** The answers (IBizFilter) shown with the question. */
    public List getFilters()
    {
        return m_filters;
    }

    public void setFilters(List filters)
    {
        // Null becomes a new empty list, so getFilters never returns null. Any other list is
        // stored as given, not copied, so the caller's later changes to it show through.
        m_filters = (filters == null) ? new ArrayList() : filters;
    }

    /** The question text. */
    public String getName()
    {
        return getQuestionText();
    }
}
