package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizGridSheet;
import com.selnolia.api.apps.visualModeler.IBizGridSheetList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.GridSheetBean;
import com.selnolia.bean.simple.GridSheetListBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;

/**
 * The grid sheets (IBizGridSheet) of a model's root item.
 */
public class BizGridSheetList extends BizCmgtElement implements IBizGridSheetList {

    private ArrayList m_sheets = new ArrayList();

    /**
     * Loads the grid sheets of the root item modelKey.
     */
    public BizGridSheetList(Long modelKey) throws ICCException {
        GridSheetListBean sheets = (GridSheetListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetListBean");
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        sheets.restore(dc, QueryHelper.newWhereClause("ModelKey", DsQueryOperators.EQUALS, modelKey));
        ListIterator li = sheets.getIterator();
        while (li.hasNext()) {
            m_sheets.add(OMWrapper.getObject(IBizGridSheet.class, (GridSheetBean)li.next()));
        }
    }

    /**
     * Copies every sheet to the root item modelKey; itemIdMap maps the source item keys to the
     * copies' keys.
     */
    public void clone(Long modelKey, HashMap itemIdMap, Hashtable conflicts) throws ICCException {
        for (int i = 0; i < m_sheets.size(); i++) {
            ((IBizGridSheet)m_sheets.get(i)).clone(modelKey, itemIdMap, conflicts);
        }
    }
}
