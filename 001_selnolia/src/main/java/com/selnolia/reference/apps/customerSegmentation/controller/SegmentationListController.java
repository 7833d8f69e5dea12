package com.selnolia.reference.apps.customerSegmentation.controller;

import com.selnolia.api.appservices.customerSegmentation.ISegment;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataSegmentList;
import com.selnolia.bean.simple.IRdSegmentList;
import com.selnolia.bean.simple.SegmentListBean;
import com.selnolia.reference.apps.common.controller.PaginatedListController;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This is the controller responsible for and underlying pages that support the
 * segment list functionality and its basic sub-functions
 *
 */
public class SegmentationListController extends PaginatedListController {

	/**
	 * Log4j Logger
	 */
	private static final Logger log = LogManager.getLogger(SegmentationListController.class);

	/**
	 * Local copy of log4j Logger
	 */

	protected void doControllerSpecificPreProcessing() throws ICCException {
		// Check for a delete request
		String OP = request.getParameter("OP");
		if (OP != null && OP.equalsIgnoreCase("delete"))
			processDelete();
	}

	protected void processDelete() throws ICCException {
		try {
			List keys = getSelectedItems("chk_");
			for (int i = 0; i < keys.size(); i++) {
				try {
					Long segmentKey = (Long) keys.get(i);
					ISegment segment = (ISegment) OMWrapper.getObject(ISegment.class);
					segment.loadSegment(segmentKey);
					segment.deleteSegment();
				} catch (SelnoliaException exception) {
					throw new ICCException(exception);
				}
			}
			// Ensure the list is recreated each time on a delete - thats simpler
			session.removeAttribute(getListKey());
		} catch (Exception exception) {
			throw new ICCException(exception);
		}
	}

	protected IDataList retrieveListFromCache() {
		IRdSegmentList list = (IRdSegmentList) session.getAttribute(getListKey());
		return (IDataList) list;
	}

	protected String getListKey() {
		return "SegmentKey";
	}

	protected com.selnolia.api.dataservices.IDataList restoreAndCacheList() throws com.selnolia.api.exception.ICCException {
		// make sure we clear the session
		session.removeAttribute(getListKey());
		String sortByField = request.getParameter("SortBy");
		String ascending = request.getParameter("Ascending");
		String sort = request.getParameter("OP");
		String searchField = request.getParameter("SEARCH_FIELD");
		String searchFieldValue = request.getParameter("SEARCH_FIELD_VALUE");

		// set the search attributes, if any, for the views
		request.setAttribute("SEARCH_FIELD", searchField);
		request.setAttribute("SEARCH_FIELD_VALUE", searchFieldValue);

		// translate the dto fieldName into the dao's column name for the query
		// if not null
		// Hardcode segment type in filter.
		if (searchField != null && (searchField.equals("Type") || searchField.equals("Status")))

			searchField = "Segment".concat(searchField);

		// default is null
		IDsQuery query = null;

		// if sort operation, get the query string from the session
		if (sort != null && sort.equals("Sort"))
			query = (IDsQuery) session.getAttribute("SegmentListQuery");

		// defaults to sorting by name
		if (sortByField == null) {
			sortByField = "Name";
			ascending = "true";
		}
		// make ascending a little bit more friendly to the client
		if (ascending == null)
			ascending = "true";

		boolean bAscending = false;
		if (ascending.equalsIgnoreCase("true"))
			bAscending = true;

		// create the query if non-null fields
		if (searchField != null && query == null)
			query = QueryHelper.newWhereClause(searchField, DsQueryOperators.EQUALS_IGNORE_CASE, searchFieldValue);

		int pageSize = getDefaultPageSize();
		DataContext dc = new DataContext();
		dc.disableAccessCheck();
		dc.setMaxResults(-2);
		dc.setNumPerPage(pageSize);

		IDataSegmentList list = (IDataSegmentList) OMWrapper.getObject(SegmentListBean.class);
		list.addSort(sortByField, bAscending);
		list.restore(dc, query);
		session.setAttribute(getListKey(), list);

		// Cache the query used to fetch Segments
		session.setAttribute("SegmentListQuery", query);
		return list;
	}

	protected List getSelectedItems(String prefix) {
		List toReturn = new ArrayList();
		Enumeration e = request.getParameterNames();
		while (e.hasMoreElements()) {
			String param = (String) e.nextElement();
			if (param.startsWith(prefix)) {
				String key = param.substring(4);

				toReturn.add(new Long(key));
			}
		}
		return toReturn;
	}

}
