/*
 * Handles one request against a grid worksheet whose rows are items and whose columns are
 * properties, each with a SequenceNumber. execute resolves the worksheet key, reads rows and
 * columns, and erases any that point at deleted items or properties. It then runs at most one
 * action chosen by request parameters and reads rows and columns again, so the page shows that
 * action's effect. buildDataForWorksheet then gathers properties, items, name paths, cell values
 * and per-version property scope as request attributes before callJSP. Instance fields carry state
 * between these steps: the loaded lists, the scope map, the collected root items and the entity
 * key copied for row creation.
 */
package com.selnolia.reference.apps.visualModeler;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizVersion;
import com.selnolia.api.apps.visualModeler.IPresItem;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.IDsUpdate;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.dataservices.UpdateHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.GridSheetBean;
import com.selnolia.bean.simple.GridSheetColumnBean;
import com.selnolia.bean.simple.GridSheetColumnListBean;
import com.selnolia.bean.simple.GridSheetRowBean;
import com.selnolia.bean.simple.GridSheetRowListBean;
import com.selnolia.bean.simple.IRdGridSheetRow;
import com.selnolia.bean.simple.IRdProperty;
import com.selnolia.bean.simple.ItemsBean;
import com.selnolia.bean.simple.ItemsListBean;
import com.selnolia.bean.simple.PropertyBean;
import com.selnolia.bean.simple.PropertyListBean;
import com.selnolia.bean.simple.PropertyValueBean;
import com.selnolia.bean.simple.PropertyValueListBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The fields below are written while execute runs and read by later helper calls, so a helper that
 * reads one assumes the step that fills it has already run.
 */
@SuppressWarnings("all")
public class ModelGridPropertiesController extends ForwardController {

	private static final Logger log = LogManager.getLogger(ModelGridPropertiesController.class);

	/**
	 * Entity id copied from the entityId parameter just before createRow or createRowForOC runs;
	 * both use it to load the item that name paths are resolved against. It stays 0 until one of
	 * those commands is handled.
	 */
	Long nEntityId_replica = new Long("0");

	/**
	 * Columns of the current worksheet as last read by execute; cleanup and buildDataForWorksheet
	 * receive it as an argument.
	 */
	GridSheetColumnListBean columnList = null;

	/**
	 * Rows of the current worksheet; getGrdSheetRows assigns this field and also returns it, so
	 * the return value and the field are the same object.
	 */
	com.selnolia.bean.simple.GridSheetRowListBean gridBean = null;

	/**
	 * Maps a version key string to that version's properties in scope. buildDataForWorksheet
	 * stores the entity's own version first, then getPropertiesInScope adds each other version
	 * once, skipping keys already present.
	 */
	HashMap hmPropInScope = new HashMap();

	/**
	 * Root items (ParentKey -1) of the versions that own the worksheet's row items;
	 * buildDataforPropinScope appends to it and getPropertiesInScope walks it.
	 */
	ArrayList arrModelItems = new ArrayList();

	@Override
	public void execute() throws ControllerException, ICCException, IOException {

		
		// Stays 0 when no usable key arrives, and 0 makes execute skip buildDataForWorksheet.
		Long wsKey = new Long("0");
		

		String worksheetKey = null;

		String worksheetName = null;

		String attrWorksheetKey = (String) request.getAttribute("WorksheetKey");

		String paramWorksheetKey = request.getParameter("WorksheetKey");

		String attrGridSheetKey = (String) request.getAttribute("GridSheetKey");

		// A WorksheetKey attribute wins over the WorksheetKey parameter, which wins over the
		// GridSheetKey attribute; with the attribute null and the parameter "42", the key is 42.
		if (attrWorksheetKey != null) {
			worksheetKey = attrWorksheetKey;
		} else {
			worksheetKey = paramWorksheetKey != null ? paramWorksheetKey : attrGridSheetKey;
		}

		// The literal text "null" is treated like a missing key. Any other non-numeric text makes
		// new Long throw NumberFormatException, which leaves execute.
		if (worksheetKey != null && !(worksheetKey.equals("")) && !(worksheetKey.equals("null"))) {
			
			wsKey = new Long(worksheetKey);
			

		}
		

		gridBean = getGrdSheetRows(wsKey);

		columnList = getGridSheetColumns(wsKey);

		// These counts are taken before cleanup and the command, and commandHandler passes them on
		// as the highest sequence numbers in use, so new rows and columns are numbered from
		// count+1.
		int numOfRows = gridBean.getCount();

		int numOfColumns = columnList.getCount();

		// Cleanup gets the freshly read lists only so it has a row bean and a column bean to build
		// its erase statements from.
		cleanupRowsAndColumns(wsKey, gridBean, columnList);

		commandHandler(wsKey, numOfRows, numOfColumns);

		// Read again after the command so that added, deleted or renumbered rows and columns reach
		// the attributes below in their new order.
		gridBean = getGrdSheetRows(wsKey);

		columnList = getGridSheetColumns(wsKey);

		// Cell values, names and scope data are built only for a real worksheet; with key 0 the
		// page gets just the two lists.
		if (!(wsKey.equals(new Long(0)))) {

			buildDataForWorksheet(wsKey, gridBean, columnList);
		}

		request.setAttribute("gridColumns", columnList);

		request.setAttribute("gridRecords", gridBean);

		request.setAttribute("WorksheetKey", worksheetKey);

		request.setAttribute("WorksheetName", worksheetName);

		callJSP();

	}

	/**
	 * Reads the worksheet's rows sorted on SequenceNumber and leaves their paths untouched, unlike
	 * getGridSheetRows. A DataServicesException is logged and the bean is returned as restored so
	 * far. If the bean cannot be created, the method returns whatever the field held before.
	 */
	public GridSheetRowListBean getGrdSheetRows(Long wsKey) throws ICCException {

		try {
			DataContext dc = new DataContext();

			gridBean = (GridSheetRowListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetRowListBean");
			gridBean.addSort("SequenceNumber", true);

			IDsQuery query = QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS, wsKey);

			dc.setMaxResults(-1);

			gridBean.restore(dc, query);

		} catch (DataServicesException e) {

			log.debug("No rows returned");

		} catch (com.selnolia.api.objmgr.ObjMgrException e) {

		}

		return gridBean;
	}

	/**
	 * The lookups run in a fixed order. findProperties and findItems publish the column properties
	 * and row items; findItems also fills arrModelItems and returns the key-to-name map that
	 * convertIdPathtoNamePath needs. findPropertyValues then publishes the cell values. Without an
	 * entity item, modelId stays 0, lists stays empty, and versionKey and propertiesInScope stay
	 * null.
	 */
	public void buildDataForWorksheet(Long wsKey, GridSheetRowListBean gridBean, GridSheetColumnListBean columnList) throws ICCException {

		Long versionKey = null;

		ArrayList propertiesInScope = null;

		ArrayList lists = new ArrayList();

		Long modelId = new Long(0);

		String entityId = request.getParameter("entityId");
		

		findProperties(wsKey, columnList);

		HashMap hmItemPath = findItems(wsKey, gridBean);

		convertIdPathtoNamePath(gridBean, hmItemPath);

		findPropertyValues(wsKey);

		IBizItem iBI = null;
		

		// The entity comes only from the entityId parameter; a non-numeric value throws from
		// getItem.
		iBI = getItem(entityId);

		if (iBI != null) {

			try {

				// Model id, version key, lists and scope all come from the entity's version. If
				// this lookup fails none of them is set, though getPropertiesInScope below still
				// runs.
				IBizVersion ver = (IBizVersion) OMWrapper.getObject(IBizVersion.class, iBI.getVersionId());

				modelId = ver.getModelID();

				versionKey = ver.getId();

				lists = iBI.getListsInScope();

				propertiesInScope = iBI.getPropertiesInScope(false);

				// Because the entity's own version is stored first, getPropertiesInScope skips it
				// and loads only the versions of other row items.
				hmPropInScope.put(versionKey.toString(), propertiesInScope);
				
				

			} catch (ObjMgrException e) {

				log.debug("Not a valid bizItem");

			}

			// Relies on arrModelItems, which findItems filled above through
			// buildDataforPropinScope.
			getPropertiesInScope();

		}

		request.setAttribute("entityId", entityId);

		request.setAttribute("modelId", modelId);

		request.setAttribute("arrLists", lists);

		request.setAttribute("propertiesInScope", propertiesInScope);

		request.setAttribute("hmPropInScope", hmPropInScope);

		request.setAttribute("versionKey", versionKey);

	}

