/*
 * Exports constraint tables as a TABLES/TABLE/ROW/COLUMN/CELLDATA XML tree and rebuilds them in
 * the object store from that tree. serializeToXML walks each TableRuleBean's rows, each row's
 * columns and each column's cell data, adds a LOCALES block with an error message per supported
 * language, and turns dotted item paths into display paths. importXML works the other way under
 * the model item given by parentId: it persists each table, then each row, then each column and
 * the cell data attached to it, resolving every item by path or name against that root item. It
 * then imports localized messages and hands the table to a shared IBizTableRule for upgrade. Most
 * persist failures are logged and skip only the failing table, row or column.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizTableRule;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.apps.visualModeler.util.UtilityFunctions;
import com.selnolia.apps.visualModeler.util.VMConstants;
import com.selnolia.bean.simple.TableRuleBean;
import com.selnolia.bean.simple.TableRuleCellDataBean;
import com.selnolia.bean.simple.TableRuleColumnBean;
import com.selnolia.bean.simple.TableRuleColumnChildBean;
import com.selnolia.bean.simple.TableRuleRowBean;
import com.selnolia.bean.simple.TableRuleRowChildBean;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConstraintXMLHandler {

    private static final Logger log = LogManager.getLogger(
                    ConstraintXMLHandler.class);
    
    public static Element serializeToXML(Document doc, Element parent, 
                    ArrayList constraints, HashSet supportedLangSet) throws ICCException {
        
       // An empty list adds nothing, not even an empty TABLES element, and returns parent instead
       // of a new element.
       if (constraints.size() == 0 ) {
           return parent;
       }
       
       Element tablesElem = doc.createElement("TABLES");
       parent.appendChild(tablesElem);
       
       Iterator i = constraints.iterator();
       while (i.hasNext()) {
           TableRuleBean tr = (TableRuleBean) i.next();
           Element tableElem = doc.createElement("TABLE");
           tablesElem.appendChild(tableElem);
            
           // Create each table element
           tableElem.setAttribute("NAME", tr.getName());
           tableElem.setAttribute("DESCRIPTION", tr.getDescription());
           
           // A null disable flag is written as VMConstants.DEFAULT_STATUS, the same value
           // importXML uses when DISABLEFLG is missing.
           if (tr.getDisableFlg() == null) {
               tableElem.setAttribute("DISABLEFLG", VMConstants.DEFAULT_STATUS);
           }
           else {
               tableElem.setAttribute("DISABLEFLG", tr.getDisableFlg());
           }
            
           Long ltemp = tr.getErrorMessageType();
           if (ltemp != null) {
               tableElem.setAttribute("MSGTYPE", tr.getErrorMessageType().toString());
           }
            
           // Timestamp.toString gives the yyyy-mm-dd hh:mm:ss.fffffffff form, which
           // Timestamp.valueOf parses back on import.
           Timestamp ts = tr.getStartDate();
           if (ts != null) {
               tableElem.setAttribute("BEGINDATE", ts.toString());
           }
            
           ts = tr.getEndDate();
           if (ts != null) {
               tableElem.setAttribute("ENDDATE", ts.toString());
           }
           
           // add translated error messages.
           prepareLocalizedData(doc, tableElem, tr, supportedLangSet);
           
           // Now we iterate through rows
           Iterator itrRow = tr.getTableRuleRowChildIterator();
           while (itrRow.hasNext()) {
               
               Element rowElem = doc.createElement("ROW");
               tableElem.appendChild(rowElem);
               
               TableRuleRowChildBean rowBean = (TableRuleRowChildBean) itrRow.next();              
               // The compatible flag is written without a null check, so every row passed in needs
               // a non-null value here.
               rowElem.setAttribute("COMPATIBLE", rowBean.getCompatible().toString());
               
               ltemp = rowBean.getSequenceNumber();
               if (ltemp != null) {
                   rowElem.setAttribute("SEQ", ltemp.toString());
               }
               
               // Now iterate through all the columns in each row
               Iterator itrCol = rowBean.getTableRuleColumnChildIterator();
               while (itrCol.hasNext()) {
                   Element colElem = doc.createElement("COLUMN");
                   rowElem.appendChild(colElem);
                   
                   TableRuleColumnChildBean colBean = (TableRuleColumnChildBean) itrCol.next();                        
                   
                   colElem.setAttribute("NAME", colBean.getName());
                   
                   // Find the column item path to pass to importer
                   String itemPath = colBean.getItemPath();
                   
                   // Item paths go out as display paths. A missing path becomes an empty string,
                   // and a path starting with "." is rewritten through getDisplayPath on the
                   // column's item; other paths are written unchanged.
                   if (itemPath == null) {
                       itemPath = "";
                   }
                   else {
                       // For option child items, convert the id path to a display path
                       if (itemPath.startsWith(".")) {
                           IBizItem item = (IBizItem) OMWrapper.getObject(IBizItem.class,
                                    colBean.getItemKey());
                           itemPath = item.getDisplayPath(itemPath);
                       }
                   }
                   colElem.setAttribute("ITEMPATH", itemPath);
                   
                   ltemp = colBean.getColumnNumber();
                   if (ltemp != null) {
                       colElem.setAttribute("SEQ", ltemp.toString());
                   }
                   
                   // For each column create the Cell content
                   Iterator itrData = colBean.getTableRuleCellDataIterator();
                   while (itrData.hasNext()) {
                       Element dataElem = doc.createElement("CELLDATA");
                       colElem.appendChild(dataElem);
                       
                       TableRuleCellDataBean dataBean = (TableRuleCellDataBean) itrData.next();
                       
                       dataElem.setAttribute("NAME", dataBean.getName());
                       
                       // Cell data paths get the same treatment as column paths, using the cell's
                       // own item key.
                       itemPath = dataBean.getItemPath();
                       if (itemPath == null) {
                           itemPath = "";
                       }
                       else {
                           if (itemPath.startsWith(".")) {
                               IBizItem item = (IBizItem) OMWrapper.getObject(IBizItem.class,
                                        dataBean.getItemKey());
                               itemPath = item.getDisplayPath(itemPath);
                           }
                       }
                       dataElem.setAttribute("ITEMPATH", itemPath);
                   }
               } 
           }
       }
       // When at least one table was written, the TABLES element is returned, not parent.
       return tablesElem;
    }
    
    
    public static void importXML(Element elem, Long parentId) throws ICCException {

        Node node = null;
        // Maps NAME plus the child index to the persisted column key, so a column repeated at the
        // same position in later rows is reused; it is cleared for each table.
        HashMap columnKeyMap = new HashMap();
        // Maps a persisted column key to its resolved item, so a reused column needs no second
        // item lookup; it is keyed by column key and is not cleared between tables.
        HashMap columnItemMap = new HashMap();
        
        log.debug("importXML - get root item");
        // Get the item from parent Id to pass it as context  
        // when importing constraint tables
        IBizItem rootItem = (IBizItem) OMWrapper.getObject(IBizItem.class, 
                        parentId);
        // One IBizTableRule instance serves all tables: it computes cell paths with pathExists and
        // receives each imported table for upgrade.
        IBizTableRule tr = (IBizTableRule) OMWrapper.getObject(IBizTableRule.class);
        
        // variable for having tablename
        String stemp = null;
        
        //tablesElem is the list of the Top level Constraint Tables Element
        NodeList tablesElem = elem.getChildNodes();
        
        //number of Table Rules (the First level children nodes)
        int noOfTables = tablesElem.getLength();
        // Only direct children named TABLE, in any letter case, are imported; text nodes and other
        // elements fail the name test.
        for(int i=0;i<noOfTables; i++) { 
            columnKeyMap.clear();
            node = tablesElem.item(i);
            String elemName = node.getNodeName();
            if (elemName.equalsIgnoreCase("TABLE")) {
                Element tableElem = (Element) node;
                
                //TableName is required field
                stemp = tableElem.getAttribute("NAME");
                
                log.info("Importing constraint table - " + stemp);
                
                // A table without a NAME is skipped entirely, and nothing is persisted for it.
                if (dataSyndUtil.exist(stemp)) {
                    // Actual import starts here
                    TableRuleBean trb = (TableRuleBean) OMWrapper.getObjectByName(
                                    "com.selnolia.bean.simple.TableRuleBean");
                    
                    trb.setModelKey(parentId);
                    trb.setName(stemp);
                    trb.setDescription(tableElem.getAttribute("DESCRIPTION"));

                    // Missing values get defaults: DISABLEFLG becomes VMConstants.DEFAULT_STATUS,
                    // MSGTYPE becomes 0, and the dates come from dataSyndUtil's default start and
                    // end dates. A non-numeric MSGTYPE throws NumberFormatException and a
                    // malformed date throws IllegalArgumentException. Neither is caught here, so
                    // either ends the whole import, and tables persisted earlier stay.
                    if (tableElem.getAttribute("DISABLEFLG") != null &&
                            tableElem.getAttribute("DISABLEFLG").length() != 0) {
                        trb.setDisableFlg(tableElem.getAttribute("DISABLEFLG"));
                    }
                    else {
                        trb.setDisableFlg(VMConstants.DEFAULT_STATUS);
                    }
                    
                    String msgType = tableElem.getAttribute("MSGTYPE");
                    if (dataSyndUtil.exist(msgType)) {
                        trb.setErrorMessageType(new Long(msgType));
                    }
                    else {
                        trb.setErrorMessageType(new Long(0));
                    }
                    
                    String sdate = tableElem.getAttribute("BEGINDATE");
                    if (dataSyndUtil.exist(sdate)) {
                        trb.setStartDate(Timestamp.valueOf(sdate));
                    }
                    else {
                        trb.setStartDate(dataSyndUtil.defaultStartDate());
                    }
                    
                    sdate = tableElem.getAttribute("ENDDATE");
                    if (dataSyndUtil.exist(sdate)) {
                        trb.setEndDate(Timestamp.valueOf(sdate));
                    }
                    else {
                        trb.setEndDate(dataSyndUtil.defaultEndDate());
                    }
        
                    // A table that fails to persist is logged and skipped together with its rows,
                    // localized messages and upgrade. The rows and columns below read
                    // trb.getTableRuleKey() after this persist.
                    try {
                        DataContext dc = new DataContext();
                        trb.persist(dc);
                    }
                    catch (ICCException e) {
                        log.error(e.getMessage());
                        continue;
                    }
                        
                    //rows is the list of Rows to iterate 
                    //(the second level children nodes)
                    NodeList rows = tableElem.getChildNodes();
                    
                    //number of Rows
                    int noOfRows = rows.getLength();;
                    // Rows are the TABLE's direct children named ROW; LOCALES and any other
                    // children are skipped by the name test.
                    for (int rowcnt=0; rowcnt<noOfRows; rowcnt++) {
                        node = rows.item(rowcnt);
                        elemName = node.getNodeName();
                        if (elemName.equalsIgnoreCase("ROW")) {
                            Element rowElem = (Element) node;
                            TableRuleRowBean trrb = (TableRuleRowBean) OMWrapper.getObjectByName(
                                    "com.selnolia.bean.simple.TableRuleRowBean");
                            
                            stemp = rowElem.getAttribute("COMPATIBLE");
                            // new Boolean gives true only for "true" in any letter case, so a
                            // missing or different value makes the row incompatible.
                            trrb.setCompatible(new Boolean(stemp));
                            
                            stemp = rowElem.getAttribute("SEQ");
                            if (dataSyndUtil.exist(stemp)) {
                                trrb.setSequenceNumber(new Long(stemp));
                            }
                            
                            trrb.setTableRuleKey(trb.getTableRuleKey());
                            
                            // A row that fails to persist is skipped along with all its columns
                            // and cells.
                            try {
                                DataContext dc = new DataContext();
                                trrb.persist(dc);
                            }
                            catch (ICCException e) {
                                log.error(e.getMessage());
                                continue;
                            }
                            
                            
                            //colums is the list of Colums to iterate 
                            //(the third level children nodes)
                            NodeList colums = rowElem.getChildNodes();
                            
                            //number of Colums
                            int noOfCols = colums.getLength();;
                            // colcnt counts every child node of the row, text nodes included, so
                            // the column key depends on position among all of those nodes.
                            for (int colcnt=0; colcnt<noOfCols; colcnt++){
                                IBizItem colItem = null;
                                node = colums.item(colcnt);
                                elemName = node.getNodeName();
                                if (elemName.equalsIgnoreCase("COLUMN")) {
                                    Element colElem = (Element) node;
                                    
                                    // Since there can be configuration files with columns having same 
                                    // name but different ITEM PATHs. We are using name+colcnt to
                                    // create a unique key, colcnt will guarentee that each column
                                    // is unique.
                                    stemp = colElem.getAttribute("NAME");
                                    // For example, a COLUMN named Color at child index 1 gets the
                                    // key "Color1". In the next row, a Color column at index 1
                                    // finds "Color1" and restores that column instead of creating
                                    // a second one, while a Color column at index 3 becomes
                                    // "Color3" and gets its own column.
                                    StringBuffer uniqueColName = 
                                        new StringBuffer(stemp).append(colcnt);
                                    
                                    TableRuleColumnBean trcb = null;
                                    
                                    Long colKey = (Long) 
                                                    columnKeyMap.get(uniqueColName.toString());
                                    
                                    // The first time a key is seen, the column's item is resolved
                                    // by ITEMPATH from the root item when a path is given,
                                    // otherwise by name through findItemByName.
                                    if (colKey == null ) {
                                        String itemPath = colElem.getAttribute("ITEMPATH");
                                        if (dataSyndUtil.exist(itemPath)) {
                                            colItem = (IBizItem) rootItem.findItemByPath(itemPath);
                                        }
                                        else {
                                            colItem = (IBizItem) rootItem.findItemByName(
                                                    stemp, 3);
                                        }
                                    
                                        // An unresolved item skips the column and all its cells.
                                        // Nothing is cached, so the same key is looked up again in
                                        // later rows.
                                        if (colItem == null) {
                                            log.error("Failed to import column \"" + stemp + "\" of row " + rowcnt +
                                                      " because item record with this column name not found in the system.");
                                            continue;
                                        }
                                        
                                        trcb = (TableRuleColumnBean) OMWrapper.getObjectByName(
                                                        "com.selnolia.bean.simple.TableRuleColumnBean");
                                        // The stored path is the given ITEMPATH or, failing that,
                                        // the found item's relative path; cells without their own
                                        // path build on this stored path below.
                                        if (dataSyndUtil.exist(itemPath)) {
                                            trcb.setItemPath(itemPath);
                                        }
                                        else {
                                            trcb.setItemPath(colItem.getRelativePath());
                                        }
                                                                                                                        
                                        trcb.setItemKey(colItem.getId());
                                        
                                        stemp = colElem.getAttribute("SEQ");
                                        if (dataSyndUtil.exist(stemp)) {
                                            trcb.setColumnNumber(new Long(stemp));
                                        }
                                        
                                        trcb.setTableRuleKey(trb.getTableRuleKey());
                                                                            
                                        try {
                                            DataContext dc = new DataContext();
                                            trcb.persist(dc);
                                        }
                                        catch (ICCException e) {
                                            log.error(e.getMessage());
                                            continue;
                                        }
                                        
                                        // Only columns that persisted are cached, so after a
                                        // failed persist the same key resolves and persists a new
                                        // column when it recurs.
                                        colKey = trcb.getTableRuleColumnKey();
                                        columnKeyMap.put(uniqueColName.toString(), colKey);
                                        columnItemMap.put(colKey, colItem);
                                        
                                    }
                                    else {
                                        // For a reused column, the persisted bean is restored by
                                        // key and its item is taken from columnItemMap, so new
                                        // cells attach to the existing column.
                                        trcb = (TableRuleColumnBean) OMWrapper.getObjectByName(
                                        "com.selnolia.bean.simple.TableRuleColumnBean");
                                        trcb.setTableRuleColumnKey(colKey);
                                        DataContext dc = new DataContext();
                                        trcb.restore(dc, null);
                                        colItem = (IBizItem) columnItemMap.get(colKey);
                                    }
                                    
                                    // Now the child cell data for this COL element  
                                    NodeList cellDatas = colElem.getChildNodes();
                                    
                                    //number of celldatas
                                    int noOfCells = cellDatas.getLength();;
                                    for (int cellcnt=0; cellcnt<noOfCells; cellcnt++){
                                        node = cellDatas.item(cellcnt);
                                        elemName = node.getNodeName();
                                        if (elemName.equalsIgnoreCase("CELLDATA")) {
                                            Element cellElem = (Element) node;
                                            stemp = cellElem.getAttribute("NAME");
                                            
                                            String itemPath = cellElem.getAttribute("ITEMPATH");
                                            
                                            IBizItem item = null;
                                            // A cell with an ITEMPATH is looked up from the root
                                            // item. Otherwise its path is built as the column path
                                            // plus "." plus NAME, and the item is searched among
                                            // the column item's child options; for example, column
                                            // path "A.B" and NAME "Red" give "A.B.Red".
                                            if (dataSyndUtil.exist(itemPath)) {
                                                item = (IBizItem) rootItem.findItemByPath(itemPath);
                                            }
                                            else {
                                                itemPath = trcb.getItemPath() + "." + stemp;
                                                item = (IBizItem) colItem.findChildOptionItemByName(stemp);
                                            }
                                            
                                            // Unresolved cells are logged and skipped, and the
                                            // rest of the column still imports.
                                            if (item == null) {
                                                log.error("Failed to import cell data \"" + stemp + "\" of row " + rowcnt +
                                                      " and column " + colcnt + " because an item record with this cell name"
                                                      + " not found in the system.");
                                            } else {
                                            
                                                // The path is replaced by the one pathExists writes
                                                // to outPath, which the log message calls an id
                                                // path. When that fails, the cell is kept with the
                                                // path ".".
                                                if (dataSyndUtil.exist(itemPath)) {
                                                    StringBuffer outPath = new StringBuffer();
                                                    if (tr.pathExists(itemPath, item.getId(), rootItem.getId(), outPath)) {
                                                        itemPath = outPath.toString();
                                                    }
                                                    else {
                                                       log.error("Cell data import: failed to compute id path for " + itemPath);
                                                       itemPath = ".";
                                                     }
                                                }
                                            
                                                // Each cell is tied to the current row by key and
                                                // attached to the column bean; no persist is called
                                                // on the cell itself, and the column persist below
                                                // carries it.
                                                TableRuleCellDataBean trcdb = (TableRuleCellDataBean) 
                                                OMWrapper.getObjectByName("com.selnolia.bean.simple.TableRuleCellDataBean");
                                            
                                                trcdb.setItemKey(item.getId());
                                                trcdb.setItemPath(itemPath);
                                                trcdb.setTableRuleRowKey(trrb.getTableRuleRowKey());
                                                trcb.add(trcdb);
                                            }
                                        }
                                    } //for each celldata ends
                                    
                                    // The column is persisted once per row occurrence, after its
                                    // cells are attached, and a failure here is only logged.
                                    if (trcb != null) {
                                        try {
                                            DataContext dc = new DataContext();
                                            trcb.persist(dc);
                                        }
                                        catch (ICCException e) {   
                                            log.error(e.getMessage());
                                        }
                                    }
                                }  
                            } // for each col ends
                        }                      
                    } //for each row ends
                    // Localized messages are imported only after all rows are done.
                    // setTableRuleBean must come before upgrade so that the shared rule works on
                    // this table.
                    importLocalizationData(tableElem, trb);
                    // Hand the imported bean to the table rule and upgrade it.
                    tr.setTableRuleBean(trb);
                    tr.upgrade();
                }
            }
        }
    }
    
    /**
     * Reads the LOCALE entries under the table's LOCALES element and stores each supported
     * language's error message on mainTable's locale-specific record, which is restored by locale
     * and table key. Languages that dataSyndUtil.isLangSupported rejects are ignored, and a
     * message that fails exist falls back to the CONSTRAINT_TABLE_DEFAULT_MESSAGE resource string.
     */
    private static void importLocalizationData(Element elem, TableRuleBean mainTable) throws ICCException {
        Element localsElem = XMLUtils.getElementNamed(elem,"LOCALES");
        if (localsElem != null) {
            List nodelist = XMLUtils.getDirectChildElementsByTagName(localsElem,"LOCALE");
            int size = nodelist.size();
            for (int i=0; i<size; i++) {
                Element local = (Element) nodelist.get(i);
                // xml:lang is converted to the Java-style language code before the support check;
                // export uses javaLangToXMLlang for the reverse step.
                String lang = local.getAttribute("xml:lang");
                
                lang = dataSyndUtil.xmlLangToJavaLang(lang);
                
                if (dataSyndUtil.isLangSupported(lang) ) {
                    Element localeData = XMLUtils.getElementNamed(local,"ERRORMESSAGE");
                    
                    String errMsg = XMLUtils.getElementText(localeData);
                    // Trimming first means that whitespace-only text is treated like a missing
                    // message and gets the default.
                    if (errMsg != null) {
                        errMsg = errMsg.trim();
                    }
                    
                    if (!dataSyndUtil.exist(errMsg)) {                     
                        errMsg = UtilityFunctions.lookupVMResString("CONSTRAINT_TABLE_DEFAULT_MESSAGE");
                    }
                    
                    // Only a message that passes exist after the default fallback is written;
                    // otherwise that language is left untouched.
                    if (dataSyndUtil.exist(errMsg)){
                        TableRuleBean trb = (TableRuleBean)
                        OMWrapper.getObjectByName("com.selnolia.bean.simple.TableRuleBean");
                        trb.setLocale(lang);
                        trb.setTableRuleKey(mainTable.getTableRuleKey());
                        DataContext dc = new DataContext();
                        // The bean is restored by locale and table key before the message is set
                        // and persisted, and a persist failure is only logged.
                        trb.restore(dc, null);
                        trb.setErrorMessage(errMsg);
                        try {
                            trb.persist(dc);
                        }
                        catch (ICCException e) {
                            log.error(e.getMessage());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Adds a LOCALES element to the table element, with one LOCALE per language in
     * supportedLangSet, each holding an ERRORMESSAGE. This runs before the rows are written, so
     * LOCALES comes ahead of the ROW elements in the table.
     */
    private static void prepareLocalizedData(Document doc, Element tableElem, TableRuleBean tr, 
                    HashSet supportedLangSet) throws ICCException {
        Element locales = doc.createElement("LOCALES");
        tableElem.appendChild(locales);
        
        // iterate through languages
        Iterator itr = supportedLangSet.iterator();
        while(itr.hasNext()) {
            TableRuleBean trbl = (TableRuleBean)
            OMWrapper.getObjectByName("com.selnolia.bean.simple.TableRuleBean");
            String lang = (String) itr.next();
            
            //retrieving data
            trbl.setLocale(lang);
            // Each language's record is loaded by restoring a fresh bean with that locale and the
            // table's key.
            trbl.setTableRuleKey(tr.getTableRuleKey());
            DataContext dc = new DataContext();
            trbl.restore(dc, null);
            
            if (dataSyndUtil.exist(trbl.getErrorMessage())) {
            
            }
             // A LOCALE is written for every supported language, whether or not that language has
             // its own message.
             Element locale = doc.createElement("LOCALE");
             locale.setAttribute("xml:lang", dataSyndUtil.javaLangToXMLlang(lang));
             locales.appendChild(locale);
             
             Element errMsg = doc.createElement("ERRORMESSAGE");
             // The language's own message is used when it passes exist; otherwise the message on
             // the table bean passed in is used.
             XMLUtils.setTextValue(errMsg, dataSyndUtil.exist(trbl.getErrorMessage())
                             ? trbl.getErrorMessage() : tr.getErrorMessage());
             locale.appendChild(errMsg);
            
        }
    }
    
}
