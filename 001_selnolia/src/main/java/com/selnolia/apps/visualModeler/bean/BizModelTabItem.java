package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModelTab;
import com.selnolia.api.apps.visualModeler.IBizModelTabItem;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccModelTabItems;
import com.selnolia.bean.simple.IRdModelTabItems;
import com.selnolia.bean.simple.ModelTabItemsBean;

import java.util.Hashtable;

/**
 * Business wrapper around one ModelTabItemsBean: an item of the model shown on a tab. The tab
 * stores its items when it is stored.
 */
public class BizModelTabItem extends BizCmgtElement implements IBizModelTabItem {

    private ModelTabItemsBean m_itemBean;

    public BizModelTabItem() throws ICCException {
        m_itemBean = (ModelTabItemsBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelTabItemsBean");
    }

    public BizModelTabItem(IAccModelTabItems bean) throws ICCException {
        m_itemBean = (ModelTabItemsBean)bean;
    }

    public int getElementType() { return 13; }

    public Long getId() { return m_itemBean.getModelTabItemsKey(); }
    public Long getItemId() { return m_itemBean.getItemKey(); }
    public Long getSequenceNumber() { return m_itemBean.getSequenceNumber(); }

    /**
     * The name of the assigned item.
     */
    public String getName() throws ICCException {
        IBizItem item = (IBizItem)OMWrapper.getObject(IBizItem.class, getItemId());
        return item.getItemName();
    }

    public IRdModelTabItems getDataBean() {
        return m_itemBean;
    }

    public void setItemId(Long itemId) throws ICCException { m_itemBean.setItemKey(itemId); }
    public void setModelTabId(Long tabId) throws ICCException { m_itemBean.setModelTabKey(tabId); }
    public void setSequenceNumber(Long seq) throws ICCException { m_itemBean.setSequenceNumber(seq); }

    /**
     * A copy of this tab item for the tab destTab, showing the item destItemId. It is stored with
     * the tab.
     */
    public IBizModelTabItem clone(IBizModelTab destTab, Long destItemId, Hashtable conflicts) throws ICCException {
        IBizModelTabItem clone = (IBizModelTabItem)OMWrapper.getObject(IBizModelTabItem.class);
        clone.setItemId(destItemId);
        clone.setSequenceNumber(getSequenceNumber());
        if (destTab.getId() != null) {
            clone.setModelTabId(destTab.getId());
        }
        return clone;
    }
}