	/**
	 * For each collected root item whose version has no entry yet, loads that item and stores its
	 * properties in scope under the version key. If the item cannot be loaded nothing is stored,
	 * so a later root item of the same version can still fill the entry.
	 */
	public void getPropertiesInScope() throws ICCException {

		
		ArrayList propertiesinScope = null;

		ItemsBean iBean = null;

		for (int counter = 0; counter < arrModelItems.size(); counter++) {

			iBean = (ItemsBean) arrModelItems.get(counter);

			String ver = iBean.getVersionKey().toString();

			if (!hmPropInScope.containsKey(ver)) {

				IBizItem iBI = null;

				iBI = getItem(iBean.getItemKey().toString());

				if (iBI != null) {

					propertiesinScope = iBI.getPropertiesInScope(false);

					hmPropInScope.put(ver, propertiesinScope);

				}

			}

		}

	}

	/**
	 * Returns null for a null id, or when the object manager cannot produce the item. A
	 * non-numeric id throws NumberFormatException, because parsing happens before the try.
	 */
	public IBizItem getItem(String entityId) {

		Long nEntityId = null;

		IBizItem iBizItem = null;

		if (entityId != null) {

			nEntityId = new Long(entityId);

			try {

				iBizItem = (IBizItem) OMWrapper.getObject(IBizItem.class, nEntityId);

			} catch (ObjMgrException e) {

				if (log.isDebugEnabled()) {
					log.debug("Not a valid item id =" + nEntityId);
				}

			}

		}

		return iBizItem;

	}

	/**
	 * Loads every item referenced by a row of the worksheet with one sub-query, then lists them in
	 * row order as request attribute arrItem. Rows whose item is not returned are left out, and an
	 * item used by two rows appears twice. The returned map of item key to item name keeps
	 * whatever was filled even when a later step fails.
	 */
	@SuppressWarnings("all")
	public HashMap findItems(Long wsKey, GridSheetRowListBean gridBean) throws ICCException {

		HashMap hmItemPath = new HashMap();

		HashMap hmItemObj = new HashMap();

		ArrayList arrItems = new ArrayList();

		ArrayList arrItemKey = new ArrayList();

		

		try {
			DataContext dc = new DataContext();

			ItemsListBean itemsListBean = (ItemsListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemsListBean");

			IDsQuery qryItems = QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS, wsKey);

			IDsQuery itemsQuery = QueryHelper.newSubQuery("ItemKey", "GridSheetRow", "ItemKey", qryItems);

			dc.setMaxResults(-1);

			itemsListBean.restore(dc, itemsQuery);

			ListIterator lIterRowBean = itemsListBean.getIterator();

			while (lIterRowBean.hasNext()) {

				ItemsBean itemBean = (ItemsBean) lIterRowBean.next();

				// Map item key and the item
				// name
				hmItemPath.put(itemBean.getItemKey(), itemBean.getItemName());

				// Map item key and the item
				// Object.
				hmItemObj.put(itemBean.getItemKey(), itemBean);

				arrItemKey.add(itemBean.getItemKey());

			}

			// Walking the rows rather than the query result keeps arrItem in grid order instead of
			// the order the store returned the items.
			Iterator rowItr = gridBean.getIterator();

			while (rowItr.hasNext()) {

				GridSheetRowBean rownBean = (GridSheetRowBean) rowItr.next();

				if (hmItemObj.containsKey(rownBean.getItemKey())) {

					
					ItemsBean iBean = (ItemsBean) hmItemObj.get(rownBean.getItemKey());

					arrItems.add(iBean);

				}

			}

			/* Collect the root items of the rows' versions */
			if (!arrItemKey.isEmpty()) {

				// Skipped for a sheet without items, so the version sub-query never runs with an
				// empty key list.
				buildDataforPropinScope(arrItemKey);

			}

		} catch (ObjMgrException e) {

			log.debug("Not a valid object");

		}

		catch (DataServicesException e) {

			log.debug("No rows returned");

		}

		// Set outside the try so the page gets a list, possibly empty or partial, even after a
		// failure.
		request.setAttribute("arrItem", arrItems);

		return hmItemPath;
	}

