/*
 * Sends one grid sheet to the browser as a CSV download. It reads the item named by entityId to
 * get its name, then loads the sheet's columns and rows by WorksheetKey, each ordered by
 * SequenceNumber. It passes them through request attributes to a WorksheetExportBean, which
 * produces the CSV text. The text is written to the response as an attachment named from the item
 * name and the worksheet name.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.GridSheetColumnListBean;
import com.selnolia.bean.simple.GridSheetRowListBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.visualModeler.beans.WorksheetExportBean;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
* Controller to handle exporting the contents of an MG Grid Sheet to an csv Excel file
*/
public class WorksheetExportController extends ForwardController
{
    private static final Logger log = LogManager.getLogger(WorksheetExportController.class);


    public WorksheetExportController()
    {
    }

    public void execute()
        throws ControllerException, ICCException, IOException
    {
        log.debug("** WorksheetImportController.java **");
        String worksheetKey = request.getParameter("WorksheetKey");
        String worksheetName = request.getParameter("WorksheetName");
        IBizItem item = null;
        // model name used in the file name
        String modelName = "";

        String entityId = request.getParameter("entityId");

        // A missing or non-numeric entityId, or a failed lookup, is only printed. modelName then
        // stays "", giving a file name such as "_Sheet1".
        try
        {
            item = (IBizItem)OMWrapper.getObject(
                        IBizItem.class,
                        new Long(entityId));
            modelName = item.getItemName();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Load worksheet
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        // get grid sheet columns
        GridSheetColumnListBean columnList = (GridSheetColumnListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetColumnListBean");
        // Columns and rows use the same WorksheetKey filter. The query is rebuilt for the row list
        // below.
        IDsQuery query = QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS, worksheetKey);
        // The sort is added before restore() so that the loaded columns come back ordered by
        // SequenceNumber.
        columnList.addSort("SequenceNumber", true);
        columnList.restore(dc, query);
        request.setAttribute("gridColumns", columnList);
        // get grid sheet records
        GridSheetRowListBean gridBean = (GridSheetRowListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetRowListBean");
        query = QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS, worksheetKey);
        gridBean.addSort("SequenceNumber", true);
        gridBean.restore(dc, query);
        request.setAttribute("gridRecords", gridBean);
        // start download of csv file
        // prepare the file Save As name
        String fileSaveAs = modelName + "_" + worksheetName;
        // a string of characters which are NOT allowed
        // in the file name.
        String escChars = "\\/:*?\"<>|";
        char ch;
        // Each of the nine listed characters becomes a space. For example, "Car/Truck" becomes
        // "Car Truck".
        for (int i = 0; i < escChars.length(); i++)
        {
            ch = escChars.charAt(i);
            // replace any escChar with spaces
            fileSaveAs = fileSaveAs.replace(ch, ' ');
        }
        // Retrieve grid columns and records from the request
        GridSheetColumnListBean gridColumns = (GridSheetColumnListBean)request.getAttribute("gridColumns");
        GridSheetRowListBean gridRecords = (GridSheetRowListBean)request.getAttribute("gridRecords");
        // Build the bean to export as csv
        WorksheetExportBean bean = new WorksheetExportBean();
        bean.setGridColumns(gridColumns);
        bean.setGridRecords(gridRecords);
        // generate csv content
        String csvContent = bean.generateCSVContent(worksheetName);
        if (log.isDebugEnabled())
        {
            log.debug("\n\n====================CSV CONTENT================\n");
            log.debug("csvContent:" + csvContent);
        }
        // The name is quoted and ".csv" is appended. The browser is told to save the content as a
        // file rather than show it.
        response.setHeader("Content-Disposition", "attachment;filename=\""
                           + fileSaveAs + ".csv\"");
        response.setContentType("application/vnd.ms-excel; charset=UTF-8");
        PrintWriter pw = response.getWriter();
        // println adds a line separator after the CSV text.
        pw.println(csvContent);
        pw.flush();
        // Closing the response writer ends the download.
        pw.close();

    }
}
