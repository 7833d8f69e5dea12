/*
 * Drives an admin page for conditional price lines, where a product's price depends on one or two
 * pricing rules and their options. The execute method first copies request parameters into
 * instance fields through initialization. It then loads each selected rule's options and builds a
 * grid with one price row per option combination (loadOptions), filling prices from stored lines
 * found by searchPriceSetBean. The full stored list and the displayed grid are kept in the session
 * between requests as "AllConditionalPriceList" and "ConditionalPriceList". Edits are merged back
 * into the full list, and a save persists lines with rule type 2 and raises a pricing-modified
 * event.
 */
package com.selnolia.reference.apps.pricingMgr.pricingAdmin.controller;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListLines;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPricingEventProducer;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminConstants;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.pricingMgr.pmSelnolia.blc.PricingRuleGet;
import com.selnolia.apps.pricingMgr.pmSelnolia.blc.PricingRuleSetGet;
import com.selnolia.apps.pricingMgr.pmSelnolia.core.PricingMgrProductCategory;
import com.selnolia.bean.simple.PriceLineBean;
import com.selnolia.bean.simple.PriceLineOnlyBean;
import com.selnolia.bean.simple.PriceLineOnlyListBean;
import com.selnolia.bean.simple.PriceSetBean;
import com.selnolia.bean.simple.PriceSetListBean;
import com.selnolia.bean.simple.PricingRuleBean;
import com.selnolia.bean.simple.PricingRuleOptionBean;
import com.selnolia.bean.simple.PricingRuleSetBean;
import com.selnolia.bean.simple.PricingRuleSetListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.pricingMgr.pmSelnolia.beans.ConditionalPriceSetBean;
import com.selnolia.reference.apps.pricingMgr.pmSelnolia.beans.ConditionalPriceSetListBean;
import com.selnolia.reference.apps.pricingMgr.pmSelnolia.beans.PriceListEditableBean;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-request state lives in instance fields that initialization fills and that loadOptions,
 * searchPriceSetBean, mergeData and createConditionalPriceList read, so initialization must run
 * before any of them.
 */
public class PriceLineRuleController extends ForwardController {
  private static final Logger log = LogManager.getLogger(PriceLineRuleController.class);

	final static int MAX_TIERS = 10;

	Long priceListKey = null;
	String SKU = null;
	Timestamp startDate = null;
	Timestamp endDate = null;
	Long supplierID = null;
	String Type = null;
	Long pricePriority = null;
	String actionType = null;
	String Retrieve = null;
	/**
	 * Starts at 1, so rule 1 is loaded when no RuleKey1 parameter arrives; initialization also
	 * falls back to 1 when the parameter does not parse.
	 */
	Long ruleKey1 = new Long("1");
	/**
	 * Null means only one rule is selected; initialization leaves it null for blank, unparsable or
	 * below-1 values, which selects the one-rule branches in loadOptions and
	 * createConditionalPriceList.
	 */
	Long ruleKey2 = null;
	String jspSource = null;
	/**
	 * Flag for one variable (0) or two variables (1); mergeData, searchPriceSetBean, loadOptions
	 * and createConditionalPriceList branch on it, and initialization sets it to 1.
	 */
	int twoVariable = 0;
	
	Long productCategoryKey = null;
	
	/**
	 * Cached in the session under "PricingRules"; its rule keys become the RuleVariable filter in
	 * getPriceSetList.
	 */
	PricingRuleSetListBean pricingRules = null;
	PricingRuleBean pricingRule1 = null;
	PricingRuleBean pricingRule2 = null;
	/**
	 * Options of the first rule, copied into a Vector so loadOptions and
	 * createConditionalPriceList can address them by position and keep rows and descriptions
	 * aligned.
	 */
	Vector optVector1 = null;
	Vector optVector2 = null;

	String HEADER1 = "HEADER1";
	String HEADER2 = "HEADER2";
	String DATA1 = "DATA1";
	String DATA2 = "DATA2";
	String UPDATE1 = "100";
	String UPDATE2 = "101";

	String IGNORE = "99";
	String ITEM_SKU = "SKU";
	String ITEM_PC = "productCategory";

	String GET = "GET";
	String GET_QTY_TIERS = "getQtyTiers";
	String GET_CONDITIONAL_RULES = "getConditionalRules";
	String CHANGE_CONDITIONAL_RULES = "changeConditionalRules";
	String SAVE_CONDITIONAL_RULES = "saveConditionalRules";

	/**
	 * Name of the price list lines API, resolved at runtime by OMWrapper.getObjectByName in
	 * saveTieredData.
	 */
	protected static final String PRICELIST_LINES_API = "com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListLines";

