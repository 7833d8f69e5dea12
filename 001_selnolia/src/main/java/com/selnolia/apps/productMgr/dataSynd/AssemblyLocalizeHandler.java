/*
 * Looks up one assembly item by parent product and item number and returns its Name and
 * Description, read under the requested locale, for the export handler that owns this localizer.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.IProdServKey;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AssemblyItemBean;

import java.util.HashMap;

/**
 * The localized Name and Description of an assembly item, by its primary key (parent product ID,
 * item number).
 */
public class AssemblyLocalizeHandler implements LocalizeHandler
{
    private ExportHandler mOwner;

    public AssemblyLocalizeHandler(ExportHandler aOwner)
    {
        mOwner = aOwner;
    }

    public ExportHandler getOwner()
    {
        return mOwner;
    }

    public HashMap getLocalizedFields(Object aKey, String aLocale) throws Exception
    {
        HashMap map = new HashMap(2);
        // Any key that is not an IProdServKey, null included, gets an empty map instead of an
        // error.
        if (!(aKey instanceof IProdServKey)) {
            return map;
        }
        IProdServKey key = (IProdServKey) aKey;
        // Key value 0 is matched as ParentSKUName and key value 1 as ItemNumber.
        IDsQuery q = QueryHelper.newWhereClause("ParentSKUName", DsQueryOperators.EQUALS, key.getKeyValue(0));
        q = QueryHelper.addWhereClause(q, DsQueryOperators.AND, "ItemNumber", DsQueryOperators.EQUALS, key.getKeyValue(1));
        AssemblyItemBean item = (AssemblyItemBean) OMWrapper.getObject(AssemblyItemBean.class);
        DataContext dc = new DataContext();
        dc.setMaxResults(1);
        // With a null locale the context keeps its default locale.
        if (aLocale != null) {
            dc.setLocale(SelnoliaI18N.makeLocale(aLocale));
        }
        try {
            item.restore(dc, q);
        } catch (NoDataFoundException e) {
            return map;
        }
        map.put("Name", item.getName());
        map.put("Description", item.getDescription());
        return map;
    }
}
