/*
 * Wraps one model data bean; its identity is the single ModelKey value. Only the key can be
 * written here, while the name and the XML file path are passed through from the data bean as
 * read-only values.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizModel;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataModel;

/**
 * The configurator model a configurable product refers to.
 */
public class BizModelBean extends ProdServBeanRoot implements IBizModel
{
    protected IDataModel m_iDataBean;

    public BizModelBean() throws ICCException
    {
        // Creates a fresh data bean by its class name through OMWrapper.
        m_iDataBean = (IDataModel) OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelBean");
    }

    public BizModelBean(IDataModel aIDataBean)
    {
        // Wraps an existing data bean as it is.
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
        // Builds a new key from the current ModelKey on each call.
        return new ProdServOneColumnKey(getModelKey());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // Value 0 of the key must be a Long, or the cast throws ClassCastException.
        setModelKey((Long) aKey.getKeyValue(0));
    }

    public Long getModelKey()
    {
        return m_iDataBean.getModelKey();
    }

    public void setModelKey(Long value) throws DataServicesException
    {
        m_iDataBean.setModelKey(value);
    }

    public String getName()
    {
        return m_iDataBean.getName();
    }

    public String getXMLFilePath()
    {
        // Returns the path exactly as the data bean holds it; nothing here checks that the file
        // exists.
        return m_iDataBean.getXMLFilePath();
    }
}
