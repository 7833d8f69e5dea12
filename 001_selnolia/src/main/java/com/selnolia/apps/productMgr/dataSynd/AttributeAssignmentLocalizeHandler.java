/*
 * Restores one product attribute assignment by its AttAssignId in the requested locale and returns
 * its localized value under AttAssignValue, but only if the assignment is flagged localizable.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ProdAttAssignBean;

import java.util.HashMap;

/**
 * The localized value (AttAssignValue) of a product attribute assignment, by its AttAssignId.
 * Only assignments marked Localizable have localized values.
 */
public class AttributeAssignmentLocalizeHandler implements LocalizeHandler
{
    private ExportHandler mOwner;

    public AttributeAssignmentLocalizeHandler(ExportHandler aOwner)
    {
        mOwner = aOwner;
    }

    public ExportHandler getOwner()
    {
        return mOwner;
    }

    public HashMap getLocalizedFields(Object aKey, String aLocale) throws Exception
    {
        HashMap map = new HashMap(1);
        if (aKey == null) {
            return map;
        }
        ProdAttAssignBean paa = (ProdAttAssignBean) OMWrapper.getObject(ProdAttAssignBean.class);
        // Here the locale is set on the bean itself, not on the data context; a null locale leaves
        // the bean's own default in place.
        if (aLocale != null) {
            paa.setLocale(aLocale);
        }
        DataContext dc = new DataContext();
        dc.setMaxResults(1);
        try {
            paa.restore(dc, QueryHelper.newWhereClause("AttAssignId", DsQueryOperators.EQUALS, aKey));
        } catch (NoDataFoundException e) {
            return map;
        }
        // Boolean.TRUE.equals treats a null Localizable as false, so the map stays empty then,
        // just as it does for a null key or a missing assignment.
        if (Boolean.TRUE.equals(paa.getLocalizable())) {
            map.put("AttAssignValue", paa.getAttAssignLocalValue());
        }
        return map;
    }
}
