/*
 * Exports the IDs of deleted products, taken from ProductDelete rows whose CreateDate falls in the
 * export context's deleted-item range. The rows are restored in one list query, and their IDs are
 * deduplicated. Each ID is then written as its own ProductDelete element to the context's writer.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IRdProductDelete;
import com.selnolia.bean.simple.ProductDeleteListBean;

import java.io.Writer;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Writes the products deleted in a period (the ProductDelete rows recorded when products are
 * deleted, by their CreateDate between the context's deleted-item start and end dates, each open
 * when null) as &lt;ProductDelete&gt;&lt;ProductID&gt;..&lt;/ProductID&gt;&lt;/ProductDelete&gt;.
 */
public class DeletedItemExportHandler extends ExportHandler
{
    /**
     * Counts the elements written; it adds up over all doExport calls on the same handler object.
     */
    private int mExportedCount = 0;

    public String getEntityNameHandled()
    {
        return "DeletedProduct";
    }

    public String getUpdateElementName()
    {
        return "ProductDelete";
    }

    /**
     * Unlike the base element, this one has no Action attribute.
     */
    public String getStartElement()
    {
        return "\n<" + getUpdateElementName() + ">";
    }

    /**
     * Goes straight to doExport, so the base once-per-run key check is skipped; the entity
     * argument is not used.
     */
    public boolean Export(Object aEntity) throws Exception
    {
        return doExport(aEntity);
    }

    public boolean doExport(Object aEntity) throws Exception
    {
        ExportContext ctx = getExportContext();
        Timestamp start = ctx.getDelItemStartDate();
        Timestamp end = ctx.getDelItemEndDate();
        IDsQuery q = null;
        // Each bound is added only when it is set; with both dates null, q stays null and is
        // passed as it is.
        if (start != null) {
            q = QueryHelper.newWhereClause("CreateDate", DsQueryOperators.GE, start);
        }
        if (end != null) {
            IDsQuery qe = QueryHelper.newWhereClause("CreateDate", DsQueryOperators.LE, end);
            q = (q == null) ? qe : QueryHelper.joinWhereClauses(q, DsQueryOperators.AND, qe);
        }
        ProductDeleteListBean list = (ProductDeleteListBean) OMWrapper.getObject(ProductDeleteListBean.class);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        list.addSort("CreateDate", true);
        try {
            list.restore(dc, q);
        } catch (NoDataFoundException e) {
            return false;
        }
        // Keeps the first-seen order and drops repeats: rows with IDs A, B, A write A and then B;
        // null IDs are skipped.
        Set ids = new LinkedHashSet();
        for (Iterator it = list.getIterator(); it.hasNext();) {
            String id = ((IRdProductDelete) it.next()).getProductID();
            if (id != null) {
                ids.add(id);
            }
        }
        Writer w = ctx.getExportWriter();
        for (Iterator it = ids.iterator(); it.hasNext();) {
            w.write(getStartElement());
            writeXML(w, "ProductID", it.next());
            w.write(getEndElement());
            mExportedCount++;
        }
        // True when this handler has written anything so far, not only in this call.
        return mExportedCount > 0;
    }

    public int getExportedCount()
    {
        return mExportedCount;
    }
}
