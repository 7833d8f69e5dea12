/*
 * Drives a page for trying price list assignment rules against hand-entered customer attribute
 * values. Customer properties are held in two session lists of equal length that act as parallel
 * slots: at each index the property sits in one list and null in the other, and the attach and
 * remove actions move it across. The testLists action writes submitted values onto the attached
 * properties and collects the anonymous user partner's price lists for the current storefront and
 * its immediate children. It then filters those lists with PriceListRuleManager. The filtered
 * lists and the manager's trace log go to the request for the JSP.
 */
package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import com.selnolia.api.apps.pricingMgr.PriceListAssignmentAttribute;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.ICustomerAttributes;
import com.selnolia.api.apps.profileMgr.partnerMgr.IStorefrontAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.pricingMgr.priceListRules.PriceListRuleManager;
import com.selnolia.apps.pricingMgr.priceListRules.PriceListRulesState;
import com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.BizCustomerProperty;
import com.selnolia.apps.pricingMgr.pricingAdmin.bizAPI.CustomerAttributes;
import com.selnolia.bean.simple.IDataPartners;
import com.selnolia.bean.simple.IDataPartnersList;
import com.selnolia.bean.simple.IDataPriceListHeader;
import com.selnolia.bean.simple.IDataPriceListHeaderList;
import com.selnolia.bean.simple.IDataPriceListOnly;
import com.selnolia.bean.simple.IDataUserPriceList;
import com.selnolia.bean.simple.IDataUserPriceListList;
import com.selnolia.bean.simple.PartnersListBean;
import com.selnolia.bean.simple.PriceListHeaderListBean;
import com.selnolia.bean.simple.PriceListOnlyBean;
import com.selnolia.bean.simple.PriceListOnlyListBean;
import com.selnolia.bean.simple.UserPriceListListBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PricelistAssignmentTestingController extends ForwardController {
	private static final Logger log = LogManager
			.getLogger(PricelistAssignmentTestingController.class);

	public void execute() throws ControllerException, ICCException,
	        IOException {
		List unAttList = null;
		List testAttList = null;
		String sortBy = null;
		PriceListOnlyListBean priceLists = null;
		// priceLists and traceMessages stay null unless the action is testLists, so the JSP
		// receives null for both on every other request.
		ArrayList traceMessages = null;
		PriceListRulesState state = null;

		unAttList = (List) session.getAttribute("unattachedList");
		testAttList = (List) session.getAttribute("attachedList");
		sortBy = request.getParameter("sortBy");
		String fromPage = request.getParameter("fromPage");
		String todoAction = request.getParameter("todoAction");

		if (sortBy == null) {
			sortBy = "ascending";
		}

		// The lists are rebuilt when fromPage is absent or either session list is gone, which
		// drops any attached values. Otherwise the session copies are reused, so attach and remove
		// build up across requests.
		if (fromPage == null || unAttList == null || testAttList == null) {
			unAttList = getAttributeListNoLists();
			testAttList = createAttachedList(unAttList);
		} else {
			// The same keys are set again at the end of execute, so the session ends up holding
			// the possibly modified lists.
			session.removeAttribute("unattachedList");
			session.removeAttribute("attachedList");
		}

		if (todoAction != null) {
			String propName = request.getParameter("propName");
			if (todoAction.equalsIgnoreCase("attach")) {
				String propVal = request.getParameter("propVal");
				attachAttribute(unAttList, testAttList, propName, propVal);
			} else if (todoAction.equalsIgnoreCase("remove")) {
				removeAttribute(unAttList, testAttList, propName);
			} else if (todoAction.equalsIgnoreCase("testLists")) {
				// For testLists, propVal carries comma-separated name+value pairs for several
				// properties. It must not be null, because retrievePriceLists calls
				// equalsIgnoreCase on it.
				String propVal = request.getParameter("propVal");
				state = new PriceListRulesState();
				priceLists = retrievePriceLists(testAttList, propVal, state);
				traceMessages = state.getLog();
			}
		}

		session.setAttribute("unattachedList", unAttList);
		session.setAttribute("attachedList", testAttList);
		request.setAttribute("priceLists", priceLists);
		request.setAttribute("testTrace", traceMessages);
		request.setAttribute("sortBy", sortBy);

		callJSP();
	}

	protected List getAttributeListNoLists() throws ICCException {
		ICustomerAttributes custAttBean = (ICustomerAttributes) OMWrapper
		        .getObject(CustomerAttributes.class);
		List tempList = custAttBean.getCustomerPropertyList();
		List attList = new ArrayList();

		ListIterator iter = tempList.listIterator();
		while (iter != null && iter.hasNext()) {
			BizCustomerProperty custProp = (BizCustomerProperty) iter.next();
			Long propType = custProp.getPropertyType();
			// skip list-typed properties
			if (propType.intValue() != 2) {
				attList.add(custProp);
			}
		}
		return attList;
	}

	/**
	 * Returns a list of nulls the same size as the candidates so the indexes line up. For example,
	 * three candidates give [null, null, null], and attaching the second one fills index 1.
	 */
	protected List createAttachedList(List unattachedList) throws ICCException {
		List attachedList = new ArrayList();
		int size = unattachedList.size();
		for (int i = 0; i < size; i++) {
			attachedList.add(null);
		}
		return attachedList;
	}

	/**
	 * Moves the first unattached property whose name matches propName (ignoring case) to the same
	 * index of the attached list and stores propVal on it. If no name matches, both lists are left
	 * as they were.
	 */
	protected void attachAttribute(List unattachedList, List attachedList,
	        String propName, String propVal) throws ICCException {
		BizCustomerProperty custProp = null;
		int size = unattachedList.size();
		for (int i = 0; i < size; i++) {
			custProp = (BizCustomerProperty) unattachedList.get(i);
			if (custProp != null
			        && custProp.getName().equalsIgnoreCase(propName)) {
				unattachedList.set(i, null);
				// A type 3 value is parsed with the locale's four-digit-year date pattern and
				// stored as epoch milliseconds in text form. Text that does not parse is stored as
				// null.
				if (custProp.getType().intValue() == 3) {
					String datePattern = SelnoliaI18N
					        .getFourDigitYearLocaleDatePattern();
					// SimpleDateFormat reads upper-case Y as week year and D as day of year, so
					// they are lowered to calendar year and day of month before parsing.
					datePattern = datePattern.replaceAll("Y", "y");
					datePattern = datePattern.replaceAll("D", "d");
					SimpleDateFormat df = new SimpleDateFormat(datePattern);
					try {
						Date dt = df.parse(propVal);
						propVal = Long.toString(dt.getTime());
					} catch (ParseException e) {
						propVal = null;
					}
				}

				custProp.setValue(propVal);
				attachedList.set(i, custProp);
				return;
			}
		}
		return;
	}

	/**
	 * Reverse of attachAttribute: it clears the stored value and puts the property back at its own
	 * index in the unattached list. Only the first match is moved.
	 */
	protected void removeAttribute(List unattachedList, List attachedList,
	        String propName) throws ICCException {
		BizCustomerProperty custProp = null;
		int size = attachedList.size();
		for (int i = 0; i < size; i++) {
			custProp = (BizCustomerProperty) attachedList.get(i);
			if (custProp != null
			        && custProp.getName().equalsIgnoreCase(propName)) {
				custProp.setValue(null);
				attachedList.set(i, null);
				unattachedList.set(i, custProp);
				return;
			}
		}
		return;
	}

	protected PriceListOnlyListBean retrievePriceLists(List attachedList,
	        String propVals, PriceListRulesState state) throws ICCException,
	        IOException {
		// An empty string skips the parsing and keeps the values already stored. Otherwise
		// "Region+East,Tier+Gold" yields the pairs (Region, East) and (Tier, Gold), and each value
		// is written onto the attached property of that name. Names with no attached match are
		// ignored.
		if (propVals.equalsIgnoreCase("")) {
		} else {
			String propName = null;
			String propVal = null;
			StringTokenizer pairTokenizer = new StringTokenizer(propVals, ",",
			        false);
			while (pairTokenizer != null && pairTokenizer.hasMoreTokens()) {
				String pair = pairTokenizer.nextToken();
				StringTokenizer splitTokenizer = new StringTokenizer(pair, "+",
				        false);
				// Tokens are read two at a time, so "a+1+b+2" sets both a and b. A pair holding
				// only a name, such as "Region", hits the break and sets nothing.
				while (splitTokenizer != null && splitTokenizer.hasMoreTokens()) {
					propName = splitTokenizer.nextToken();
					if (!splitTokenizer.hasMoreTokens()) {
						break;
					}
					propVal = splitTokenizer.nextToken();
					BizCustomerProperty property = null;
					for (int j = 0; j < attachedList.size(); j++) {
						property = (BizCustomerProperty) attachedList.get(j);
						if (property != null
						        && property.getName().equalsIgnoreCase(
						                propName)) {
							// Uses the same date conversion as attachAttribute: a type 3 value
							// becomes epoch milliseconds text, or null if it fails to parse.
							if (property.getType().intValue() == 3) {
								String datePattern = SelnoliaI18N
								        .getFourDigitYearLocaleDatePattern();
								datePattern = datePattern.replaceAll("Y", "y");
								datePattern = datePattern.replaceAll("D", "d");
								SimpleDateFormat df = new SimpleDateFormat(
								        datePattern);
								try {
									Date dt = df.parse(propVal);
									propVal = Long.toString(dt.getTime());
								} catch (ParseException e) {
									propVal = null;
								}
							}
							property.setValue(propVal);
							attachedList.set(j, property);
							break;
						}
					}
				}
			}
		}

		DataContext dc = new DataContext();
		dc.setMaxResults(-1);

		// Retrieve all the priceLists of the AnonymousUser
		PriceListOnlyListBean priceListList = (PriceListOnlyListBean) OMWrapper
		        .getObject(PriceListOnlyListBean.class);
		PriceListOnlyListBean returnList = null;

		IDataUserPriceListList userList = (IDataUserPriceListList) OMWrapper
		        .getObject(UserPriceListListBean.class);
		IDataPartnersList partList = (IDataPartnersList) OMWrapper
		        .getObject(PartnersListBean.class);
		IDataPriceListHeaderList priceHeaderList = (IDataPriceListHeaderList) OMWrapper
		        .getObject(PriceListHeaderListBean.class);

		ArrayList partKeyList = new ArrayList();
		ArrayList priceKeyList = new ArrayList();
		ArrayList storefrontKeys = new ArrayList();
		// Price list keys are gathered in three steps: keys of partners named
		// AnonymousUserPartner, then those partners' user price list rows, then price list headers
		// carrying one of the collected keys.
		IDsQuery partnerQuery = QueryHelper.newWhereClause(
		        "Name",
		        DsQueryOperators.EQUALS,
		        "AnonymousUserPartner");
		partList.restore(dc, partnerQuery);
		ListIterator partnerIter = partList.getIterator();
		while (partnerIter != null && partnerIter.hasNext()) {
			IDataPartners partner = (IDataPartners) partnerIter.next();
			partKeyList.add(partner.getKey());
		}
		IDsQuery userPriceQuery = QueryHelper.newWhereClause(
		        "PartnerKey",
		        DsQueryOperators.EQUALS, partKeyList);
		userList.restore(dc, userPriceQuery);
		ListIterator userIter = userList.getIterator();
		while (userIter != null && userIter.hasNext()) {
			IDataUserPriceList userPrice = (IDataUserPriceList) userIter.next();
			priceKeyList.add(userPrice.getPriceListKey());
		}

		// The storefront filter holds the current storefront key plus its immediate children,
		// fetched with refresh false; deeper descendants are not included.
		Long currentStorefrontKey = StorefrontContext
		        .getStorefrontContext().getCurrentStorefrontKey();

		storefrontKeys.add(currentStorefrontKey);

		// Get any storefronts that are children of current storefront.
		// only return the pricelists defined for the current storefront and it's child storefronts
		IStorefrontAPI iStorefrontAPI = (IStorefrontAPI) OMWrapper
		        .getObject(IStorefrontAPI.class);
		boolean refresh = false;
		Set immChildStorefronts = iStorefrontAPI
		        .getImmediateChildStorefontKeys(refresh);
		storefrontKeys.addAll(immChildStorefronts);

		IDsQuery priceListQuery = QueryHelper.newWhereClause(
		        "PriceListKey",
		        DsQueryOperators.EQUALS, priceKeyList);

		// The two conditions are joined with AND, so a header is kept only when its price list
		// belongs to the anonymous partner and its storefront is in storefrontKeys.
		priceListQuery = QueryHelper.addWhereClause(priceListQuery,
		        DsQueryOperators.AND, "StorefrontKey",
		        DsQueryOperators.EQUALS, storefrontKeys);

		priceHeaderList.restore(dc, priceListQuery);
		ListIterator priceHeaderIter = priceHeaderList.getIterator();
		while (priceHeaderIter != null && priceHeaderIter.hasNext()) {
			IDataPriceListHeader priceHeader = (IDataPriceListHeader) priceHeaderIter
			        .next();
			// Each header yields a fresh PriceListOnlyBean restored by its price list key, and
			// these beans form the input for rule filtering.
			IDataPriceListOnly priceOnly = (IDataPriceListOnly) OMWrapper
			        .getObject(PriceListOnlyBean.class);
			priceOnly.setPriceListKey(priceHeader.getPriceListKey());
			priceOnly.restore(dc, null);
			priceListList.addPriceListOnly(priceOnly);
		}

		ArrayList attList = new ArrayList();
		String groupName = null;
		String attributeName = null;
		String valType = null;
		String value = null;
		// Only filled (non-null) attached slots become rule attributes. Each slot's group name and
		// attribute name come from splitting the property name on dots.
		for (int i = 0; i < attachedList.size(); i++) {
			BizCustomerProperty custProp = (BizCustomerProperty) attachedList
			        .get(i);
			if (custProp != null) {
				StringTokenizer tokenizer = new StringTokenizer(custProp
				        .getName(), ".", false);
				groupName = "";
				attributeName = "";
				valType = "";
				value = "";
				// For example, "customer.address.state" gives group "customer.address" and
				// attribute "state". After "customer" two tokens remain, so a dot is added; after
				// "address" one remains, so none is. A name with no dot gives group "" and the
				// whole name as the attribute.
				while (tokenizer.hasMoreTokens()) {
					String tempString = tokenizer.nextToken();
					if (tokenizer.hasMoreTokens()) {
						groupName = groupName + tempString;
						if (tokenizer.countTokens() != 1) {
							groupName = groupName + ".";
						}
					} else {
						attributeName = tempString;
					}
				}
				valType = custProp.getPropertyTypeAsString();
				value = custProp.getValue();
				PriceListAssignmentAttribute newAtt = new PriceListAssignmentAttribute(
				        groupName, attributeName, valType, value);
				attList.add(newAtt);
			}
		}

		// The manager's log is copied into the caller's state, which execute then exposes as
		// testTrace.
		PriceListRuleManager mgr = new PriceListRuleManager();
		returnList = mgr.filterPriceListsWithRules(priceListList, attList);
		state.setLog(mgr.getCurrentState().getLog());

		return returnList;
	}

}
