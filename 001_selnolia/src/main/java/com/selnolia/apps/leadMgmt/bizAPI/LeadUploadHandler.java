/*
 * Turns a batch of uploaded lead descriptions into saved leads, each with its contacts, phones,
 * addresses and proposals. For each lead, the public batch method calls the private per-lead
 * method. That method copies each input bean through a create method which validates it first. On
 * a failure the create method sets error level 2 and a result code on the shared result bean, and
 * the caller checks that bean after every step and stops. Once the whole tree is copied, keys are
 * generated, access control is applied and the lead is persisted in a transaction. Proposals are
 * then created, the transaction is committed, alerts are set up, and the lead may be auto-assigned
 * to its recommended partner.
 */
package com.selnolia.apps.leadMgmt.bizAPI;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.leadMgmt.ILeadMgmt;
import com.selnolia.api.apps.leadMgmt.LeadUploadResultCodes;
import com.selnolia.api.apps.pricingMgr.APIPriceListAttribute;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.ITransaction;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.proposal.bizAPI.ProposalFactory;
import com.selnolia.bean.simple.IAccLeadCreate;
import com.selnolia.bean.simple.IAccLeadCreateList;
import com.selnolia.bean.simple.LeadBean;
import com.selnolia.bean.simple.LeadCreateBean;
import com.selnolia.bean.simple.LeadCreateListResultBean;
import com.selnolia.bean.simple.LeadCreateResultBean;
import com.selnolia.bean.simple.LeadXAddressBean;
import com.selnolia.bean.simple.LeadXContactInfoBean;
import com.selnolia.bean.simple.LeadXPhonesBean;
import com.selnolia.bean.simple.LineItemAuxSavedListPriceBean;
import com.selnolia.bean.simple.PartnerLeadBean;
import com.selnolia.bean.simple.PartnerLeadListBean;
import com.selnolia.bean.simple.PartnersBean;
import com.selnolia.bean.simple.PartnersListBean;
import com.selnolia.bean.simple.ProposalBean;
import com.selnolia.bean.simple.ProposalCreateBean;
import com.selnolia.bean.simple.ProposalLineItemBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.apps.leadMgmt.LeadConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LeadUploadHandler implements LeadUploadResultCodes {

	private static final Logger log = LogManager.getLogger(LeadUploadHandler.class);

	/**
	 * Default title code, applied to a contact that has no title.
	 */
	private final static Long USER_TITLE_MR = new Long(10L);
	/**
	 * Default phone type code, applied when a phone has no type.
	 */
	private final static Long PHONE_TYPE_BUSINESS = new Long(10L);
	/**
	 * Default phone status, applied when a phone has no status.
	 */
	private final static String PHONE_STATUS = "1";

	/**
	 * Auto-assignment stays on unless the constructor reads the exact value "No" from preferences.
	 */
	private boolean mbAutoAssignFlag = true;


	// default constructor
	public LeadUploadHandler(){
		// A missing property leaves auto-assignment on. The comparison is case-sensitive after
		// trimming, so " No " turns it off but "no" does not.
		String sAutoAssignFlag = LegacyPreferences.getProperty("BusinessRule.C3_Leads.AutoAssignFixedRecommandedPartner");
		if (sAutoAssignFlag != null && sAutoAssignFlag.trim().equals("No")) {
			mbAutoAssignFlag = false;
		}
	};

	/**
	 * Each lead is processed on its own. An ICCException from one lead becomes that lead's result
	 * (level 2, code 98, with the exception message), and the loop moves on to the next lead.
	 * Failures reported through the result bean rather than thrown are added just as returned.
	 */
	public LeadCreateListResultBean createXMLLead(IAccLeadCreateList leadCreateListBean, Long userKey) throws ICCException {
		LeadCreateListResultBean result = (LeadCreateListResultBean)OMWrapper.getObject(LeadCreateListResultBean.class);

		Iterator leadIt = leadCreateListBean.getIterator();
		while (leadIt.hasNext()) {
			LeadCreateResultBean leadResult = null;
			LeadCreateBean lcBean = (LeadCreateBean)leadIt.next();
			try {
				leadResult = createXMLLead(lcBean, userKey);
				result.addLeadCreateResult(leadResult);
			}
			catch (ICCException e) {
				// A fresh result bean is built because leadResult is still null when the private
				// method throws.
				leadResult = (LeadCreateResultBean)OMWrapper.getObject(LeadCreateResultBean.class);
				leadResult.setName(lcBean.getName());
				leadResult.setErrorLevel(new Long(2L));
				leadResult.setResultCode(new Long(98L));

				// The stack trace is rendered into one string so it is logged as a single error
				// entry.
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				log.error(sw.toString());
				
				leadResult.setDescription(e.getMessage());
				result.addLeadCreateResult(leadResult);
			}
		}
		// The list-level level and code are always 0, even if every lead failed, so callers must
		// inspect each lead's result.
		result.setErrorLevel(new Long(0L));
		result.setResultCode(new Long(0L));

		return result;
	}



	/**
	 * The result starts at level 0, code 0. Level 2 from any helper stops processing. Level 1, set
	 * only by the recommended-partner lookup, is a warning, and processing continues. Failures in
	 * the header, contacts, phones or addresses return before any transaction exists, so nothing
	 * is persisted for that lead.
	 */
	private LeadCreateResultBean createXMLLead(IAccLeadCreate leadCreateBean, Long userKey) throws ICCException {
		LeadCreateResultBean result = (LeadCreateResultBean)OMWrapper.getObject(LeadCreateResultBean.class);
		result.setName(leadCreateBean.getName());
		result.setErrorLevel(new Long(0L));
		result.setResultCode(new Long(0L));

		// create the lead header
		LeadBean leadBean = createLeadBean(leadCreateBean, userKey, result);
		// Only level 2 stops here. Level 1 warnings, such as an unknown recommended partner name,
		// let the lead be created.
		if (result.getErrorLevel().intValue() >= 2) {
			return result;
		}

		// create the contact(s)
		Iterator lcIt = leadCreateBean.getLeadXContactInfoIterator();
		while (lcIt.hasNext()) {
			LeadXContactInfoBean lcFrom = (LeadXContactInfoBean)lcIt.next();
			// The contact is validated and copied before its phones and addresses are, and the
			// children are attached to the copy, not to the input bean.
			LeadXContactInfoBean lcTo = createLeadXContactInfoBean(lcFrom, userKey, result);
			if (result.getErrorLevel().intValue() >= 2) {
				return result;
			}

			// handle phones
			Iterator phoneIt = lcFrom.getLeadXPhonesIterator();
			while (phoneIt.hasNext()) {
				LeadXPhonesBean lxpFrom = (LeadXPhonesBean)phoneIt.next();
				LeadXPhonesBean lxpTo = createLeadXPhonesBean(lxpFrom, userKey, result);
				if (result.getErrorLevel().intValue() >= 2) {
					return result;
				}
				lcTo.addLeadXPhones(lxpTo);
			}

			// handle addresses
			Iterator addressIt = lcFrom.getLeadXAddressIterator();
			while (addressIt.hasNext()) {
				LeadXAddressBean lxaFrom = (LeadXAddressBean)addressIt.next();
				LeadXAddressBean lxaTo = createLeadXAddressBean(lxaFrom, userKey, result);
				if (result.getErrorLevel().intValue() >= 2) {
					return result;
				}
				lcTo.addLeadXAddress(lxaTo);
			}

			// A contact joins the lead only after all of its phones and addresses have passed
			// validation.
			leadBean.addLeadXContactInfo(lcTo);
		}

		// persist the lead
		ITransaction trans = (ITransaction)OMWrapper.getObject(ITransaction.class);
		trans.enlist(leadBean);

		// Keys must exist before persist, since the contacts, addresses and phones take their
		// parent's key during this step.
		setupPrimaryKeys(leadBean);

		LeadMgmtAPI leadMgmtAPI = (LeadMgmtAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.leadMgmt.ILeadMgmt");
		// Access control is applied to the fully keyed lead bean before it is persisted.
		leadMgmtAPI.setAccessControl(leadBean, 4, false);

		leadBean.persist();


		// create any associated pipelines
		ProposalFactory proposalFactory = (ProposalFactory)CommerceAPI.getFactory(11);
		
		// With no proposals supplied, exactly one default inquiry list is created. It uses the
		// lead's name and is tied to the current user's partner key and the new lead key.
		if (leadCreateBean.getProposalCreateCount() == 0) {
			SelnoliaAppEnv.getCurrentSession();
			Long partnerKey = User.getCurrentUser().getPartnerKey();
			proposalFactory.createNewInquiryList(leadBean.getName(), partnerKey, userKey, leadBean.getLeadKey());
		}
		
		else {
			// For each proposal, its lines are validated and copied in order, and the proposal is
			// created only after all of its lines succeed.
			Iterator proposalIt = leadCreateBean.getProposalCreateIterator();
			while (proposalIt.hasNext()) {
				ProposalCreateBean proposalFrom = (ProposalCreateBean)proposalIt.next();
				ProposalBean proposalTo = createProposalBean(proposalFrom, userKey, result);
				// A failing proposal or line item rolls back the transaction, so the lead persisted
				// above is not committed.
				if (result.getErrorLevel().intValue() >= 2) {
					trans.rollback();
					return result;
				}

				Iterator itemIt = proposalFrom.getProposalLineItemIterator();
				while (itemIt.hasNext()) {
					ProposalLineItemBean itemFrom = (ProposalLineItemBean)itemIt.next();
					ProposalLineItemBean itemTo = createProposalLineItemBean(itemFrom, userKey, result);
					if (result.getErrorLevel().intValue() >= 2) {
						trans.rollback();
						return result;
					}

					// since we accept one currency per proposal, just copy it to each line
					if (itemTo.getLineType() != null && itemTo.getLineType().intValue() == 4) {
						itemTo.setCurrencyLookupCode(proposalTo.getCurrencyLookupCode());
					}

					proposalTo.addProposalLineItem(itemTo);
				}

				// persist this proposal
				proposalFactory.createNewInquiryList(proposalTo, userKey, leadBean.getLeadKey(), true, false);
			}
		}


		// This commit covers the lead and every proposal created above. Alerts and auto-assignment
		// run only after it succeeds.
		trans.commit();

		// set up lead lifecycle alerts
		leadMgmtAPI.notification(leadBean, userKey, 0);
		
		// if the auto assign is on, assign this lead to the fixed recommanded partner(if it has one);
		// else do nothing.
		if (mbAutoAssignFlag && assignToFixedRecommandedPartner(leadBean)){
			// The second commit runs only when an assignment actually happened, covering the
			// partner assignment and the status change.
			trans.commit();
		}

		// set leadKey in result Bean so the caller can access it
		result.setLeadKey(leadBean.getLeadKey());

		return result;
	}

	// we assume the lead is persisted.
	private boolean assignToFixedRecommandedPartner(LeadBean leadBean) throws ICCException {
		// The three patterns are '|'-separated for getRoleQuery and are passed unchanged to LIKE
		// clauses.
		final String ROLE = "*Partner.SalesManager*|*Node.SalesManager*|*Enterprise.SalesManager*";
		Long partnerKey = leadBean.getRecommendedPartnerKey();
		if (partnerKey == null) return false;
		ILeadMgmt leadMgmtAPI = (ILeadMgmt) OMWrapper.getObjectByName("com.selnolia.api.apps.leadMgmt.ILeadMgmt");

		PartnerLeadListBean pLeadListBean = (PartnerLeadListBean)OMWrapper.getObject(PartnerLeadListBean.class);
		IDsQuery query1 = QueryHelper.newWhereClause("PartnerKey", DsQueryOperators.EQUALS, partnerKey);
		IDsQuery query2 = getRoleQuery(ROLE);
		IDsQuery query = QueryHelper.joinWhereClauses(query1, DsQueryOperators.AND, query2);
		// The restore is called with a null data context, unlike getPartnersByName, which disables
		// access checks.
		pLeadListBean.restore(null, query);

		ListIterator partnerLeadIter = pLeadListBean.getIterator();
		// make sure we have one and only one appropriate recommanded SaleManager for this partner
		if (pLeadListBean.getCount() == 1){
			PartnerLeadBean lpBean = (PartnerLeadBean)partnerLeadIter.next();
			Vector partners = new Vector(1);
			partners.addElement(lpBean);

			// Assign lead to partner(s)
			leadMgmtAPI.AssignLeadToPartners(partners, leadBean);

			// Update lead status
			leadBean.setLeadStatusCode(LeadConstants.LEAD_HEADER_STATUS_ASSIGNED_CODE);
			leadBean.persist();
			return true;
		} else {
			return false;
		}
	}	// end of assignToFixedRecommandedPartner()


	// builds a query matching any of the '|'-separated roles
	protected IDsQuery getRoleQuery(String roles) {
		// Tokens are trimmed, and StringTokenizer skips empty ones, so "a | |b" yields "a" and
		// "b". The first token forms the base LIKE clause and each later one is added with OR,
		// giving Roles LIKE "a" OR Roles LIKE "b". An input with no tokens leaves the list empty,
		// so list.get(0) throws IndexOutOfBoundsException.
		ArrayList list = new ArrayList();

		StringTokenizer st = new StringTokenizer(roles, "|");
		String r;

		while (st.hasMoreTokens()) {
			r = st.nextToken().trim();
			list.add(r);
		}
		IDsQuery query = QueryHelper.newWhereClause("Roles", DsQueryOperators.LIKE, list.get(0));

		for (int i = 1; i < list.size(); i++) {
			query = QueryHelper.addWhereClause(query, DsQueryOperators.OR, "Roles", DsQueryOperators.LIKE, list.get(i));
		}

		return query;
	}	// end of getRoleQuery()

	/**
	 * Generates the proposal header keys, then gives every line item the header's shopping cart
	 * key so the lines point at their proposal.
	 */
	private void setupPrimaryKeys(ProposalBean proposalBean) throws ICCException {
		//Call object manager to generate key for header
		proposalBean.generateKeys();
		proposalBean.setShoppingCartKey(proposalBean.getShoppingCartKey());

		//Call object manager to generate keys for line items
		Iterator itemIt = proposalBean.getLineItemIterator();
		while (itemIt.hasNext()) {
			ProposalLineItemBean itemBean = (ProposalLineItemBean)itemIt.next();
			itemBean.generateKeys();
			itemBean.setShoppingCartKey(proposalBean.getShoppingCartKey());
			itemBean.setLineKey(itemBean.getLineKey());
		}
	}


	/**
	 * Keys are generated top-down so that each child can be stamped with its parent's key. The
	 * lead key goes to each contact, and each contact's key goes to its addresses and phones.
	 * Contacts are typed by position in the list: the first gets contact type 20 and every later
	 * one gets 10.
	 */
	private void setupPrimaryKeys(LeadBean leadBean) throws ICCException {
		//Call object manager to generate key for leadBean
		leadBean.generateKeys();
		leadBean.setLeadKey(leadBean.getLeadKey());

		//Call object manager to generate keys for contactKey
		ListIterator contactList = leadBean.getLeadXContactInfoIterator();
		int count = 0;
		while (contactList.hasNext()) {

			LeadXContactInfoBean contactBean = (LeadXContactInfoBean)contactList.next();
			contactBean.generateKeys();
			contactBean.setLeadContactInfoKey(contactBean.getLeadContactKey());
			contactBean.setLeadKey(leadBean.getLeadKey());
			if (count == 0) {
				contactBean.setContactType(new Long(20L));
			} else {
				contactBean.setContactType(new Long(10L));
			}

			//Call object manager to generate keys for address
			ListIterator addressList = contactBean.getLeadXAddressIterator();
			while (addressList.hasNext()) {
				LeadXAddressBean addressBean = (LeadXAddressBean)addressList.next();
				// Each address gets its contact key before its own keys are generated.
				addressBean.setLeadContactKey(contactBean.getLeadContactKey());
				addressBean.generateKeys();
				addressBean.setLeadAddressKey(addressBean.getAddressKey());
			}

			//Call object manager to generate keys for phones

			ListIterator phonesList = contactBean.getLeadXPhonesIterator();
			while (phonesList.hasNext()) {
				LeadXPhonesBean phoneBean = (LeadXPhonesBean)phonesList.next();
				// A phone that already carries a lead phone key keeps it. The contact key is still
				// overwritten on every phone.
				if (phoneBean.getLeadPhoneKey() == null) {
					phoneBean.generateKeys();
					phoneBean.setLeadPhoneKey(phoneBean.getPhoneKey());
				}
				phoneBean.setLeadContactKey(contactBean.getLeadContactKey());
			}
			count++;
		}

	}

	/**
	* validate lead header (IAccLeadCreate)
	*/
	private int validate(IAccLeadCreate leadBean) {
		// A name that is null, empty or only whitespace gives code 1. Every validate method
		// returns 0 when the bean is valid.
		int error;
		if (leadBean.getName() == null || leadBean.getName().trim().length() == 0){
			error = 1;
		}
		else
			error = 0;
		return error;
	}

	/**
	* validate contact (LeadXContactInfoBean)
	*/
	private int validate(LeadXContactInfoBean contactBean) {
		// First name is checked before last name, so a contact missing both gets code 3.
		int error;
		if (contactBean.getFirstName() == null || contactBean.getFirstName().trim().length() == 0){
			error = 3;
		}
		else if (contactBean.getLastName() == null || contactBean.getLastName().trim().length() == 0){
			error = 4;
		}
		else
			error = 0;
		return error;
	}

	/**
	* validate address (LeadXAddressBean)
	*/
	private int validate(LeadXAddressBean addressBean) {
		// Address1 is checked before country (code 7, then 8). City, state and postal code are not
		// checked.
		int error;
		if (addressBean.getAddress1() == null || addressBean.getAddress1().trim().length() == 0){
			error = 7;
		}
		else if (addressBean.getCountry() == null || addressBean.getCountry().trim().length() == 0){
			error = 8;
		}
		else
			error = 0;
		return error;
	}

	/**
	* validate phone (LeadXPhonesBean)
	*/
	private int validate(LeadXPhonesBean phoneBean) {
		// A phone number that is null or blank gives code 5. The area code and extension are not
		// checked.
		int error;
		if (phoneBean.getPhoneNumber() == null || phoneBean.getPhoneNumber().trim().length() == 0){
			error = 5;
		}
		else
			error = 0;
		return error;
	}

	/**
	* validate proposal (ProposalCreateBean)
	*/
	private int validate(ProposalCreateBean proposalBean) {
		// A blank name gives code 9. The currency code is only checked for null, so an empty
		// string passes here and goes on to the currency lookup in createProposalBean.
		int error;
		if (proposalBean.getName() == null || proposalBean.getName().trim().length() == 0){
			error = 9;
		}
		else if (proposalBean.getCurrencyCode() == null){
			error = 10;
		}
		else
			error = 0;
		return error;
	}

	/**
	* validate proposal line(ProposalLineItemBean)
	*/
	private int validate(ProposalLineItemBean lineBean) {
		// The price check runs last and overrides earlier codes. A type 4 line with no SKU and no
		// saved price returns 17, not 12.
		int error;
		if (lineBean.getSKU() == null || lineBean.getSKU().trim().length() == 0){
			error = 12;
		}
		else if (lineBean.getQuantity() == null){
			error = 13;
		}
		else
			error = 0;
		
		// a price is required for this line type
		if (lineBean.getLineType() != null && 
				lineBean.getLineType().intValue() == 4 &&
				lineBean.getSavedListPrice() == null) {
			error = 17;
		}

		return error;
	}


	// get partners by name, without access checks
	private PartnersListBean getPartnersByName(String name) throws ICCException{

		DataContext dataContext = new DataContext();
		dataContext.disableAccessCheck();

		IDsQuery dsQuery = QueryHelper.newWhereClause("Name", DsQueryOperators.EQUALS_IGNORE_CASE, name);
		PartnersListBean plBean = (PartnersListBean)OMWrapper.getObject(PartnersListBean.class);
		plBean.restore(dataContext, dsQuery);

		// The query is freed only after restore has loaded the list.
		QueryHelper.freeQuery(dsQuery);
		return plBean;
	}


	/**
	 * On a validation failure this returns an empty bean and marks the result with level 2, and
	 * the caller must check the result before using the bean. The saved list price is rounded to
	 * list-price precision. Auxiliary prices are copied only when the enableAuxPrice preference is
	 * true. Currency is left unset here and filled in by the caller for type 4 lines.
	 */
	private ProposalLineItemBean createProposalLineItemBean(ProposalLineItemBean itemFrom, Long userKey, LeadCreateResultBean result)
		throws ICCException {
		ProposalLineItemBean itemTo = (ProposalLineItemBean)OMWrapper.getObject(ProposalLineItemBean.class);

		// validate
		int errorCode = validate(itemFrom);
		if (errorCode != 0) {
			result.setErrorLevel(new Long(2L));
			result.setResultCode(new Long(errorCode));
			return itemTo;		// stop here
		}

		// well-behaved set
		BigDecimal savedListPrice = itemFrom.getSavedListPrice();
		savedListPrice = CommerceUtils.roundDecimalToListPricePrecision(savedListPrice);
		itemTo.setSavedListPrice(savedListPrice);
		if (LegacyPreferences.getBoolean("BusinessRule.C3_Pricing.enableAuxPrice", false)) {
			CommerceUtils.copyLineItemAuxPrices(itemTo.getLineItemAuxSavedListPriceIterator(), LineItemAuxSavedListPriceBean.class, itemFrom.getLineItemAuxSavedListPriceIterator(), true);
		}

		itemTo.setLineType(itemFrom.getLineType());
		itemTo.setMarkup(itemFrom.getMarkup());
		itemTo.setDiscount(itemFrom.getDiscount());
		itemTo.setQuantity(itemFrom.getQuantity());
		itemTo.setSKU(itemFrom.getSKU());
		itemTo.setLineName(itemFrom.getLineName());
		itemTo.setDescription(itemFrom.getDescription());
		itemTo.setUpdatedBy(userKey);
		itemTo.setCreatedBy(userKey);

		return itemTo;
	}

	/**
	 * Validation failure returns an empty bean with the result at level 2. The proposal is owned,
	 * created and updated by the uploading user, and its partner key is fixed at 0.
	 */
	private ProposalBean createProposalBean(ProposalCreateBean proposalFrom, Long userKey, LeadCreateResultBean result)
		throws ICCException {
		ProposalBean proposalTo = (ProposalBean)OMWrapper.getObject(ProposalBean.class);

		// validate
		int errorCode = validate(proposalFrom);
		if (errorCode != 0) {
			result.setErrorLevel(new Long(2L));
			result.setResultCode(new Long(errorCode));
			return proposalTo;		// stop here
		}

		// well-behaved set
		proposalTo.setExpectedCloseDate(proposalFrom.getExpectedCloseDate());
		proposalTo.setProposalStatusString(proposalFrom.getProposalStatusString());
		proposalTo.setProbabilityOfSale(proposalFrom.getProbabilityOfSale());
		proposalTo.setName(proposalFrom.getName());
		// The currency code string is converted to a lookup code before it is stored.
		proposalTo.setCurrencyLookupCode(new Long(AppsLookupHelper.getCodeForCurrency(proposalFrom.getCurrencyCode())));
		proposalTo.setUpdatedBy(userKey);
		proposalTo.setCreatedBy(userKey);
		proposalTo.setOwnedBy(userKey);
		proposalTo.setPartnerKey(new Long(0L));

		return proposalTo;
	}


	/**
	 * Validation failure returns an empty bean with the result at level 2. Keys and the contact
	 * key are assigned later by setupPrimaryKeys.
	 */
	private LeadXAddressBean createLeadXAddressBean(LeadXAddressBean lxaFrom, Long userKey, LeadCreateResultBean result)
		throws ICCException {
		LeadXAddressBean lxaTo = (LeadXAddressBean)OMWrapper.getObject(LeadXAddressBean.class);

		// validate
		int errorCode = validate(lxaFrom);
		if (errorCode != 0) {
			result.setErrorLevel(new Long(2L));
			result.setResultCode(new Long(errorCode));
			return lxaTo;		// stop here
		}

		// well-behaved set
		lxaTo.setDescription(lxaFrom.getDescription());
		lxaTo.setStatus(lxaFrom.getStatus());
		lxaTo.setCountry(lxaFrom.getCountry());
		lxaTo.setAddress1(lxaFrom.getAddress1());
		lxaTo.setAddress2(lxaFrom.getAddress2());
		lxaTo.setAddress3(lxaFrom.getAddress3());
		lxaTo.setCity(lxaFrom.getCity());
		lxaTo.setPostalCode(lxaFrom.getPostalCode());
		lxaTo.setState(lxaFrom.getState());
		lxaTo.setUpdatedBy(userKey);
		lxaTo.setCreatedBy(userKey);
		lxaTo.setOwnedBy(userKey);

		return lxaTo;
	}


	/**
	 * Validation failure returns an empty bean with the result at level 2. A supplied type is
	 * copied through setPhoneType, but the default is set through setPhoneTypeCode with the
	 * business code.
	 */
	private LeadXPhonesBean createLeadXPhonesBean(LeadXPhonesBean lxpFrom, Long userKey, LeadCreateResultBean result)
		throws ICCException {
		LeadXPhonesBean lxpTo = (LeadXPhonesBean)OMWrapper.getObject(LeadXPhonesBean.class);

		// validate
		int errorCode = validate(lxpFrom);
		if (errorCode != 0) {
			result.setErrorLevel(new Long(2L));
			result.setResultCode(new Long(errorCode));
			return lxpTo;		// stop here
		}

		// well-behaved set

		lxpTo.setPhoneNumber(lxpFrom.getPhoneNumber());

		// use default if phone status and type are not set
		if (lxpFrom.getPhoneStatus() != null) {
			lxpTo.setPhoneStatus(lxpFrom.getPhoneStatus());
		}
		else {
			lxpTo.setPhoneStatus(PHONE_STATUS);
		}

		if (lxpFrom.getPhoneType() != null) {
			lxpTo.setPhoneType(lxpFrom.getPhoneType());
		}
		else {
			lxpTo.setPhoneTypeCode(PHONE_TYPE_BUSINESS);
		}

		lxpTo.setExtension(lxpFrom.getExtension());
		lxpTo.setAreaCode(lxpFrom.getAreaCode());
		lxpTo.setUpdatedBy(userKey);
		lxpTo.setCreatedBy(userKey);
		lxpTo.setOwnedBy(userKey);

		return lxpTo;
	}


	/**
	 * Validation failure returns an empty bean with the result at level 2. A supplied title is
	 * copied through setUserTitle, and a missing one defaults through setUserTitleCode.
	 */
	private LeadXContactInfoBean createLeadXContactInfoBean(LeadXContactInfoBean lcFrom, Long userKey, LeadCreateResultBean result)
		throws ICCException {
		LeadXContactInfoBean lcTo = (LeadXContactInfoBean)OMWrapper.getObject(LeadXContactInfoBean.class);

		// validate
		int errorCode = validate(lcFrom);
		if (errorCode != 0) {
			result.setErrorLevel(new Long(2L));
			result.setResultCode(new Long(errorCode));
			return lcTo;		// stop here
		}

		// well-behaved set

		// default title to 'mr.' if not set
		if (lcFrom.getUserTitle() != null) {
			lcTo.setUserTitle(lcFrom.getUserTitle());
		}
		else {
			lcTo.setUserTitleCode(USER_TITLE_MR);
		}

		lcTo.setFirstName(lcFrom.getFirstName());
		lcTo.setLastName(lcFrom.getLastName());
		lcTo.setJobTitle(lcFrom.getJobTitle());
		lcTo.setContactRole(lcFrom.getContactRole());
		lcTo.setLeadDepartment(lcFrom.getLeadDepartment());
		lcTo.setCompany(lcFrom.getCompany());
		lcTo.setContactEmail(lcFrom.getContactEmail());
		lcTo.setUpdatedBy(userKey);
		lcTo.setCreatedBy(userKey);

		return lcTo;
	}


	/**
	 * Returns the header bean with the result possibly raised. Validation failure or a customer
	 * type problem sets level 2, with code 1 or 16. An unmatched or ambiguous recommended partner
	 * name sets level 1, with code 20 or 14, and the lead keeps no recommended partner key, which
	 * also prevents auto-assignment later.
	 */
	private LeadBean createLeadBean(IAccLeadCreate leadCreateBean, Long userKey, LeadCreateResultBean result)
		throws ICCException {
		LeadBean leadBean = (LeadBean)OMWrapper.getObject(LeadBean.class);

		// validate
		result.setName(leadCreateBean.getName());
		int errorCode = validate(leadCreateBean);
		if (errorCode != 0) {
			result.setErrorLevel(new Long(2L));
			result.setResultCode(new Long(errorCode));
			return leadBean;		// stop here
		}

		// well-behaved set
		leadBean.setName(leadCreateBean.getName());
		leadBean.setLeadStatusCode(leadCreateBean.getLeadStatusCode());
		// Priority is copied only when supplied, so a missing one keeps the bean's own value.
		if (leadCreateBean.getLeadPriorityString() != null) {
			leadBean.setLeadPriorityString(leadCreateBean.getLeadPriorityString());
		}

		leadBean.setPartnerLevel(leadCreateBean.getPartnerLevel());
		leadBean.setPartnerType(leadCreateBean.getPartnerType());

		// use default customer type if not supplied
		try {
			if (leadCreateBean.getCustomerTypeString() != null) {
				int customerTypeCode = AppsLookupHelper.getCodeForCustomerType(leadCreateBean.getCustomerTypeString());
				leadBean.setCustomerTypeCode(new Long(customerTypeCode));
			}
			else {
				Long customerType = APIPriceListAttribute.getDefaultCustomerType();
				if (customerType == null) {
					// Throwing here sends a missing default customer type into the same catch as a
					// failed lookup, both giving code 16.
					throw new ICCException();
				}
				leadBean.setCustomerTypeCode(customerType);
			}
		}
		catch (ICCException e) {
			result.setErrorLevel(new Long(2L));
			result.setResultCode(new Long(16L));
			return leadBean;		// stop here
		}

		// The territory lookup is outside the try, so an ICCException from it reaches the batch
		// method and is reported as code 98.
		if (leadCreateBean.getTerritoryString() != null) {
			int territoryCode = AppsLookupHelper.getCodeForTerritory(leadCreateBean.getTerritoryString());
			leadBean.setTerritoryCode(new Long(territoryCode));
		}

		leadBean.setLeadSourceCode(leadCreateBean.getLeadSourceCode());
		leadBean.setExpectedRevenue(leadCreateBean.getExpectedRevenue());
		leadBean.setExpectedCloseDate(leadCreateBean.getExpectedCloseDate());
		leadBean.setBudgetApproved(leadCreateBean.getBudgetApproved());
		leadBean.setBudgetPrice(leadCreateBean.getBudgetPrice());
		leadBean.setProbabilityOfSale(leadCreateBean.getProbabilityOfSale());
		leadBean.setUpdatedBy(userKey);
		leadBean.setCreatedBy(userKey);
		leadBean.setOwnedBy(userKey);
		leadBean.setLeadType(Lead.LEAD_TYPE_LEAD);
		leadBean.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());

		// set up recommanded partner
		// get partners list bean by name
		String rcName = leadCreateBean.getRecommendedPartnerName();
		// An empty name skips the lookup, but the check uses length without trim, so a
		// whitespace-only name is still looked up.
		if (rcName != null && rcName.length() > 0){
			PartnersListBean plBean = getPartnersByName(rcName);
			int count = plBean.getCount();
			if (count == 0) {
				result.setErrorLevel(new Long(1L));
				result.setResultCode(new Long(20L));
			} else if (count == 1){
				ListIterator plbIter = plBean.getIterator();
				PartnersBean pBean = (PartnersBean)plbIter.next();
				leadBean.setRecommendedPartnerKey(pBean.getKey());
			} else if (count > 1) {
				result.setErrorLevel(new Long(1L));
				result.setResultCode(new Long(14L));
			}
		}

		return leadBean;
	}

}
