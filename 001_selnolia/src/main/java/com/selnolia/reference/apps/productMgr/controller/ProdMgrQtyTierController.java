package com.selnolia.reference.apps.productMgr.controller;

import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceLines;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPriceListLines;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.IPricingEventProducer;
import com.selnolia.api.apps.pricingMgr.pricingAdmin.PricingAdminException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.PriceLineOnlyBean;
import com.selnolia.bean.simple.PriceLineOnlyListBean;
import com.selnolia.bean.simple.PriceLineRefBean;
import com.selnolia.bean.simple.PriceSetBean;
import com.selnolia.bean.simple.PriceSetListBean;
import com.selnolia.bean.simple.PricingRuleBean;
import com.selnolia.bean.simple.PricingRuleSetListBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Popup controller for the quantity tiers of one SKU on a price list. The tier list is cached in
 * the session under "TieredPriceList" by the get action, and the save action edits that cached
 * list.
 */
public class ProdMgrQtyTierController extends ForwardController {

	/**
	 * Get pads the list to this many slots. Update and save read indexes 0 to MAX_TIERS-1, so the
	 * cached list must hold at least this many beans. Any beyond that are ignored.
	 */
	static final int MAX_TIERS = 10;

	Long priceListKey = null;
	Long priceListLineKey = null; // to retrieve start/end date and many other
									// attributes
	String SKU = null;
	String Type = null;
	String actionType = null;
	String Retrieve = null;
	String jspSource = null;
	int twoVariable = 0;
	Long productCategoryKey = null;
	Long pricePriority = null;
	PricingRuleSetListBean pricingRules = null;
	PricingRuleBean pricingRule1 = null;
	PricingRuleBean pricingRule2 = null;
	Vector optVector1 = null;
	Vector optVector2 = null;
	String GET = "GET";
	String GET_QTY_TIERS = "getQtyTiers";
	String SAVE_QTY_TIERS = "saveQtyTiers";

	protected ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.pricingMgr.pricingAdmin.PricingAdminResourceBundle");
	private static final Logger LOG = LogManager.getLogger(ProdMgrQtyTierController.class);

	public void execute() throws ControllerException, ICCException, IOException {
		 PriceLineOnlyListBean currentTiered = null;
		initialization();
		// A missing actionType throws NullPointerException here. Any other value besides the two
		// known actions throws PricingAdminException.
		if (actionType.equals(GET_QTY_TIERS)) {
			currentTiered = getCurrentTieredData(priceListKey, SKU, priceListLineKey);
			session.cache("TieredPriceList", currentTiered);
		} else if (actionType.equals(SAVE_QTY_TIERS)) {
			//retrieve the tiered data from session instead of building from scratch with the request params
			currentTiered = (PriceLineOnlyListBean)session.retrieve("TieredPriceList");
			// Save has no data unless a get ran earlier in this session. A null list fails in
			// updateTieredData.
			LOG.debug("currentTieredData before update:");
			LOG.debug(currentTiered);
			currentTiered = updateTieredData(currentTiered);
			LOG.debug("currentTieredData after update:");
			LOG.debug(currentTiered);
			session.cache("TieredPriceList", currentTiered);
			saveTieredData(priceListKey, SKU, currentTiered);
			// This reads the SKU field, which may have come from the session.
			String productID = SKU;
			boolean ruleState = conditionalRuleState(priceListKey, productID);
			request.setAttribute("RefreshParent", "true"); // to trigger the
															// client-side
															// update of the
															// price column on
															// the product list
															// page', which is
															// opener of this
															// popup
			if (ruleState) {
				request.setAttribute("RuleState", "true"); // to trigger the
															// 'rule is active'
															// warning
			}
		} else {
			throw (new PricingAdminException(rb.getString(("CMGT_E_UNKNOWN_OPERATION"))));

		}
		request.setAttribute("TieredPrices", currentTiered);
		callJSP();

	}

	/**
	 * True when the price list has conditional rules for the product. The page uses it to show the
	 * warning.
	 */
	public boolean conditionalRuleState(Long priceListKey, String productID) throws ICCException {
		// get an iPriceLines instance
		IPriceLines priceLines = (IPriceLines) OMWrapper.getObject(IPriceLines.class);
		// call areThereAnyConditionalRules method
		boolean ruleState = priceLines.areThereAnyConditionalRules(priceListKey, productID);
		return ruleState;
	}

