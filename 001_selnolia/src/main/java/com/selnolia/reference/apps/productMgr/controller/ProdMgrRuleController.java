/*
 * Serves the page that edits conditional (rule type 2) price lines of one SKU in one price list.
 * It lays out a grid with one row per option, or per option pair, of one or two pricing rules, and
 * fills each row from stored lines. It then folds in the user's edits and writes them back.
 * execute reads request parameters through initialization and keeps two lists in the session
 * between requests: "AllConditionalPriceList" holds the stored and edited lines, and
 * "ConditionalPriceList" holds the grid shown on the page. Change requests apply the posted fields
 * to the grid and merge it into the full list; save requests then persist it, reload it from the
 * database and raise a pricing-modified event. Further helpers handle quantity-tiered lines (rule
 * type 1) in ten fixed slots, and spread a category-level line onto the SKUs of that category.
 */
package com.selnolia.reference.apps.productMgr.controller;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceLines;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListLines;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPricingEventProducer;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminConstants;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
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
import com.selnolia.bean.simple.PriceLineRefBean;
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
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;

/**
 * The fields below are filled by initialization and read by the query, grid and save steps, so
 * initialization has to run before those steps in a request.
 */
public class ProdMgrRuleController extends ForwardController {
    private static final org.apache.logging.log4j.Logger log = LogManager.getLogger(ProdMgrRuleController.class);
	/**
	 * Fixed number of tier slots: getCurrentTieredData pads to this count, and saveTieredData,
	 * updateTieredData and mergeTieredData each walk indices 0 to 9, so the lists they get must
	 * hold at least ten entries.
	 */
	static final int MAX_TIERS = 10;
	
	Long priceListKey = null;
	Long priceListLineKey = null;
	/**
	 * Validity window of the price line named by priceListLineKey, read from its PriceLineRefBean
	 * in initialization along with supplierID and pricePriority; these scope the database query
	 * and are stamped on every grid row.
	 */
	Timestamp startDate = null;
	Timestamp endDate = null;
	Long supplierID = null;
	String SKU = null;
	String Type = null;
	String actionType = null;
	String Retrieve = null;
	/**
	 * Starts at 1 and keeps its value when RuleKey1 is blank; initialization also resets it to 1
	 * when the parameter does not parse as a number.
	 */
	Long ruleKey1 = new Long("1");
	/**
	 * Stays null when RuleKey2 is absent, blank, below 1 or unparsable; a null here switches
	 * loadOptions and createConditionalPriceList to the single-rule grid.
	 */
	Long ruleKey2 = null;

	String jspSource = null;
	/**
	 * initialization sets this to 1, so the matching in mergeData and searchPriceSetBean compares
	 * both rule variables and both rule constants, with an absent second value compared as null.
	 */
	int twoVariable = 0;
	Long productCategoryKey = null;
	Long pricePriority = null;
	
	/**
	 * All pricing rules, cached in the session under "PricingRules"; their keys restrict which
	 * RuleVariable values getPriceSetList loads.
	 */
	PricingRuleSetListBean pricingRules = null;
	PricingRuleBean pricingRule1 = null;
	PricingRuleBean pricingRule2 = null;
	/**
	 * Options of rule 1 and rule 2; their order fixes the row order of the grid, and it must be
	 * the same in the request that renders the grid and the one that posts edits, because
	 * getEditedData addresses rows by position.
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
	String ITEM_SKU = "SKU";			// defines an item for which a price is updated  
	String ITEM_PC = "productCategory";	// defines a category whose one or more SKUs will be updated
	
	String GET = "GET";
	String GET_QTY_TIERS = "getQtyTiers";
	String GET_CONDITIONAL_RULES = "getConditionalRules";
	String CHANGE_CONDITIONAL_RULES = "changeConditionalRules";
	String SAVE_CONDITIONAL_RULES = "saveConditionalRules";

	/**
	 * Class name looked up through OMWrapper.getObjectByName to reach the tiered-price service.
	 */
	protected static final String PRICELIST_LINES_API = "com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListLines";


