package com.selnolia.reference.apps.attribute.controller;

import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.apps.attribute.IAttributeAssignment;
import com.selnolia.api.apps.attribute.IAttributeAssignmentAPI;
import com.selnolia.api.apps.attribute.IAttributeAssignmentList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.attribute.bizAPI.AttributeAssignmentListFactory;
import com.selnolia.reference.apps.attribute.AttributeAllowedValuePres;
import com.selnolia.reference.apps.attribute.AttributePresentationHelper;
import com.selnolia.reference.apps.common.controller.PaginatedListController;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * AttributeAssignmentListController
 * 
 * Extending PaginatedListController, with extra support for
 * <ul>
 * <li>saving assignments
 * <li>deleting assignments
 * </ul>
 */
public abstract class AttributeAssignmentListController extends
		PaginatedListController {

	private static final Logger log = LogManager.getLogger(AttributeAssignmentListController.class);

	protected Long attributeKey;

	private IAttributeAssignmentAPI attrAssignmentAPI;

	private Object assignmentList; // from 'save' operation

	private boolean isSave = false;

	/** 
	 * Reads the attribute key and runs a pending delete or save operation.
	 */
	protected void doControllerSpecificPreProcessing() throws ICCException {
		// A missing or non-numeric attributeKey fails here as an ICCException, so no delete, save
		// or list work runs without a key.
		try {
			//
			// get param attributeKey
			//
			attributeKey = new Long(request.getParameter("attributeKey"));
		} catch (Exception e) {
			throw new ICCException("Invalid value for param attributeKey", e);
		}
		//
		// is this a delete or save operation
		//
		String OP = request.getParameter("OP");
		// "delete" matches in any letter case, but "save" matches only in exact lower case.
		if (OP != null && OP.equalsIgnoreCase("delete")) {
			deleteAssignment();

		} else if ("save".equals(OP)) {
			// The saved list is kept in a field and put on the request under the list key. The
			// validation below then checks the saved values, and wrapDataListForRequest returns
			// this list instead of the restored one.
			assignmentList = save();
			isSave = true;
			request.setAttribute(getListKey(), assignmentList);
		}
	}

	/**
	 * save
	 * 
	 * @return IAttributeAssignmentList, maybe just after save
	 * @throws ICCException
	 */
	protected abstract IAttributeAssignmentList save() throws ICCException;

	/**
	 * deleteAssignment unique to controller sub-classes
	 * 
	 * @throws ICCException
	 */
	protected abstract void deleteAssignment() throws ICCException;

	/**
	 * retrieve the list from cache
	 */
	protected IDataList retrieveListFromCache() {
		// get the data list from the session object
		IDataList list = (IDataList) session.getAttribute(getListKey());
		return list;
	}

	protected abstract String getListKey();

	protected abstract String getListQueryKey();

	protected abstract String getDefaultSortField();

	/**
	 * doControllerSpecificProcessing
	 * 
	 * @throws ICCException
	 */
	protected void doControllerSpecificProcessing() throws ICCException {
		IAttribute attribute = getAttributeAssignmentAPI().getAttribute(
				attributeKey);
		request.setAttribute("attribute", attribute);
		//
		// get attribute code list
		//
		List allowedValuesPres = AttributePresentationHelper
				.getAttributeAllowedValuePresList(attribute);
		if (allowedValuesPres.size() > 0)
			request.setAttribute("allowedValueList", allowedValuesPres);
		//
		//  code list, valid assignment value
		//
		Set allowedValues = new HashSet();
		// Collects the code values of the allowed values into a set for the membership test below.
		ListIterator ali = allowedValuesPres.listIterator();
		while (ali.hasNext()) {
			allowedValues.add(((AttributeAllowedValuePres) ali.next())
					.getCodeValue());
		}
		//
		// find the invalid entry
		//
		Map invalidAssignments = new LinkedHashMap();
		IAttributeAssignmentList assignmentList = (IAttributeAssignmentList) request
				.getAttribute(getListKey());
		// When the attribute has allowed codes, any assignment whose value is not one of them is
		// invalid. Otherwise numeric attributes are range-checked, except right after a save.
		// Assignments with a null numeric value are never flagged.
		if (assignmentList != null && allowedValues.size() > 0) {
			// List based on code
			ListIterator li = assignmentList.getIterator();
			while (li.hasNext()) {
				IAttributeAssignment assignment = (IAttributeAssignment) li
						.next();
				String value = assignment.getValue();
				if (!allowedValues.contains(value)) {
					invalidAssignments.put(assignment.getEntityKey(), value);
				}
			}
		} else if (assignmentList != null && allowedValues.size() == 0
				&& attribute.isNumericType() && !isSave) {
			// list based on ranges
			ListIterator li = assignmentList.getIterator();
			while (li.hasNext()) {
				IAttributeAssignment assignment = (IAttributeAssignment) li
						.next();
				if (assignment.getNumericValue() != null
						&& !attribute.isValidNumericValue(assignment
								.getNumericValue())) {
					invalidAssignments.put(assignment.getEntityKey(),
							assignment.getValue());
				}
			}
		}
		// The map is keyed by entity key and holds the raw value, in list order. It is empty when
		// nothing is invalid or no list is on the request.
		request.setAttribute("INVALID_ASSIGNMENTS", invalidAssignments);
	}

	/**
	 * if required restore the list from db and cache it returns a data list
	 */
	protected IDataList restoreAndCacheList() throws ICCException {

		// we always get a new list
		session.removeAttribute(getListKey());

		// get request parameters
		String sortByField = request.getParameter("SortBy");
		String ascending = request.getParameter("Ascending");
		String sort = request.getParameter("OP");

		// the query object
		IDsQuery query = null;

		// we may have sort action so we need old query
		if (sort != null && sort.equals("Sort")) {
			// A Sort request reuses the query cached by the previous restore. Any other request
			// builds a fresh query below.
			query = (IDsQuery) session.getAttribute(getListQueryKey());
		}

		// are we sorting the list
		if ((sortByField == null) || (sortByField.trim().equals(""))) {
			// Without a sort field, the default field is used ascending, and any Ascending
			// parameter is ignored.
			ascending = "true";
			sortByField = getDefaultSortField();
		}

		if (ascending == null) {
			ascending = "true";
		}

		// sort the list
		boolean bAscending = false;
		// Any value other than "true" (in any case) sorts descending.
		if (ascending.equalsIgnoreCase("true")) {
			bAscending = true;
		}

		// now setup the query
		if (query == null) {
			query = createQuery(attributeKey);
		}

		// set the data context
		int pageSize = getDefaultPageSize();
		DataContext dc = new DataContext();
		dc.enableAccessCheck();
		dc.setNumPerPage(pageSize);

		// create the data list
		IDataList list = (IDataList) OMWrapper
				.getObjectByName(getAssignmentListClassName());
		// the sort column
		list.addSort(sortByField, bAscending);
		// The sort has to be added before restore for it to apply to the loaded page.
		list.restore(dc, query);

		// we will need these for future page calls
		session.setAttribute(getListKey(), list);
		session.setAttribute(getListQueryKey(), query);

		return list;
	}

	/**
	 * wrap the data list for the request
	 */
	protected Object wrapDataListForRequest(IDataList dataList)
			throws ICCException {

		// After a save, the saved list is shown in place of the restored data list.
		return assignmentList != null ? assignmentList
				: AttributeAssignmentListFactory.getInstance()
						.getAssignmentList(dataList, attributeKey);
	}

	/**
	 * createQuery create the query which restore list
	 * 
	 * @return IDsQuery
	 */
	protected abstract IDsQuery createQuery(Long attributeKey)
			throws ICCException;

	/**
	 * getAssignmentListClassName
	 * 
	 * @return String
	 */
	protected abstract String getAssignmentListClassName();

	/**
	 * getAttributeAssignmentAPI
	 * 
	 * @return IAttributeAssignmentAPI
	 * @throws ICCException
	 */
	protected IAttributeAssignmentAPI getAttributeAssignmentAPI()
			throws ICCException {
		// Looked up once per controller instance and then reused.
		if (attrAssignmentAPI == null) {
			attrAssignmentAPI = (IAttributeAssignmentAPI) (OMWrapper
					.getObject(IAttributeAssignmentAPI.class));
		}
		return attrAssignmentAPI;
	}

}