	/**
	 * Loads the tiers that share the referenced line's start date, end date and supplier, then
	 * pads them with blank rule-type-1 lines. For example, 3 stored tiers get 7 blank slots.
	 */
	protected PriceLineOnlyListBean getCurrentTieredData(Long priceListKey, String sku, Long priceListLineKey) throws ICCException {

		PriceLineRefBean curr = (PriceLineRefBean) OMWrapper.getObject(PriceLineRefBean.class);
		curr.setPriceListLineKey(priceListLineKey);
		curr.restore();
		IPriceListLines api = (IPriceListLines) OMWrapper.getObject(IPriceListLines.class);
		PriceLineOnlyListBean list = api.getTieredPrices(priceListKey, sku, curr.getStartDate(), curr.getEndDate(), curr.getSupplierID());
		// in case this is a "from unlimited" entry, make sure to show the
		// remaining slots, otherwise user should get/check 'add' box
		for (int i = list.getCount(); i < MAX_TIERS; i++) {
			PriceLineOnlyBean newBean = (PriceLineOnlyBean) OMWrapper.getObject(PriceLineOnlyBean.class);
			newBean.setSKU(sku);
			newBean.setPriceListKey(priceListKey);
			newBean.setRuleType(new Long(1L));
			newBean.setStartDate(curr.getStartDate());
			newBean.setEndDate(curr.getEndDate());
			newBean.setSupplierID(curr.getSupplierID());
			newBean.setPricePriority(curr.getPricePriority());
			list.addPriceLineOnly(newBean);
		}
		return list;
	}

	/**
	 * Each slot has three outcomes. With a price, the line is saved as active "Y", and new lines
	 * are stamped with owner and status 1. Without a price but with a key, the line is saved as
	 * inactive "N". Without either, the slot is skipped.
	 */
	protected void saveTieredData(Long priceListKey, String sku, PriceLineOnlyListBean list) throws ICCException {

		IPriceListLines api = (IPriceListLines) OMWrapper.getObject(IPriceListLines.class);
		PriceLineOnlyListBean saveList = (PriceLineOnlyListBean) OMWrapper.getObject(PriceLineOnlyListBean.class);
		for (int i = 0; i < MAX_TIERS; i++) {
			PriceLineOnlyBean b = list.getPriceLineOnlyBean(i);
			// Save on available the lines that have an entered price, otherwise
			// just delete
			if (b.getUnitListPrice() != null) { // means the 'add field has been
												// check; i.e. should be listed
												// on the page
				// new lines get their owner, creator and status
				if (b.getPriceListLineKey() == null) {
					b.setSKU(sku);
					b.setPriceListKey(priceListKey);
					b.setOwnedBy(getCurrentUserKey());
					b.setCreatedBy(getCurrentUserKey());
					b.setUpdatedBy(getCurrentUserKey());
					b.setPricingStatus(new Long(1));
				}
				b.setActiveFlag("Y");
				saveList.addPriceLineOnly(b);
			} else {
				// means there is no data to store
				// but check if the entry has a key previously assigned; if so
				// it's an existing record that has been modified by deleting
				// its prices, then it should be removed
				if (b.getPriceListLineKey() != null) {
					b.setActiveFlag("N");
					saveList.addPriceLineOnly(b);
				}
			}
		}
		// check if at least one record to save before doing the persist; if not
		// not necessary to save
		if (saveList.getCount() > 0) {
			// Persisting and raising the modified event happen only when at least one line
			// changed.
			saveList.persist();
			// create the product pricing modified event manually
			IPricingEventProducer eventProd = (IPricingEventProducer) OMWrapper.getObject(IPricingEventProducer.class);
			try {
				eventProd.createProductPricingModifiedEvent(sku, priceListKey);
			} catch (PricingAdminException e) {
				// Rethrown as ICCException so callers handle a single exception type.
				throw new ICCException(e);
			}

		}
	}

