/*
 * Lists the partners recommended for one lead and shows which of them already hold an opportunity
 * of that lead. restoreAndCacheList resolves the lead key from the session or the request and
 * loads the lead. It keeps the key and the lead name in instance fields, lets the lead API build
 * the recommended-partner selection, and then sets the sort and fetches the list.
 * doControllerSpecificProcessing uses those fields for the active-lead table, the assignment map
 * and the page values. It must therefore run on the same instance after restoreAndCacheList, or
 * the fields are still null. The list is returned without being written to the session, while
 * retrieveListFromCache reads the session entry under getListKey().
 */
package com.selnolia.reference.apps.leadMgmt.controller;

import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.leadMgmt.bizAPI.LeadFactory;
import com.selnolia.bean.simple.IAccLead;
import com.selnolia.bean.simple.LeadListBean;
import com.selnolia.bean.simple.PartnerLeadListBean;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.leadMgmt.util.LeadUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LeadRecommendedPartnersListController extends LeadListController{


	private static final Logger log = LogManager.getLogger(LeadRecommendedPartnersListController.class);

    public static final String ROLE = "*Partner.SalesManager*|*Node.SalesManager*|*Enterprise.SalesManager*";
    
    /**
     * Set by restoreAndCacheList. doControllerSpecificProcessing reads both fields.
     */
    protected Long leadKey;	
    protected String leadHeaderName;

	public com.selnolia.api.dataservices.IDataList restoreAndCacheList() throws ICCException{

		initiateSearch();
		this.selectionBean.setRoles(ROLE);
		this.selectionBean.setStorefrontFilter(new Long(10L));
        
        leadKey = (Long) session.getAttribute("LeadKey");
        String requestLeadKey = request.getParameter("LeadKey");
        // A key given in the request wins over the session value. Example: the session holds 42
        // and the request sends LeadKey "57", so 57 is used. The session value is also ignored
        // when it is missing or -1.
        if (leadKey == null || leadKey.intValue() == -1 || (requestLeadKey != null && requestLeadKey.length() > 0)) {
            leadKey = LeadUtilities.getLongKeyFromRequest("LeadKey");
        }    
        
        // Fails with a localized message when neither the session nor the request yields a lead
        // key.
        if (leadKey == null) {
            throw new ICCException(bundle.getString("CMGT_E_LEAD_HEADER_KEY_NULL"));
        }
        
        //check if lead exists
        IAccLead lead = leadMgmtAPI.getLead(leadKey);
        leadHeaderName = lead.getName();
        
        log.debug ("### controller LeadKey = $" +leadKey+"$"+ "Name" + " = $" +leadHeaderName+"$");
        
        // The selection is replaced before the sort and pagination are set, so those settings land
        // on the bean the API returned.
        this.selectionBean = leadMgmtAPI.getSelectionForRecommendedPartners(lead, this.selectionBean);
            
		// With no sort field requested, the list opens by PartnerName ascending, with the cached
		// query dropped and marked Inactive. A repeated sort on the same column flips the
		// direction, and a new column starts ascending. The cached query name is shared with the
		// general partner list.
		if(sortByField == null){
			ascending = "true";
			sortByField = "PartnerName";
			session.removeFromCache("C3LeadMgmt.PartnerListQuery");
			this.selectionBean.setCachedQueryStatus("Inactive");
		}else{
			if(actionType != null && actionType.equals("SORTING")){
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
        
		this.selectionBean.setPaginationStatus((new Long(getDefaultPageSize())).toString());
		LeadUtilities.printVerboseBeanTree(this.selectionBean);

		PartnerLeadListBean partnerLeadListBean = LeadFactory.getNewPartnerLeadListBean();
		partnerLeadListBean = (PartnerLeadListBean) leadMgmtAPI.getDataBeanList(partnerLeadListBean, this.selectionBean);

		return partnerLeadListBean;
	}


	protected void doControllerSpecificProcessing() throws ICCException {
		getSearchListAttributes();
		// Active leads in the hashtable
		// leadkey, leadname
        Hashtable activeLeads = new Hashtable(); 
        // Only the current lead is active here, so the table has a single entry, key to name.
        activeLeads.put(leadKey, leadHeaderName);

		// Nested Hashmaps storing all possible  Assignments for the current Opportunities (of the parent/recommanded lead)
		HashMap leadassignment = this.getLeadToPartnerAssignments(leadKey);
        
		// fill the list in the request
		PartnerLeadListBean partnerLeadListBean = (PartnerLeadListBean) request.getAttribute(getListKey());

        
		request.setAttribute("LeadPartnerAssignmentsPresentationBean", partnerLeadListBean);
		request.setAttribute("leadAssignment", leadassignment);
		request.setAttribute("activeLeads", activeLeads);
		setSearchListAttributes();

        //values needed by the jsp
        request.setAttribute("LeadKey", leadKey);
        request.setAttribute("Name", leadHeaderName);
	}

    protected String getListKey(){
		return "PartnerLeadListBean";
	}
	
	protected IDataList retrieveListFromCache() {
		String controllerName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
		log.debug("#################  retrieveListFromCache() envoked from " + controllerName);

		PartnerLeadListBean partnerLeadListBean = null;
		partnerLeadListBean = (PartnerLeadListBean) session.getAttribute(getListKey());

		return partnerLeadListBean;
	}
	
	/**
	 * Collects the opportunities of leadKey that are assigned to any partner in the request's
	 * list, and turns them into the nested assignment map.
	 */
	protected HashMap getLeadToPartnerAssignments(Long leadKey) throws ICCException {
		IDsQuery queryObj = null;
        
		PartnerLeadListBean partnerLeadListBean = (PartnerLeadListBean) request.getAttribute(this.getListKey());
		queryObj = this.querifyLeadRequestXPartners(partnerLeadListBean, leadKey);
        
		LeadListBean leadList = (LeadListBean) OMWrapper.getObject(LeadListBean.class);
		leadList.restore(null, queryObj);
        
		// Nested Hashmaps storing all possible Assignments for the current Opportunities
		return LeadUtilities.getLeadToPartnerAssignments(leadList);
	}
    
    protected IDsQuery querifyLeadRequestXPartners(PartnerLeadListBean pllBean, Long leadKey) throws ICCException {
		ArrayList queryElements  = new ArrayList();
		IDsQuery qf = null;

        // opportunities of the lead assigned to any of the listed partners
		qf  =  QueryHelper.newWhereClause("ParentLeadKey", DsQueryOperators.EQUALS, leadKey);
		queryElements.add(qf);
        
        // The partner bean becomes a list value for AssignedPartnerKey, so the clause matches a
        // lead assigned to any listed partner.
        qf = QueryHelper.newWhereClause("AssignedPartnerKey", DsQueryOperators.EQUALS,LeadUtilities.getQueryListFromPartnerBean(pllBean));
		queryElements.add(qf);
        // ANDing both clauses limits the result to opportunities of this lead among the listed
        // partners.
        qf = QueryHelper.joinWhereClauses(DsQueryOperators.AND, queryElements);
		return qf;
	}
    
    @SuppressWarnings("unused")
    private void callOut_Unused() throws ICCException{
        String message = "LeadAutoAssignmentList";
        log.debug ("######## callOUT from "+ controllerName + " JSP = " + getJSPName("LeadAutoAssignmentList") + " for message type = "+ message);
        try{
            response.forwardLocally(request, message);
        }catch (ControllerException ce){
            throw new ICCException (ce);
        }
        catch (IOException ioe){
            throw new ICCException (ioe);
        }
        log.debug (controllerName+ ": exit");
    }
}
