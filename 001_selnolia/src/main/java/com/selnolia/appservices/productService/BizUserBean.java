/*
 * Shows one user row to the product service: it wraps a UserBean data bean, created by the object
 * manager or passed in, and exposes its user key and login. The user key is the one-column primary
 * key, so ProdServBeanRoot's restores, writes and ordering go through getPrimaryKey and
 * setPrimaryKey.
 */
package com.selnolia.appservices.productService;

import com.selnolia.api.appservices.productService.IBizUser;
import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.appservices.productService.ProdServOneColumnKey;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IRdRoot;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataUser;

/**
 * A user as the product service shows it.
 */
public class BizUserBean extends ProdServBeanRoot implements IBizUser
{
    protected IDataUser m_iDataBean;

    public BizUserBean() throws ICCException
    {
        m_iDataBean = (IDataUser) OMWrapper.getObjectByName("com.selnolia.bean.simple.UserBean");
    }

    public BizUserBean(IDataUser aIDataBean)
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

    /**
     * Builds a new key on each call from the current user key; the key value is null until a key
     * is set.
     */
    public IProdServKey getPrimaryKey()
    {
        return new ProdServOneColumnKey(getUserKey());
    }

    /**
     * The key's first value must be a Long, or the cast throws ClassCastException.
     */
    public void setPrimaryKey(IProdServKey aKey) throws ICCException
    {
        setUserKey((Long) aKey.getKeyValue(0));
    }

    public Long getUserKey()
    {
        return m_iDataBean.getUserKey();
    }

    public void setUserKey(Long value) throws DataServicesException
    {
        m_iDataBean.setUserKey(value);
    }

    public String getUserLogin()
    {
        return m_iDataBean.getUserLogin();
    }
}
