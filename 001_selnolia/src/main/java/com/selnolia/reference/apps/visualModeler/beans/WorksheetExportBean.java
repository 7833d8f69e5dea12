/*
 * Turns the grid sheet's columns and rows into CSV text. setGridColumns and setGridRecords must
 * both be called before generateCSVContent. That method first loads each column's property to
 * write the header, then loads the item of each row and looks up its value for each of those
 * properties in the same order. value turns a stored value into cell text, and cell quotes it for
 * the CSV.
 */
package com.selnolia.reference.apps.visualModeler.beans;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.GridSheetColumnBean;
import com.selnolia.bean.simple.GridSheetColumnListBean;
import com.selnolia.bean.simple.GridSheetRowBean;
import com.selnolia.bean.simple.GridSheetRowListBean;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes a worksheet (grid sheet) as comma separated values, in the form the worksheet import
 * reads back: a header row with the worksheet name and one "property:type" cell per column (type
 * num, string, localized, list or date), then one row per item with the item's path and its
 * values. A formula is written as '=formula, a date as "EEE, yyyy/MM/dd HH:mm:ss".
 */
public class WorksheetExportBean {

    private static final Logger log = LogManager.getLogger(WorksheetExportBean.class);

    /**
     * Indexed by the property's type number; any type outside 0 to 3, such as 4, is written as
     * string.
     */
    private static final String[] TYPE_TEXT = { "num", "string", "list", "date" };

    private GridSheetColumnListBean m_columns;
    private GridSheetRowListBean m_rows;

    public void setGridColumns(GridSheetColumnListBean columns) {
        m_columns = columns;
    }

    public void setGridRecords(GridSheetRowListBean rows) {
        m_rows = rows;
    }

    public String generateCSVContent(String worksheetName) throws ICCException {
        StringBuffer csv = new StringBuffer();
        // Keeps the properties in column order so each row's values line up under the header
        // cells.
        ArrayList props = new ArrayList();
        csv.append(cell(worksheetName));
        Iterator cols = m_columns.getIterator();
        while (cols.hasNext()) {
            GridSheetColumnBean col = (GridSheetColumnBean)cols.next();
            IBizProperty p = (IBizProperty)OMWrapper.getObject(IBizProperty.class, col.getPropertyKey());
            props.add(p);
            // A property without a type is treated as type 1, string.
            int type = p.getType() == null ? 1 : p.getType().intValue();
            String typeText = type >= 0 && type < TYPE_TEXT.length ? TYPE_TEXT[type] : "string";
            // Only a localizable string property becomes "localized"; e.g. type 1 with localizable
            // true gives "name:localized".
            if (type == 1 && Boolean.TRUE.equals(p.getLocalizable())) typeText = "localized";
            csv.append(',').append(cell(p.getName() + ":" + typeText));
        }
        csv.append("\n");

        Iterator rows = m_rows.getIterator();
        while (rows.hasNext()) {
            GridSheetRowBean row = (GridSheetRowBean)rows.next();
            IBizItem item = (IBizItem)OMWrapper.getObject(IBizItem.class, row.getItemKey());
            String path = row.getItemPath();
            // A path like ".x" (a leading dot and more after it) is written as "*." followed by
            // the item's display path for it; any other path, including null or a lone ".", is
            // replaced by the item's relative path.
            if (path != null && path.startsWith(".") && path.length() > 1) {
                path = "*." + item.getDisplayPath(path);
            } else {
                path = item.getRelativePath();
            }
            csv.append(cell(path));
            for (int i = 0; i < props.size(); i++) {
                IBizProperty p = (IBizProperty)props.get(i);
                csv.append(',').append(cell(value(item, p)));
            }
            csv.append("\n");
        }
        log.debug("Worksheet " + worksheetName + " written with " + props.size() + " columns");
        return csv.toString();
    }

    private String value(IBizItem item, IBizProperty p) throws ICCException {
        IBizPropValue pv = (IBizPropValue)OMWrapper.getObject(IBizPropValue.class);
        pv = (IBizPropValue)pv.findPropValue(item.getId(), p.getId());
        if (pv == null) return "";
        String value = pv.getVal();
        if (value == null) return "";
        // The formula check comes before the date check, so a formula on a date property is
        // written as formula text.
        if ("Y".equalsIgnoreCase(pv.getIsFormula())) return "'=" + value;
        if (p.getType() != null && p.getType().intValue() == 3 && value.length() > 0) {
            try {
                SimpleDateFormat df = new SimpleDateFormat("EEE, yyyy/MM/dd HH:mm:ss", Locale.US);
                // The stored date is read as milliseconds since the epoch; text that does not
                // parse as a long is written unchanged.
                return df.format(new Timestamp(Long.parseLong(value)));
            } catch (NumberFormatException e) {
                return value;
            }
        }
        return value;
    }

    /**
     * A cell, quoted when it holds a comma, a quote or a line break.
     */
    private static String cell(String value) {
        if (value == null) return "";
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        // Doubling inner quotes lets the import read each pair back as one, e.g. a"b becomes
        // "a""b".
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
