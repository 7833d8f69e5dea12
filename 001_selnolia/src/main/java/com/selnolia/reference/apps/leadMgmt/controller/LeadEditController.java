/*
 * Drives the lead edit page. It reads LeadKey and ACTION_TYPE from the request, loads the stored
 * lead or starts a new one, and applies the chosen action to that single LeadBean in place. The
 * contact actions find their contact by LeadContactKey, and several of them persist the lead
 * through the lead management API. The current contact "page" is a 1-based position in the lead's
 * contact list, published as the request attribute CurPage. After each request that is not
 * redirected, the final bean is wrapped in a presentation bean for the JSP and stored in the lead
 * session variable.
 */
package com.selnolia.reference.apps.leadMgmt.controller;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.leadMgmt.ILeadMgmt;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.leadMgmt.bizAPI.Lead;
import com.selnolia.apps.leadMgmt.bizAPI.LeadMgmtAPI;
import com.selnolia.bean.simple.LeadBean;
import com.selnolia.bean.simple.LeadXAddressBean;
import com.selnolia.bean.simple.LeadXContactInfoBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.SimpleController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.Parameters;
import com.selnolia.reference.apps.leadMgmt.LeadConstants;
import com.selnolia.reference.apps.leadMgmt.bean.LeadPresentationBean;
import com.selnolia.reference.apps.leadMgmt.bean.LeadSessionVariable;
import com.selnolia.reference.apps.leadMgmt.util.LeadUtilities;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LeadEditController extends SimpleController {

	private static final Logger log = LogManager.getLogger(LeadEditController.class);

	private static final String BLANK_STRING 	= "";

	public void execute() throws IOException, ICCException, ControllerException {
		// Keeps only the simple class name, e.g.
		// "com.selnolia.reference.apps.leadMgmt.controller.LeadEditController" becomes
		// "LeadEditController".
		String controllerName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
		LeadUtilities.printRequest(controllerName);
		String leadKey = request.getParameter("LeadKey");
		Long key = null;
		LeadBean leadBean = null;
		ILeadMgmt leadMgmtAPI = (ILeadMgmt) OMWrapper.getObjectByName("com.selnolia.api.apps.leadMgmt.ILeadMgmt");

		String jspMessageType = request.getMessageType();
		String action = request.getParameter("ACTION_TYPE");
		// A missing or empty action falls back to View, which skips every action branch below and
		// only redisplays the lead.
		if((action == null) || (action.length() == 0))
			action = "View";
		// Long parsing throws NumberFormatException for both a null and a non-numeric LeadKey, so
		// either case falls back to -1, which is treated as a new lead.
		try {
			key = new Long(leadKey);
		} catch(NumberFormatException e) {
			log.error("Can't convert string: $" + leadKey + "$ to Long");
			key = new Long("-1");
		}

		if (key.intValue() == -1) {
			leadBean = (LeadBean)leadMgmtAPI.getNewLead();
			// The message type chooses the type of a new record: LeadEditBody makes a lead and
			// ProposalCreateRequest makes an opportunity. Any other message type keeps whatever
			// type getNewLead returned.
			if (jspMessageType.equals("LeadEditBody"))
			{
				leadBean.setLeadType(Lead.LEAD_TYPE_LEAD);
			}
			else if (jspMessageType.equals("ProposalCreateRequest"))
			{
				leadBean.setLeadType(Lead.LEAD_TYPE_OPPORTUNITY);
			
			}
		} else {
			leadBean = (LeadBean)leadMgmtAPI.getLead(key);
		}
		// Sets an initial CurPage. Each later handlePageNumber call starts again from the CurPage
		// request parameter, so offsets never add up across calls.
		handlePageNumber(leadBean, 0);

		if (!action.equals("View")) {
			if (action.equals("Save")) {
				saveLead(leadBean, jspMessageType);
				// The page is recomputed because saving may add a contact or move the primary
				// contact.
				handlePageNumber(leadBean, 0);
				
				// In the proposal flow the saved lead's key is passed on to ProposalDataDisplay.
				// The early return skips the JSP and the session variable update.
				if (jspMessageType.equals("ProposalCreateRequest")) {
					Parameters params = new Parameters();
		    		params.setParameter("LeadKey", leadBean.getLeadKey().toString());

		    		    response.localRedirect(request, "ProposalDataDisplay",params);
		        return;
				}
			} else if (action.equals("SaveAndNew")) {
				saveLead(leadBean, jspMessageType);
				// After the save, a blank lead replaces the saved one, so the form, the
				// presentation bean and the session variable all show an empty record.
				leadBean = (LeadBean)leadMgmtAPI.getNewLead();
				handlePageNumber(leadBean, 0);
			} else if (action.equals("Close")) {
				closeLead(leadBean);
			} else if (action.equals("NewContact")) {
				newContact(leadBean);
			} else if (action.equals("PreviousContact")) {
				handlePageNumber(leadBean, -1);
			} else if (action.equals("NextContact")) {
				handlePageNumber(leadBean, 1);
			} else if (action.equals("DeleteContact")) {
				deleteContact(leadBean);
			} else if (action.equals("DuplicateContact")) {
				duplicateContact(leadBean);
			}

		}

		LeadPresentationBean presBean = (LeadPresentationBean)OMWrapper.getObject(LeadPresentationBean.class, leadBean);
		request.setAttribute("C3LeadMgmt.LeadHeaderBean", presBean);

		LeadSessionVariable sessionVariable = LeadUtilities.getLeadSessionVariable();
		// With no session variable yet, one is created from this lead. Otherwise the existing
		// variable is repointed at the current bean.
		if (sessionVariable == null)
			LeadUtilities.setLeadSessionVariable(leadBean);
		else {
			LeadUtilities.getLeadSessionVariable(leadBean.getLeadKey());
			sessionVariable.setLead(leadBean);
		}
		callJSP();
	}

	/**
	 * Turns the close form fields into typed values; a missing or empty field becomes null, which
	 * lets updateWritableFields clear the stored value. Non-numeric text in a numeric field throws
	 * NumberFormatException. BudgetApproved accepts only "true" or "false", ignoring case; any
	 * other text stays null. The month goes unchanged to GregorianCalendar, which counts months
	 * from 0, so a month value of 0 means January.
	 */
	protected void closeLead(LeadBean leadBean) throws ICCException {
		LeadPresentationBean leadPresBean = (LeadPresentationBean)OMWrapper.getObject(LeadPresentationBean.class, leadBean);
		String szDetailStatus = request.getParameter("OpportunityStatusCode");
		String szExpectCloseMonth = request.getParameter("ExpectedCloseMonth");
		String szExpectCloseDay = request.getParameter("ExpectedCloseDate");
		String szExpectCloseYear = request.getParameter("ExpectedCloseYear");
		String szBudgetPrice = request.getParameter("BudgetPrice");
		String szBudgetApproved = request.getParameter("BudgetApproved");
		String szProbOfSale = request.getParameter("ProbabilityOfSale");
		String szExpectedRevenue = request.getParameter("ExpectedRevenue");
		String szWinFlag = request.getParameter("WinFlag");
		String szCloseText = request.getParameter("CloseText");

		Long detailStatus = null;
		if ((szDetailStatus != null) && (!szDetailStatus.equals("")))
			detailStatus = new Long(szDetailStatus);

		BigDecimal budgetPrice = null;
		if ((szBudgetPrice != null) && (!szBudgetPrice.equals("")))
			budgetPrice = new BigDecimal(szBudgetPrice);

		BigDecimal expectedRevenue = null;
		if ((szExpectedRevenue != null) && (!szExpectedRevenue.equals("")))
			expectedRevenue = new BigDecimal(szExpectedRevenue);

		Boolean bBudgetApproved = null;
		if ((szBudgetApproved != null) && (!szBudgetApproved.equals(""))) {
			if (szBudgetApproved.equalsIgnoreCase("true"))
				bBudgetApproved = new Boolean(true);
			else if (szBudgetApproved.equalsIgnoreCase("false"))
				bBudgetApproved = new Boolean(false);
		}

		Long probOfSale = null;
		if ((szProbOfSale != null) && (!szProbOfSale.equals("")))
			probOfSale = new Long(szProbOfSale);

		Timestamp newTime = null;
		if ((szExpectCloseMonth != null) && (!szExpectCloseMonth.equals("")) &&
			(szExpectCloseDay != null) && (!szExpectCloseDay.equals("")) &&
			(szExpectCloseYear != null) && (!szExpectCloseYear.equals(""))) {
			int imonth = Integer.parseInt(szExpectCloseMonth);
			int idate = Integer.parseInt(szExpectCloseDay);
			int iyear = Integer.parseInt(szExpectCloseYear);
			newTime = new Timestamp((new GregorianCalendar(iyear, imonth, idate, 0, 0, 0)).getTime().getTime());
		}

		Long closeCode = null;
		if ((szWinFlag != null) && (!szWinFlag.equals("")))
			closeCode = new Long(szWinFlag);

		closeLead(leadPresBean, detailStatus, newTime, budgetPrice, bBudgetApproved,
			probOfSale, expectedRevenue, szCloseText, closeCode);
	}

	/**
	 * Does nothing unless the presentation bean reports the lead as editable. Notifications go out
	 * only after the updated lead has been persisted. A status notification fires only when
	 * detailStatus differs from the stored status. The win or loss notification fires whenever
	 * winCode matches, even if the close code was already set.
	 */
	public void closeLead(LeadPresentationBean leadPresBean, Long detailStatus,
			Timestamp expectCloseDate, BigDecimal budgetPrice, Boolean bBudgetApproved,
			Long probOfSale, BigDecimal expectedRevenue, String closeNote, Long winCode) throws ICCException {

		if (leadPresBean.isEditable()) {
			LeadBean leadBean = leadPresBean.getLeadBean();
			// Read before updateWritableFields overwrites it, so the status checks below compare
			// against the value held before this request.
			Long oldStatus = leadBean.getOpportunityStatusCode();
			updateWritableFields(leadBean, detailStatus, expectCloseDate, budgetPrice, bBudgetApproved,
				probOfSale, expectedRevenue, winCode);
			LeadMgmtAPI leadMgmtAPI = (LeadMgmtAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.leadMgmt.ILeadMgmt");
			leadMgmtAPI.persistLead(leadBean);

			User user = CommerceUtils.getCurrentUser();
			// 4 = opportunity accepted, 5 = opportunity declined (the partner's answer to a new one)
			if (detailStatus != null && !detailStatus.equals(oldStatus) && detailStatus.equals(LeadConstants.ACCEPT_LEAD_DETAIL_STATUS)) {
				leadMgmtAPI.notificationOpportunity(leadBean, user.getUserKey(), closeNote, 4);
			} else if (detailStatus != null && !detailStatus.equals(oldStatus) && detailStatus.equals(LeadConstants.DECLINED_LEAD_DETAIL_STATUS)) {
				leadMgmtAPI.notificationOpportunity(leadBean, user.getUserKey(), closeNote, 5);
			}
			// 6 = opportunity won, 7 = opportunity lost
			if (winCode != null && winCode.equals(LeadConstants.CLOSED_LEAD_DETAIL_WIN_STATUS)) {
				leadMgmtAPI.notificationOpportunity(leadBean, user.getUserKey(), closeNote, 6);
			} else
			if (winCode != null && winCode.equals(LeadConstants.CLOSED_LEAD_DETAIL_LOSS_STATUS)) {
				leadMgmtAPI.notificationOpportunity(leadBean, user.getUserKey(), closeNote, 7);
			}	
		}
	}

	/**
	 * An absent LeadContactKey, or a key not found on this lead, deletes nothing; only the page is
	 * recalculated.
	 */
	protected void deleteContact(LeadBean leadBean) throws ICCException {
		LeadXContactInfoBean lxciBean = null;
		String lcKeyStr = request.getParameter("LeadContactKey");
		if (lcKeyStr != null && lcKeyStr.length() != 0) {
			Long lcKey = new Long(lcKeyStr);
			lxciBean = getLeadXContactInfoBean(leadBean, lcKey);
		}

		if (lxciBean != null) {
			lxciBean.delete();
			ILeadMgmt leadMgmtAPI = (ILeadMgmt)OMWrapper.getObjectByName("com.selnolia.api.apps.leadMgmt.ILeadMgmt");
			// Runs before persisting so that, if the deleted contact was the primary, another
			// contact is promoted and saved in the same call.
			validatePrimaryContact(leadBean);
			leadMgmtAPI.persistLead(leadBean);
		}

		handlePageNumber(leadBean, 0);
	}

	/**
	 * Returns the zero-based position of the first contact of type 20. Types [10, 20, 10] give 1.
	 * With no primary contact the loop runs to the end and returns the count, e.g. 3 for three
	 * contacts.
	 */
	protected int getIndexOfPrimaryContact(LeadBean leadBean) {
		int result = 0;
		ListIterator contactList = leadBean.getLeadXContactInfoIterator();
		while (contactList.hasNext()) {
			LeadXContactInfoBean lxciBean = (LeadXContactInfoBean)contactList.next();
			// 20 = primary contact
			if (lxciBean.getContactType().intValue() == 20)
				break;
			result++;
		}
		return result;
	}

	/**
	 * Without a CurPage parameter, the page starts at the primary contact's 1-based position. The
	 * offset is then added and the result clamped to 1 through the contact count. For example,
	 * CurPage 3 plus 1 with 3 contacts gives 4, clamped to 3. With no contacts, min gives 0 and
	 * max raises it to 1.
	 */
	protected void handlePageNumber(LeadBean leadBean, int incValue) throws ICCException {
		String curPageStr = request.getParameter("CurPage");
		if (curPageStr == null || curPageStr.length() == 0) {
			int curPage = getIndexOfPrimaryContact(leadBean);
			curPage += 1;
			curPageStr = Integer.toString(curPage);
		}
		int iCurPage = Integer.parseInt(curPageStr);
		iCurPage += incValue;
		iCurPage = Math.max(1, Math.min(iCurPage, leadBean.getLeadXContactInfoCount()));
		request.setAttribute("CurPage", new Integer(iCurPage));
	}

	/**
	 * LeadContactKey must be present but its value is not used; it only gates the action. The new
	 * contact is added with type 10 and is not persisted here. CurPage is set to the new contact
	 * count.
	 */
	protected void newContact(LeadBean leadBean) throws ICCException {
		ILeadMgmt leadMgmtAPI = (ILeadMgmt)OMWrapper.getObjectByName("com.selnolia.api.apps.leadMgmt.ILeadMgmt");
		String lcKey = request.getParameter("LeadContactKey");
		if (lcKey == null || lcKey.length() == 0) {
			return;
		} else {
			LeadXContactInfoBean lxciBean = (LeadXContactInfoBean)leadMgmtAPI.getNewLeadXContactInfo();
			lxciBean.setContactType(new Long(10L));
			leadBean.add(lxciBean);
			request.setAttribute("CurPage", new Integer(leadBean.getLeadXContactInfoCount()));
		}
	}

	/**
	 * The blank contact is added before the source lookup; the lookup matches by key, so the
	 * source is still found. The type is forced to 10 after copyBean, so a copied primary never
	 * becomes a second primary. Nothing is persisted here.
	 */
	protected void duplicateContact(LeadBean leadBean) throws ICCException {
		LeadXContactInfoBean lxciBean = null;
		ILeadMgmt leadMgmtAPI = (ILeadMgmt)OMWrapper.getObjectByName("com.selnolia.api.apps.leadMgmt.ILeadMgmt");
		String lcKeyStr = request.getParameter("LeadContactKey");
		if (lcKeyStr == null || lcKeyStr.length() == 0) {
			return;
		} else {
			lxciBean = (LeadXContactInfoBean)leadMgmtAPI.getNewLeadXContactInfo();
			leadBean.add(lxciBean);
			LeadXContactInfoBean lxciBeanSrc = null;
			Long lcKey = new Long(lcKeyStr);
			lxciBeanSrc = getLeadXContactInfoBean(leadBean, lcKey);
			if (lxciBeanSrc != null)
				lxciBeanSrc.copyBean(lxciBean, true, true);
			lxciBean.setContactType(new Long(10L));
			request.setAttribute("CurPage", new Integer(leadBean.getLeadXContactInfoCount()));
		}
	}


	/**
	 * Linear search by contact key using Long.equals. Returns null when no contact matches.
	 */
	protected LeadXContactInfoBean getLeadXContactInfoBean(LeadBean leadBean, Long leadXContactKey) {
		ListIterator contactList = leadBean.getLeadXContactInfoIterator();
		while (contactList.hasNext()) {
			LeadXContactInfoBean tempBean = (LeadXContactInfoBean)contactList.next();
			if (tempBean.getLeadContactKey().equals(leadXContactKey))
				return tempBean;
		}
		return null;
	}

	/**
	 * Leaves a non-empty contact list with exactly one type-20 contact. Null types become 10,
	 * every type-20 contact after the first becomes 10, and if none is 20 the first contact is
	 * promoted. For example, [20, null, 20] becomes [20, 10, 10], and [10, 10] becomes [20, 10].
	 * An empty list is left unchanged.
	 */
	protected void validatePrimaryContact(LeadBean leadBean) throws ICCException {
		LeadXContactInfoBean firstOne = null;
		int count = 0;
		boolean bHasPrimary = false;
		ListIterator contactList = leadBean.getLeadXContactInfoIterator();
		while (contactList.hasNext()) {
			LeadXContactInfoBean tempBean = (LeadXContactInfoBean)contactList.next();
			if (count == 0)
				firstOne = tempBean;

			if (tempBean.getContactType() == null) {
				tempBean.setContactType(new Long(10L));
			}
			Long contactType = tempBean.getContactType();
			if (contactType.intValue() == 20) {
				if (!bHasPrimary) {
					bHasPrimary = true;
				} else {
					tempBean.setContactType(new Long(10L));
				}
			}
			count++;
		}
		if (firstOne != null) {
			if (!bHasPrimary) {
				firstOne.setContactType(new Long(20L));
			}
		}
	}

	/**
	 * Works on the bean returned by BeanifyInput from here on. Unlike closeLead, a partly filled
	 * close date leaves the stored date as it was. A missing probability of sale defaults to 50.
	 */
	protected void saveLead(LeadBean leadBean, String jspMessageType) throws ICCException {
		LeadXAddressBean lxaBean = null;
		ILeadMgmt leadMgmtAPI = (ILeadMgmt)OMWrapper.getObjectByName("com.selnolia.api.apps.leadMgmt.ILeadMgmt");
		leadBean = (LeadBean)LeadUtilities.BeanifyInput(leadBean);

		String szExpectCloseMonth = request.getParameter("ExpectedCloseMonth");
		String szExpectCloseDay = request.getParameter("ExpectedCloseDate");
		String szExpectCloseYear = request.getParameter("ExpectedCloseYear");
		Timestamp newTime = null;

		if ((szExpectCloseMonth != null) && (!szExpectCloseMonth.equals("")) &&
			(szExpectCloseDay != null) && (!szExpectCloseDay.equals("")) &&
			(szExpectCloseYear != null) && (!szExpectCloseYear.equals(""))) {
					int imonth = Integer.parseInt(szExpectCloseMonth);
					int idate = Integer.parseInt(szExpectCloseDay);
					int iyear = Integer.parseInt(szExpectCloseYear);
					newTime = new Timestamp((new GregorianCalendar(iyear, imonth, idate, 0, 0, 0)).getTime().getTime());
					leadBean.setExpectedCloseDate(newTime);
				}

		if (leadBean.getProbabilityOfSale() == null)
			leadBean.setProbabilityOfSale(new Long(50));

		LeadXContactInfoBean lxciBean = null;
		String lcKeyStr = request.getParameter("LeadContactKey");
		if (lcKeyStr != null && lcKeyStr.length() != 0) {
			Long lcKey = new Long(lcKeyStr);
			lxciBean = getLeadXContactInfoBean(leadBean, lcKey);
		}
		// When no contact matches LeadContactKey, a new contact is created and added, so the
		// form's contact fields always have a target.
		if (lxciBean == null) {
			lxciBean = (LeadXContactInfoBean)leadMgmtAPI.getNewLeadXContactInfo();
			leadBean.add(lxciBean);
		}

		lxciBean = (LeadXContactInfoBean)LeadUtilities.BeanifyInput(lxciBean);
		if (lxciBean.getContactType() == null) {
			lxciBean.setContactType(new Long(10L));
		} else {
			// When the edited contact is submitted as primary, every other contact with a non-null
			// key is demoted to 10. validatePrimaryContact then settles any contacts this loop
			// skipped.
			if (lxciBean.getContactType().equals(new Long(20L))) {
				ListIterator contactList = leadBean.getLeadXContactInfoIterator();
				while (contactList.hasNext()) {
					LeadXContactInfoBean tempBean = (LeadXContactInfoBean)contactList.next();
					if (tempBean.getLeadContactKey() != null && (!tempBean.getLeadContactKey().equals(lxciBean.getLeadContactKey()))) {
						tempBean.setContactType(new Long(10L));
					}
				}
			}
		}
		validatePrimaryContact(leadBean);

		ListIterator addressList = lxciBean.getLeadXAddressIterator();
		// Only the contact's first address is edited. When the contact has none, a new address is
		// created, given generated keys, and linked to the contact through its key.
		if (addressList.hasNext()) {
			lxaBean = (LeadXAddressBean)addressList.next();
		} else {
			lxaBean = (LeadXAddressBean)leadMgmtAPI.getNewLeadXAddress();
			lxciBean.add(lxaBean);
			lxaBean.setLeadContactKey(lxciBean.getLeadContactKey());
			lxaBean.generateKeys();
			lxaBean.setLeadAddressKey(lxaBean.getAddressKey());
		}

		lxaBean = (LeadXAddressBean)LeadUtilities.BeanifyInput(lxaBean);

		String phoneString = request.getParameter("Real__PhoneList");
		// Phones are rewritten only when Real__PhoneList is sent at all; an empty string is still
		// passed on.
		if (phoneString != null) {
			ListIterator phonesList = lxciBean.getLeadXPhonesIterator();
			LeadUtilities.beanfyPhoneInput(phonesList, phoneString);
		}

		// a lead saved while creating a proposal is assigned to the current user's partner
	if (jspMessageType.equals("ProposalCreateRequest"))
	{
		// Marks the lead assigned and accepted before persisting it with the extra false argument.
		// The plain persistLead call below is used for every other message type.
		leadBean.setLeadStatusCode(LeadConstants.LEAD_HEADER_STATUS_ASSIGNED_CODE);
	 	leadBean.setOpportunityStatusCode(LeadConstants.ACCEPT_LEAD_DETAIL_STATUS);
		SelnoliaAppEnv.getCurrentSession();  
		User u = User.getCurrentUser(); 
	  	Long partnerKey = u.getPartnerKey();
		leadBean.setAssignedPartnerKey(partnerKey);
		leadMgmtAPI.persistLead(leadBean, false);
	}else
	{
		leadMgmtAPI.persistLead(leadBean);
	}
	}

	/**
	 * Each field is set only when the new value differs under equals. A non-null stored value with
	 * a null argument is therefore cleared, while null against null is left alone. BigDecimal
	 * equals also compares scale, so 1.0 against 1.00 counts as a change. The close code differs:
	 * a null winCode never clears it. The bean persists itself after all fields are checked.
	 */
	protected void updateWritableFields(LeadBean leadBean, Long detailStatus, Timestamp expectCloseDate,
			BigDecimal budgetPrice, Boolean bBudgetApproved, Long probOfSale,
			BigDecimal expectedRevenue, Long winCode) throws ICCException {

		if ((((leadBean.getOpportunityStatusCode() == null) && (detailStatus != null)) ||
			((leadBean.getOpportunityStatusCode() != null) && (!leadBean.getOpportunityStatusCode().equals(detailStatus)))))
			leadBean.setOpportunityStatusCode(detailStatus);
		if ((((leadBean.getExpectedCloseDate() == null) && (expectCloseDate != null)) ||
			((leadBean.getExpectedCloseDate() != null) && (!leadBean.getExpectedCloseDate().equals(expectCloseDate)))))
			leadBean.setExpectedCloseDate(expectCloseDate);
		if ((((leadBean.getBudgetPrice() == null) && (budgetPrice != null)) ||
			((leadBean.getBudgetPrice() != null) && (!leadBean.getBudgetPrice().equals(budgetPrice)))))
			leadBean.setBudgetPrice(budgetPrice);
		if ((((leadBean.getBudgetApproved() == null) && (bBudgetApproved != null)) ||
			((leadBean.getBudgetApproved() != null) && (!leadBean.getBudgetApproved().equals(bBudgetApproved)))))
			leadBean.setBudgetApproved(bBudgetApproved);
		if ((((leadBean.getProbabilityOfSale() == null) && (probOfSale != null)) ||
			((leadBean.getProbabilityOfSale() != null) && (!leadBean.getProbabilityOfSale().equals(probOfSale)))))
			leadBean.setProbabilityOfSale(probOfSale);
		if ((((leadBean.getExpectedRevenue() == null) && (expectedRevenue != null)) ||
			((leadBean.getExpectedRevenue() != null) && (!leadBean.getExpectedRevenue().equals(expectedRevenue)))))
			leadBean.setExpectedRevenue(expectedRevenue);
		if ((winCode != null &&
			((leadBean.getLeadCloseCode() == null) ||
			 ((leadBean.getLeadCloseCode() != null && !leadBean.getLeadCloseCode().equals(winCode))))))
			leadBean.setLeadCloseCode(winCode);
		leadBean.persist();
	}
}