    /**
     * Runs one request: initialization, loading of the chosen rules' options, one action chosen by
     * actionType, and finally the JSP with the rule list and the grid as request attributes. A
     * save request goes through the change branch first, so edits posted with it are applied and
     * merged before anything is written.
     */
    public void execute() throws ControllerException, ICCException, IOException {
		
		ConditionalPriceSetListBean currentPriceList = null;			// merged list; 
		ConditionalPriceSetListBean priceList = null; 					// existing list 
		PriceLineOnlyListBean currentTiered = null;
		initialization();
		
		// Each rule's option list drives the grid; a rule key that yields no bean leaves its
		// option vector unchanged.
		if (ruleKey1 != null){
			pricingRule1 = loadIndividualRule(ruleKey1);
			if (pricingRule1 != null ){
				optVector1 = pricingRule1.getPricingRuleOptionVector(); 
			} 
		}

		if (ruleKey2 != null) {
			pricingRule2 = loadIndividualRule(ruleKey2);
			if (pricingRule2 != null) {
				optVector2 = pricingRule2.getPricingRuleOptionVector(); 
			}
		}
		
		// First display: the stored lines become the full list, and the grid is laid out with one
		// row per option combination, each row carrying the prices of its matching stored line.
		if (actionType.equals(GET_CONDITIONAL_RULES)){
			priceList = getPriceSetList(priceListKey, SKU, priceListLineKey); 
			session.cache("AllConditionalPriceList", priceList);
			PriceSetListBean priceSetList = loadOptions(priceList);
			currentPriceList = createConditionalPriceList(priceSetList);
			session.cache("ConditionalPriceList", currentPriceList);
		} else 
		if (actionType.equals(CHANGE_CONDITIONAL_RULES) || actionType.equals(SAVE_CONDITIONAL_RULES)) {					
			// The grid rendered by the previous request; its rows are the ones the posted
			// discount_n and lumpsum_n fields refer to.
			currentPriceList = (ConditionalPriceSetListBean) session.retrieve("ConditionalPriceList");
			log.debug("Current pricelist as taken from session is:");
			log.debug(currentPriceList);
			currentPriceList = getEditedData(currentPriceList); 
			log.debug("After getEditedData, current pricelist is:");
			log.debug(currentPriceList);
			priceList = (ConditionalPriceSetListBean) session.retrieve("AllConditionalPriceList"); 
			// Merging happens only when the grid has rows; otherwise the full list already in the
			// session is reused as it is.
			if (currentPriceList.getPriceSetListBean().getPriceSetCount() > 0) {
				priceList = mergeData(currentPriceList, priceList); 
				log.debug("After mergeData, resulting pricelist is ");				
				log.debug(priceList);
				session.cache("AllConditionalPriceList", priceList);
			}
			// The grid is rebuilt from the merged full list, so each row shows the values of the
			// first line matching its SKU, dates and rule options.
			PriceSetListBean priceSetList = loadOptions(priceList);
			currentPriceList = createConditionalPriceList(priceSetList);
			session.cache("ConditionalPriceList", currentPriceList);
		}
		if (actionType.equals(SAVE_CONDITIONAL_RULES)) {
			priceList = (ConditionalPriceSetListBean) session.retrieve("AllConditionalPriceList");
			// Saves the whole merged list, not only the grid, so every stored line loaded for the
			// listed rule keys is written again.
			saveConditionalData(priceListKey, SKU, priceList );
			priceList = getPriceSetList(priceListKey, SKU, priceListLineKey);	// retrieve again, to align it with the actual state in DB
			session.cache("AllConditionalPriceList", priceList);
			PriceSetListBean priceSetList = loadOptions(priceList);
			currentPriceList = createConditionalPriceList(priceSetList);
			session.cache("ConditionalPriceList", currentPriceList);
			
			// Checks whether any conditional rule remains for this SKU in the line's date window;
			// the page gets RuleState only when one does, and gets RefreshParent on every save.
			boolean ruleState = conditionalRuleState(priceListKey,SKU,startDate,endDate); 
			request.setAttribute("RefreshParent", "true");
			if ( ruleState) request.setAttribute("RuleState","true"); 
			// Raised after the lines are written, for this SKU and price list; its checked
			// PricingAdminException is rethrown as ICCException.
			IPricingEventProducer eventProd = (IPricingEventProducer) OMWrapper.getObject(IPricingEventProducer.class);
            try {
                eventProd.createProductPricingModifiedEvent(SKU, priceListKey);
            } catch (PricingAdminException e) {
                throw new ICCException(e);
            }			
		}
		request.setAttribute("PricingRules", pricingRules);
		request.setAttribute("conditionalPriceList", currentPriceList);
		callJSP();
	}


   
    /**
     * Delegates to the price-lines service, passing the product ID and date window unchanged.
     */
    public boolean conditionalRuleState(Long priceListKey, String productID, Timestamp sDate, Timestamp eDate) throws ICCException{
        IPriceLines priceLines = (IPriceLines) OMWrapper.getObject(IPriceLines.class);    
        boolean ruleState = priceLines.areThereAnyConditionalRules(priceListKey, productID, sDate, eDate);  
    	return ruleState; 
    }

    /**
     * Returns the conditional price lines (rule type 2) of this price list for this product
     * @param priceListKey
     * @param sku
     * @param priceListLineKey
     * @throws ICCException
     */ 	 

	protected ConditionalPriceSetListBean getPriceSetList(Long priceListKey, String sku, Long priceListLineKey) throws ICCException {
		// Starts empty; when no pricing rules exist the query is skipped and the caller gets a
		// wrapper around this empty list.
		PriceSetListBean matches = (PriceSetListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetListBean");
		if (pricingRules.getPricingRuleSetCount() > 0) {
			IDsQuery dq = null; 
			dq = QueryHelper.newWhereClause("PriceListKey", DsQueryOperators.EQUALS, priceListKey);
			dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "SKU", DsQueryOperators.EQUALS, sku);
			// Supplier and dates come from the fields set in initialization rather than from
			// parameters, so only lines with the reference line's supplier and exact window are
			// returned.
			dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "SupplierKey", DsQueryOperators.EQUALS, supplierID);
			dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "StartDate", DsQueryOperators.EQUALS, startDate);
			dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "EndDate", DsQueryOperators.EQUALS, endDate);
			// add list of rules 
			ListIterator iter = pricingRules.getPricingRuleSetIterator();
			PricingRuleSetBean rule = null;
			ArrayList list = new ArrayList();
			while (iter.hasNext()) {
				rule = (PricingRuleSetBean) iter.next();
				list.add(rule.getRuleKey());
			}

			// Several rule keys go as a list into one RuleVariable condition joined by AND, while
			// a single key becomes a plain equality; with keys 3, 7 and 9 the list form is used,
			// with only 3 the plain one.
			if (list.size() > 1) {
				IDsQuery q1 = QueryHelper.newWhereClause("RuleVariable", DsQueryOperators.EQUALS, list);
				dq = QueryHelper.joinWhereClauses(dq, DsQueryOperators.AND, q1);
			} else if (list.size() == 1) {
				dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "RuleVariable", DsQueryOperators.EQUALS, list.get(0));
			}
			// Restricts the result to rule type 2, the type saveConditionalData stamps on the
			// lines it keeps, so saved lines come back on reload.
			dq = QueryHelper.addWhereClause(dq, DsQueryOperators.AND, "RuleType", DsQueryOperators.EQUALS, new Long(2));
			DataContext context = new DataContext();
			matches.restore(context, dq);			
		}
			// Wraps the matches as they come from the database, without descriptions; loadOptions
			// later arranges them by option.
			ConditionalPriceSetListBean bean = (ConditionalPriceSetListBean) OMWrapper.getObject(ConditionalPriceSetListBean.class, matches); 
			return bean;
	}

		/**
		 * Returns an PriceLineOnlyListBean of price line items with rule type = 1 - Qty-tiered pricing
		 */ 
		protected PriceLineOnlyListBean getCurrentTieredData(Long priceListKey, String sku) throws ICCException{
			
			IPriceListLines api = (IPriceListLines) OMWrapper.getObjectByName(PRICELIST_LINES_API);
			PriceLineOnlyListBean list = api.getTieredPrices(priceListKey, sku);
			// Pads the stored tiers with blank rule-type-1 lines up to MAX_TIERS: with 3 stored
			// tiers the loop adds 7 blanks, giving 10, and with 10 or more it adds none.
			for (int i = list.getCount();i<MAX_TIERS; i++){
				PriceLineOnlyBean newBean = (PriceLineOnlyBean) OMWrapper.getObject(PriceLineOnlyBean.class);
				newBean.setSKU(sku);
				newBean.setPriceListKey(priceListKey);
				newBean.setRuleType(new Long(1));
				list.addPriceLineOnly(newBean);
			}

			return list; 
		}	

   

		protected void saveTieredData(Long priceListKey, String sku, PriceLineOnlyListBean list) throws ICCException{
			IPriceListLines api = (IPriceListLines) OMWrapper.getObjectByName(PRICELIST_LINES_API);		
			PriceLineOnlyListBean saveList = (PriceLineOnlyListBean) OMWrapper.getObject(PriceLineOnlyListBean.class);					
			for (int i=0; i<MAX_TIERS; i++){
				PriceLineOnlyBean b = list.getPriceLineOnlyBean(i);
				// A list price decides whether a slot holds a tier; a new line without a line key
				// is first stamped with SKU, price list, the current user as owner, creator and
				// updater, and active flag Y.
				if (b.getUnitListPrice() != null ) { 
					if (b.getPriceListLineKey()== null) {
						b.setSKU(sku);
						b.setPriceListKey(priceListKey);
						b.setOwnedBy(getCurrentUserKey());
						b.setCreatedBy(getCurrentUserKey());
						b.setUpdatedBy(getCurrentUserKey());
						b.setActiveFlag("Y");
					}
					saveList.addPriceLineOnly(b);
				} else{
					// A priceless slot without a line key is blank padding from
					// getCurrentTieredData and is left out of the save.
					if (b.getPriceListLineKey()!=null){
						// in case for some reason prices are NULL while priceListLineKey exists:
						b.setActiveFlag("N");
						saveList.addPriceLineOnly(b);
					}
				}
			}
			// Nothing is written when every slot was skipped.
			if (saveList.getCount()>0){
				saveList.persist();
			}
		}


