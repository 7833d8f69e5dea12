/*
 * Lists the opportunities created under one parent lead for partners, and can notify an owner when
 * a partner retracts an opportunity. restoreAndCacheList reads the parent key, sends that
 * notification on a RETRACT action and settles the sort order. It then limits the selection to
 * opportunity-type children of the parent, fetches the list and stores it in the session under
 * getListKey(), where retrieveListFromCache finds it.
 */
package com.selnolia.reference.apps.leadMgmt.controller;

import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.leadMgmt.bizAPI.Lead;
import com.selnolia.bean.simple.LeadAssignmentListBean;
import com.selnolia.bean.simple.LeadBean;
import com.selnolia.reference.apps.leadMgmt.util.LeadUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LeadPartnerActivityListController extends LeadListController{
	
	private static final Logger log = LogManager.getLogger(LeadPartnerActivityListController.class);
	/**
	 * Holds the parent lead key of the current request. Only restoreAndCacheList sets it, before
	 * it is used in the selection.
	 */
	private Long leadKey = null;
	
	public com.selnolia.api.dataservices.IDataList restoreAndCacheList() throws ICCException{
		initiateSearch();
		
		leadKey = LeadUtilities.getLongKeyFromRequest("LeadKey");
		
		// The retracted opportunity comes from its own request key, retractLeadKey, not from
		// LeadKey. Its current owner is the user who receives the notification.
		if(actionType != null && actionType.equals("RETRACT")){
			// Notify the owner of the retracted opportunity; the reason is empty
			// because the partner is retracting
			Long retractLeadKey = LeadUtilities.getLongKeyFromRequest("retractLeadKey");
			LeadBean leadBean = (LeadBean)  leadMgmtAPI.getLead(retractLeadKey); 
			Long userKey = leadBean.getOwnedBy();						
			leadMgmtAPI.notification(leadBean,userKey,"",3);
			
		}
		
		// With no sort field requested, the list opens by PartnerName ascending, with the cached
		// query dropped and marked Inactive. A repeated sort on the same column flips the
		// direction, and a new column starts ascending.
		if(sortByField == null){ 
			ascending = "true";
			sortByField = "PartnerName";
			session.removeFromCache("C3LeadMgmt.LeadPartnerActivityListQuery");
			this.selectionBean.setCachedQueryStatus("Inactive");
		}else{
			if(actionType != null && actionType.equals("SORTING")){
				if (sortByField.equals(getSortField("C3LeadMgmt.LeadPartnerActivityListQuery"))){
					ascending = this.swap(ascending);
					this.selectionBean.setCachedQueryStatus("Active");
				}else{
					ascending = "true";
				}
			}
		}
		
		// The parent key and the opportunity type together keep the list to the opportunities
		// under this lead.
		this.selectionBean.setParentLeadKey(leadKey);

		this.selectionBean.setLeadType(Lead.LEAD_TYPE_OPPORTUNITY);
		this.selectionBean.setCachedQueryName("C3LeadMgmt.LeadPartnerActivityListQuery");
		this.selectionBean.setAscending(new Boolean(ascending));
		this.selectionBean.setSortedBy(sortByField);
		this.selectionBean.setPaginationStatus((new Long(getDefaultPageSize())).toString());
		LeadUtilities.printVerboseBeanTree(this.selectionBean);

		LeadAssignmentListBean partnerActivityListBean = (LeadAssignmentListBean) OMWrapper.getObject(LeadAssignmentListBean.class);
		partnerActivityListBean = (LeadAssignmentListBean) leadMgmtAPI.getDataBeanList(partnerActivityListBean, this.selectionBean);
		
		// The session key is the same name the partner list controllers use for the request
		// attribute holding their list. This controller keeps its own list in the session only.
		session.setAttribute(getListKey(), partnerActivityListBean);
		return partnerActivityListBean;
	}
	
	protected void doControllerSpecificProcessing() throws ICCException {
		// Adds nothing beyond the search attributes; the page gets the list by other means.
		setSearchListAttributes();		
	}
	
	protected String getListKey(){
		return "LeadPartnerAssignmentsPresentationBean";
	}
	
	protected IDataList retrieveListFromCache() {
		String controllerName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
		log.debug("#################  retrieveListFromCache() envoked from " + controllerName);
		
		LeadAssignmentListBean bean;
		bean = (LeadAssignmentListBean) session.getAttribute(getListKey());
		
		return bean;
	}
}
