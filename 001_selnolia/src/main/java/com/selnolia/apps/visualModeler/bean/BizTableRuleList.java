package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizTableRule;
import com.selnolia.api.apps.visualModeler.IBizTableRuleList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.TableRuleBean;
import com.selnolia.bean.simple.TableRuleListBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;

/**
 * The constraint tables (IBizTableRule) of a model's root item.
 */
public class BizTableRuleList extends BizCmgtElement implements IBizTableRuleList {

    private ArrayList m_tables = new ArrayList();

    /**
     * Loads the constraint tables of the root item modelKey.
     */
    public BizTableRuleList(Long modelKey) throws ICCException {
        TableRuleListBean tables = (TableRuleListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.TableRuleListBean");
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        tables.restore(dc, QueryHelper.newWhereClause("ModelKey", DsQueryOperators.EQUALS, modelKey));
        ListIterator li = tables.getIterator();
        while (li.hasNext()) {
            m_tables.add(OMWrapper.getObject(IBizTableRule.class, (TableRuleBean)li.next()));
        }
    }

    /**
     * Copies every table to the root item modelKey; itemIdMap maps the source item keys to the
     * copies' keys.
     */
    public void clone(Long modelKey, HashMap itemIdMap, Hashtable conflicts) throws ICCException {
        for (int i = 0; i < m_tables.size(); i++) {
            ((IBizTableRule)m_tables.get(i)).clone(modelKey, itemIdMap, conflicts);
        }
    }
}