/**
 * Transfers values of fields to be edited into a tiered list for subsequent save or merging with other lists
 * @param list
 * @return
 * @throws ICCException
 */
		protected PriceLineOnlyListBean updateTieredData(PriceLineOnlyListBean list) throws ICCException{
			// Reads five fields per slot, named with the slot index from tiered_from_0 to
			// tiered_abs_9, and expects all fifty of them in the request. An empty value sets the
			// field to null, and a non-numeric one throws NumberFormatException.
			for (int i=0; i<MAX_TIERS; i++){
				PriceLineOnlyBean b = list.getPriceLineOnlyBean(i);
				String paramName = "tiered_from_"+i;
				Long l;
				if (request.getParameter(paramName).length() > 0) {
					l = new Long(request.getParameter(paramName));
					b.setRuleVariable(l);
				} else {
					b.setRuleVariable(null);
				}
				paramName = "tiered_to_"+i;
				if (request.getParameter(paramName).length() > 0) {
					l = new Long(request.getParameter(paramName));
					b.setSecondRuleVariable(l);
				} else {
					b.setSecondRuleVariable(null);
				}
				paramName = "tiered_list_"+i;
				BigDecimal bd;
				if (request.getParameter(paramName).length() > 0){
					bd = new BigDecimal(request.getParameter(paramName));
					b.setUnitListPrice(bd);
				} else {
					b.setUnitListPrice(null);
				}
				paramName = "tiered_pct_"+i;
				if (request.getParameter(paramName).length() > 0){
					bd = new BigDecimal(request.getParameter(paramName));
					b.setDiscount(bd);
				} else {
					b.setDiscount(null);
				}
				paramName = "tiered_abs_"+i;
				if (request.getParameter(paramName).length() > 0){
					bd = new BigDecimal(request.getParameter(paramName));
					b.setPriceDifference(bd);
				} else {
					b.setPriceDifference(null);
				}
			}
			return list;
		}

/**
 * Merges data from <b>update</b> list with <b>legacy</b> list, returning the merged list
 * @param legacy
 * @param update
 * @return
 * @throws ICCException
 */
		protected PriceSetListBean mergeTieredData(PriceSetListBean legacy, PriceSetListBean update) throws ICCException{
			if (update == null) {
				return legacy;					//	just in case
			}
			
			// Calls prune on each legacy line of the current SKU that has no line key, comparing
			// SKUs without regard to case, before the unkeyed slots of update are appended below.
			for (int i = 0; i < legacy.getPriceSetCount(); i++) {
				PriceSetBean originalBean = legacy.getPriceSetBean(i); 
				if (SKU.equalsIgnoreCase(originalBean.getSKU()) && originalBean.getPriceListLineKey() == null){
					originalBean.prune();
				} 	
			}
			// Walks the MAX_TIERS slots of update. A keyed slot overwrites the five editable
			// fields of the legacy line with the same key, and has no effect if no such line
			// exists. An unkeyed slot is appended only when it has a from or to quantity.
			for (int i = 0; i < MAX_TIERS; i++) {
				PriceSetBean originalBean;
				PriceSetBean updatedBean = update.getPriceSetBean(i);
				Long lineKey = updatedBean.getPriceListLineKey() ;
				if ( lineKey != null) { 
					boolean found = false;
					originalBean = null;
					for (int j = 0; j < legacy.getPriceSetCount(); j++) {
						originalBean = legacy.getPriceSetBean(j);
						if (lineKey.equals(originalBean.getPriceListLineKey())){
							found = true;
							break;
						}
					}
					if (found){ // update data 
						originalBean.setRuleVariable(updatedBean.getRuleVariable());
						originalBean.setSecondRuleVariable(updatedBean.getSecondRuleVariable());
						originalBean.setUnitListPrice(updatedBean.getUnitListPrice());
						originalBean.setDiscount(updatedBean.getDiscount());
						originalBean.setPriceDifference(updatedBean.getPriceDifference());
					} 
				} else {
					//	add a new data item, if it has at least one rule variable
					if (updatedBean.getRuleVariable() != null || updatedBean.getSecondRuleVariable() != null){
						legacy.addPriceSet(updatedBean);
					}
				}
			}
			return legacy;
		}
