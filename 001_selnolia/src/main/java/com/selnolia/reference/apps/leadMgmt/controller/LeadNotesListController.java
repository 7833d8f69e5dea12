/*
 * Builds the notes list for one lead, creating a note first when the request asks for one.
 * restoreAndCacheList reads the lead key from the request and may add a note, depending on the
 * message type. It then sets the sort order and the note scope on the inherited selection bean,
 * fetches the list and stores it in the session under getListKey(). doControllerSpecificProcessing
 * and retrieveListFromCache both read that session entry, so they only find a list after
 * restoreAndCacheList has run in the same session.
 */
package com.selnolia.reference.apps.leadMgmt.controller;

import com.selnolia.api.dataservices.IDataList;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.leadMgmt.bizAPI.Lead;
import com.selnolia.bean.simple.LeadBean;
import com.selnolia.bean.simple.LeadXNotesListBean;
import com.selnolia.reference.apps.leadMgmt.bean.LeadNotesListPresentationBean;
import com.selnolia.reference.apps.leadMgmt.bean.LeadPresentationBean;
import com.selnolia.reference.apps.leadMgmt.util.LeadBeanIFactory;
import com.selnolia.reference.apps.leadMgmt.util.LeadUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LeadNotesListController extends LeadListController{

	private static final Logger log = LogManager.getLogger(LeadNotesListController.class);


	public com.selnolia.api.dataservices.IDataList restoreAndCacheList() throws ICCException{

		initiateSearch();

		Long leadKey = LeadUtilities.getLongKeyFromRequest("LeadKey");
		// The lead is loaded before any note is created, because its presentation bean decides
		// whether an opportunity note may be added and its type picks the note scope further down.
		LeadBean lBean = (LeadBean) leadMgmtAPI.getLead(leadKey);
		LeadPresentationBean presBean = (LeadPresentationBean) OMWrapper.getObject(LeadPresentationBean.class,lBean);

		// Limits the notes query to this lead; this key is also the target of any note created
		// below.
		this.selectionBean.setLeadKey(leadKey);

		// A lead note is created whatever the lead's editable state. An opportunity note is
		// created only when presBean reports the lead as editable.
		String jspMessageType = request.getMessageType();
		if ("LeadCreateNote".equals(jspMessageType)){
			// Creation of a note on the parent lead itself
			String note = request.getParameter("Text");
			leadMgmtAPI.createLeadNote(leadKey,note,0,true);
		}else{
			if (jspMessageType.equals("OpportunityCreateNote")  && presBean.isEditable()) {
				// Creation of a note from a JSP opportunity list of the presBean.
				String note = request.getParameter("Text");
				leadMgmtAPI.createLeadNote(leadKey, null, note, 1,true);
			}
		}

		// With no sort field requested, the list opens newest first by CreateDate. The cached
		// query is dropped and marked Inactive, so the fetch starts from scratch.
		if(sortByField == null){
			ascending = "false";
			sortByField = "CreateDate";
			session.removeFromCache("C3LeadMgmt.LeadNotesListQuery");
			this.selectionBean.setCachedQueryStatus("Inactive");
		}else{
			// Clicking the current sort column again flips the direction and reuses the cached
			// query, while a new column starts ascending. A UserName sort records NoteType as its
			// primary field (see below), so a cached sort field of NoteType counts as the same
			// column when UserName is clicked again.
			if(actionType != null && actionType.equals("SORTING")){
				if (sortByField.equals(getSortField("C3LeadMgmt.LeadNotesListQuery")) || ("UserName".equals(sortByField) && "NoteType".equals(getSortField("C3LeadMgmt.LeadNotesListQuery"))) ){
					ascending = this.swap(ascending);
					this.selectionBean.setCachedQueryStatus("Active");
				}else{
					ascending = "true";
				}
			}
		}
		this.selectionBean.setCachedQueryName("C3LeadMgmt.LeadNotesListQuery");
		// sorting by UserName groups the notes by note type first,
		// otherwise the chosen field is the primary sort
		if ("UserName".equals(sortByField)) {
			this.selectionBean.setSortedBy("NoteType");
			this.selectionBean.setAscending(new Boolean(ascending));
			this.selectionBean.setSecondaryAscending(new Boolean(ascending));
			this.selectionBean.setSecondarySortedBy(sortByField);
			this.selectionBean.setTertiaryAscending(new Boolean(ascending));
			this.selectionBean.setTertiarySortedBy("LeadNoteKey");
		} else {
			this.selectionBean.setAscending(new Boolean(ascending));
			this.selectionBean.setSortedBy(sortByField);
			this.selectionBean.setSecondaryAscending(new Boolean(ascending));
			this.selectionBean.setSecondarySortedBy("LeadNoteKey");
		}
		// The default page size is passed to the selection as a string, for example 20 becomes
		// "20".
		this.selectionBean.setPaginationStatus((new Long(getDefaultPageSize())).toString());
		LeadUtilities.printVerboseBeanTree(this.selectionBean);

		LeadXNotesListBean notesList = LeadBeanIFactory.getNewLeadXNotesListBean();
		//presentation type Lead or an opportunity
		if (lBean.getLeadType().equals(Lead.LEAD_TYPE_LEAD)) {
			//In aggregated mode, display both lead and opportunity notes
			this.selectionBean.setFlag(Lead.FLAG_LEAD_N_OPPORTUNITY);
		} else if (lBean.getLeadType().equals(Lead.LEAD_TYPE_OPPORTUNITY)) {
			//In un-aggregated mode opportunity and parent notes
			this.selectionBean.setFlag(Lead.FLAG_OPPORTUNITY_N_PARENT);
		}
		// The empty bean from the factory is only a template; the bean that getDataBeanList
		// returns replaces it.
		notesList = (LeadXNotesListBean) leadMgmtAPI.getDataBeanList(notesList, this.selectionBean);

		// The list must be stored in the session here, because doControllerSpecificProcessing and
		// retrieveListFromCache read it from there.
		session.setAttribute(getListKey(), notesList);
		return notesList;
	}

	protected void doControllerSpecificProcessing() throws ICCException {
		setSearchListAttributes();
		// The raw notes list from the session is wrapped in a presentation bean, which is what the
		// page reads under "LeadNotesPresentationList".
		LeadXNotesListBean notesBeanList = (LeadXNotesListBean) session.getAttribute(getListKey());
		LeadNotesListPresentationBean aBeanList = LeadBeanIFactory.getNewLeadNotesListPresentationBean(notesBeanList);

		request.setAttribute("LeadNotesPresentationList", aBeanList);
		// Get The leadPresentation bean in Order to visualize the name of a lead
		Long leadKey = LeadUtilities.getLongKeyFromRequest("LeadKey");
		LeadBean lBean = (LeadBean) leadMgmtAPI.getLead(leadKey);
		LeadPresentationBean presBean = (LeadPresentationBean) OMWrapper.getObject(LeadPresentationBean.class, lBean);
		request.setAttribute("C3LeadMgmt.LeadHeaderBean", presBean);

	}

	protected String getListKey(){
		return "LeadNotesList";
	}

	protected IDataList retrieveListFromCache() {
		// Takes the simple class name, the text after the last dot of the fully qualified name,
		// for the log line.
		String controllerName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
		log.debug("#################  retrieveListFromCache() envoked from " + controllerName);
		LeadXNotesListBean bean;
		bean = (LeadXNotesListBean) session.getAttribute(getListKey());
		return bean;
	}


}
