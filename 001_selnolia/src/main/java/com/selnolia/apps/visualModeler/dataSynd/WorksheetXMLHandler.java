/*
 * Copies the worksheet (grid sheet) layouts of a model item between the data store and an XML DOM.
 * On export, serializeToXML reads the model's sheets, their rows and their columns and writes them
 * as WORKSHEET, ROW and COLUMN elements under one WORKSHEETS element. On import, importXML
 * replaces each named sheet and recreates its rows and columns from the XML. A row's item path is
 * stored as a dot-separated chain of item ids. It is written to XML as item names with the root
 * model name removed, and import adds the root name back before turning the names into ids again.
 * Item, property, root-item and subassembly lookups are cached in static maps that every call
 * shares.
 */
package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IPresItem;
import com.selnolia.api.apps.visualModeler.IPresProperty;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.GridSheetBean;
import com.selnolia.bean.simple.GridSheetColumnBean;
import com.selnolia.bean.simple.GridSheetColumnListBean;
import com.selnolia.bean.simple.GridSheetListBean;
import com.selnolia.bean.simple.GridSheetRowBean;
import com.selnolia.bean.simple.GridSheetRowListBean;
import com.selnolia.bean.simple.IRdGridSheet;
import com.selnolia.bean.simple.PropertyBean;
import com.selnolia.bean.simple.PropertyListBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static, so the four lookup caches at the end of the class are the only state,
 * and they persist across all exports and imports in the process.
 */
public class WorksheetXMLHandler {
    private static final Logger log =  LogManager.getLogger(WorksheetXMLHandler.class);
    public WorksheetXMLHandler() {
    }

	/**
	 * Returns the WORKSHEETS element, which is already appended to parent, so the caller does not
	 * append it again. Restore failures propagate as ICCException.
	 */
	public static Element serializeToXML(Document doc, Element parent, IBizItem item) throws ICCException {
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);

        Element worksheetsElem = doc.createElement("WORKSHEETS");
        parent.appendChild(worksheetsElem);