/**
 * Retrieve data from HTTP request: fields that were edited on the page by the user.
 * @param list
 * @return
 * @throws ICCException
 */
protected ConditionalPriceSetListBean getEditedData(ConditionalPriceSetListBean list) throws ICCException {
	// counter gives the number of grid rows posted. Rows 0 to counter-1 take discount_n as
	// discount and lumpsum_n as price difference, with empty meaning null, while list prices stay
	// as they were. Without counter the list comes back unchanged.
	String noString = request.getParameter("counter");
	if (noString != null) {
		int no = Integer.parseInt(noString);
		BigDecimal price = null;
		BigDecimal discount = null;
		BigDecimal difference = null;
		ConditionalPriceSetBean b;
		Vector conditions = list.getConditionalPriceSetVector();

		for (int counter = 0; counter < no; counter++) {
			b = (ConditionalPriceSetBean) conditions.elementAt(counter);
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


/**
 * Processes parameters (attributes) of the request; decides and sets parameters 
 * class fields for further use.
 * 
 */	
	protected void initialization() throws ICCException {

		SKU = request.getParameter("SKU");
		Type = request.getParameter("Type");
		actionType = request.getParameter("actionType");
		Retrieve = request.getParameter("Retrieve");
		String priceListKeyString = request.getParameter("priceListKey");
		// Each key is parsed only when sent; a missing parameter leaves the field as it was.
		if(priceListKeyString!= null)
			priceListKey = new Long(priceListKeyString);
		String priceListLineKeyString = request.getParameter("priceListLineKey");
		if( priceListLineKeyString!= null)
			priceListLineKey= new Long(priceListLineKeyString);

		// The reference line named by priceListLineKey supplies the date window, supplier and
		// priority that scope the rest of the request.
		PriceLineRefBean curr = (PriceLineRefBean) OMWrapper.getObject(PriceLineRefBean.class);
		curr.setPriceListLineKey(priceListLineKey);
		curr.restore();
		startDate = curr.getStartDate();
		endDate = curr.getEndDate();
		supplierID = curr.getSupplierID();
		pricePriority = curr.getPricePriority();

	
		String ruleKey1String = request.getParameter("RuleKey1");
		String ruleKey2String = request.getParameter("RuleKey2");
		String ruleString = request.getParameter("Rule");
		String hierarchyType = request.getParameter("item"); 

		// An empty SKU falls back to the one cached by an earlier request, and the result is
		// cached again for the next one.
		if ( SKU == null || SKU.length() == 0) {
			SKU = (String) session.retrieve("SKU");
		}
		session.cache("SKU", SKU);
		if (ruleString == null) {
			ruleString = "1";
		}

		// one- and two-variable rules are always handled the same way
		twoVariable = 1; 

		// A blank RuleKey1 counts as absent, so ruleKey1 keeps its current value.
		ruleKey1String = ruleKey1String.trim();
		if (ruleKey1String.length() == 0) {
			ruleKey1String = null;
		}
		if (ruleKey2String != null) ruleKey2String = ruleKey2String.trim();
		if (ruleKey2String != null && ruleKey2String.length() == 0) {
			ruleKey2String = null;
		}

		if (ruleKey1String != null) {
			try {
				ruleKey1 = new Long(ruleKey1String);
			} catch (NumberFormatException e) {
				ruleKey1 = new Long(1);
				log.error("1st rule key [" + ruleKey1String + "]: number format exception: ");
			}
		}
		// ruleKey2 is kept only when it parses to 1 or more; for example "0" and "x" both leave it
		// null.
		if (ruleKey2String != null) {
			try {
				ruleKey2 = new Long(ruleKey2String);
				if (ruleKey2.intValue() < 1) {
					ruleKey2 = null;
				}
			} catch (NumberFormatException e) { // set to null
				ruleKey2 = null;
				log.error("2nd rule key [" + ruleKey2String + "]: number format exception: ");
			}
		}

// 		load pricing rules, from the session if cached there
		pricingRules = (PricingRuleSetListBean) session.retrieve("PricingRules");
		// The rules are read from the database once and then served from the session cache.
		if (pricingRules == null) { //reload
			pricingRules = loadPricingRules();
			session.cache("PricingRules", pricingRules);
		}
	}
			
/**
 * Merges two lists: <b>update</b> that contains edited information and <b>legacy</b> that holds 
 * information from database. 
 * @param update
 * @param legacy
 * @return merged list with incorporated changes
 * @throws ICCException
 */
	protected ConditionalPriceSetListBean mergeData(ConditionalPriceSetListBean update, ConditionalPriceSetListBean legacy) throws ICCException {

		// Builds a new list and leaves legacy unchanged: each legacy line is copied and
		// overwritten by its matching update line, and unmatched update lines are appended. With a
		// null or empty update, the result wraps an empty list.
		PriceSetListBean priceSetList = (PriceSetListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetListBean");
		// first update all lines from the legacy list 
		if ( (update != null) && (update.getPriceSetListBean().getPriceSetCount() > 0) ) {

			// Works on a copy of the update vector, so matched rows can be removed without
			// touching the session's grid; the removal makes each update row apply to at most one
			// legacy line.
			Vector cPriceSetVector = (Vector)update.getConditionalPriceSetVector().clone();

			Long pSupplierID = null;
			Long kSupplierID = null;
			String pSKU = "";
			String kSKU = "";
			Timestamp psd = null;
			Timestamp ksd = null;
			Timestamp ped = null;
			Timestamp ked = null;
			Long pk1, pk2, pc1, pc2, k1, k2, c1, c2;
			PriceSetBean priceSet  = null;

			for (int i = 0; i < legacy.getPriceSetListBean().getPriceSetCount(); i++) {
				ConditionalPriceSetBean pBean = legacy.getConditionalPriceSetBean(i);
				pk1 = pBean.getPriceSetBean().getRuleVariable();
				pk2 = pBean.getPriceSetBean().getSecondRuleVariable();
				pc1 = pBean.getPriceSetBean().getRuleConstant();
				pc2 = pBean.getPriceSetBean().getSecondRuleConstant();
				pSKU = pBean.getPriceSetBean().getSKU(); 
				psd = pBean.getPriceSetBean().getStartDate();
				ped = pBean.getPriceSetBean().getEndDate();
				pSupplierID = pBean.getPriceSetBean().getSupplierKey();


				// clone the price bean from the legacy list
				priceSet = (PriceSetBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetBean");
				priceSetList.add(priceSet);
				updatePrice(priceSet,pBean);

				// search list from updates
				for (int count = 0; count < cPriceSetVector.size(); count++) {
					ConditionalPriceSetBean cPriceSetBean = (ConditionalPriceSetBean) cPriceSetVector.elementAt(count);
					kSKU = cPriceSetBean.getPriceSetBean().getSKU();
					ksd = cPriceSetBean.getPriceSetBean().getStartDate();
					ked = cPriceSetBean.getPriceSetBean().getEndDate();
					kSupplierID = cPriceSetBean.getPriceSetBean().getSupplierKey();

					// Null dates or supplier on the update side act as wildcards, while the SKU
					// must be equal.
					if (kSKU.equals(pSKU)
						&& (ksd==null || ksd.equals(psd))
						&& (ked==null || ked.equals(ped))
						&& (kSupplierID==null || kSupplierID.equals(pSupplierID))
					) {
						k1 = cPriceSetBean.getPriceSetBean().getRuleVariable();
						k2 = cPriceSetBean.getPriceSetBean().getSecondRuleVariable();
						// With twoVariable at 1, both rule variables and then both rule constants
						// must match through compare. An update row with variables 5 and 7 and
						// constants 2 and 1 matches only a legacy line with those same four
						// values.
						if (	(twoVariable == 0 && compare(k1,pk1)) || 
								(twoVariable == 1 && compare(k1,pk1) && compare(k2,pk2))
						){
							c1 = cPriceSetBean.getPriceSetBean().getRuleConstant();
							c2 = cPriceSetBean.getPriceSetBean().getSecondRuleConstant();
							//	conditions match - remove from the update list and copy the updated values to the legacy list
							if ( (twoVariable == 0 && compare(c1,pc1)) || 
								(twoVariable == 1 &&  compare(c1,pc1) && compare(c2,pc2)
							)){
								// The update's list price, discount, difference and priority
								// replace the legacy values even when null, so clearing a field on
								// the page clears it here; keys and owner stay unless the update
								// carries them.
								updatePrice(priceSet, cPriceSetBean );
								cPriceSetVector.removeElementAt(count);
								break;
							}
						}
					} 
				}
			}
			// add remaining items from update
			for (int count = 0; count < cPriceSetVector.size(); count++) {
				ConditionalPriceSetBean cBean = (ConditionalPriceSetBean) cPriceSetVector.elementAt(count);
				priceSet = (PriceSetBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetBean");	
				priceSetList.add(priceSet);
				updatePrice(priceSet, cBean);
			}
		}
		legacy = (ConditionalPriceSetListBean) OMWrapper.getObject(ConditionalPriceSetListBean.class,priceSetList);		
		return legacy;
	}

	/**
	 * Copies as the two-argument form, then forces the SKU; expandCategoryToSKUs uses this to
	 * clone a category line per product.
	 */
	protected void updatePrice(PriceSetBean item, ConditionalPriceSetBean b, String sku) throws ICCException {
		updatePrice(item,b);
		item.setSKU(sku);
	}

	/**
	 * Identity, audit, rule and scope fields are copied only when the source has them, leaving the
	 * target's values otherwise. List price, price difference, discount and priority are always
	 * copied, nulls included.
	 */
	protected void updatePrice(PriceSetBean item, ConditionalPriceSetBean b) throws ICCException {

		if (b.getPriceSetBean().getSKU()!=null) 				
			item.setSKU(b.getPriceSetBean().getSKU());
		if (b.getPriceSetBean().getCreatedBy()!=null) 		
			item.setCreatedBy(b.getPriceSetBean().getCreatedBy());
		if (b.getPriceSetBean().getOwnedBy()!=null)     		
			item.setOwnedBy(b.getPriceSetBean().getOwnedBy());
		if (b.getPriceSetBean().getPriceListLineKey()!=null)  
			item.setPriceListLineKey(b.getPriceSetBean().getPriceListLineKey());
		if (b.getPriceSetBean().getPriceListKey()!=null)    
			item.setPriceListKey(b.getPriceSetBean().getPriceListKey());
		item.setUnitListPrice(b.getPriceSetBean().getUnitListPrice());
		item.setPriceDifference(b.getPriceSetBean().getPriceDifference());
		item.setDiscount(b.getPriceSetBean().getDiscount());
		item.setPricePriority(b.getPriceSetBean().getPricePriority());
		if (b.getPriceSetBean().getSKU() != null)
			item.setSKU(b.getPriceSetBean().getSKU());
		if (b.getPriceSetBean().getPricingStatus()!=null) 		
			item.setPricingStatus(b.getPriceSetBean().getPricingStatus());
		if (b.getPriceSetBean().getRuleVariable() != null)
			item.setRuleVariable(b.getPriceSetBean().getRuleVariable() );
		if (b.getPriceSetBean().getRuleConstant()!=null)
			item.setRuleConstant(b.getPriceSetBean().getRuleConstant());
		if (b.getPriceSetBean().getSecondRuleVariable() != null)
			item.setSecondRuleVariable(b.getPriceSetBean().getSecondRuleVariable() );
		if (b.getPriceSetBean().getSecondRuleConstant() != null)
			item.setSecondRuleConstant(b.getPriceSetBean().getSecondRuleConstant());
		if (b.getPriceSetBean().getStartDate() != null)
			item.setStartDate(b.getPriceSetBean().getStartDate());
		if (b.getPriceSetBean().getEndDate() != null)
			item.setEndDate(b.getPriceSetBean().getEndDate());
		if (b.getPriceSetBean().getSupplierKey() != null)
			item.setSupplierKey(b.getPriceSetBean().getSupplierKey() );

	}

	/**
	 * Returns all pricing rules from the database; initialization caches the result in the
	 * session.
	 */
	protected PricingRuleSetListBean loadPricingRules() throws ICCException { // from the DB
		PricingRuleSetGet ruleSet = (PricingRuleSetGet) OMWrapper.getObject(PricingRuleSetGet.class);
		return ruleSet.getRules();
	}
	
	/**
	 * With a null key, the unfilled bean is returned without a rule lookup.
	 */
	protected PricingRuleBean loadIndividualRule(Long key) throws ICCException { // from the DB
		PricingRuleBean prb = (PricingRuleBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PricingRuleBean"); 
		if (key != null){
			prb.setRuleKey(key);
			PricingRuleGet rule = (PricingRuleGet) OMWrapper.getObject(PricingRuleGet.class);
			return rule.getRule(prb);
		}
		return prb; 
	}

	// Fetch option values into the PriceSetListBean - one-two variable combination 
	protected PriceSetListBean loadOptions(ConditionalPriceSetListBean p) throws ICCException {

		// Builds the grid rows. Each row gets price list, SKU, dates, supplier and priority from
		// initialization plus one option combination, and takes list price, discount and
		// difference from the matching line in p, if there is one.
		PriceSetListBean priceSetList = (PriceSetListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetListBean");
		PriceSetBean priceSet  = null;
		Long optionKey = null;

		if (this.twoVariable == 0) { //only one variable (conditional)

			for (int j = 0; j < optVector1.size(); j++) {
				optionKey = (((PricingRuleOptionBean) optVector1.elementAt(j)).getOptionKey());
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
				ConditionalPriceSetBean bean = searchPriceSetBean(p, SKU, ruleKey1, optionKey, null, null, startDate, endDate);
				if (bean != null) {
					priceSet.setUnitListPrice(bean.getUnitListPrice());
					priceSet.setDiscount(bean.getDiscount());
					priceSet.setPriceDifference(bean.getPriceDifference());
				}
			}
		} else {
			if (ruleKey2 != null) {
				Long optionKey1, optionKey2;

				for (int j = 0; j < optVector1.size(); j++) {
					for (int i = 0; i < optVector2.size(); i++) {
						// For two distinct rules every pair of options gets a row, so 3 and 4
						// options give 12 rows; when both keys name the same rule only equal
						// positions pair up, so 3 options give 3 rows. createConditionalPriceList
						// repeats this loop in the same order, so each description lines up with
						// its row.
						if (ruleKey1.intValue() != ruleKey2.intValue() || (ruleKey1.intValue() == ruleKey2.intValue() && i == j)) {
							optionKey1 = (((PricingRuleOptionBean) optVector1.elementAt(j)).getOptionKey());
							optionKey2 = (((PricingRuleOptionBean) optVector2.elementAt(i)).getOptionKey());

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
							ConditionalPriceSetBean bean = searchPriceSetBean(p, SKU, ruleKey1, optionKey1, ruleKey2, optionKey2, startDate, endDate);
							if (bean != null) {
								priceSet.setUnitListPrice(bean.getPriceSetBean().getUnitListPrice());
								priceSet.setDiscount(bean.getPriceSetBean().getDiscount());
								priceSet.setPriceDifference(bean.getPriceSetBean().getPriceDifference());
							}
						}
					}
				}
			} else {
				// single variable
				Long optionKey1;

				// With no second rule, each option of rule 1 gives one row whose second variable
				// and constant stay unset, which compare treats as null.
				for (int j = 0; j < optVector1.size(); j++) {
					optionKey1 = (((PricingRuleOptionBean) optVector1.elementAt(j)).getOptionKey());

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
					ConditionalPriceSetBean bean = searchPriceSetBean(p, SKU, ruleKey1, optionKey1, null, null, startDate, endDate);
					if (bean != null) {
						priceSet.setUnitListPrice(bean.getPriceSetBean().getUnitListPrice());
						priceSet.setDiscount(bean.getPriceSetBean().getDiscount());
						priceSet.setPriceDifference(bean.getPriceSetBean().getPriceDifference());
					}
				}
			}
		}
		return priceSetList;

	}


	/**
	 * Returns the first line of b with SKU s whose stored dates are null or equal to the given
	 * ones, and whose variables and constants equal the given ones through compare. It returns
	 * null when none matches or b has no vector.
	 */
	protected ConditionalPriceSetBean searchPriceSetBean(ConditionalPriceSetListBean b,String s, Long k1, Long c1, Long k2, Long c2, Timestamp sDate, Timestamp eDate) throws ICCException {
		boolean find = false;
		String skuName;
		ConditionalPriceSetBean bean = null;
		Vector v = b.getConditionalPriceSetVector();
		Timestamp sd, ed;

		if (v != null) {
			for (int i = 0; i < v.size(); i++) {
				bean = (ConditionalPriceSetBean) v.elementAt(i);
				skuName = bean.getPriceSetBean().getSKU();
				sd = bean.getPriceSetBean().getStartDate();
				ed = bean.getPriceSetBean().getEndDate();
				if (	skuName.equals(s) && 
						(sd == null || sd.equals(sDate)) && 
						(ed == null || ed.equals(eDate))
				) {
					Long pk1 = bean.getPriceSetBean().getRuleVariable();
					Long pk2 = bean.getPriceSetBean().getSecondRuleVariable();
					Long pc1 = bean.getPriceSetBean().getRuleConstant();
					Long pc2 = bean.getPriceSetBean().getSecondRuleConstant();
					if (twoVariable == 1) {
						if (	compare(pk1,k1) && compare(pk2,k2) && 
								compare(pc1,c1) && compare(pc2,c2)
						) {
							find = true;
							break;
						}
					} else if (twoVariable == 0) {
						if (	compare(pk1,k1) &&	compare(pc1,c1)
						) {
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
		}
		return bean;
	}


	/**
	 * Collects the description shown beside each grid row from each option's value and wraps the
	 * descriptions with the rows; the loops follow the same pair order as loadOptions, so the nth
	 * description belongs to the nth row.
	 */
	protected ConditionalPriceSetListBean createConditionalPriceList(PriceSetListBean priceSetList) throws ICCException {

		ConditionalPriceSetListBean p = null;
		if (this.twoVariable == 0) { //only one variable (conditional)
			String description = null;
			Vector descriptionVector1 = new Vector();
			for (int j = 0; j < optVector1.size(); j++) {
				description = (((PricingRuleOptionBean) optVector1.elementAt(j)).getOptionValue());
				descriptionVector1.add(description);
			}
			p = (ConditionalPriceSetListBean) OMWrapper.getObject(ConditionalPriceSetListBean.class, priceSetList, descriptionVector1);
		} else {
			if (ruleKey2 != null) {
				String description1 = null;
				String description2 = null;
				Vector descriptionVector1 = new Vector();
				Vector descriptionVector2 = new Vector();
				for (int i = 0; i < optVector1.size(); i++) {
					for (int j = 0; j < optVector2.size(); j++) {
						if (ruleKey1.intValue() != ruleKey2.intValue() || (ruleKey1.intValue() == ruleKey2.intValue() && i == j)) {
							description1 = (((PricingRuleOptionBean) optVector1.elementAt(i)).getOptionValue());
							descriptionVector1.add(description1);
							description2 = (((PricingRuleOptionBean) optVector2.elementAt(j)).getOptionValue());
							descriptionVector2.add(description2);
						}
					}
				}
				p =  (ConditionalPriceSetListBean) OMWrapper.getObject(ConditionalPriceSetListBean.class, priceSetList, descriptionVector1, descriptionVector2);
			} else { // single variable
				String description1 = null;
				String description2 = null;
				Vector descriptionVector1 = new Vector();
				Vector descriptionVector2 = new Vector();
				for (int i = 0; i < optVector1.size(); i++) {
					description1 = (((PricingRuleOptionBean) optVector1.elementAt(i)).getOptionValue());
					descriptionVector1.add(description1);
					// A single-rule grid still gets a second description per row, a blank, so both
					// vectors hold one entry per row.
					description2 = " ";
					descriptionVector2.add(description2);
				}
				p = (ConditionalPriceSetListBean) OMWrapper.getObject(ConditionalPriceSetListBean.class, priceSetList, descriptionVector1, descriptionVector2);
			}
		}
		return p;
	}

/**
 * Spreads category-level lines, marked by a SKU of a single blank, onto the products of
 * productCategoryKey found in the session's "priceList", and keeps the SKU lines that belong to
 * that category.
 */
protected ConditionalPriceSetListBean expandCategoryToSKUs(ConditionalPriceSetListBean c, boolean noCategoryEntry) 
	throws ICCException{
	
	PriceSetListBean priceSetList = (PriceSetListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetListBean");
	PriceSetBean priceSet = null;

	if ((c != null ) && (c.getPriceSetListBean().getPriceSetCount() > 0)){
		PricingMgrProductCategory pc = (PricingMgrProductCategory)OMWrapper.getObject(PricingMgrProductCategory.class);
		PriceListEditableBean pl = (PriceListEditableBean)session.retrieve("priceList");
		Hashtable SKUs = new Hashtable();
		Vector products = new Vector();
		// The unassigned marker selects products without a category; any other key selects that
		// category's products.
		if (productCategoryKey.equals(PricingAdminConstants.UNASSIGNED)){
			products = pc.filterUnassignedSKU(pl.getFilteredPriceLineListExtVector(), true);
		} else {
			products = pc.filterGetProductSKU(pl.getFilteredPriceLineListExtVector(),productCategoryKey);
		}
		for (Enumeration ee = products.elements(); ee.hasMoreElements();) {
			IBizProduct ps = (IBizProduct) ee.nextElement();
			SKUs.put(ps.getProductID(),ps.getProductID());
		}

		for (int i = 0; i < c.getPriceSetListBean().getPriceSetCount(); i++) {
			ConditionalPriceSetBean bean = c.getConditionalPriceSetBean(i);
			// A category line counts only when it carries a list price, discount or difference. It
			// is copied once unless noCategoryEntry is set, then once per product with that
			// product's SKU.
			if (bean.getPriceSetBean().getSKU().equals(" ") && (
						bean.getUnitListPrice() != null || 
						bean.getDiscount() != null || 
						bean.getPriceDifference() != null
				)){
					if(!noCategoryEntry){
						priceSet  = (PriceSetBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetBean");
						priceSetList.add(priceSet);
						updatePrice(priceSet, bean);
					}
					// SKU 
					for (int j = 0; j < products.size(); j++) {
						IBizProduct ps = (IBizProduct) products.elementAt(j);
						priceSet = (PriceSetBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetBean");
						priceSetList.add(priceSet);
						updatePrice(priceSet, bean, ps.getProductID());
					}
			} else if (SKUs.containsKey(bean.getPriceSetBean().getSKU())){
				priceSet = (PriceSetBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PriceSetBean");
				priceSetList.add(priceSet);
				updatePrice(priceSet, bean);
			}
		}

		// Now processing items of individual SKUs
		for (int i = 0; i < c.getPriceSetListBean().getPriceSetCount(); i++) {
			ConditionalPriceSetBean bean = c.getConditionalPriceSetBean(i);
			if (!bean.getPriceSetBean().getSKU().equals(" ")){
				// within the loop expanding product list, searching for entry with similar rule or creating new item 
				if (SKUs.containsKey(bean.getPriceSetBean().getSKU())) {
					ListIterator iter = priceSetList.getPriceSetIterator();
					boolean createNewEntry = true;  
					while (iter.hasNext()) {
						priceSet = (PriceSetBean) iter.next();
						if ( 		priceSet.getSKU().equals(bean.getPriceSetBean().getSKU())
								&&  compare(priceSet.getRuleVariable(), bean.getPriceSetBean().getRuleVariable())
								&&  compare(priceSet.getRuleConstant(), bean.getPriceSetBean().getRuleConstant()) 
								&&  compare(priceSet.getSecondRuleVariable(), bean.getPriceSetBean().getSecondRuleVariable())
								&&  compare(priceSet.getSecondRuleConstant(), bean.getPriceSetBean().getSecondRuleConstant())
							) {
								if ((priceSet.getUnitListPrice() == null) && (bean.getPriceSetBean().getUnitListPrice() != null)){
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
	return (ConditionalPriceSetListBean) OMWrapper.getObject(ConditionalPriceSetListBean.class,priceSetList); 
}

/**
 * Compares two optional keys with null read as -1, so two nulls match and a null also matches a
 * stored -1; the values are compared through intValue.
 */
private boolean compare(Long a, Long b){
	if (a==null) 
		a = new Long(-1);
	if (b==null) 
		b = new Long(-1);
	if (a.intValue() == b.intValue())
		return true;
	else
		return false;
}

	/**
	 * Lines lacking both price difference and discount are deleted when they have a line key and
	 * ignored otherwise. All other lines are persisted, marked as updates when keyed, and unlike
	 * saveConditionalData no rule type is set.
	 */
	private void updateConditionalPrices(PriceSetListBean bean) throws ICCException{
		PriceLineBean priceLineItem;
		if(bean != null){
			Vector v = bean.getPriceSetVector();
			for (int i=0; i<v.size(); i++){
				PriceSetBean p = (PriceSetBean) v.elementAt(i);
				if (p.getPriceDifference() == null && p.getDiscount() == null){
					priceLineItem = convertToPriceLineItemsBean(p);	
					if(priceLineItem.getPriceListLineKey()!= null ){
						priceLineItem.setPriceListKey(priceListKey);
						priceLineItem.deleteWoRestore();
						priceLineItem.persist();
					}
				} else{
					priceLineItem = convertToPriceLineItemsBean(p);
					priceLineItem.setPriceListKey(priceListKey);
					if (priceLineItem.getPriceListLineKey() != null){
						priceLineItem.updateWoRestore();	
					}
					priceLineItem.persist();
				}
			}
		}
	}



	/**
	 * Copies the line fields onto a new PriceLineBean and stamps the current user as updater,
	 * creator and owner, with active flag Y; a line key is set only when the source has one, so
	 * keyless lines reach persist without a key.
	 */
	private PriceLineBean convertToPriceLineItemsBean(PriceSetBean bean) throws ICCException {

		SelnoliaAppEnv.getCurrentSession();
		Long userKey = User.getCurrentUser().getUserKey() ;
		PriceLineBean item = (PriceLineBean) OMWrapper.getObject(PriceLineBean.class);
		if (bean.getPriceListLineKey() != null){
			item.setPriceListLineKey(bean.getPriceListLineKey());
		}
		item.setSKU(bean.getSKU());
		item.setUnitListPrice(bean.getUnitListPrice());
		item.setDiscount(bean.getDiscount());
		item.setPriceDifference(bean.getPriceDifference());
		item.setRuleVariable(bean.getRuleVariable());
		item.setRuleConstant(bean.getRuleConstant());
		item.setSecondRuleVariable(bean.getSecondRuleVariable());
		item.setSecondRuleConstant(bean.getSecondRuleConstant());
		item.setStartDate(bean.getStartDate());
		item.setEndDate(bean.getEndDate());
		item.setSupplierID(bean.getSupplierKey());
		item.setPricePriority(bean.getPricePriority());
		userKey = User.getCurrentUser().getUserKey();
		
		item.setUpdatedBy(userKey);
		item.setCreatedBy(userKey);
		item.setOwnedBy(userKey);
		item.setActiveFlag("Y");
		return item;
	}


	/**
	 * Key of the user bound to the current application session, used to stamp new tier lines.
	 */
	private Long getCurrentUserKey(){
		return SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
	}

/**
 * A list price alone does not keep a line: with no price difference and no discount, a stored line
 * is deleted and an unstored one is dropped. The priceListKey argument replaces each kept line's
 * price list key.
 */
protected void saveConditionalData(Long priceListKey, String sku, ConditionalPriceSetListBean list) throws ICCException {
	PriceSetListBean bean = null;
	if (list != null) bean = list.getPriceSetListBean();
	PriceLineBean priceLineItem;
	if(bean != null){
		Vector v = bean.getPriceSetVector();
		for (int i=0; i<v.size(); i++){
			PriceSetBean p = (PriceSetBean) v.elementAt(i);
			if (p.getPriceDifference() == null && p.getDiscount() == null){
				priceLineItem = convertToPriceLineItemsBean(p);
				if(priceLineItem.getPriceListLineKey()!= null ){
					priceLineItem.setPriceListKey(priceListKey);
					priceLineItem.deleteWoRestore();
					priceLineItem.persist();
				}
			} else{
				priceLineItem = convertToPriceLineItemsBean(p);
				priceLineItem.setPriceListKey(priceListKey);
				// getPriceSetList filters on this rule type, so the lines kept here reload as
				// conditional lines.
				priceLineItem.setRuleType(new Long(2));
				if (priceLineItem.getPriceListLineKey() != null){
					priceLineItem.updateWoRestore();			
				}
				priceLineItem.persist();
			}
		}
	}
}



	
}
