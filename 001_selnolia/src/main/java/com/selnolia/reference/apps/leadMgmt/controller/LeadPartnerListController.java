/*
 * Lists partner contacts who hold one of the sales manager roles and shows how the active leads
 * are already assigned to them. restoreAndCacheList sets the roles, the storefront filter and the
 * sort, and on a recommended-partners request lets the lead API rework the selection. It then
 * fetches the list and stores it in the session. doControllerSpecificProcessing instead reads the
 * list from the request attribute under getListKey(). It builds the lead-to-partner assignment map
 * and the active leads table from it and, for a single active lead, may add one fixed recommended
 * partner.
 */
package com.selnolia.reference.apps.leadMgmt.controller;

import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.leadMgmt.bizAPI.Lead;
import com.selnolia.apps.leadMgmt.bizAPI.LeadFactory;
import com.selnolia.bean.simple.IAccLead;
import com.selnolia.bean.simple.LeadBean;
import com.selnolia.bean.simple.LeadListBean;
import com.selnolia.bean.simple.PartnerLeadBean;
import com.selnolia.bean.simple.PartnerLeadListBean;
import com.selnolia.reference.apps.leadMgmt.LeadConstants;
import com.selnolia.reference.apps.leadMgmt.util.LeadUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LeadPartnerListController extends LeadListController{


	private static final Logger log = LogManager.getLogger(LeadPartnerListController.class);

    /**
     * Three role patterns separated by "|". getRoleQuery splits them into OR-joined clauses, and
     * setRoles passes the whole string to the selection.
     */
    public static final String ROLE = "*Partner.SalesManager*|*Node.SalesManager*|*Enterprise.SalesManager*";

	public com.selnolia.api.dataservices.IDataList restoreAndCacheList() throws ICCException{

		initiateSearch();

		this.selectionBean.setRoles(ROLE);
		this.selectionBean.setStorefrontFilter(new Long(10L));
		if(sortByField == null){
			ascending = "true";
			sortByField = "PartnerName";
			session.removeFromCache("C3LeadMgmt.PartnerListQuery");
			this.selectionBean.setCachedQueryStatus("Inactive");
		}else{
			if(actionType != null && actionType.equals("SORTING")){
				// Clicking the current sort column again flips the direction and reuses the cached
				// query, while a new column starts ascending.
				if (sortByField.equals(getSortField("C3LeadMgmt.PartnerListQuery"))){
					ascending = this.swap(ascending);
					this.selectionBean.setCachedQueryStatus("Active");
				}else{
					ascending = "true";
				}
			}
		}
		this.selectionBean.setCachedQueryName("C3LeadMgmt.PartnerListQuery");
		this.selectionBean.setAscending(new Boolean(ascending));
		this.selectionBean.setSortedBy(sortByField);
        //Set secondary. sort
        this.selectionBean.setSecondarySortedBy("PartnerKey");
        this.selectionBean.setSecondaryAscending(new Boolean("true"));
        // The parameter is checked against its own name as its value. When it matches, the lead
        // API returns the selection that is used from here on, built from the sort settings above.
        // The parameter is echoed to the request so the page can tell this mode apart.
        if ("LeadRecommendedPartnersAction".equals(request.getParameter("LeadRecommendedPartnersAction"))){
            Long leadKey = LeadUtilities.getLongKeyFromRequest("LeadKey");
            IAccLead lead = leadMgmtAPI.getLead(leadKey);
                    this.selectionBean = leadMgmtAPI.getSelectionForRecommendedPartners(lead, this.selectionBean);
            request.setAttribute("LeadRecommendedPartnersAction", request.getParameter("LeadRecommendedPartnersAction"));
        }
		// Pagination is set after a possible replacement of the selection, so it always lands on
		// the bean used for the fetch.
		this.selectionBean.setPaginationStatus((new Long(getDefaultPageSize())).toString());
		LeadUtilities.printVerboseBeanTree(this.selectionBean);

		setSearchListAttributes();

		PartnerLeadListBean partnerLeadListBean = LeadFactory.getNewPartnerLeadListBean();
		partnerLeadListBean = (PartnerLeadListBean) leadMgmtAPI.getDataBeanList(partnerLeadListBean, this.selectionBean);
		session.setAttribute(getListKey(), partnerLeadListBean);

		return partnerLeadListBean;
	}

	private HashMap getLeadToPartnerAssignments() throws ICCException{
		IDsQuery queryObj = null;
		// The partner list comes from the request attribute. Each listed partner becomes part of a
		// query for leads assigned to them, and restoring that query fills leadList.
		PartnerLeadListBean partnerLeadListBean = (PartnerLeadListBean) request.getAttribute(getListKey());
		queryObj = LeadUtilities.querifyLeadRequestXPartners(partnerLeadListBean);

		LeadListBean leadList = (LeadListBean) OMWrapper.getObject(LeadListBean.class);
		leadList.restore(null, queryObj);

		// Nested Hashmaps storing all possible Assignments for the current Opportunities
		return LeadUtilities.getLeadToPartnerAssignments(leadList);
	}

	protected void doControllerSpecificProcessing() throws ICCException {
		getSearchListAttributes();
		// Active leads in the hashtable
		// leadkey, leadname
		Hashtable activeLeads = LeadUtilities.getActiveLeadsFromRequest();
		// Nested Hashmaps storing all possible  Assignments for the current Opportunities
		HashMap leadassignment = getLeadToPartnerAssignments();
		// fill the list in the request
		PartnerLeadListBean partnerLeadListBean = (PartnerLeadListBean) request.getAttribute(getListKey());
		request.setAttribute("LeadPartnerAssignmentsPresentationBean", partnerLeadListBean);
		request.setAttribute("leadAssignment", leadassignment);
		request.setAttribute("activeLeads", activeLeads);
		setSearchListAttributes();

		// The fixed partner is only looked for when exactly one lead is active. Its recommended
		// partner must exist, must not already hold an opportunity of that lead, and must match
		// exactly one partner entry with a sales manager role.
		if (activeLeads.size()==1) {
			//find out if just one recommanded partner is available
			Long leadKey = (Long)activeLeads.keys().nextElement();
			LeadBean leadBean  = (LeadBean) leadMgmtAPI.getLead(leadKey);
			Long partnerKey = leadBean.getRecommendedPartnerKey();
			if (partnerKey!=null) {

				//check if not already assigned
				LeadBean lb  = getAssignedLead(leadKey, partnerKey);
				if (lb==null) {

					//get the partner
					PartnerLeadListBean pLeadListBean = (PartnerLeadListBean)  OMWrapper.getObject(PartnerLeadListBean.class);

					IDsQuery query1 = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, partnerKey);

					//Restrict the query to the sales manager roles
					IDsQuery query2 = getRoleQuery(ROLE);

					//Add an AND join to bind the two where clauses
					IDsQuery query = QueryHelper.joinWhereClauses(query1, DsQueryOperators.AND, query2);

					pLeadListBean.restore(null, query);
					// Zero or several matches leave "fixedRecommandedPartner" unset, so the page
					// gets no fixed partner.
					if (pLeadListBean.getCount()==1) {
						ListIterator plIter = pLeadListBean.getIterator();
						request.setAttribute("fixedRecommandedPartner",(PartnerLeadBean)plIter.next());
					}

				}

			}
		}

	}

	/**
	 * Returns the first non-retracted opportunity of leadKey that is assigned to partnerKey, or
	 * null if there is none. A non-null result means the partner already has an opportunity of
	 * that lead.
	 */
	protected LeadBean getAssignedLead(Long leadKey, Long partnerKey) throws ICCException {

		LeadListBean leadListBean = (LeadListBean) OMWrapper.getObject(LeadListBean.class);

		ArrayList qfs = new ArrayList(4);
		//Restrict the lead list to non-retracted opportunities of leadKey assigned to partnerKey
		IDsQuery query1 = QueryHelper.newWhereClause("ParentLeadKey", DsQueryOperators.EQUALS,  leadKey);
		qfs.add(query1);
		IDsQuery query2 = QueryHelper.newWhereClause("AssignedPartnerKey", DsQueryOperators.EQUALS, partnerKey);
		qfs.add(query2);
		IDsQuery query3 = QueryHelper.newWhereClause("LeadType", DsQueryOperators.EQUALS, Lead.LEAD_TYPE_OPPORTUNITY);
		qfs.add(query3);
		IDsQuery query4 = QueryHelper.newWhereClause("OpportunityStatusCode", DsQueryOperators.NOT_EQUALS, LeadConstants.RETRACTED_OPPORTUNITY_STATUS);
		qfs.add(query4);

		// All four clauses are ANDed, so a lead must match each of them.
		IDsQuery query = QueryHelper.joinWhereClauses(DsQueryOperators.AND, qfs);
		leadListBean.restore(null, query);

		ListIterator lIter = leadListBean.getIterator();
		if (lIter.hasNext()) {
			return (LeadBean)lIter.next();
		}
		return null;
	}

	/**
	 * Builds a query matching any of the "|"-separated roles
	 * of the given string.
	 */
	protected IDsQuery getRoleQuery(String roles) {

		// Each token is trimmed, so spaces around "|" do not reach the query. With ROLE the result
		// is Roles equals the first pattern OR the second OR the third. A string with no tokens
		// leaves the list empty, and then list.get(0) throws IndexOutOfBoundsException.
		ArrayList list = new ArrayList();
		StringTokenizer st = new StringTokenizer(roles,"|");
		while(st.hasMoreTokens()){
			list.add(st.nextToken().trim());
		}

		// build single query entries
		IDsQuery query = QueryHelper.newWhereClause("Roles", DsQueryOperators.EQUALS, list.get(0));
		for(int i=1;i<list.size();i++){
			query = QueryHelper.addWhereClause(query, DsQueryOperators.OR, "Roles", DsQueryOperators.EQUALS, list.get(i));
		}
		return query;

	}

	protected String getListKey(){
		return "PartnerLeadListBean";
	}

	protected IDataList retrieveListFromCache() {
		String controllerName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
		log.debug("#################  retrieveListFromCache() envoked from " + controllerName);

		PartnerLeadListBean bean;
		bean = (PartnerLeadListBean) session.getAttribute(getListKey());
		return bean;
	}


}
