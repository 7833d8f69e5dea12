/*
 * Represents one advisor query page over its data bean: key, name, the two flags and the JSP
 * template. Every accessor delegates to m_iDataBean, and the page is keyed by QueryPageKey alone.
 * BizQueryPageListBean finds the start page through the StartFlag column that this bean exposes.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizQueryPage;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataQueryPage;

/**
 * A page of the advisor; ProductListFlag 1 makes it show the products found so far, StartFlag 1 marks the first page, Template is its JSP (none: the default advisor page).
 */
public class BizQueryPageBean extends ProdServBeanRoot implements IBizQueryPage
{
    /**
     * The single data bean behind all accessors and the base class hooks.
     */
    protected IDataQueryPage m_iDataBean;

    public BizQueryPageBean() throws ICCException
    {
        m_iDataBean = (IDataQueryPage) OMWrapper.getObjectByName("com.selnolia.bean.simple.QueryPageBean");
    }

    public BizQueryPageBean(IDataQueryPage aIDataBean)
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
        return new ProdServOneColumnKey(getQueryPageKey());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // Value 0 of the key is cast to Long, so any other type throws ClassCastException.
        setQueryPageKey((Long) aKey.getKeyValue(0));
    }

    public Long getQueryPageKey()
    {
        return m_iDataBean.getQueryPageKey();
    }

    public void setQueryPageKey(Long value) throws DataServicesException
    {
        m_iDataBean.setQueryPageKey(value);
    }

    public String getName()
    {
        return m_iDataBean.getName();
    }

    public void setName(String value) throws DataServicesException
    {
        m_iDataBean.setName(value);
    }

    public Long getProductListFlag()
    {
        // Returns a Long that may be null. Callers compare it against 1 themselves.
        return m_iDataBean.getProductListFlag();
    }

    public void setProductListFlag(Long value) throws DataServicesException
    {
        m_iDataBean.setProductListFlag(value);
    }

    public Long getStartFlag()
    {
        // BizQueryPageListBean.restoreStartQueryPage matches this column against 1.
        return m_iDataBean.getStartFlag();
    }

    public void setStartFlag(Long value) throws DataServicesException
    {
        m_iDataBean.setStartFlag(value);
    }

    public String getTemplate()
    {
        // The Template property maps to the data bean's TemplateName column, so the name differs
        // between the two layers.
        return m_iDataBean.getTemplateName();
    }

    public void setTemplate(String value) throws DataServicesException
    {
        m_iDataBean.setTemplateName(value);
    }
}
