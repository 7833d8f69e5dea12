/*
 * Builds the lead list page's data. It sets the sort order and pagination on the inherited
 * selectionBean, limits the query to the lead type, fetches lightweight rows through leadMgmtAPI,
 * and caches the list in the session. retrieveListFromCache later reads that cached list back
 * under the same key from getListKey. Users in the Enterprise.LeadAdministrator role are switched
 * into the enterprise lead admin flow.
 */
package com.selnolia.reference.apps.leadMgmt.controller;

import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.leadMgmt.bizAPI.Lead;
import com.selnolia.bean.simple.LeadLightWeightListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.reference.apps.leadMgmt.util.LeadUtilities;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LeadListBodyController extends LeadListController {

	private static final Logger log = LogManager.getLogger(LeadListBodyController.class);

	public LeadListBodyController() {
	}

	public IDataList restoreAndCacheList() throws ICCException{

		initiateSearch();

		session.removeAttribute("C3LeadMgmt.LeadHashList");

		// With no sort field, the list sorts ascending by LeadStatusCode and drops any cached
		// query, marking it Inactive. A SORTING request on the same field as the cached query
		// flips the direction and marks the query Active. A SORTING request on a new field resets
		// to ascending, and any other action keeps the incoming sort.
		if (sortByField == null){
			ascending = "true";
			sortByField = "LeadStatusCode";
			session.removeFromCache("C3LeadMgmt.HeaderListQuery");
			selectionBean.setCachedQueryStatus("Inactive");
		} else if (actionType != null && actionType.equals("SORTING")){
			if (sortByField.equals(getSortField("C3LeadMgmt.HeaderListQuery"))){
				ascending = swap(ascending);
		    request.setAttribute("ascending", ascending);
				selectionBean.setCachedQueryStatus("Active");
			} else {
		    ascending = "true";
			}
		}

		selectionBean.setCachedQueryName("C3LeadMgmt.HeaderListQuery");
		selectionBean.setAscending(new Boolean(ascending));
		selectionBean.setSortedBy(sortByField);
		// Ties are broken by LeadKey descending unless LeadKey is already the main sort. Sorting
		// by last name replaces this with first name ascending.
		if(!"LeadKey".equals(sortByField))
		{
			selectionBean.setSecondarySortedBy("LeadKey");
			selectionBean.setSecondaryAscending(Boolean.FALSE);
		}
		if("LeadContactLastName".equals(sortByField))
		{
			selectionBean.setSecondarySortedBy("LeadContactFirstName");
			selectionBean.setSecondaryAscending(Boolean.TRUE);
		}
		selectionBean.setPaginationStatus(new Long(getDefaultPageSize()).toString());

		LeadUtilities.printVerboseBeanTree(selectionBean);
		setSearchListAttributes();
		LeadLightWeightListBean leadBeanList = (LeadLightWeightListBean)OMWrapper.getObject(LeadLightWeightListBean.class);
		selectionBean.setLeadType(Lead.LEAD_TYPE_LEAD);
		leadBeanList = (LeadLightWeightListBean)leadMgmtAPI.getDataBeanList(leadBeanList, selectionBean);

		// Stored under getListKey so that retrieveListFromCache can return it without running the
		// query again.
		session.setAttribute(getListKey(), leadBeanList);

		return leadBeanList;
	}

	protected void doControllerSpecificProcessing() throws ICCException {
		getSearchListAttributes();
		setSearchListAttributes();

		/** If the invoking user is in the Enterprise.LeadAdministrator role
		 * set the current flow to ENTERPRISE_LEAD_ADMIN_FLOW
		 */
		User sessionUser = User.getCurrentUser();
		Collection roles = sessionUser.getRoleNameSet();
		if (roles.contains("Enterprise.LeadAdministrator"))
		{
			IFlowContext flowContext = (IFlowContext)OMWrapper.getObject(IFlowContext.class);
			flowContext.setFlowId("ENTERPRISE_LEAD_ADMIN_FLOW");
			IFlowManager flowMgr = (IFlowManager)OMWrapper.getObject(IFlowManager.class);
			flowMgr.setCurrentFlow(flowContext);
		}

	}

	protected IDataList retrieveListFromCache() {
		String controllerName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
		log.debug("#################  retrieveListFromCache() envoked from " + controllerName);

		// Returns null when the list was never cached in this session.
		LeadLightWeightListBean bean = (LeadLightWeightListBean)session.getAttribute(getListKey());
		return bean;
	}

	protected String getListKey() {
		return "C3LeadMgmt.LeadHeaderList";
	}
}
