/*
 * Wraps a ConfigListValueBean so BizConfigList can load, copy and store list values.
 * setListValueBean adopts a bean that was read from the database, while setValue and setListKey
 * fill a new bean that create then persists.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizConfigListValue;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ConfigListValueBean;
import com.selnolia.bean.simple.IAccConfigListValue;

/**
 * Business wrapper around one ConfigListValueBean: a value of a list.
 */
public class BizConfigListValue extends BizCmgtElement implements IBizConfigListValue {

    private ConfigListValueBean m_valueBean = (ConfigListValueBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigListValueBean");

    public BizConfigListValue() throws ICCException {
    }

    /**
     * Persists whatever the bean holds; BizConfigList.update calls setListKey just before this, so
     * each stored value is tied to its list.
     */
    public int create() throws ICCException {
        m_valueBean.persist(new DataContext());
        return 0;
    }

    public Long getId() { return m_valueBean.getConfigListValueKey(); }
    public String getValue() { return m_valueBean.getValue(); }

    public void setValue(String value) throws ICCException { m_valueBean.setValue(value); }
    public void setListKey(Long key) throws ICCException { m_valueBean.setListKey(key); }

    public void setListValueBean(IAccConfigListValue bean) {
        m_valueBean = (ConfigListValueBean)bean;
    }
}