	public void execute() throws ControllerException, ICCException, IOException {
		ConditionalPriceSetListBean currentPriceList = null;
		ConditionalPriceSetListBean priceList = null;
		PriceLineOnlyListBean currentTiered = null;

		PriceSetListBean priceSetList = null;

		// Must come first: everything below reads the SKU, dates, supplier, rule keys and
		// pricingRules that it sets.
		initialization();

		//Load pricing rules 
		if (ruleKey1 != null) {
			pricingRule1 = loadIndividualRule(ruleKey1);
			log.debug(pricingRule1);
			if (pricingRule1 != null) {
				optVector1 = new Vector();
				// Options are copied in iterator order; that order fixes the row order of the grid
				// built later.
				ListIterator iterator = pricingRule1.getPricingRuleOptionIterator();
				while (iterator.hasNext()) {
					optVector1.add(iterator.next());
				}
			}
		}
		log.debug("optVector1:");
		if (optVector1 != null) {
			for (int i = 0; i < optVector1.size(); i++) {
				log.debug(optVector1.get(i));
			}
		}
		// The second rule and its option vector are loaded only when a valid second key was given;
		// otherwise optVector2 stays as it was.
		if (ruleKey2 != null) {
			pricingRule2 = loadIndividualRule(ruleKey2);
			log.debug(pricingRule2);
			if (pricingRule2 != null) {
				optVector2 = new Vector();
				ListIterator iterator = pricingRule2.getPricingRuleOptionIterator();
				while (iterator.hasNext()) {
					optVector2.add(iterator.next());
				}
			}
		}
		log.debug("optVector2:");
		if (optVector2 != null) {
			for (int i = 0; i < optVector2.size(); i++) {
				log.debug(optVector2.get(i));
			}
		}

		// Do it based on each action

		//(1) Get all price lines of the item
		if (actionType.equals(GET_CONDITIONAL_RULES)) {
			// Fresh load: reads stored rule-type-2 lines for this price list, SKU, date range and
			// supplier, and keeps the full list for later merges.
			priceList = getPriceSetList(priceListKey, SKU, startDate, endDate, supplierID);
			session.cache("AllConditionalPriceList", priceList);

			// Expands the rule options into one row per combination, copying prices from matching
			// stored lines.
			priceSetList = loadOptions(priceList);

			// Attaches option descriptions to the rows; the result is what the page shows and what
			// the next request reads back.
			currentPriceList = createConditionalPriceList(priceSetList);
			session.cache("ConditionalPriceList", currentPriceList);
		}

		//(2) Demonstrate the effects of rule change after the user selects a different rule
		else if (actionType.equals(CHANGE_CONDITIONAL_RULES) || actionType.equals(SAVE_CONDITIONAL_RULES)) {
			//(2.1) get Current Price List
			currentPriceList = (ConditionalPriceSetListBean) session.retrieve("ConditionalPriceList");
			// At this point currentPriceList holds the grid shown on the previous request, so row
			// positions match the indexed form fields read next.
			log.debug("Current pricelist as taken from session is:");
			log.debug(currentPriceList);

			//(2.2) get updated data from JSP
			currentPriceList = getEditedData(currentPriceList);
			// Discount and lump-sum values typed on the page have now replaced those in the cached
			// grid rows, by row position.
			log.debug("After getEditedData, current pricelist is:");
			log.debug(currentPriceList);

			//(2.3) merge data
			priceList = (ConditionalPriceSetListBean) session.retrieve("AllConditionalPriceList");
			//To merge only when there is item in current page
			if (currentPriceList.getPriceSetListBean().getCount() > 0) {
				// Rebuilds the full list: each stored row is overwritten by the edited grid row
				// that has the same SKU, dates, rule variables and constants, and edited rows with
				// no stored match are appended.
				priceList = mergeData(currentPriceList, priceList);
				log.debug("After mergeData, resulting pricelist is ");
				log.debug(priceList);
				session.cache("AllConditionalPriceList", priceList);
			}
			// Rebuilding the grid from the merged list makes a rule change show the prices already
			// entered for the combinations that still exist.
			priceSetList = loadOptions(priceList);
			currentPriceList = createConditionalPriceList(priceSetList);
			session.cache("ConditionalPriceList", currentPriceList);
		}

		//save the price list to database
		if (actionType.equals(SAVE_CONDITIONAL_RULES)) {
			// A save first passes through the merge branch above, so the session list read here
			// already holds the user's edits.
			priceList = (ConditionalPriceSetListBean) session.retrieve("AllConditionalPriceList");
			// Writes or deletes each row and then raises one pricing-modified event for the SKU.
			saveConditionalData(priceListKey, SKU, priceList);
			//get updated price list
			priceList = getPriceSetList(priceListKey, SKU, startDate, endDate, supplierID);
			session.cache("AllConditionalPriceList", priceList);
			priceSetList = loadOptions(priceList);
			currentPriceList = createConditionalPriceList(priceSetList);
			session.cache("ConditionalPriceList", currentPriceList);
		}

		// set request parameters and forward
		request.setAttribute("PricingRules", pricingRules);
		// The JSP reads the grid under this attribute name; on an action not listed above it stays
		// null.
		request.setAttribute("conditionalPriceList", currentPriceList);

		callJSP();
	}

