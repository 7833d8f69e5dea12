package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizTableConstraint;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.TableRuleBean;
import com.selnolia.bean.simple.TableRuleListBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Reads the constraint tables (TableRuleBean, with their rows, columns and cells) of a model's
 * root item.
 */
public class BizTableConstraint extends BizCmgtElement implements IBizTableConstraint {

    public BizTableConstraint() throws ICCException {
    }

    public ArrayList getModelItemConstraintTables(Long modelItemId) throws ICCException {
        return getModelItemConstraintTables(modelItemId, null);
    }

    /**
     * The tables with their texts in the given locale ("en_US"); null reads the current locale.
     */
    public ArrayList getModelItemConstraintTables(Long modelItemId, String locale) throws ICCException {
        TableRuleListBean tables = (TableRuleListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.TableRuleListBean");
        tables.addSort("Name", true);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        if (locale != null && locale.length() > 0) {
            String[] parts = locale.split("_");
            dc.setLocale(parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]));
        }
        tables.restore(dc, QueryHelper.newWhereClause("ModelKey", DsQueryOperators.EQUALS, modelItemId));
        ArrayList result = new ArrayList();
        Iterator i = tables.getIterator();
        while (i.hasNext()) {
            // each table is read again by its key, so that it comes with its rows, columns and cells
            TableRuleBean table = (TableRuleBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.TableRuleBean");
            table.setTableRuleKey(((TableRuleBean)i.next()).getTableRuleKey());
            table.restore(dc, null);
            result.add(table);
        }
        return result;
    }
}
