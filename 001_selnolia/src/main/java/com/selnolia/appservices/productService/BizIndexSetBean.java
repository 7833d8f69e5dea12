/*
 * Wraps one index set data bean and passes each accessor through to it; its identity is the single
 * IndexSetKey value. Name, path, status and server id can be read and written, but the update date
 * can only be read here. BizIndexSetListBean filters on name, status and server id, and sorts on
 * the update date, to find the newest valid set.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizIndexSet;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataIndexSet;

import java.sql.Timestamp;

/**
 * One build of a search index set: its name, folder, server and status.
 */
public class BizIndexSetBean extends ProdServBeanRoot implements IBizIndexSet
{
    protected IDataIndexSet m_iDataBean;

    public BizIndexSetBean() throws ICCException
    {
        // Creates a fresh data bean by its class name through OMWrapper.
        m_iDataBean = (IDataIndexSet) OMWrapper.getObjectByName("com.selnolia.bean.simple.IndexSetBean");
    }

    public BizIndexSetBean(IDataIndexSet aIDataBean)
    {
        // Wraps an existing data bean, as BizIndexSetListBean.wrap does.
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
        // Builds a new key from the current IndexSetKey on each call.
        return new ProdServOneColumnKey(getIndexSetKey());
    }

    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        // Value 0 of the key must be a Long, or the cast throws ClassCastException.
        setIndexSetKey((Long) aKey.getKeyValue(0));
    }

    public Long getIndexSetKey()
    {
        return m_iDataBean.getIndexSetKey();
    }

    public void setIndexSetKey(Long value) throws DataServicesException
    {
        m_iDataBean.setIndexSetKey(value);
    }

    public String getName()
    {
        return m_iDataBean.getName();
    }

    public void setName(String value) throws DataServicesException
    {
        m_iDataBean.setName(value);
    }

    public String getIndexSetPath()
    {
        return m_iDataBean.getIndexSetPath();
    }

    public void setIndexSetPath(String value) throws DataServicesException
    {
        m_iDataBean.setIndexSetPath(value);
    }

    public Long getIndexSetStatus()
    {
        return m_iDataBean.getIndexSetStatus();
    }

    public void setIndexSetStatus(Long value) throws DataServicesException
    {
        m_iDataBean.setIndexSetStatus(value);
    }

    public String getServerID()
    {
        return m_iDataBean.getServerID();
    }

    public void setServerID(String value) throws DataServicesException
    {
        m_iDataBean.setServerID(value);
    }

    /**
     * No setter exists here, so this value comes only from the data bean.
     */
    public Timestamp getUpdateDate()
    {
        return m_iDataBean.getUpdateDate();
    }
}