	/**
	 * Builds an all-equals query on price list key, SKU, start date, end date and supplier,
	 * limited to the session's rule keys and rule type 2. When no pricing rules are loaded, no
	 * query runs and an empty list is wrapped. For example, rule keys 3 and 5 give a clause
	 * RuleVariable EQUALS [3, 5] joined with AND to the rest.
	 */
	protected ConditionalPriceSetListBean getPriceSetList(Long priceListKey, String sku, Timestamp startDate, Timestamp endDate, Long supplier) throws ICCException {
		PriceSetListBean matches = (PriceSetListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetListBean");

		// Query the price set list 
		if (pricingRules.getCount() > 0) {
			IDsQuery dq = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
			dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "SKU", DsQueryOperators.EQUALS, sku);
			// The dates are compared for equality, so they must equal the stored values exactly;
			// initialization sets them to the start of the day and 23:59:59 of the day.
			dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "StartDate", DsQueryOperators.EQUALS, startDate);
			dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "EndDate", DsQueryOperators.EQUALS, endDate);
			dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "SupplierKey", DsQueryOperators.EQUALS, supplier);
			
			ListIterator iter = pricingRules.getIterator();
			PricingRuleSetBean rule = null;
			ArrayList list = new ArrayList();
			
			while (iter.hasNext()) {
				rule = (PricingRuleSetBean) iter.next();
				list.add(rule.getRuleKey());
			}
			// Several keys go in as one list-valued clause joined with AND; a single key is added
			// as a plain value.
			if (list.size() > 1) {
				IDsQuery q1 = QueryHelper.newWhereClause("RuleVariable", DsQueryOperators.EQUALS, list);
				dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, q1);
			} 
			else if (list.size() == 1) {
				dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "RuleVariable", DsQueryOperators.EQUALS, list.get(0));
			}
			
			// Rule type 2 is also the type saveConditionalData writes, so this query reads back
			// exactly the conditional lines this controller saves.
			dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "RuleType", DsQueryOperators.EQUALS, new Long(2));

			DataContext context = new DataContext();
			// Fills matches in place from the data service; with no matching rows the list stays
			// empty.
			matches.restore(context, dq);
		}
		// Wraps the plain list in the conditional bean used by the rest of the controller.
		ConditionalPriceSetListBean bean = (ConditionalPriceSetListBean) OMWrapper.getObject(ConditionalPriceSetListBean.class, matches);
		return bean;
	}

	//This method commits the tiered price to database
	protected void saveTieredData(Long priceListKey, String sku, PriceLineOnlyListBean list) throws ICCException {
		IPriceListLines api = (IPriceListLines) OMWrapper.getObjectByName(PRICELIST_LINES_API);
		PriceLineOnlyListBean saveList = (PriceLineOnlyListBean) OMWrapper.getObject(PriceLineOnlyListBean.class);

		// Only lines that the API reports as one-time prices are considered. A line with a unit
		// price is saved, and new lines (no key) are first stamped with SKU, price list, current
		// user and active flag. A keyed line without a price is saved as inactive. A keyless line
		// without a price is dropped.
		ListIterator iterator = list.getIterator();

		while (iterator.hasNext()) {
			PriceLineOnlyBean b = (PriceLineOnlyBean) iterator.next();

			if (api.isOneTimePrice(b)) {
				if (b.getUnitListPrice() != null) {
					// fill in the owner data only for new lines
					if (b.getPriceListLineKey() == null) {
						b.setSKU(sku);
						b.setPriceListKey(priceListKey);
						b.setOwnedBy(getCurrentUserKey());
						b.setCreatedBy(getCurrentUserKey());
						b.setUpdatedBy(getCurrentUserKey());
						b.setActiveFlag("Y");
					}
					saveList.addPriceLineOnly(b);
				} else {
					// no unit price: deactivate the existing line
					if (b.getPriceListLineKey() != null) {
						b.setActiveFlag("N");
						saveList.addPriceLineOnly(b);
					}
				}
			}
		}

		// Persisting and raising the pricing event happen only when at least one line was
		// collected.
		if (saveList.getCount() > 0) {
			saveList.persist();

			IPricingEventProducer eventProd = (IPricingEventProducer) OMWrapper.getObject(IPricingEventProducer.class);
			eventProd.createProductPricingModifiedEvent(sku, priceListKey);
		}
	}

	//Update data from what user key in from Tiered JSP
	protected PriceLineOnlyListBean updateTieredData(PriceLineOnlyListBean list) throws ICCException {
		int i = 0;
		String paramName;
		Long l;
		BigDecimal bd;

		ListIterator iterator = list.getIterator();

		while (iterator.hasNext()) {
			PriceLineOnlyBean b = (PriceLineOnlyBean) iterator.next();

			// Row i reads the fields tiered_from_i, tiered_to_i, tiered_list_i, tiered_pct_i and
			// tiered_abs_i, so form indexes must follow the list's iterator order. For example
			// tiered_from_0 = "10" and an empty tiered_to_0 give row 0 a lower bound of 10 and a
			// null upper bound. An empty string clears the field. Each field must be present for
			// every row, and a non-numeric value throws NumberFormatException.
			paramName = "tiered_from_" + i;

			if (request.getParameter(paramName).length() > 0) {
				l = new Long(request.getParameter(paramName));
				b.setRuleVariable(l);
			} else {
				b.setRuleVariable(null);
			}

			paramName = "tiered_to_" + i;
			if (request.getParameter(paramName).length() > 0) {
				l = new Long(request.getParameter(paramName));
				b.setSecondRuleVariable(l);
			} else {
				b.setSecondRuleVariable(null);
			}

			paramName = "tiered_list_" + i;
			if (request.getParameter(paramName).length() > 0) {
				bd = new BigDecimal(request.getParameter(paramName));
				b.setUnitListPrice(bd);
			} else {
				b.setUnitListPrice(null);
			}

			paramName = "tiered_pct_" + i;
			if (request.getParameter(paramName).length() > 0) {
				bd = new BigDecimal(request.getParameter(paramName));
				b.setDiscount(bd);
			} else {
				b.setDiscount(null);
			}

			paramName = "tiered_abs_" + i;
			if (request.getParameter(paramName).length() > 0) {
				bd = new BigDecimal(request.getParameter(paramName));
				b.setPriceDifference(bd);
			} else {
				b.setPriceDifference(null);
			}

			i++;
		}

		return list;
	}

	protected PriceSetListBean mergeTieredData(PriceSetListBean legacy, PriceSetListBean update) throws ICCException {
		PriceSetBean originalBean = null;
		PriceSetBean updatedBean = null;
		Long lineKey = null;
		boolean found = false;

		//If there is no "update" list, use the "legacy" list.
		if (update == null) {
			return legacy;
		}

		//Do pruning on legacy list
		for (ListIterator iterator = legacy.getIterator(); iterator.hasNext();) {
			originalBean = (PriceSetBean) iterator.next();
			// Only rows for the current SKU that have no line key are passed to prune; keyed rows
			// keep their data for the merge below.
			if ((SKU.equalsIgnoreCase(originalBean.getSKU())) && (originalBean.getPriceListLineKey() == null)) {
				originalBean.prune();
			}
		}

		//Merge list
		for (ListIterator iterator = update.getIterator(); iterator.hasNext();) {
			updatedBean = (PriceSetBean) iterator.next();
			lineKey = updatedBean.getPriceListLineKey();

			// Keyed rows copy bounds and prices onto the legacy row with the same key; a keyed
			// update with no legacy match is ignored.
			if (lineKey != null) {
				found = false;
				originalBean = null;

				ListIterator iter = legacy.getIterator();
				while (iter.hasNext()) {
					originalBean = (PriceSetBean) iter.next();
					if (lineKey.equals(originalBean.getPriceListLineKey())) {
						found = true;
						break;
					}
				}

				if (found) {
					originalBean.setRuleVariable(updatedBean.getRuleVariable());
					originalBean.setSecondRuleVariable(updatedBean.getSecondRuleVariable());
					originalBean.setUnitListPrice(updatedBean.getUnitListPrice());
					originalBean.setDiscount(updatedBean.getDiscount());
					originalBean.setPriceDifference(updatedBean.getPriceDifference());
				}
			} else {
				//add to legacy list if data is not empty
				if ((updatedBean.getRuleVariable() != null) || (updatedBean.getSecondRuleVariable() != null)) {
					legacy.addPriceSet(updatedBean);
				}
			}
		}

		return legacy;
	}

	//Update data from what user key in from Conditional JSP
	protected ConditionalPriceSetListBean getEditedData(ConditionalPriceSetListBean list) throws ICCException {

		// "counter" gives the number of grid rows posted; without it the list is returned
		// unedited.
		String noString = request.getParameter("counter");

		if (noString != null) {

			int no = Integer.parseInt(noString);
			int counter;
			ConditionalPriceSetBean b;
			BigDecimal price = null;
			BigDecimal discount = null;
			BigDecimal difference = null;

			Vector conditions = list.getConditionalPriceSetVector();

			for (counter = 0; counter < no; counter++) {
				// Form rows are matched to list rows by position, so counter must not exceed the
				// vector's size and the page must keep the list's order.
				b = (ConditionalPriceSetBean) conditions.elementAt(counter);

				// Example: discount_2 = "5" sets row 2's discount to 5, and an empty discount_2
				// clears it to null; lumpsum_i works the same way for the price difference.
				if (request.getParameter("discount_" + counter).length() > 0) {
					discount = new BigDecimal(request.getParameter("discount_" + counter));
					b.setDiscount(discount);
				} else {
					b.setDiscount(null);
				}

				if (request.getParameter("lumpsum_" + counter).length() > 0) {
					difference = new BigDecimal(request.getParameter("lumpsum_" + counter));
					b.setPriceDifference(difference);
				} else {
					b.setPriceDifference(null);
				}
			}
		}

		return list;
	}

	//Initialize request parameters and some members
	protected void initialization() throws ICCException {
		SKU = request.getParameter("SKU");
		String strDate = request.getParameter("StartDate");
		// The start date is set to midnight and the end date to 23:59:59 of its day; a missing or
		// empty parameter gives null.
		startDate = getTimeStamp(strDate, true);
		strDate = request.getParameter("EndDate");
		endDate = getTimeStamp(strDate, false);
		String strSupplier = request.getParameter("SupplierID");
		// An empty SupplierID leaves supplierID untouched rather than setting it to null.
		if ((strSupplier != null) && (strSupplier.length() > 0)) {
			supplierID = new Long(strSupplier);
		}
		String priorityString = request.getParameter("pricePriority");
		// The literal text "null", as a page may echo back a missing value, is treated like an
		// absent priority.
		if ((priorityString != null) && (priorityString.length() > 0) && (!priorityString.equals("null"))) {
			pricePriority = new Long(priorityString);
		}
		Type = request.getParameter("Type");
		actionType = request.getParameter("actionType");
		Retrieve = request.getParameter("Retrieve");

		String priceListKeyString = request.getParameter("priceListKey");
		if (priceListKeyString != null) {
			priceListKey = new Long(priceListKeyString);
		}

		String ruleKey1String = request.getParameter("RuleKey1");
		String ruleKey2String = request.getParameter("RuleKey2");

		String ruleString = request.getParameter("Rule");

		request.getParameter("item");

		// A missing SKU falls back to the session copy, and the result is cached again so later
		// requests without the parameter keep the same item.
		if (SKU == null || SKU.length() == 0) {
			SKU = (String) session.retrieve("SKU");
		}
		session.cache("SKU", SKU);

		if (ruleString == null) {
			ruleString = "1";
		}

		// Use two variables all the time
		twoVariable = 1;

		// Whitespace-only keys become null, so they count as absent rather than failing the number
		// parse below.
		if (ruleKey1String != null) {
			//Remove whitespace characters
			ruleKey1String = ruleKey1String.trim();
			if (ruleKey1String.length() == 0) {
				ruleKey1String = null;
			}
		}

		if (ruleKey2String != null) {
			//Remove whitespace characters
			ruleKey2String = ruleKey2String.trim();
			if (ruleKey2String.length() == 0) {
				ruleKey2String = null;
			}
		}

		// When no key is given, ruleKey1 keeps its current value, which starts at 1.
		if (ruleKey1String != null) {
			try {
				ruleKey1 = new Long(ruleKey1String);
			} catch (NumberFormatException e) {
				ruleKey1 = new Long(1);
				log.error("1st rule key [" + ruleKey1String + "]: number format exception: ");
			}
		}

		if (ruleKey2String != null) {
			try {
				ruleKey2 = new Long(ruleKey2String);

				// Keys below 1 mean no second rule; for example "0" or "-1" leave ruleKey2 null.
				if (ruleKey2.intValue() < 1) {
					ruleKey2 = null;
				}

			} catch (NumberFormatException e) {
				ruleKey2 = null;
				log.error("2nd rule key [" + ruleKey2String + "]: number format exception: ");
			}
		}

		//Load pricing rules 
		pricingRules = (PricingRuleSetListBean) session.retrieve("PricingRules");
		// Rules are fetched once per session and reused from the cache afterwards.
		if (pricingRules == null) {
			pricingRules = loadPricingRules();
			session.cache("PricingRules", pricingRules);
		}

	}

	//Merge the current data with data stored in database
	protected ConditionalPriceSetListBean mergeData(ConditionalPriceSetListBean update, ConditionalPriceSetListBean legacy) throws ICCException {
		// Builds a new list and does not change either input list. When update is null or empty,
		// the loop is skipped and an empty list is returned.
		PriceSetListBean priceSetList = (PriceSetListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetListBean");

		//Merge only when the "update" list has items; otherwise the result is empty
		if (update != null && update.getPriceSetListBean().getCount() > 0) {

			// Working on a clone lets matched rows be removed without altering the update list's
			// own vector.
			Vector cPriceSetVector = (Vector) update.getConditionalPriceSetVector().clone();
			ConditionalPriceSetBean pBean;
			PriceSetBean priceSet;
			Long pk1, pk2, pc1, pc2, k1, k2, c1, c2;
			String pSKU = "";
			String kSKU = "";
			Timestamp pSD = null;
			Timestamp kSD = null;
			Timestamp pED = null;
			Timestamp kED = null;

			//merge the current data with data stored in database
			for (int i = 0; i < legacy.getPriceSetListBean().getCount(); i++) {
				pBean = legacy.getConditionalPriceSetBean(i);
				pk1 = pBean.getPriceSetBean().getRuleVariable();
				pk2 = pBean.getPriceSetBean().getSecondRuleVariable();
				pc1 = pBean.getPriceSetBean().getRuleConstant();
				pc2 = pBean.getPriceSetBean().getSecondRuleConstant();
				pSKU = pBean.getPriceSetBean().getSKU();
				pSD = pBean.getPriceSetBean().getStartDate();
				pED = pBean.getPriceSetBean().getEndDate();

				// Each stored row is copied into a new bean first, so stored rows with no edited
				// match stay in the result.
				priceSet = (PriceSetBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetBean");
				priceSetList.add(priceSet);
				//Update the data 
				updatePrice(priceSet, pBean);

				for (int count = 0; count < cPriceSetVector.size(); count++) {
					ConditionalPriceSetBean cPriceSetBean = (ConditionalPriceSetBean) cPriceSetVector.elementAt(count);
					kSKU = cPriceSetBean.getPriceSetBean().getSKU();
					kSD = cPriceSetBean.getPriceSetBean().getStartDate();
					kED = cPriceSetBean.getPriceSetBean().getEndDate();
					// Dates match when both are null or when they are equal, so rows without dates
					// still pair up.
					if (kSKU.equals(pSKU) && (kSD == pSD || (kSD != null && kSD.equals(pSD))) && (kED == pED || (kED != null && kED.equals(pED)))) {
						k1 = cPriceSetBean.getPriceSetBean().getRuleVariable();
						k2 = cPriceSetBean.getPriceSetBean().getSecondRuleVariable();
						// With twoVariable at 1, both rule variables and then both rule constants
						// must agree; compare treats null as -1, so a missing second rule matches
						// another missing one.
						if ((twoVariable == 0 && compare(k1, pk1)) || (twoVariable == 1 && compare(k1, pk1) && compare(k2, pk2))) {
							c1 = cPriceSetBean.getPriceSetBean().getRuleConstant();
							c2 = cPriceSetBean.getPriceSetBean().getSecondRuleConstant();
							if ((twoVariable == 0 && compare(c1, pc1)) || (twoVariable == 1 && compare(c1, pc1) && compare(c2, pc2))) {
								// updatePrice overwrites prices unconditionally: a stored discount
								// of 5 becomes null when the edited row's discount is empty.
								updatePrice(priceSet, cPriceSetBean);
								// Removing the matched row stops it from matching a second stored
								// row; the break is needed because removal shifts the later
								// indexes.
								cPriceSetVector.removeElementAt(count);
								break;
							}
						}
					}
				}
			}

			//if there are still item left in cPriceSetVector,create the PriceList bean
			for (int count = 0; count < cPriceSetVector.size(); count++) {
				ConditionalPriceSetBean cBean = (ConditionalPriceSetBean) cPriceSetVector.elementAt(count);
				priceSet = (PriceSetBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetBean");
				priceSetList.add(priceSet);
				updatePrice(priceSet, cBean);
			}
		}

		legacy = (ConditionalPriceSetListBean) OMWrapper.getObject(ConditionalPriceSetListBean.class, priceSetList);
		return legacy;
	}

	protected void updatePrice(PriceSetBean item, ConditionalPriceSetBean b, String sku) throws ICCException {
		// Copies as usual, then overrides the SKU; expandCategoryToSKUs uses this to stamp one
		// product ID onto each copy of a category row.
		updatePrice(item, b);
		item.setSKU(sku);
	}

	/**
	 * Identity and rule fields are copied only when the source has a value, so they are never
	 * overwritten with null. Unit list price, price difference, discount and price priority are
	 * always copied, including nulls.
	 */
	protected void updatePrice(PriceSetBean item, ConditionalPriceSetBean b) throws ICCException {

		if (b.getPriceSetBean().getSKU() != null)
			item.setSKU(b.getPriceSetBean().getSKU());

		if (b.getPriceSetBean().getCreatedBy() != null)
			item.setCreatedBy(b.getPriceSetBean().getCreatedBy());

		if (b.getPriceSetBean().getOwnedBy() != null)
			item.setOwnedBy(b.getPriceSetBean().getOwnedBy());

		if (b.getPriceSetBean().getPriceListLineKey() != null)
			item.setPriceListLineKey(b.getPriceSetBean().getPriceListLineKey());

		if (b.getPriceSetBean().getPriceListKey() != null)
			item.setPriceListKey(b.getPriceSetBean().getPriceListKey());

		// Copying these unconditionally lets a cleared field on the page clear the value in the
		// merged row.
		item.setUnitListPrice(b.getPriceSetBean().getUnitListPrice());
		item.setPriceDifference(b.getPriceSetBean().getPriceDifference());
		item.setDiscount(b.getPriceSetBean().getDiscount());

		item.setPricePriority(b.getPriceSetBean().getPricePriority());
		if (b.getPriceSetBean().getSKU() != null) {
			item.setSKU(b.getPriceSetBean().getSKU());
		}

		if (b.getPriceSetBean().getPricingStatus() != null)
			item.setPricingStatus(b.getPriceSetBean().getPricingStatus());

		if (b.getPriceSetBean().getRuleVariable() != null)
			item.setRuleVariable(b.getPriceSetBean().getRuleVariable());

		if (b.getPriceSetBean().getRuleConstant() != null)
			item.setRuleConstant(b.getPriceSetBean().getRuleConstant());

		if (b.getPriceSetBean().getSecondRuleVariable() != null)
			item.setSecondRuleVariable(b.getPriceSetBean().getSecondRuleVariable());

		if (b.getPriceSetBean().getSecondRuleConstant() != null)
			item.setSecondRuleConstant(b.getPriceSetBean().getSecondRuleConstant());

		if (b.getPriceSetBean().getStartDate() != null)
			item.setStartDate(b.getPriceSetBean().getStartDate());

		if (b.getPriceSetBean().getEndDate() != null)
			item.setEndDate(b.getPriceSetBean().getEndDate());

		if (b.getPriceSetBean().getSupplierKey() != null)
			item.setSupplierKey(b.getPriceSetBean().getSupplierKey());

	}

	protected PricingRuleSetListBean loadPricingRules() throws ICCException {
		PricingRuleSetGet ruleSet = (PricingRuleSetGet) OMWrapper.getObject(PricingRuleSetGet.class);
		return ruleSet.getRules();
	}

	protected PricingRuleBean loadIndividualRule(Long key) throws ICCException {
		// A null key returns an empty bean with no rule key set; otherwise the rule is looked up
		// by key.
		PricingRuleBean prb = (PricingRuleBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PricingRuleBean");
		if (key != null) {
			prb.setRuleKey(key);
			PricingRuleGet rule = (PricingRuleGet) OMWrapper.getObject(PricingRuleGet.class);
			return rule.getRule(prb);
		} else {
			return prb;
		}
	}

	//to load all the possible pricing line combinations
	protected PriceSetListBean loadOptions(ConditionalPriceSetListBean p) throws ICCException {
		// Builds one row per option combination, each stamped with the current price list, SKU,
		// dates, supplier and priority. With two different rules having options A, B and X, Y, Z,
		// this gives six rows in the order AX, AY, AZ, BX, BY, BZ. When both keys name the same
		// rule, only the diagonal pairs (A,A) and (B,B) are made. Prices stay null unless a stored
		// row matches.
		PriceSetListBean priceSetList = (PriceSetListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetListBean");
		//cartesian product of all possible rules and options
		PriceSetBean priceSet = null;
		ConditionalPriceSetBean bean;
		if (twoVariable == 0) { //Single variable

			for (int j = 0; j < optVector1.size(); j++) {
				Long optionKey = ((PricingRuleOptionBean) optVector1.elementAt(j)).getOptionKey();
				priceSet = (PriceSetBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetBean");
				priceSetList.add(priceSet);
				priceSet.setPriceListKey(priceListKey);
				priceSet.setSKU(SKU);
				priceSet.setStartDate(startDate);
				priceSet.setEndDate(endDate);
				priceSet.setSupplierKey(supplierID);
				priceSet.setPricePriority(pricePriority);
				priceSet.setRuleVariable(ruleKey1);
				priceSet.setRuleConstant(optionKey);
				bean = searchPriceSetBean(p, SKU, ruleKey1, optionKey, null, null);
				if (bean != null) {
					priceSet.setUnitListPrice(bean.getUnitListPrice());
					priceSet.setDiscount(bean.getDiscount());
					priceSet.setPriceDifference(bean.getPriceDifference());
				}
			}
		} else if (ruleKey2 != null) { // more than one variable
			for (int j = 0; j < optVector1.size(); j++) {
				for (int i = 0; i < optVector2.size(); i++) {
					// The same-rule case keeps only pairs at equal positions;
					// createConditionalPriceList applies the same test, so row n and description n
					// stay aligned.
					if ((ruleKey1.intValue() != ruleKey2.intValue()) || (ruleKey1.intValue() == ruleKey2.intValue() && i == j)) {
						Long optionKey1 = ((PricingRuleOptionBean) optVector1.elementAt(j)).getOptionKey();
						Long optionKey2 = ((PricingRuleOptionBean) optVector2.elementAt(i)).getOptionKey();
						priceSet = (PriceSetBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetBean");
						priceSetList.add(priceSet);
						priceSet.setPriceListKey(priceListKey);
						priceSet.setSKU(SKU);
						priceSet.setStartDate(startDate);
						priceSet.setEndDate(endDate);
						priceSet.setSupplierKey(supplierID);
						priceSet.setPricePriority(pricePriority);
						priceSet.setRuleVariable(ruleKey1);
						priceSet.setRuleConstant(optionKey1);
						priceSet.setSecondRuleVariable(ruleKey2);
						priceSet.setSecondRuleConstant(optionKey2);
						// A null result means no stored line for this combination, and the row
						// keeps empty prices for the user to fill.
						bean = searchPriceSetBean(p, SKU, ruleKey1, optionKey1, ruleKey2, optionKey2);
						if (bean != null) {
							priceSet.setUnitListPrice(bean.getPriceSetBean().getUnitListPrice());
							priceSet.setDiscount(bean.getPriceSetBean().getDiscount());
							priceSet.setPriceDifference(bean.getPriceSetBean().getPriceDifference());
						}
					}
				}
			}
		} else { // more than one variable but only 1 rule selected
			// With one rule and two-variable mode, second rule and constant stay null; the search
			// passes nulls, which compare treats as -1, and matches rows saved without a second
			// rule.
			for (int j = 0; j < optVector1.size(); j++) {
				Long optionKey1 = ((PricingRuleOptionBean) optVector1.elementAt(j)).getOptionKey();
				priceSet = (PriceSetBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetBean");
				priceSetList.add(priceSet);
				priceSet.setPriceListKey(priceListKey);
				priceSet.setSKU(SKU);
				priceSet.setStartDate(startDate);
				priceSet.setEndDate(endDate);
				priceSet.setSupplierKey(supplierID);
				priceSet.setPricePriority(pricePriority);
				priceSet.setRuleVariable(ruleKey1);
				priceSet.setRuleConstant(optionKey1);
				bean = searchPriceSetBean(p, SKU, ruleKey1, optionKey1, null, null);
				if (bean != null) {
					priceSet.setUnitListPrice(bean.getPriceSetBean().getUnitListPrice());
					priceSet.setDiscount(bean.getPriceSetBean().getDiscount());
					priceSet.setPriceDifference(bean.getPriceSetBean().getPriceDifference());
				}
			}
		}

		return priceSetList;
	}

	/**
	 * Returns the first row matching the SKU argument and both rule variable/constant pairs, or
	 * null when nothing matches or the vector is null. Dates and supplier are checked against the
	 * controller's own fields rather than arguments, with two nulls counting as equal. For
	 * example, k2 = null matches a stored row whose second rule variable is null.
	 */
	protected ConditionalPriceSetBean searchPriceSetBean(ConditionalPriceSetListBean b, String s, Long k1, Long c1, Long k2, Long c2) throws ICCException {
		ConditionalPriceSetBean bean = null;
		boolean find = false;

		Vector v = b.getConditionalPriceSetVector();
		if (v != null) {
			for (int i = 0; i < v.size(); i++) {
				bean = (ConditionalPriceSetBean) v.elementAt(i);
				String skuName = bean.getPriceSetBean().getSKU();
				Timestamp sd = bean.getPriceSetBean().getStartDate();
				Timestamp ed = bean.getPriceSetBean().getEndDate();
				Long sk = bean.getPriceSetBean().getSupplierKey();
				if (skuName.equals(s) && (startDate == sd || (startDate != null && startDate.equals(sd))) && (endDate == ed || (endDate != null && endDate.equals(ed))) && (supplierID == sk || (supplierID != null && supplierID.equals(sk)))) {
					Long pk1 = bean.getPriceSetBean().getRuleVariable();
					Long pk2 = bean.getPriceSetBean().getSecondRuleVariable();
					Long pc1 = bean.getPriceSetBean().getRuleConstant();
					Long pc2 = bean.getPriceSetBean().getSecondRuleConstant();
					// In two-variable mode all four keys must match; in one-variable mode only the
					// first pair is checked.
					if (twoVariable == 1) {
						if (compare(pk1, k1) && compare(pk2, k2) && compare(pc1, c1) && compare(pc2, c2)) {
							find = true;
							break;
						}
					} else if (twoVariable == 0) {
						if (compare(pk1, k1) && compare(pc1, c1)) {
							find = true;
							break;
						}
					}
				}
			}
			if (!find) {
				bean = null;
			}
			return bean;
		} else {
			return bean;
		}
	}

	/**
	 * Creates a ConditionalPriceList object which is later used by the
	 * Conditional JSP page.
	 */

	protected ConditionalPriceSetListBean createConditionalPriceList(PriceSetListBean priceSetList) throws ICCException {
		// Description vectors are built with the same loop order and filter as loadOptions, so
		// entry n labels row n of priceSetList.
		ConditionalPriceSetListBean p = null;

		if (twoVariable == 0) { //Single variable
			Vector descriptionVector1 = new Vector();
			String description;
			for (int j = 0; j < optVector1.size(); j++) {
				description = ((PricingRuleOptionBean) optVector1.elementAt(j)).getOptionValue();
				descriptionVector1.add(description);
			}
			p = (ConditionalPriceSetListBean) OMWrapper.getObject(ConditionalPriceSetListBean.class, priceSetList, descriptionVector1);
		} else if (ruleKey2 != null) { // More than one variable
			Vector descriptionVector1 = new Vector();
			Vector descriptionVector2 = new Vector();
			String description1;
			String description2;
			for (int i = 0; i < optVector1.size(); i++) {
				for (int j = 0; j < optVector2.size(); j++) {
					if ((ruleKey1.intValue() != ruleKey2.intValue()) || (ruleKey1.intValue() == ruleKey2.intValue() && i == j)) {
						description1 = ((PricingRuleOptionBean) optVector1.elementAt(i)).getOptionValue();
						descriptionVector1.add(description1);

						description2 = ((PricingRuleOptionBean) optVector2.elementAt(j)).getOptionValue();
						descriptionVector2.add(description2);
					}
				}
			}
			p = (ConditionalPriceSetListBean) OMWrapper.getObject(ConditionalPriceSetListBean.class, priceSetList, descriptionVector1, descriptionVector2);
		} else { // More than one variable but only one rule
			Vector descriptionVector1 = new Vector();
			Vector descriptionVector2 = new Vector();
			String description1;
			String description2;
			for (int i = 0; i < optVector1.size(); i++) {
				description1 = ((PricingRuleOptionBean) optVector1.elementAt(i)).getOptionValue();
				descriptionVector1.add(description1);

				// A single space keeps the second description vector the same length as the rows
				// when only one rule is chosen.
				description2 = " ";
				descriptionVector2.add(description2);
			}
			p = (ConditionalPriceSetListBean) OMWrapper.getObject(ConditionalPriceSetListBean.class, priceSetList, descriptionVector1, descriptionVector2);
		}

		return p;
	}

	protected ConditionalPriceSetListBean expandCategoryToSKUs(ConditionalPriceSetListBean c, boolean noCategoryEntry) throws ICCException {
		// Rows whose SKU is a single space stand for the whole category. If they carry any price
		// value, they are copied once (unless noCategoryEntry is set) and then once per product in
		// the category, with the product ID as SKU. Other rows are kept only when their SKU
		// belongs to the category. The product set comes from the session "priceList", filtered by
		// productCategoryKey or, for the unassigned key, by the unassigned filter.
		PriceSetListBean priceSetList = (PriceSetListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetListBean");
		PriceSetBean priceSet = null;

		if ((c != null) && c.getPriceSetListBean().getCount() > 0) {
			PricingMgrProductCategory pc = (PricingMgrProductCategory) OMWrapper.getObject(PricingMgrProductCategory.class);
			PriceListEditableBean pl = (PriceListEditableBean) session.retrieve("priceList");

			Hashtable SKUs = new Hashtable();
			Vector products = new Vector();

			if(productCategoryKey.equals(PricingAdminConstants.UNASSIGNED)) {
				products = pc.filterUnassignedSKU(pl.getFilteredPriceLineListExtVector(), true);
			} else {
				products = pc.filterGetProductSKU(pl.getFilteredPriceLineListExtVector(), productCategoryKey);
			}

			Enumeration ee = products.elements();

			while (ee.hasMoreElements()) {

				IBizProduct ps= (IBizProduct)ee.nextElement();

				// A hashtable keyed by product ID gives the membership test used for the SKU rows
				// below.
				SKUs.put(ps.getProductID(), ps.getProductID());
			}

			for (int i = 0; i < c.getPriceSetListBean().getCount(); i++) {
				ConditionalPriceSetBean bean = c.getConditionalPriceSetBean(i);

				if (bean.getPriceSetBean().getSKU().equals(" ") && (bean.getUnitListPrice() != null || bean.getDiscount() != null || bean.getPriceDifference() != null)) {
					if (!noCategoryEntry) {// only do when there has been an entry for the Top category row
						priceSet = (PriceSetBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetBean");
						priceSetList.add(priceSet);
						updatePrice(priceSet, bean);
					}

					for (int j = 0; j < products.size(); j++) {
						// Now loop all products of the category
						IBizProduct ps = (IBizProduct)products.elementAt(j);

						priceSet = (PriceSetBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetBean");
						priceSetList.add(priceSet);
						updatePrice(priceSet, bean, ps.getProductID());
					}
				} else {
					// put the SKU row in the new collection if in the memberCollection
					if (SKUs.containsKey(bean.getPriceSetBean().getSKU())) {
						priceSet = (PriceSetBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetBean");
						priceSetList.add(priceSet);
						updatePrice(priceSet, bean);
					}
				}
			}

			// Second pass over the SKU rows: a row already in the result with the same SKU and all
			// four rule keys gets its unit list price filled only if it is still null; otherwise a
			// new copy is added.
			for (int i = 0; i < c.getPriceSetListBean().getCount(); i++) {
				ConditionalPriceSetBean bean = c.getConditionalPriceSetBean(i);

				if (!bean.getPriceSetBean().getSKU().equals(" ")) {
					if (SKUs.containsKey(bean.getPriceSetBean().getSKU())) {

						//need to inspect if there has already been a row for this SKU and the very same ruleVariable combination, then only overwrite it if empty! 

						ListIterator iter = priceSetList.getIterator();
						boolean createNewEntry = true;
						while (iter.hasNext()) {
							priceSet = (PriceSetBean) iter.next();
							if (priceSet.getSKU().equals(bean.getPriceSetBean().getSKU()) && compare(priceSet.getRuleVariable(), bean.getPriceSetBean().getRuleVariable())
									&& compare(priceSet.getRuleConstant(), bean.getPriceSetBean().getRuleConstant())
									&& compare(priceSet.getSecondRuleVariable(), bean.getPriceSetBean().getSecondRuleVariable())
									&& compare(priceSet.getSecondRuleConstant(), bean.getPriceSetBean().getSecondRuleConstant())) {

								if (priceSet.getUnitListPrice() == null && (bean.getPriceSetBean().getUnitListPrice() != null)) {
									priceSet.setUnitListPrice(bean.getPriceSetBean().getUnitListPrice());
								}

								createNewEntry = false;
								break;
							}
						}
						if (createNewEntry) {
							priceSet = (PriceSetBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetBean");
							priceSetList.add(priceSet);
							updatePrice(priceSet, bean);
						}
					}
				}
			}
		}
		return (ConditionalPriceSetListBean) OMWrapper.getObject(ConditionalPriceSetListBean.class, priceSetList);

	}

	/**
	 * Null on either side is read as -1, so two nulls are equal and null also equals an explicit
	 * -1. The values are compared through intValue.
	 */
	private boolean compare(Long a, Long b) {
		if (a == null)
			a = new Long(-1);
		if (b == null)
			b = new Long(-1);
		if (a.intValue() == b.intValue()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The new line is marked active, with the current user as updater. A keyed row keeps its stored
	 * creator and owner; otherwise the current user is used. The line
	 * key is copied only when present, so a row without a key is persisted as a new line.
	 */
	private PriceLineBean convertToPriceLineItemsBean(PriceSetBean bean) throws ICCException {
		SelnoliaAppEnv.getCurrentSession();
		Long userKey = User.getCurrentUser().getUserKey();

		PriceLineBean item = (PriceLineBean) OMWrapper.getObject(PriceLineBean.class);

		if (bean.getPriceListLineKey() != null) {
			item.setPriceListLineKey(bean.getPriceListLineKey());
		}
		item.setSKU(bean.getSKU());
		item.setStartDate(bean.getStartDate());
		item.setEndDate(bean.getEndDate());
		item.setSupplierID(bean.getSupplierKey());
		item.setPricePriority(bean.getPricePriority());
		item.setUnitListPrice(bean.getUnitListPrice());
		item.setDiscount(bean.getDiscount());
		item.setPriceDifference(bean.getPriceDifference());
		item.setRuleVariable(bean.getRuleVariable());
		item.setRuleConstant(bean.getRuleConstant());
		item.setSecondRuleVariable(bean.getSecondRuleVariable());
		item.setSecondRuleConstant(bean.getSecondRuleConstant());
		userKey = User.getCurrentUser().getUserKey();
		item.setUpdatedBy(userKey);
		boolean existing = bean.getPriceListLineKey() != null;
		item.setCreatedBy(existing && bean.getCreatedBy() != null ? bean.getCreatedBy() : userKey);
		item.setOwnedBy(existing && bean.getOwnedBy() != null ? bean.getOwnedBy() : userKey);
		item.setActiveFlag("Y");

		return item;
	}

	/**
	 * User key from the current session; saveTieredData stamps it as owner, creator and updater of
	 * new lines.
	 */
	private Long getCurrentUserKey() {
		return SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
	}

	/**
	 * Rows with a discount or price difference are saved as rule type 2; keyed rows are marked for
	 * update first, and keyless ones are inserted. Rows with neither are deleted when keyed and
	 * skipped when not. A unit list price alone does not keep a row: a keyed row with price 20 but
	 * no discount or difference is deleted.
	 */
	protected void saveConditionalData(Long priceListKey, String sku, ConditionalPriceSetListBean list) throws ICCException {
		PriceSetListBean bean = null;

		if (list != null) {
			bean = list.getPriceSetListBean();
		}
		if (bean != null) {
			ListIterator iterator = bean.getIterator();
			while (iterator.hasNext()) {
				PriceSetBean p = (PriceSetBean) iterator.next();
				if (p.getPriceDifference() != null || p.getDiscount() != null) {
					PriceLineBean priceLineItem = convertToPriceLineItemsBean(p);
					priceLineItem.setPriceListKey(priceListKey);
					priceLineItem.setRuleType(new Long(2));
					if (priceLineItem.getPriceListLineKey() != null) {
						priceLineItem.updateWoRestore();
					}
					priceLineItem.persist();
				} else { // no discount or difference: delete the existing line
					PriceLineBean priceLineItem = convertToPriceLineItemsBean(p);
					if (priceLineItem.getPriceListLineKey() != null) {
						priceLineItem.setPriceListKey(priceListKey);
						priceLineItem.deleteWoRestore();
						priceLineItem.persist();
					}
				}
			}
			// The event is raised whenever the list bean exists, even when no row was written.
			IPricingEventProducer eventProd = (IPricingEventProducer) OMWrapper.getObject(IPricingEventProducer.class);
			eventProd.createProductPricingModifiedEvent(sku, priceListKey);
		}
	}

	/**
	 * Parses in the session locale's SHORT date style; null or empty input gives null, and
	 * unparsable text is rethrown as ICCException.
	 */
	private Date getTimeStamp(String strDate) throws ICCException {
		Locale currentLocale = SelnoliaAppEnv.getCurrentSession().getLocale();
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, currentLocale);
		Date dt = null;
		if (strDate != null && strDate.length() > 0) {
			try {
				dt = df.parse(strDate);
			} catch (ParseException e) {
				throw new ICCException(e);
			}
		}
		return dt;
	}

	/**
	 * Turns a parsed day into a timestamp at the start of the day (00:00:00.000) for start dates,
	 * or at 23:59:59.000 for end dates, in the JVM's default time zone. Null input gives null, so
	 * a missing date stays absent in the query.
	 */
	private Timestamp getTimeStamp(String strDate, boolean isStart) throws ICCException {
		Date dt = getTimeStamp(strDate);
		if (dt == null) {
			return null;
		}
		Calendar cal = new GregorianCalendar();
		cal.setTime(dt);
		int year = cal.get(Calendar.YEAR) - 1900;
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		Timestamp t = null;
		if (isStart) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			t = new Timestamp(cal.getTimeInMillis());
		} else {
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			// Milliseconds are zeroed so the end timestamp is the same for every parse of the same
			// day, which the equality matches in getPriceSetList and searchPriceSetBean depend on.
			cal.set(Calendar.MILLISECOND, 0);
			t = new Timestamp(cal.getTimeInMillis());
		}
		return t;
	}

}