	/**
	 * Finds the root items (ParentKey "-1") of every version that holds one of the given items. It
	 * selects VersionKey from Items for those item keys and joins that with the parent condition.
	 * Results are appended to arrModelItems, so repeated calls add to the list rather than replace
	 * it.
	 */
	public void buildDataforPropinScope(ArrayList arrItemKey) {

		try {

			DataContext dc = new DataContext();

			ItemsListBean itemsListBean = (ItemsListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemsListBean");

			IDsQuery itemQuery = QueryHelper.newWhereClause("ItemKey", DsQueryOperators.EQUALS, arrItemKey);

			IDsQuery versionQuery = QueryHelper.newSubQuery("VersionKey", "Items", "VersionKey", itemQuery);

			IDsQuery itemQuery2 = QueryHelper.newWhereClause("ParentKey", DsQueryOperators.EQUALS, "-1");

			IDsQuery joinQuery = QueryHelper.joinWhereClauses(itemQuery2, DsQueryOperators.AND, versionQuery);

			dc.setMaxResults(-1);

			itemsListBean.restore(dc, joinQuery);

			ListIterator lIter = itemsListBean.getIterator();

			while (lIter.hasNext()) {

				ItemsBean bean = (ItemsBean) lIter.next();

				arrModelItems.add(bean);

			}

		} catch (ObjMgrException e) {

			log.debug("Not a valid object");

		} catch (DataServicesException e) {

			log.debug("No rows returned");

		}

	}

	/**
	 * Works like findItems, but for columns. One sub-query loads the properties attached to the
	 * worksheet, then arrProperty lists them in column order. Columns whose property was not
	 * returned are skipped, and a property used by two columns appears twice. Failures are
	 * printed, and the list gathered so far is still published.
	 */
	public void findProperties(Long wsKey, GridSheetColumnListBean columnList) throws ICCException {

		ArrayList arrProp = new ArrayList();

		HashMap hmPropObj = new HashMap();

		try {

			DataContext dc = new DataContext();

			PropertyListBean propertyListBean = (PropertyListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyListBean");

			IDsQuery qry = QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS, wsKey);

			IDsQuery propQuery = QueryHelper.newSubQuery("PropertyKey", "GridSheetColumn", "PropertyKey", qry);

			dc.setMaxResults(-1);

			propertyListBean.restore(dc, propQuery);

			ListIterator lIterColBean = propertyListBean.getIterator();

			while (lIterColBean.hasNext()) {

				PropertyBean propBean = (PropertyBean) lIterColBean.next();

				hmPropObj.put(propBean.getPropertyKey(), propBean);
			}

			Iterator colitr = columnList.getIterator();

			while (colitr.hasNext()) {

				GridSheetColumnBean columnBean = (GridSheetColumnBean) colitr.next();

				if (hmPropObj.containsKey(columnBean.getPropertyKey())) {

					

					PropertyBean pBean = (PropertyBean) hmPropObj.get(columnBean.getPropertyKey());

					arrProp.add(pBean);

				}

			}

		} catch (ObjMgrException e) {
			e.printStackTrace();
		} catch (DataServicesException e) {

			e.printStackTrace();
		}

		request.setAttribute("arrProperty", arrProp);

	}

	/**
	 * Loads the values whose item is on some row of the worksheet and whose property is on some
	 * column, using two sub-queries on the same worksheet filter. Each value is keyed as itemKey +
	 * "." + propertyKey, so item 105 with property 7 becomes "105.7". When two values share that
	 * pair, the one read last wins.
	 */
	public void findPropertyValues(Long wsKey) throws ICCException {

		HashMap hmPropVal = new HashMap();

		try {

			DataContext dc = new DataContext();

			PropertyValueListBean propValueListBean = (PropertyValueListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyValueListBean");

			IDsQuery innerQry = QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS, wsKey);

			IDsQuery propSubQuery = QueryHelper.newSubQuery("PropertyKey", "GridSheetColumn", "PropertyKey", innerQry);

			IDsQuery itemValuesQuery = QueryHelper.newSubQuery("ItemKey", "GridSheetRow", "ItemKey", innerQry);

			IDsQuery propValuesQuery = QueryHelper.joinWhereClauses(itemValuesQuery, DsQueryOperators.AND, propSubQuery);

			dc.setMaxResults(-1);

			propValueListBean.restore(dc, propValuesQuery);

			ListIterator iterPropValues = propValueListBean.getIterator();

			PropertyValueBean presPropVal = null;

			while (iterPropValues.hasNext()) {

				presPropVal = (PropertyValueBean) iterPropValues.next();

				hmPropVal.put(presPropVal.getItemKey() + "." + presPropVal.getPropertyKey(), presPropVal);

			}

		} catch (ObjMgrException e) {

			log.debug("Not a valid proprty value");

		}

		catch (DataServicesException e) {

			log.debug("No rows Selected");

		}

		request.setAttribute("propValueListBean", hmPropVal);

	}

	/**
	 * The entity id defaults to 0 when absent and throws NumberFormatException when not numeric.
	 * numOfRows and numOfColumns are passed on as the last sequence numbers in use. A new-property
	 * request without a locationId falls through to the normal command dispatch.
	 */
	public void commandHandler(Long wsKey, int numOfRows, int numOfColumns) throws ICCException {

		String temp = request.getParameter("command");

		String fromPage = request.getParameter("fromPage");

		String entityId = request.getParameter("entityId");

		Long nEntityId = new Long("0");

		if (entityId != null) {

			nEntityId = new Long(entityId);

		}

		if (fromPage != null && fromPage.equals("newProperties")) {

			String locationId = request.getParameter("locationId");

			if (locationId != null) {
				defineNewProperty(new Long(locationId), nEntityId, wsKey, numOfColumns);
				// Blanking the command stops the dispatch below from also acting on this request
				// after the property was defined.
				temp = "";
			}

		}

		if (temp != null && temp.equals("saveWorksheet")) {

			saveWorksheetData(wsKey);

		} else if (temp != null && temp.equals("addColumn")) {

			addColumns(wsKey, numOfColumns);

		} else if (temp != null && temp.equals("deleteColumn")) {

			// The command variable is reused for the key parameter; a missing key makes the
			// command do nothing.
			temp = request.getParameter("columnKey");

			if (temp != null) {
				deleteColumn(wsKey, new Long(temp));
			}

		} else if (temp != null && temp.equals("createRow")) {

			// createRow and createRowForOC read the entity from this field rather than from the
			// request, so it must be set before they run.
			nEntityId_replica = nEntityId;

			createRow(wsKey, numOfRows);

		} else if (temp != null && temp.equals("OptionItemAdd")) {

			nEntityId_replica = nEntityId;

			createRowForOC(wsKey, numOfRows);

		} else if (temp != null && temp.equals("deleteRow")) {
			temp = request.getParameter("rowKey");
			if (temp != null) {

				deleteRow(wsKey, new Long(temp));
			}

		} else if (temp != null && temp.equals("rowUIChange")) {
			temp = request.getParameter("rowKey");
			if (temp != null) {
				repositionRow(new Long(temp), wsKey);
			}

		} else if (temp != null && temp.equals("columnUIChange")) {
			temp = request.getParameter("columnKey");
			if (temp != null) {
				repositionColumn(new Long(temp), wsKey);
			}

		}

	}

	/**
	 * Unlike getGrdSheetRows, this reader also writes. When an entityId parameter or attribute is
	 * present, it turns each row's dotted name path into an id path through
	 * convertNamePathToIdPath and persists the whole list. Every exception is printed and
	 * swallowed, so the caller may get a partly converted list, or null if the bean could not be
	 * created.
	 */
	public GridSheetRowListBean getGridSheetRows(Long worksheetKey) throws ICCException {

		DataContext dc = new DataContext();

		GridSheetRowListBean wsRowListBean = null;

		try {

			wsRowListBean = (GridSheetRowListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetRowListBean");

			IDsQuery query = QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS, worksheetKey);

			wsRowListBean.addSort("SequenceNumber", true);

			dc.setMaxResults(-1);

			wsRowListBean.restore(dc, query);

			// The parameter takes precedence over an attribute of the same name.
			String entityId = request.getParameter("entityId");

			if (entityId == null) {

				entityId = (String) request.getAttribute("entityId");

			}

			if (entityId != null) {

				Iterator itrRow = wsRowListBean.getIterator();

				while (itrRow.hasNext()) {

					GridSheetRowBean rowBean = (GridSheetRowBean) itrRow.next();

					Long temp = rowBean.getItemKey();

					IBizItem item = null;

					if (entityId != null) {

						item = (IBizItem) OMWrapper.getObject(IBizItem.class, new Long(entityId));

					}

					String pth = rowBean.getItemPath();

					String md_name = "";

					// Only name paths are converted; a path starting with "." is already an id
					// path and stays as it is, while the text "[object Object]" is cleared to an
					// empty path.
					if (pth != null && !pth.isEmpty() && !pth.equals("[object Object]") && !pth.startsWith(".")) {

						String idpath = convertNamePathToIdPath(item, pth);

						rowBean.setItemPath(idpath);

					} else if (pth != null && !pth.isEmpty() && pth.equals("[object Object]")) {

						rowBean.setItemPath("");

					}
				}

				wsRowListBean.persist(dc);

			}

		} catch (Exception e) {

			e.printStackTrace();

		}

		return wsRowListBean;

	}

	/**
	 * Reads the worksheet's columns sorted on SequenceNumber. Every exception is swallowed, so a
	 * failure yields an empty or partly read list, or null if the bean could not be created.
	 */
	public GridSheetColumnListBean getGridSheetColumns(Long worksheetKey) throws ICCException {

		GridSheetColumnListBean wsColListBean = null;

		try {

			DataContext dc = new DataContext();

			wsColListBean = (GridSheetColumnListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetColumnListBean");

			IDsQuery query = QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS, worksheetKey);

			wsColListBean.addSort("SequenceNumber", true);

			dc.setMaxResults(-1);

			wsColListBean.restore(dc, query);

		} catch (Exception e) {

		}

		return wsColListBean;

	}

	/**
	 * Writes the submitted grid back as property values. Cells arrive as parameters
	 * data_<row>_<col>, counted from 1 in the sorted row and column order, so data_2_3 is the
	 * third column of the second row. For each cell, an existing value is updated, cleared or
	 * erased, or a new one is inserted. Special properties are then copied onto the item.
	 */
	public void saveWorksheetData(Long wsKey) throws ICCException {

		DataContext dc = new DataContext();

		GridSheetBean shtBean = (GridSheetBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetBean");

		IDsQuery query = QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS, wsKey);

		shtBean.restore(dc, query);

		// getGridSheetRows may also convert and persist row paths here when an entityId is
		// present.
		GridSheetRowListBean rlb = getGridSheetRows(wsKey);

		GridSheetColumnListBean clb = getGridSheetColumns(wsKey);

		GridSheetRowBean rb = null;

		GridSheetColumnBean cb = null;

		int totRows = rlb.getCount();

		int totCols = clb.getCount();

		int rownum = 0;

		Iterator itrRow = rlb.getIterator();

		while (itrRow.hasNext()) {

			// Counted before the item lookup, so a row whose item cannot be loaded still uses up
			// its number and later rows keep matching their form fields.
			rownum++;

			rb = (GridSheetRowBean) itrRow.next();

			IBizItem itemBiz = null;

			try {

				itemBiz = (IBizItem) OMWrapper.getObject(IBizItem.class, rb.getItemKey());

			} catch (ObjMgrException e) {

				continue;

			}

			Iterator itrCol = clb.getIterator();

			int colnum = 0;

			while (itrCol.hasNext()) {

				// Incremented before any skip below for the same reason, keeping column numbers
				// aligned with the form.
				colnum++;

				cb = (GridSheetColumnBean) itrCol.next();
				String temp = request.getParameter("data_" + new Long(rownum).toString() + "_" + new Long(colnum).toString());
				if (temp == null)
					temp = "";
				// A column without a RemoveAttachment setting acts as "Y", so an empty cell
				// deletes the stored value.
				String removeAttachment = cb.getRemoveAttachment();
				if (removeAttachment == null)
					removeAttachment = "Y";

				try {

					PropertyValueBean aPropVal = (PropertyValueBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyValueBean");

					query = QueryHelper.newWhereClause("PropertyKey", DsQueryOperators.EQUALS, cb.getPropertyKey());

					query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ItemKey", DsQueryOperators.EQUALS, rb.getItemKey());

					IBizProperty p1 = null;

					try {

						p1 = (IBizProperty) OMWrapper.getObject(IBizProperty.class, cb.getPropertyKey());

					} catch (ObjMgrException e) {

						/* Could not retrieve bizproperty */

						continue;

					}

					// Values of type 3 are parsed as dates. Non-empty text that is not a formula
					// is read with the locale's four-digit-year pattern and stored as milliseconds
					// since the epoch. Upper-case Y and D are lowered because SimpleDateFormat
					// reads them as week year and day in year. Text that does not parse becomes
					// empty, which then clears the cell like blank input.
					int curPropType = p1.getType().intValue();

					if (curPropType == 3 && temp != null && temp.length() > 0 && !temp.startsWith("=")) {

						String datePattern = SelnoliaI18N.getFourDigitYearLocaleDatePattern();

						Locale currLocale = SelnoliaI18N.getSelnoliaLocale();

						datePattern = datePattern.replaceAll("Y", "y");

						datePattern = datePattern.replaceAll("D", "d");

						SimpleDateFormat df = new SimpleDateFormat(datePattern, currLocale);

						try {
							Date dt = df.parse(temp);
							temp = java.lang.Long.toString(dt.getTime());

						} catch (ParseException e) {

							temp = "";

						}

					}

					try {

						// A NoDataFoundException from this restore sends the cell to the insert
						// path below.
						aPropVal.restore(new DataContext(), query);

						// A leading "=" after trimming marks a formula: the flag is set and the
						// "=" removed, so "=A1+2" is stored as "A1+2" with IsFormula Y.
						if (!(temp.equals("")) && temp.trim().startsWith("=")) {

							aPropVal.setIsFormula("Y");

							temp = temp.trim().substring(1, temp.trim().length());

						} else {

							aPropVal.setIsFormula("N");

						}

						// Blank input with RemoveAttachment Y erases the stored value; with any
						// other setting, the blank string is saved as the value.
						if (temp.equals("") && removeAttachment.equals("Y")) {

							aPropVal.erase();

							aPropVal.persist(dc);

							continue;

						}

						// Localizable properties keep the text as the localized default value; all
						// others keep it as the plain value.
						Boolean localize = p1.getLocalizable();
						if (localize != null && localize == true) {
							aPropVal.setLocalizable(new Boolean(true));
							aPropVal.setLocalizedDefaultValue(temp);

						} else {
							aPropVal.setLocalizable(new Boolean(false));
							aPropVal.setValue(temp);

						}
						aPropVal.persist(dc);

						// After saving, the value is wrapped so checkSpecialProps can copy it onto
						// the item when the property is one of the special ones.
						IBizPropValue pv = (IBizPropValue) OMWrapper.getObject(IBizPropValue.class);
						pv.setPropertyValueBean(aPropVal);
						checkSpecialProps(pv, itemBiz);

					} catch (NoDataFoundException e) {

						// No stored value and blank input with RemoveAttachment Y: nothing is
						// inserted.
						if (temp.equals("") && removeAttachment.equals("Y")) {

							continue;

						}

						/*
						 * Restore failed so insert new record into
						 * property_values
						 */

						aPropVal = (PropertyValueBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyValueBean");

						aPropVal.setPropertyKey(cb.getPropertyKey());

						aPropVal.setItemKey(rb.getItemKey());

						// A new value takes its version from the row's item.
						aPropVal.setVersionKey(itemBiz.getVersionId());

						Boolean localize = p1.getLocalizable();
						aPropVal.setLocalizable(localize);

						if (temp.trim().startsWith("=")) {

							aPropVal.setIsFormula("Y");

							temp = temp.trim().substring(1, temp.trim().length());

						} else {

							aPropVal.setIsFormula("N");

						}

						if (localize != null && localize == true) {
							aPropVal.setLocalizable(new Boolean(true));
							aPropVal.setLocalizedDefaultValue(temp);

						} else {
							aPropVal.setLocalizable(new Boolean(false));
							aPropVal.setValue(temp);

						}

						aPropVal.persist(dc);

						IBizPropValue pv = (IBizPropValue) OMWrapper.getObject(IBizPropValue.class);
						pv.setPropertyValueBean(aPropVal);
						checkSpecialProps(pv, itemBiz);

					}

				} catch (Exception e) {

					// Any failure, including a failed insert, is printed and the loop moves on to
					// the next column.
					e.printStackTrace();
				}

			}

		}

	}

	/* Copies special property values (description, SKU, start/end date) into the item bean */
	private void checkSpecialProps(IBizPropValue pv, IBizItem curItem) {
		// Nothing happens unless the item was loaded. Date values are milliseconds held as text,
		// as saveWorksheetData stores date cells, and they become Timestamps. The item bean is
		// persisted once, after whichever field was set.
		String propname = pv.getPropertyName();
		if ((propname.equals("_description") || propname.equals("_sku") || propname.equals("_startdate") || propname.equals("_enddate")) && curItem != null) {
			try {
				if (propname.equals("_description"))
					((com.selnolia.bean.simple.ItemsBean) curItem.getItemBean()).setItemDescription(pv.getVal());
				else if (propname.equals("_sku"))
					((com.selnolia.bean.simple.ItemsBean) curItem.getItemBean()).setSKU(pv.getVal());
				else if (propname.equals("_startdate")) {
					// Text that is not a number throws here; the catch prints it and the item is
					// not persisted.
					Long lTime = new Long(pv.getVal());
					long l = lTime.longValue();
					long time = l;
					((com.selnolia.bean.simple.ItemsBean) curItem.getItemBean()).setStartDate(new Timestamp(time));
				} else if (propname.equals("_enddate")) {
					Long lTime = new Long(pv.getVal());
					long l = lTime.longValue();
					long time = l;
					((com.selnolia.bean.simple.ItemsBean) curItem.getItemBean()).setEndDate(new Timestamp(time));
				}
				((com.selnolia.bean.simple.ItemsBean) curItem.getItemBean()).persist(new com.selnolia.api.dataservices.DataContext());

			} catch (Exception ex) {
				ex.printStackTrace();

			}

		}

	}

	/**
	 * Deletes the worksheet's rows whose item no longer exists and the
	 * worksheet's columns whose property no longer exists, including
	 * placeholder keys of Integer.MIN_VALUE.
	 * 
	 * @param wsKey
	 * @throws ICCException
	 */
	public void cleanupRowsAndColumns(Long wsKey, GridSheetRowListBean rlb, GridSheetColumnListBean clb) throws ICCException {

		try {

			// A GE test against Integer.MIN_VALUE accepts every key in int range, so the NOT IN
			// sub-query covers the existing items, and the joined query selects this sheet's rows
			// whose item is no longer in Items.
			IDsQuery itemQuery1 = QueryHelper.newWhereClause("ItemKey", DsQueryOperators.GE, new Integer(Integer.MIN_VALUE));

			IDsQuery itemQuery2 = QueryHelper.newNotInSubQuery("ItemKey", "Items", "ItemKey", itemQuery1, true);

			IDsQuery itemQuery3 = QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS, wsKey);

			IDsQuery itemQuery4 = QueryHelper.joinWhereClauses(itemQuery3, DsQueryOperators.AND, itemQuery2);

			Iterator itrRow = rlb.getIterator();

			// An erase is issued only when at least one row was loaded. That first row bean is
			// handed to newErase, while the query above decides which rows are removed.
			if (itrRow.hasNext()) {

				GridSheetRowBean rowBean = (GridSheetRowBean) itrRow.next();

				IDsUpdate updateRowQuery = UpdateHelper.newErase(rowBean, itemQuery4);

				updateRowQuery.persist();

			}

		} catch (DataServicesException e) {

			log.debug("No rows deleted in Grid_Sheet_Rows table");

		}

		try {

			// Same pattern for columns whose property no longer exists in Property.
			IDsQuery query1 = QueryHelper.newWhereClause("PropertyKey", DsQueryOperators.GE, new Integer(Integer.MIN_VALUE));

			IDsQuery query2 = QueryHelper.newNotInSubQuery("PropertyKey", "Property", "PropertyKey", query1, true);

			IDsQuery query3 = QueryHelper.newWhereClause("GridSheetKey", DsQueryOperators.EQUALS, wsKey);

			IDsQuery query4 = QueryHelper.joinWhereClauses(query3, DsQueryOperators.AND, query2);

			Iterator itrCol = clb.getIterator();

			if (itrCol.hasNext()) {

				GridSheetColumnBean cBean = (GridSheetColumnBean) itrCol.next();

				IDsUpdate updateQuery = UpdateHelper.newErase(cBean, query4);

				updateQuery.persist();

			}

		} catch (DataServicesException e) {

			log.debug("No rows deleted in Grid_Sheet_Columns table");

		}

	}

	/**
	 * Adds one column per non-empty key in the propsList parameter, numbered after colCount, so
	 * with 4 columns and two selections the new ones get 5 and 6. With no defaultColumnWidth, or
	 * 0, each column's width is its property name's length, for example 5 for "Color". If that
	 * property cannot be loaded, the previous column's width, or 0, is kept. Empty keys are
	 * skipped without using a number.
	 */
	public void addColumns(Long wsKey, int colCount) throws ICCException {

		DataContext dc = new DataContext();

		int index = 0;

		String[] selectedPropKeys = request.getParameterValues("propsList");

		String propKey = "";

		String defaultColumnWidthStr = request.getParameter("defaultColumnWidth");

		String mainDefaultColumnWidthStr = "";

		if (defaultColumnWidthStr == null || defaultColumnWidthStr.equals("")) {

			defaultColumnWidthStr = "0";
		}

		// Keeps the requested width so the per-property check below still sees "0" after
		// defaultColumnWidthStr has been overwritten.
		mainDefaultColumnWidthStr = defaultColumnWidthStr;

		Long defaultColumnWidth = new Long(defaultColumnWidthStr);

		while ((selectedPropKeys != null) && (index < selectedPropKeys.length)) {

			propKey = selectedPropKeys[index];

			if (propKey != null && !propKey.equals("")) {

				if (mainDefaultColumnWidthStr.equals("0")) {

					IBizProperty p1 = null;

					try {

						p1 = (IBizProperty) OMWrapper.getObject(IBizProperty.class, new Long(propKey));

						defaultColumnWidthStr = String.valueOf(p1.getName().length());

						defaultColumnWidth = new Long(defaultColumnWidthStr);

					} catch (ObjMgrException e) {

						/* Could not retrieve property name. Use default */

					}

				}

				try {

					GridSheetColumnBean shtColBean = (GridSheetColumnBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetColumnBean");

					shtColBean.setGridSheetKey(wsKey);

					shtColBean.setPropertyKey(new Long(propKey));

					colCount++;

					shtColBean.setSequenceNumber(new Long(colCount));

					shtColBean.setColumnWidth(defaultColumnWidth);

					shtColBean.setRemoveAttachment("Y");

					shtColBean.persist(dc);

				} catch (InvalidBizobjException e) {

					e.printStackTrace();
				}

			}

			index++;
		}

	}

	/**
	 * Attaches one property as the column after colCount, with its width set to the property
	 * name's length. If the property is not found, the error is printed and no column is added.
	 */
	public void addColumn(Long wsKey, int colCount, Long propKey) throws ICCException {

		IBizProperty p1 = null;

		try {

			p1 = (IBizProperty) OMWrapper.getObject(IBizProperty.class, propKey);

			String defaultColumnWidthStr = String.valueOf(p1.getName().length());

			try {

				DataContext dc = new DataContext();

				GridSheetColumnBean shtColBean = (GridSheetColumnBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetColumnBean");

				shtColBean.setGridSheetKey(wsKey);

				shtColBean.setPropertyKey(propKey);

				shtColBean.setSequenceNumber(new Long(colCount + 1));

				shtColBean.setColumnWidth(new Long(defaultColumnWidthStr));

				shtColBean.setRemoveAttachment("Y");

				shtColBean.persist(dc);

			} catch (InvalidBizobjException e) {

				e.printStackTrace();
			}

		} catch (NoDataFoundException ndfe) {
			ndfe.printStackTrace();
		}

	}

	/**
	 * Erases the column by its own key, then renumbers the remaining columns 1..n, so deleting the
	 * second of four leaves 1, 2, 3.
	 */
	public void deleteColumn(Long wsKey, Long colKey) throws ICCException {

		try {

			DataContext dc = new DataContext();

			GridSheetColumnListBean shtColListBean = (GridSheetColumnListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetColumnListBean");

			IDsQuery query = QueryHelper.newWhereClause("GridSheetColumnKey", DsQueryOperators.EQUALS, colKey);

			shtColListBean.restore(dc, query);

			shtColListBean.erase();

			shtColListBean.persist(dc);

			reorderingColumns(wsKey);

		} catch (InvalidBizobjException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Adds a row for each non-empty itemKey_<i>, with i from 0 to selItemCount-1; selItemCount
	 * must be numeric or Integer.parseInt throws. Indices are walked from highest to lowest, so
	 * with 3 existing rows and two selections, itemKey_1 gets 4 and itemKey_0 gets 5. Items
	 * already on the sheet are not checked and can be added again.
	 */
	public void createRow(Long wsKey, int rowCount) throws ICCException {

		String selectedItemCountStr = request.getParameter("selItemCount");

		int selectedItemCount = Integer.parseInt(selectedItemCountStr);

		String itemKey = "";

		for (int index = selectedItemCount - 1; index >= 0; index--) {

			itemKey = request.getParameter("itemKey_" + index);

			if (itemKey != null && !itemKey.equals("")) {

				try {

					DataContext dc = new DataContext();

					GridSheetRowBean shtRowBean = (GridSheetRowBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetRowBean");

					shtRowBean.setGridSheetKey(wsKey);

					shtRowBean.setItemKey(Long.valueOf(itemKey));

					// From here on, the itemKey variable holds the row's itemPath_<i> parameter.
					itemKey = request.getParameter("itemPath_" + index);

					String pth = itemKey;

					IBizItem item = null;

					if (nEntityId_replica != null) {

						item = (IBizItem) OMWrapper.getObject(IBizItem.class, nEntityId_replica);

					}

					// Name paths become id paths resolved against the entity item, and "[object
					// Object]" becomes empty. A null, empty or already id-style path is stored
					// unchanged.
					if (pth != null && !pth.isEmpty() && !pth.equals("[object Object]") && !pth.startsWith(".")) {

						String idpath = convertNamePathToIdPath(item, pth);

						shtRowBean.setItemPath(idpath);

					} else if (pth != null && !pth.isEmpty() && pth.equals("[object Object]")) {

						shtRowBean.setItemPath("");

					} else {

						shtRowBean.setItemPath(itemKey);

					}

					rowCount++;

					shtRowBean.setSequenceNumber(new Long(rowCount));

					shtRowBean.persist(dc);

				} catch (InvalidBizobjException e) {

					e.printStackTrace();
				}

			}

		}

	}

	/**
	 * Returns the item keys of the sheet's rows, or an empty list for key 0. It reads through
	 * getGridSheetRows, so when an entityId is present it also converts and persists row paths.
	 */
	public ArrayList<Long> getWorkSheetItems(Long wsKey) {

		ArrayList<Long> temList = new ArrayList<Long>();
		IRdGridSheetRow rowItemBean = null;
		GridSheetRowListBean tempBeam = null;
		if (wsKey.longValue() != 0) {
			try {
				tempBeam = getGridSheetRows(wsKey);
			} catch (ICCException e) {
				e.printStackTrace();
			}
			Iterator rowitr = tempBeam.getGridSheetRowIterator();

			while (rowitr.hasNext()) {

				rowItemBean = (IRdGridSheetRow) rowitr.next();

				temList.add(rowItemBean.getItemKey());

			}
		}
		return temList;
	}

	/**
	 * True unless both keys are non-zero and the item already sits on a row of the sheet. Rows are
	 * read again on every call, so rows persisted earlier in the same createRowForOC run count as
	 * duplicates.
	 */
	public boolean isUniqueItem(Long selKey, Long wskey) {

		boolean isUnique = true;
		if (selKey.longValue() != 0 && wskey.longValue() != 0) {

			ArrayList<Long> rItemList = getWorkSheetItems(wskey);
			if (rItemList.size() > 0) {
				for (int i = 0; i < rItemList.size(); i++) {

					if (rItemList.get(i).longValue() == selKey.longValue()) {

						isUnique = false;
						break;
					}
				}
			}
		}
		return isUnique;
	}

	/**
	 * For each selected item, loads it as a presentation item and adds one row for each child of
	 * item type 4 not already on the sheet. Each new row carries the id path of the selected
	 * parent. Numbering continues from rowCount, so with 5 rows and two new children they get 6
	 * and 7. Selections are walked from the highest index down, as in createRow.
	 */
	public void createRowForOC(Long wsKey, int rowCount) throws ICCException {

		ArrayList optionItems = new ArrayList();

		String selectedItemCountStr = request.getParameter("selItemCount");

		int selectedItemCount = Integer.parseInt(selectedItemCountStr);

		IPresItem aItem = null;

		IPresItem childItem = null;

		int index = selectedItemCount - 1;

		IBizItem item = null;

		if (nEntityId_replica != null) {

			item = (IBizItem) OMWrapper.getObject(IBizItem.class, nEntityId_replica);

		}

		for (; index >= 0; index--) {

			String itemKey = request.getParameter("itemKey_" + index);

			String itemPath = request.getParameter("itemPath_" + index);

			if (itemKey != null && !itemKey.equals("")) {

				try {

					aItem = (IPresItem) OMWrapper.getObject(IPresItem.class, new Long(itemKey));

					optionItems = aItem.getChildren();

					// The id path is computed once from the parent's name path and shared by every
					// row made for its children.
					String shtRowItemPath = convertNamePathToIdPath(item, aItem.getPath());

					for (int i = 0; i < optionItems.size(); i++) {

						childItem = (IPresItem) optionItems.get(i);

						if (childItem.getItemType().longValue() == 4) {

							Long childIds = childItem.getId().longValue();

							boolean isUnique = isUniqueItem(childIds, wsKey);

							if (isUnique) {
								DataContext dc = new DataContext();

								GridSheetRowBean shtRowBean = (GridSheetRowBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetRowBean");

								shtRowBean.setGridSheetKey(wsKey);

								shtRowBean.setItemKey(childIds);

								shtRowBean.setItemPath(shtRowItemPath);

								shtRowBean.setSequenceNumber(new Long(++rowCount));

								shtRowBean.persist(dc);
							}
						}

					}
				} catch (InvalidBizobjException e) {

					e.printStackTrace();
				}

			}

		}

	}

	/**
	 * Erases the row by its own key, then renumbers the rest 1..n so sequence numbers stay
	 * contiguous.
	 */
	public void deleteRow(Long wsKey, Long rowKey) throws ICCException {

		try {

			DataContext dc = new DataContext();

			GridSheetRowListBean shtRowListBean = (GridSheetRowListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.GridSheetRowListBean");

			IDsQuery query = QueryHelper.newWhereClause("GridSheetRowKey", DsQueryOperators.EQUALS, rowKey);

			shtRowListBean.restore(dc, query);

			shtRowListBean.erase();

			shtRowListBean.persist(dc);

			reorderingRows(wsKey);

		} catch (InvalidBizobjException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Assigns 1..n in the order getGridSheetRows returns the rows, persisting each row separately.
	 */
	public void reorderingRows(Long wsKey) throws ICCException {

		int rowNum = 0;

		DataContext dc = new DataContext();

		GridSheetRowBean shtRowBean = null;

		GridSheetRowListBean shtRowListBean = getGridSheetRows(wsKey);

		ListIterator iter1 = shtRowListBean.getIterator();
		rowNum = 0;
		shtRowBean = null;

		while (iter1.hasNext()) {

			rowNum++;

			shtRowBean = (GridSheetRowBean) iter1.next();

			shtRowBean.setSequenceNumber(new Long(rowNum));

			shtRowBean.persist(dc);
		}

	}

	/**
	 * Same renumbering as reorderingRows, applied to the sheet's columns in sorted order.
	 */
	public void reorderingColumns(Long wsKey) throws ICCException {

		DataContext dc = new DataContext();

		GridSheetColumnListBean shtColListBean = getGridSheetColumns(wsKey);

		GridSheetColumnBean shtColBean = null;

		ListIterator iter = shtColListBean.getIterator();

		int colNum = 0;

		while (iter.hasNext()) {

			colNum++;

			shtColBean = (GridSheetColumnBean) iter.next();

			shtColBean.setSequenceNumber(new Long(colNum));

			shtColBean.persist(dc);

		}

	}

	/**
	 * Creates a property under locationId from the new-property form. The name is URL-decoded as
	 * UTF-8, and the raw text is kept if decoding fails. Types "0" and "1" take newTextValue; any
	 * other type takes newListValue. A non-empty nplfcb makes the property localizable, with the
	 * value as its localized default. newPropertyType and DefineOrAttach must be present, and
	 * DefineAttach, in any letter case, also adds the property as a column after colNum.
	 */
	private void defineNewProperty(Long locationId, Long entityId, Long wsKey, int colNum) throws ICCException {

		String propertyName = null;

		String propertyType = null;

		String propertyValue = null;

		String localize = null;

		IBizProperty p = null;

		propertyName = request.getParameter("newPropertyName");

		try {

			propertyName = URLDecoder.decode(propertyName, "UTF-8");

		} catch (Exception e) {

		}

		propertyType = request.getParameter("newPropertyType");

		if (propertyType.equals("0") || propertyType.equals("1")) {

			propertyValue = request.getParameter("newTextValue");
		}

		else {
			propertyValue = request.getParameter("newListValue");
		}

		
		p = (IBizProperty) OMWrapper.getObject(IBizProperty.class);

		
		p.setName(propertyName);
		p.setType(new Long(propertyType));

		p.setParentId(locationId);
		localize = request.getParameter("nplfcb");
		if (localize != null && !localize.equals("")) {
			if (localize != null) {
				p.setLocalizable(new Boolean(true));
				p.setLocalizedDefaultValue(propertyValue);
			}

		} else {
			p.setLocalizable(new Boolean(false));
			p.setDefaultValue(propertyValue);
		}

		
		p.create();

		IRdProperty rdProp = p.getPropertyBean();

		Long propKey = rdProp.getPropertyKey();

		String defineAttach = request.getParameter("DefineOrAttach");

		if (defineAttach.equalsIgnoreCase("DefineAttach")) {

			addColumn(wsKey, colNum, propKey);

		}

		localize = null;
		
	}

	/**
	 * Moves one row; the submitted old and new positions only choose the direction. Moving down
	 * (rows 1..5, row 2 to 5): the row becomes 4, and later rows numbered below 5 drop by one, so
	 * old 3 becomes 2, old 4 becomes 3 and 5 stays. Moving up (row 4 to 2): walking backward, the
	 * row becomes 2, and earlier rows numbered 2 or more rise by one, so old 2 becomes 3 and old 3
	 * becomes 4. Equal positions change nothing.
	 */
	public void repositionRow(Long rowKey, Long worksheetKey) throws ICCException {

		Long newRowNum = new Long(request.getParameter("newRowNumber"));

		Long prevRowNum = new Long(request.getParameter("rowNumber"));

		try {

			DataContext dc = new DataContext();

			GridSheetRowListBean shtRowListBean = getGridSheetRows(worksheetKey);
			GridSheetRowBean shtRowBean = null;
			ListIterator iter = shtRowListBean.getIterator();

			boolean seqNumReplaced = false;

			// Walking forward, rows before the moved one are left alone because seqNumReplaced is
			// still false.
			if (newRowNum.compareTo(prevRowNum) > 0) {
				// New row number is greater than the old. Traverse the list in
				// sequence.
				while (iter.hasNext()) {
					shtRowBean = (GridSheetRowBean) iter.next();
					// Reduce all row numbers by one until the new row key
					// range
					if (rowKey.equals(shtRowBean.getGridSheetRowKey())) {
						prevRowNum = shtRowBean.getSequenceNumber();
						shtRowBean.setSequenceNumber(new Long(newRowNum.longValue() - 1));
						shtRowBean.persist(dc);
						seqNumReplaced = true;
					} else if (seqNumReplaced && shtRowBean.getSequenceNumber().longValue() < newRowNum.longValue()) {
						shtRowBean.setSequenceNumber(new Long(shtRowBean.getSequenceNumber().longValue() - 1));

						shtRowBean.persist(dc);
					}
				}
			} else if (newRowNum.compareTo(prevRowNum) < 0) {
				// New row number is smaller than the old. Traverse the list in
				// reverse sequence.
				// first go to the last entry
				while (iter.hasNext()) {
					// Runs the iterator to the end so the next loop can walk it backward with
					// previous().
					shtRowBean = (GridSheetRowBean) iter.next();
				}

				while (iter.hasPrevious()) {

					shtRowBean = (GridSheetRowBean) iter.previous();
					// Only increase the new row key to old row key
					// range

					if (rowKey.equals(shtRowBean.getGridSheetRowKey())) {
						prevRowNum = shtRowBean.getSequenceNumber();
						shtRowBean.setSequenceNumber(newRowNum);
						shtRowBean.persist(dc);
						seqNumReplaced = true;

					} else if (seqNumReplaced && shtRowBean.getSequenceNumber().longValue() >= newRowNum.longValue()) {

						shtRowBean.setSequenceNumber(new Long(shtRowBean.getSequenceNumber().longValue() + 1));
						shtRowBean.persist(dc);
					}
				}
			}

		} catch (InvalidBizobjException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Moves a column the same way repositionRow moves a row. It also stores the submitted width, 0
	 * when absent, and the RemoveAttachment value on the moved column.
	 */
	public void repositionColumn(Long colKey, Long worksheetKey) throws ICCException {

		Long newColNum = new Long(request.getParameter("newColNumber"));

		Long prevColNum = new Long(request.getParameter("columnNumber"));

		Long columnWidth = new Long("0");

		String columnWidthStr = request.getParameter("columnWidth");

		if (columnWidthStr != null && !columnWidthStr.equals("")) {

			columnWidth = Long.valueOf(columnWidthStr);
		}

		String removeAttachment = request.getParameter("RemoveAttachment");

		try {
			DataContext dc = new DataContext();
			GridSheetColumnListBean shtColListBean = getGridSheetColumns(worksheetKey);
			GridSheetColumnBean shtColBean = null;
			ListIterator iter = shtColListBean.getIterator();

			boolean seqNumReplaced = false;

			if (newColNum.compareTo(prevColNum) > 0) {
				// New Col number is greater than the old. Traverse the list in
				// sequence.
				while (iter.hasNext()) {
					shtColBean = (GridSheetColumnBean) iter.next();
					// Reduce all Col numbers by one until the new Col key
					// range
					if (colKey.equals(shtColBean.getGridSheetColumnKey())) {
						prevColNum = shtColBean.getSequenceNumber();
						shtColBean.setSequenceNumber(new Long(newColNum.longValue() - 1));
						shtColBean.setColumnWidth(columnWidth);
						shtColBean.setRemoveAttachment(removeAttachment);
						shtColBean.persist(dc);
						seqNumReplaced = true;
					} else if (seqNumReplaced && shtColBean.getSequenceNumber().longValue() < newColNum.longValue()) {
						shtColBean.setSequenceNumber(new Long(shtColBean.getSequenceNumber().longValue() - 1));

						shtColBean.persist(dc);
					}
				}
			} else if (newColNum.compareTo(prevColNum) < 0) {
				// New Col number is smaller than the old. Traverse the list in
				// reverse sequence.
				// first go to the last entry
				while (iter.hasNext()) {
					shtColBean = (GridSheetColumnBean) iter.next();
				}

				while (iter.hasPrevious()) {

					shtColBean = (GridSheetColumnBean) iter.previous();
					// Only increase the new Col key to old Col key
					// range

					if (colKey.equals(shtColBean.getGridSheetColumnKey())) {
						prevColNum = shtColBean.getSequenceNumber();
						shtColBean.setSequenceNumber(newColNum);
						shtColBean.setColumnWidth(columnWidth);
						shtColBean.setRemoveAttachment(removeAttachment);
						shtColBean.persist(dc);
						seqNumReplaced = true;

					} else if (seqNumReplaced && shtColBean.getSequenceNumber().longValue() >= newColNum.longValue()) {

						shtColBean.setSequenceNumber(new Long(shtColBean.getSequenceNumber().longValue() + 1));
						shtColBean.persist(dc);
					}
				}
			} else {
				// Equal positions: only the width and RemoveAttachment of the matching column
				// change, and the method returns once that column is found.
				while (iter.hasNext()) {
					shtColBean = (GridSheetColumnBean) iter.next();
					if (colKey.equals(shtColBean.getGridSheetColumnKey())) {
						shtColBean.setColumnWidth(columnWidth);
						shtColBean.setRemoveAttachment(removeAttachment);
						shtColBean.persist(dc);
						return;
					}

				}

			}
		} catch (InvalidBizobjException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Turns each row's id path into a name path for display, published as itemsNamePath and keyed
	 * by the row's item key. Only paths starting with "." are handled: ".12.34" becomes ".12.34.",
	 * splits into 12 and 34, and yields a StringBuffer such as "Root.Options." with a trailing
	 * dot. Names of unknown keys are loaded and cached in hmItemPath. Any lookup failure or
	 * non-numeric segment ends the whole loop, but rows done so far are still published.
	 */
	public void convertIdPathtoNamePath(GridSheetRowListBean gridBean, HashMap hmItemPath) throws ICCException {

		HashMap hmItemNamePath = new HashMap();

		String itemKey = null;

		try {

			if (gridBean.getCount() > 0) {

				Iterator itrRow = gridBean.getIterator();

				IBizItem pItem = null;

				while (itrRow.hasNext()) {
					IRdGridSheetRow rowBean = (IRdGridSheetRow) itrRow.next();

					// The appended dot lets the last segment end at a "." like the others; a null
					// path becomes "null." and is skipped.
					String idpath = rowBean.getItemPath() + ".";

					StringBuffer namepath = new StringBuffer();

					if (idpath.startsWith(".")) {

						int endIndex = idpath.indexOf(".", 1);

						int beginIndex = 1;

						while (endIndex != -1) {

							itemKey = idpath.substring(beginIndex, endIndex);

							if (!hmItemPath.containsKey(itemKey)) {

								pItem = (IBizItem) OMWrapper.getObject(IBizItem.class);
								pItem.load(new Long(itemKey));
								hmItemPath.put(itemKey, pItem.getItemName());

							}

							namepath = namepath.append(hmItemPath.get(itemKey) + ".");

							// When the dot just found is the last character, the last segment has
							// been read and the loop stops.
							if (idpath.length() > (endIndex + 1)) {

								beginIndex = endIndex + 1;

								endIndex = idpath.indexOf(".", beginIndex);

								continue;

							}

							endIndex = -1;

						}

						hmItemNamePath.put(rowBean.getItemKey(), namepath);

					}

				}

			}

		} catch (NoDataFoundException e) {
			if (log.isDebugEnabled()) {
				log.debug("No data found Exception. No Item Name found for item Key = " + itemKey);
			}

		} catch (ObjMgrException e) {

			log.debug("Not a valid object");

		} catch (NumberFormatException nfe) {

			// item key in the path is not numeric

		}

		request.setAttribute("itemsNamePath", hmItemNamePath);

	}

	/**
	 * Turns a dotted name path into an id path by looking up each segment from the given item, so
	 * "A.B.C" becomes "." + id of A + "." + id of B + "." + id of C. Segments that cannot be
	 * resolved are left out. Null, empty, "[object Object]" and paths already starting with "."
	 * give an empty string. item must be non-null whenever a name path is passed.
	 */
	public String convertNamePathToIdPath(IBizItem item, String p_namePath) throws ICCException {

		String idpath = new String();

		IPresItem pItem;

		String pth = p_namePath;

		if (pth != null && !pth.isEmpty() && !pth.equals("[object Object]") && !pth.startsWith(".")) {

			String pth1 = pth + ".";

			int indx = pth1.indexOf('.');

			int ii = 0;

			while (indx != -1) {

				String temp1 = pth1.substring(ii, indx);

				pItem = item.findItemByName(temp1);

				if (pItem != null) {

					idpath = idpath + "." + pItem.getId();

				} else if (ii > 0) {

					// A segment not found directly is searched among the children of its parent.
					// The parent is found by the path text from the first "." up to the dot before
					// this segment, so in "Root.Opt.Red" the lookup for Red uses ".Opt". For the
					// second segment, that text is empty.
					int tempindx1 = pth1.indexOf(".");

					int tempindx2 = pth1.indexOf(".", indx + 1);

					if (tempindx2 == -1) {

						String t1 = pth1.substring(tempindx1, ii - 1);

						IBizItem parentItem = (IBizItem) item.findItemByPath(t1);

						if (parentItem != null)
							pItem = parentItem.findChildItemByName(temp1);

					} else {

						String t1 = pth1.substring(tempindx1, ii - 1);

						IBizItem parentItem = (IBizItem) item.findItemByPath(t1);

						if (parentItem != null)
							pItem = parentItem.findChildItemByName(temp1);

					}

					if (pItem != null) {

						idpath = idpath + "." + pItem.getId();

					}

				}

				// Advance past the dot; the appended trailing dot ends the loop after the last
				// segment.
				ii = indx + 1;

				indx = pth1.indexOf('.', ii);

			}

		}

		return idpath;
	}

}