        Long entityId = item.getId();
        // Sheets are restored sorted on Name, so the WORKSHEET elements come out in that order.
        GridSheetListBean wsList = (GridSheetListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetListBean");;
        wsList.addSort("Name", true);
        IDsQuery query = QueryHelper.newWhereClause("ModelKey", DsQueryOperators.EQUALS, entityId);
        wsList.restore(dc, query);
        Iterator itr = wsList.getIterator();
        IRdGridSheet sheetBean = null;
        // Holds the last sequence number read, from rows first and then from columns.
        Long seqNo = new Long(0);
        while (itr.hasNext()) {   // for each worksheet
            sheetBean = (IRdGridSheet)itr.next();
            Element worksheetElement = doc.createElement("WORKSHEET");
            worksheetsElem.appendChild(worksheetElement);
            worksheetElement.setAttribute("NAME", sheetBean.getName());
            Long wsKey =  sheetBean.getGridSheetKey();
            GridSheetRowListBean shtRowListBean = (GridSheetRowListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetRowListBean");;
            query = QueryHelper.newWhereClause("GridSheetKey",
                DsQueryOperators.EQUALS, wsKey);
            shtRowListBean.restore(dc, query);
            Iterator rowItr = shtRowListBean.getIterator();
            GridSheetRowBean shtRowBean = null;
             while (rowItr.hasNext()) {
                 // The ROW element is appended before its item is resolved. If the item cannot be
                 // loaded, the ROW stays with no attributes, and importXML skips a ROW whose
                 // ITEMNAME is empty.
                 Element rowElem = doc.createElement("ROW");
                 worksheetElement.appendChild(rowElem);
                 shtRowBean = (GridSheetRowBean)rowItr.next();
                 boolean ProceedFlg = true;
                 IBizItem aItem = getItemObject(shtRowBean.getItemKey());
                 if (aItem == null) {
                     ProceedFlg = false;
                 }
                 if (ProceedFlg) {
                    // Appending a dot terminates every segment, including the last, for the
                    // segment scan in getNamePath. It also makes the endsWith(".") branch below
                    // match any path that does not start with a dot.
                    String idpath = shtRowBean.getItemPath()+".";
                    String namepath = new String();
                    String fullName = new String();
                    // An id path such as ".12.34." with 12 named Model, 34 named Part and the row
                    // item named Leaf gives a namepath of "Model.Part." and a fullName of
                    // "Model.Part.Leaf".
                    if ((idpath!=null) && (idpath.startsWith("."))){
                        namepath = getNamePath(ProceedFlg, idpath, namepath);
                        fullName = namepath + aItem.getItemName();
                    }else if (idpath.equalsIgnoreCase("[object Object].")){
                        fullName="";
                    }else if (idpath!=null && idpath.length()>0 && idpath.endsWith(".")){
                        fullName = idpath + shtRowBean.getName();
                    }
                    // Drops everything up to and including the first dot, which is the root model
                    // name: "Model.Part.Leaf" becomes "Part.Leaf". When there is no dot, indexOf
                    // gives -1, so substring(0) keeps the whole string.
                    fullName = fullName.substring(fullName.indexOf(".")+1);
                    rowElem.setAttribute("ITEMNAME", fullName);
                    seqNo = shtRowBean.getSequenceNumber();
                    if (seqNo != null)
                        rowElem.setAttribute("SEQ", seqNo.toString());

                    }
                }

                // get the properties for the worksheet
                seqNo = getGridSheetColumns(doc, seqNo, worksheetElement, wsKey);
            } // end for each work sheet

            return worksheetsElem;
        }

    /**
     * Walks the dot-separated id path from index 1, skipping the leading dot. Each segment is
     * parsed as a Long, so a non-numeric segment throws NumberFormatException. Each id is resolved
     * through the item cache and its name is appended followed by a dot. Ids that do not resolve
     * are left out, so the name path simply becomes shorter.
     */
    private static String getNamePath(boolean ProceedFlg, String idpath, String namepath) {
        int indx = idpath.indexOf(".", 1);
        int ii = 1;
        while (indx != -1) {
            String temp1 = idpath.substring(ii, indx);
            IBizItem pItem = getItemObject(new Long(temp1));
            if (pItem == null) {
                ProceedFlg = false;
            }
            if (pItem != null) {
               namepath = namepath + pItem.getItemName() + ".";
            }
            // The scan stops once the dot just found is the last character, as it is with the
            // trailing dot the caller adds.
            if (idpath.length() > (indx +1)) {
                ii = indx + 1;
                indx = idpath.indexOf(".", ii);
            } else {
              indx = -1;
            }
        }
        return namepath;
    }

    /**
     * Appends one COLUMN element per stored column of the sheet and returns the sequence number of
     * the last column read. If the sheet has no columns, it returns the seqNo passed in.
     */
    private static Long getGridSheetColumns(Document doc, Long seqNo, Element worksheetElement, Long wsKey) throws ObjMgrException, DataServicesException {
        GridSheetColumnListBean shtColListBean = (GridSheetColumnListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetColumnListBean");;
        IDsQuery query1 = QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS, wsKey);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        shtColListBean.restore(dc, query1);
        Iterator colItr = shtColListBean.getIterator();
        GridSheetColumnBean shtColBean = null;
        while (colItr.hasNext()) {  //for each property
            Element colElem = doc.createElement("COLUMN");
            worksheetElement.appendChild(colElem);
            shtColBean = (GridSheetColumnBean)colItr.next();
            IBizProperty aProp = getPropertyObject(shtColBean.getPropertyKey());
            // If the property cannot be loaded, aProp is null and getName throws
            // NullPointerException, which is caught here, leaving an empty COLUMN. A null width
            // fails in the same way after PROPERTYNAME and SEQ are set, leaving a partial COLUMN.
            try{
              colElem.setAttribute("PROPERTYNAME", aProp.getName());
              seqNo = shtColBean.getSequenceNumber();
              if (seqNo != null)
                 colElem.setAttribute("SEQ", seqNo.toString());
              Long colWidth = shtColBean.getColumnWidth();
              colElem.setAttribute("COLWIDTH", colWidth.toString());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return seqNo;
    }

    /**
     * Erases every column and then every row stored under the sheet key. Each list is persisted
     * separately, columns first.
     */
    private static void deleteWorksheetRowsandCols(Long wsKey) throws ICCException {
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        GridSheetColumnListBean shtColListBean = (GridSheetColumnListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetColumnListBean");;
        IDsQuery query = QueryHelper.newWhereClause("GridSheetKey",
            DsQueryOperators.EQUALS, wsKey);
        shtColListBean.restore(dc,query);
        Iterator itr = shtColListBean.getIterator();
        GridSheetColumnBean shtColBean = null;
        while (itr.hasNext()) {
            shtColBean = (GridSheetColumnBean)itr.next();
            shtColBean.erase();
        }
        shtColListBean.persist(dc);

        GridSheetRowListBean shtRowListBean = (GridSheetRowListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetRowListBean");
        query = QueryHelper.newWhereClause("GridSheetKey",
            DsQueryOperators.EQUALS, wsKey);
        shtRowListBean.restore(dc, query);
        itr = shtRowListBean.getIterator();
        GridSheetRowBean shtRowBean = null;
        while (itr.hasNext()) {
            shtRowBean = (GridSheetRowBean)itr.next();
            shtRowBean.erase();
        }
        shtRowListBean.persist(dc);
   }

   /**
    * Rebuilds the worksheets of the model item parentId from the children of elem. A worksheet is
    * processed only when it has a NAME, and any other child elements are ignored. Within each
    * worksheet, ROW and COLUMN children are handled in document order, and failures are logged per
    * row or column without stopping the import.
    */
   public static void importXML(Element elem, Long parentId) throws ICCException {
       Node node = null;
       HashMap columnKeyMap = new HashMap(); // < origKey , name >
       DataContext dc = new DataContext();
       IBizItem rootItem = (IBizItem) OMWrapper.getObject(IBizItem.class, parentId);
       // The root item's in-scope properties are read once and used to match COLUMN names for
       // every worksheet.
       ArrayList propertiesInScope = rootItem.getPropertiesInScope();
       NodeList worksheetsElem = elem.getChildNodes(); // get the worksheet
       int noOfWorksheets = worksheetsElem.getLength();
       for (int i = 0; i < noOfWorksheets; i++) { //for each work sheet
           columnKeyMap.clear();
           node = worksheetsElem.item(i);
           String elemName = node.getNodeName();
           // Text nodes and other elements between the worksheets are skipped. The name match
           // ignores case.
           if (elemName.equalsIgnoreCase("WORKSHEET")) {
               Element worksheetElem = (Element)node;
               String stemp = worksheetElem.getAttribute("NAME");
               log.info("Importing worksheet - " + stemp);
               // A worksheet whose NAME fails the exist check is skipped entirely.
               if (dataSyndUtil.exist(stemp)) {
                   GridSheetBean shtBean = null;
                   // Erases any existing sheet with the same model key and name. Exceptions are
                   // swallowed, so importing a sheet that does not exist yet still goes ahead.
                   try {
                       shtBean = (GridSheetBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetBean");;
                       IDsQuery query = QueryHelper.newWhereClause("ModelKey", DsQueryOperators.EQUALS, parentId);
                       query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "Name", DsQueryOperators.EQUALS,stemp);
                       shtBean.restore(dc, query);
                       shtBean.erase();
                       shtBean.persist(dc);

                    } catch (Exception e) {
                    }
                    //importing worksheet
                    try {
                        // The new sheet is persisted first so that it has a GridSheetKey for its
                        // rows and columns. Any failure in this step skips the worksheet and moves
                        // to the next one.
                        shtBean = (GridSheetBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetBean");;
                        shtBean.setModelKey(parentId);
                        shtBean.setName(stemp);
                        shtBean.persist(dc);

                        deleteWorksheetRowsandCols(shtBean.getGridSheetKey());
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    // get the ROW and COLUMN nodes for this worksheet
                    NodeList rows = worksheetElem.getChildNodes();

                    int noOfRows = rows.getLength();
                    // Walks every child once. Each node goes to the ROW branch or the COLUMN
                    // branch by its name, so rows and columns may appear in any order.
                    for (int rowcnt = 0; rowcnt < noOfRows; rowcnt++) {  // for each ROW
                        node = rows.item(rowcnt);
                        IBizItem rowItem = null;
                        elemName = node.getNodeName();

                        if (elemName.equalsIgnoreCase("ROW")) {
                            Element rowElem = (Element)node;
                            GridSheetRowBean shtRowBean = (GridSheetRowBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetRowBean");;
                            stemp = rowElem.getAttribute("ITEMNAME");

                            // Empty ITEMNAME values, which export writes for unresolvable items,
                            // are skipped.
                            if (stemp == null || stemp.length() == 0)
                                continue;

                            // The last name segment: "Part.Leaf" gives "Leaf", and a name with no
                            // dot is kept whole.
                            String stemp1 = stemp.substring(stemp.lastIndexOf(".")+1);
                            String rootModelName = rootItem.getItemName();

                            // origPath is the part before the last dot ("Part" for "Part.Leaf").
                            // It is empty when there is no dot or when the only dot is at index 0.
                            int ind = stemp.lastIndexOf(".");
                            String origPath = new String();
                                if (ind > 0)
                                    origPath = stemp.substring(0, ind);
                                else
                                    origPath = "";

                            // The item is first resolved by walking the name path from the root.
                            // Otherwise it is looked up by its last segment, with the extra
                            // argument 3.
                            if (dataSyndUtil.exist(stemp)) {
                                rowItem = findItemByPath(rootItem, stemp);
                            }
                            else {
                                rowItem = (IBizItem)rootItem.findItemByName(stemp1, 3);
                            }
                                    // When no item is found, the row is attached to the root item
                                    // itself.
                                    if (rowItem == null)
                                        rowItem = rootItem;
                                    // Items of type 1 are looked up again by their last segment
                                    // without the depth argument. Items of type 2 that have a path
                                    // are resolved as a named child of the item at that path, and
                                    // the earlier result is kept if the parent path does not
                                    // resolve.
                                    if (rowItem.getItemType().intValue() == 1) {
                                        rowItem = (IBizItem)rootItem.findItemByName(stemp1);
                                    }

                                    if (rowItem.getItemType().intValue() == 2 && ind > 0) {
                                        String itemPath = stemp.substring(0, stemp.lastIndexOf("."));
                                        String itemName = stemp.substring(stemp.lastIndexOf(".") + 1);
                                        IBizItem parentItem = findItemByPath(rootItem, itemPath);
                                        if (parentItem != null)
                                            rowItem = (IBizItem)parentItem.findChildItemByName(itemName);
                                    }

                            try {
                            String path = new String();
                            int ind1 = stemp.lastIndexOf(".");

                            // Rebuilds the name path that export stripped. For "Part.Leaf" with a
                            // root named Model, a type-2 item gets "Model.Part". A non-type-1 item
                            // with no origPath gets just "Model". Type 0, and type 1 when the root
                            // has no origPath, get "".
                            if ((rowItem.getItemType().intValue() != 1) && (origPath != ""))
                               path = rootModelName + "." + origPath;
                            else if (rowItem.getItemType().intValue() == 0)
                               path = "";
                            else if ((rowItem.getItemType().intValue() != 1) && (origPath == ""))
                               path = rootModelName;
                            else
                               path = "";
                            // "Model.Part" becomes ".<id of Model>.<id of Part>", the leading-dot
                            // form that getNamePath reads on export.
                            path = convertNamePathToIdPath(rootItem,path);
                            shtRowBean.setItemPath(path);
                            shtRowBean.setItemKey(rowItem.getId());
                            shtRowBean.setGridSheetKey(shtBean.getGridSheetKey());
                            // SEQ is optional. A present but non-numeric value makes new Long
                            // throw NumberFormatException.
                            stemp = rowElem.getAttribute("SEQ");
                            if (dataSyndUtil.exist(stemp)) {
                                    shtRowBean.setSequenceNumber(new Long(stemp));
                            }
                            shtRowBean.persist(dc);
                        }

                        catch (InvalidBizobjException e) {
                            e.printStackTrace();
                            }
                            catch (ICCException e) {
                                log.error(e.getMessage());
                            }
                        }// end for ROW node

                        // import properties in grid - Column nodes
                        if (elemName.equalsIgnoreCase("COLUMN")) {
                            Element colElem = (Element)node;
                            stemp = colElem.getAttribute("PROPERTYNAME");
                            // The name is trimmed and must then match a property name exactly,
                            // including case, among the root's in-scope properties.
                            IPresProperty aProp = findPropByName(stemp.trim(), propertiesInScope);
                            if (aProp == null) {
                                log.error("Property not found - " + stemp);
                                continue;
                            }
                            try {
                                GridSheetColumnBean shtColBean = (GridSheetColumnBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetColumnBean");
                                // Each column is attached to the newly created sheet, not to any
                                // sheet erased earlier.
                                shtColBean.setGridSheetKey(shtBean.getGridSheetKey());
                                Long pId = aProp.getId();
                                shtColBean.setPropertyKey(pId);
                                stemp = colElem.getAttribute("SEQ");
                                if (dataSyndUtil.exist(stemp)) {
                                    shtColBean.setSequenceNumber(new Long(stemp));
                                }
                                stemp = colElem.getAttribute("COLWIDTH");
                                // Like SEQ, COLWIDTH is set only when the attribute passes the exist check.
                                if (dataSyndUtil.exist(stemp)) {
                                    shtColBean.setColumnWidth(new Long(stemp));
                                }
                                shtColBean.persist(dc);
                            }
                            catch (InvalidBizobjException e) {
                                e.printStackTrace();
                                }
                            catch (ICCException e) {
                                log.error(e.getMessage());
                            }
                        }

                    } // end for each ROW
                }
            } // end if (node is WORKSHEET element)
        } // end for each WORKSHEET








   }
   /**
    * Linear scan that returns the first property whose name equals name exactly. A null name
    * returns null, and no match also returns null.
    */
   private static IPresProperty findPropByName(String name, ArrayList properties) throws ICCException {
	    if (name == null)
	        return null;

	    Iterator itr = properties.iterator();
	    while (itr.hasNext()) {
	        IBizProperty prop = (IBizProperty)itr.next();
	        String pName = prop.getName();
	        if (name.equals(pName))
	            return prop;
	    }

	    return null;
	}

   /**
    * Loads the item for parentKey and searches the properties from getPropertiesInScope(false),
    * whereas importXML uses the no-argument form. A null name or key returns null without a
    * lookup.
    */
   public static IPresProperty findPropByName(String name, Long parentKey) throws ICCException{
	   if (name == null || parentKey == null)
           return null;

       IBizItem theItem = (IBizItem)OMWrapper.getObject(IBizItem.class, parentKey);
       ArrayList properties = theItem.getPropertiesInScope(false);

       return findPropByName(name, properties);
   }

   /**
    * Restores every PropertyBean whose ParentKey equals parentKey. Each one is wrapped in a new
    * IBizProperty from the object manager, and the list keeps the restore order.
    */
   public static ArrayList getProperties(Long parentKey) throws ICCException {
        ArrayList properties = new ArrayList();
        PropertyListBean propListBean = (PropertyListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyListBean");;
        IDsQuery query = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, parentKey);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        propListBean.restore(dc, query);
        ListIterator li = propListBean.getIterator();
        while (li.hasNext()) {
            PropertyBean propertyBean = (PropertyBean)li.next();
            IBizProperty prop = (IBizProperty)OMWrapper.getObject(IBizProperty.class);
            prop.setPropertyBean(propertyBean);
            properties.add(prop);
        }
        return properties;
    }

    /**
     * Turns a dot-separated name path into a dot-led id path, appending ".<id>" for each segment
     * it can resolve and skipping the rest. It returns "" for an empty, null, "[object Object]" or
     * dot-led input.
     */
    public static String convertNamePathToIdPath(IBizItem item, String p_namePath) throws ICCException {
        String idpath = new String();
        String pth = p_namePath;
        String md_name = "";
        if ((pth != "") && (pth != null) &&  (!pth.equals("[object Object]"))&& (!pth.startsWith(".")) ) {
            // The trailing dot makes the last segment end at a dot, like the others.
            String pth1 = pth + ".";
                int indx = pth1.indexOf('.');
                int ii = 0;
                while (indx != -1)
                {
                    String temp1 = pth1.substring(ii, indx);
                    // Each segment is first looked up by name through item.findItemByName.
                    IPresItem pItem = item.findItemByName(temp1);
                    if (pItem != null) {
                        idpath = idpath + "." + pItem.getId();
                    }
                    else if (ii > 0) {
                        int tempindx1 = pth1.indexOf(".");
                        int tempindx2 = pth1.indexOf(".",(indx+1));
                        if(tempindx2 == -1) {
                            String t1 = pth1.substring(tempindx1,(ii -1));
                            IBizItem parentItem = (IBizItem)item.findItemByPath(t1);
                            if (parentItem != null)
                                pItem = parentItem.findChildItemByName(temp1);
                        }else {
                           String t1 = pth1.substring(tempindx1,(ii -1));
                           IBizItem parentItem = (IBizItem) item.findItemByPath(t1);
                           if (parentItem != null)
                               pItem = parentItem.findChildItemByName(temp1);
                        }
                        if (pItem != null) {
                           idpath = idpath +"." +pItem.getId();
                        }
                    }
                    ii = indx + 1;
                    indx = pth1.indexOf('.',ii);
                }
        }
        return idpath;
    }
    /**
     * Loads an item through the object manager and caches it by id in m_itemMap. On
     * ObjMgrException nothing is cached and null is returned, so the same id is tried again on the
     * next call.
     */
    private static IBizItem getItemObject(Long itemId) {
        IBizItem item = (IBizItem)m_itemMap.get(itemId);
        if (item == null) {
            try {
                item = (IBizItem)OMWrapper.getObject(IBizItem.class, itemId);
                m_itemMap.put(itemId, item);
            }
            catch(ObjMgrException e) {
                if (log.isDebugEnabled()) log.debug("Could not get item object for item id = " + itemId);
            }
        }
        return item;
    }
    /**
     * Same caching pattern as getItemObject, but for properties, cached in m_propertyMap by
     * property id.
     */
    private static IBizProperty getPropertyObject(Long propId) {
        IBizProperty prop = (IBizProperty)m_propertyMap.get(propId);
        if (prop == null) {
            try {
                prop = (IBizProperty)OMWrapper.getObject(IBizProperty.class, propId);
                m_propertyMap.put(propId, prop);
            }
            catch(ObjMgrException e) {
                if (log.isDebugEnabled()) log.debug("Could not get property object for property id = " + propId);
            }
        }
        return prop;
    }
    /**
     * Caches the root model item per version id, so items that share a version id share one
     * lookup. Either exception type leaves the cache unchanged and returns null.
     */
    private static IBizItem getRootItemObject(IBizItem item) {
    	IBizItem rootParentItem = (IBizItem)m_rootItemMap.get(item.getVersionId());
        if (rootParentItem == null) {
            try {
                rootParentItem = (IBizItem)item.getRootModelItem();
                m_rootItemMap.put(item.getVersionId(), rootParentItem);
            }
            catch (ObjMgrException e) {
                if (log.isDebugEnabled()) log.debug("Could not get root item object for item id = " + item.getId());
            }
            catch (ICCException ex1) {
                if (log.isDebugEnabled()) log.debug("Could not get root item object for item id = " + item.getId());
            }
        }
        return rootParentItem;
    }
    /**
     * Caches the subassembly item resolved from a reference item, keyed by its subassembly id. A
     * failed lookup returns null and is not cached.
     */
    private static IBizItem getSubassemblyItem(IBizItem refItem) {
    	IBizItem subItem = (IBizItem)m_subassemblyMap.get(refItem.getSubassemblyId());
        if (subItem == null) {
            try {
                subItem = (IBizItem)refItem.getSAItemFromSARefItem(refItem);
                m_subassemblyMap.put(refItem.getSubassemblyId(), subItem);
            }
            catch(ICCException ex1) {
                if (log.isDebugEnabled()) log.debug("Could not get root item object for subassembly id = " + refItem.getSubassemblyId());
            }
        }
        return subItem;
    }
    /**
     * Descends from item one name segment at a time through findChildItemByName. It returns null
     * as soon as a segment is not found, or when the path is null or has no tokens.
     */
    private static IBizItem findItemByPath(IBizItem item, String path) throws ICCException {
    	if (path == null)
    	    return null;

    	// StringTokenizer drops empty tokens, so ".Part.Leaf" and "Part..Leaf" walk the same as
    	// "Part.Leaf".
    	StringTokenizer token = new StringTokenizer(path, ".");
    	if (token.countTokens() == 0)
    	    return null;

    	IBizItem tempItem = item;
    	while (token.hasMoreTokens()) {
    	    String itemName = token.nextToken();
    	    tempItem = (IBizItem)tempItem.findChildItemByName(itemName);
    	    if (tempItem == null)
    	        return null;

    	    int type = tempItem.getItemType().intValue();
    	    // these item types are resolved through their subassembly
    	    if (type == 6 || type == 7 ||
    	            type == 5) {
    	        if (tempItem.getSubassemblyId() == null)
    	            return null;

    	        tempItem = getSubassemblyItem(tempItem);
    	    }
    	}
    	return tempItem;

    }
    /**
     * Static caches shared by every call and never cleared in this class: items by id, root items
     * by version id, subassembly items by subassembly id, and properties by id.
     */
    private static HashMap m_itemMap = new HashMap();
    private static HashMap m_rootItemMap = new HashMap();
    private static HashMap m_subassemblyMap = new HashMap();
    private static HashMap m_propertyMap = new HashMap();
}
