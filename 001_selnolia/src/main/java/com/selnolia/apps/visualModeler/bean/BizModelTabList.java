package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizModelTab;
import com.selnolia.api.apps.visualModeler.IBizModelTabList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ModelTabBean;
import com.selnolia.bean.simple.ModelTabListBean;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;

/**
 * The tabs (IBizModelTab) of a model's root item, in sequence order.
 */
public class BizModelTabList extends BizCmgtElement implements IBizModelTabList {

    private ArrayList m_tabs = new ArrayList();

    /**
     * Loads the tabs of the root item modelKey, each with its items.
     */
    public BizModelTabList(Long modelKey) throws ICCException {
        ModelTabListBean tabs = (ModelTabListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelTabListBean");
        tabs.addSort("SequenceNumber", true);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        tabs.restore(dc, QueryHelper.newWhereClause("ModelKey", DsQueryOperators.EQUALS, modelKey));
        ListIterator li = tabs.getIterator();
        while (li.hasNext()) {
            // loaded by key, so that the tab comes with its items
            Long tabKey = ((ModelTabBean)li.next()).getModelTabKey();
            m_tabs.add((IBizModelTab)OMWrapper.getObject(IBizModelTab.class, tabKey));
        }
    }

    public ArrayList getModelTabList() {
        return m_tabs;
    }

    public int getModelTabCount() {
        return m_tabs.size();
    }

    /**
     * Copies every tab to the root item modelKey.
     */
    public void clone(Long modelKey, Hashtable conflicts) throws ICCException {
        for (int i = 0; i < m_tabs.size(); i++) {
            ((IBizModelTab)m_tabs.get(i)).clone(modelKey, conflicts);
        }
    }
}