	/**
	 * Every tiered_* parameter for each slot must be posted, because a missing one throws
	 * NullPointerException on length(). An empty value clears the field, and non-numeric text
	 * throws NumberFormatException. For example, tiered_from_2="11" sets ruleVariable 11.
	 */
	protected PriceLineOnlyListBean updateTieredData(PriceLineOnlyListBean list) throws ICCException {
		for (int i = 0; i < MAX_TIERS; i++) {
			PriceLineOnlyBean b = list.getPriceLineOnlyBean(i);
			// Slot 0 reads no from/to values, so its range stays as loaded.
			if (i > 0) {
				String paramName = "tiered_from_" + i;
				if (request.getParameter(paramName).length() > 0) {
					Long l = new Long(request.getParameter(paramName));
					b.setRuleVariable(l);
				} else {
					b.setRuleVariable(null);
				}

				paramName = "tiered_to_" + i;
				if (request.getParameter(paramName).length() > 0) {
					Long l = new Long(request.getParameter(paramName));
					b.setSecondRuleVariable(l);
				} else {
					b.setSecondRuleVariable(null);

				}
			}//the first one hardcoded with 1 and unlimited
			String paramName = "tiered_list_" + i;
			if (request.getParameter(paramName).length() > 0) {
				BigDecimal bd = new BigDecimal(request.getParameter(paramName));
				b.setUnitListPrice(bd);
			} else {
				b.setUnitListPrice(null);
			}
			paramName = "tiered_pct_" + i;
			if (request.getParameter(paramName).length() > 0) {
				BigDecimal bd = new BigDecimal(request.getParameter(paramName));
				b.setDiscount(bd);
			} else {
				b.setDiscount(null);
			}
			paramName = "tiered_abs_" + i;
			if (request.getParameter(paramName).length() > 0) {
				BigDecimal bd = new BigDecimal(request.getParameter(paramName));
				b.setPriceDifference(bd);
			} else {
				b.setPriceDifference(null);
			}

		}
		return list;
	}

	/**
	 * Returns legacy, changed in place. First it prunes keyless beans for the current SKU, which
	 * must be non-null. Then it copies fields onto legacy beans whose key matches. Updated beans
	 * with an unmatched key are dropped. Keyless ones are appended only if a from or to value was
	 * entered.
	 */
	protected PriceSetListBean mergeTieredData(PriceSetListBean legacy, PriceSetListBean update) throws ICCException {

		if (update == null) {
			return legacy;
		}
		// First, iterate through the list and delete any NEW productSetBeans.
		for (int i = 0; i < legacy.getPriceSetCount(); i++) {
			PriceSetBean originalBean = legacy.getPriceSetBean(i);
			if (SKU.equalsIgnoreCase(originalBean.getSKU())) {
				if (originalBean.getPriceListLineKey() == null) {
					originalBean.prune();
				}
			}
		}
		// Second, iterate and update the beans that have keys and add the beans
		// that are not there originally

		for (int i = 0; i < MAX_TIERS; i++) {
			// Update must hold at least MAX_TIERS beans.
			PriceSetBean updatedBean = update.getPriceSetBean(i);
			Long lineKey = updatedBean.getPriceListLineKey();
			if (lineKey != null) {
				// is an update
				boolean found = false;
				PriceSetBean originalBean = null;
				for (int j = 0; j < legacy.getPriceSetCount(); j++) {
					originalBean = legacy.getPriceSetBean(j);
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
			} else if (updatedBean.getRuleVariable() != null || updatedBean.getSecondRuleVariable() != null) {
				// is an add, and will be added to the list iff it is in fact,
				// newly entered values
				legacy.addPriceSet(updatedBean);
			}
		}
		return legacy;

	}

	/**
	 * A key parameter that is absent leaves its field unchanged, and non-numeric keys throw
	 * NumberFormatException.
	 */
	protected void initialization() throws ICCException {
		SKU = request.getParameter("SKU");
		actionType = request.getParameter("actionType");
		String priceListKeyString = request.getParameter("priceListKey");
		if (priceListKeyString != null)
			priceListKey = new Long(priceListKeyString);
		String priceListLineKeyString = request.getParameter("priceListLineKey");
		if (priceListLineKeyString != null)
			priceListLineKey = new Long(priceListLineKeyString);
		if (SKU == null || SKU.isEmpty()) { // means the 'save' action was posted
										// and data must be retrieved from
										// session
			SKU = (String) session.retrieve("SKU");
		}
		// Re-cached every call, so a null fallback from the session is cached as null.
		session.cache("SKU", SKU);
	}

	private Long getCurrentUserKey() {
		return SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
	}

}
