package com.selnolia.reference.apps.catalog.controller;

import com.selnolia.api.appservices.productService.IBizProductCategory;
import com.selnolia.api.appservices.productService.IBizProductCategoryList;
import com.selnolia.api.appservices.productService.IComparableBean;
import com.selnolia.api.appservices.productService.suppressPC.ISuppressProductCategoryAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.ProdCatNavLogBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <b>Controller: CatalogNavigate2Controller</b> <b>Path: </b>com.selnolia.reference.apps.catalog.controller. <b>Extends: </b>
 * com.selnolia.reference.apps.catalog.controller.CatalogSearchConsoleNProductListController.
 * <p>
 * This component is a Product Catalog Navigation service.
 */
public class CatalogNavigate2Controller extends CatalogSearchConsoleNProductListController {

	private static final Logger log = LogManager.getLogger(CatalogNavigate2Controller.class);

	/** page type for business rule */
	public static final String PAGE_TYPE = "Catalog";

	/**
	 * Default constructor.
	 */
	public CatalogNavigate2Controller() {
		// A missing or non-numeric preference keeps the default, because parseInt also throws
		// NumberFormatException on null.
		int maxCount = 5000; // by default, show 5000 records at most
		String sMaxCount = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.catalogMaxRecordCount");
		try {
			maxCount = Integer.parseInt(sMaxCount);
		} catch (NumberFormatException ex) {
		}

		int pageSize = 20; // by default, 20 per page
		String sPageSize = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.catalogPageSize");
		try {
			pageSize = Integer.parseInt(sPageSize);
		} catch (NumberFormatException ex) {
		}

		// dc is static, so each new instance replaces the context shared by all instances.
		DataContext newDc = new DataContext();
		newDc.setMaxResults(maxCount);
		newDc.setNumPerPage(pageSize);
		newDc.enableAccessCheck();
		dc = newDc;
	}

	/** id for the all category */
	public static final Long root = new Long(-1);

	/** DataContext used to retrieve product data */
	protected static volatile DataContext dc;

	/**
	 * Overwrite the execute method.
	 *
	 */
	public void execute() throws ControllerException, IOException, ICCException {
		SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();

		// get current category from request to construct category hierarchy
		// for jsp bread crumb display
		String tmp = null;
		long pcID = -1; // view the root category if category key is not
		// specified as a request parameter
		tmp = request.getParameter("catKey");
		if (tmp != null && tmp.trim().length() != 0 && !tmp.equals("null")) {
			pcID = Long.parseLong(tmp);
		}
		Long categoryKey = new Long(pcID);
		IBizProductCategory pcb = (IBizProductCategory) OMWrapper
				.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategory");
		pcb.setProductCategoryKey(categoryKey);
		pcb.restoreAndReturnBoolean();
		request.setAttribute("currPC", pcb);

		// get parent category key, will assign root category key if it's the
		// root.
		Long parentKey = null;
		// The root is treated as its own parent, which leaves the breadcrumb list empty.
		if (!categoryKey.equals(root)) {
			parentKey = pcb.getParentCategoryKey();
		} else {
			parentKey = root;
		}

		// get bread crumbs
		List bc = getBreadCrumbs(parentKey);
		request.setAttribute("breadCrumb", bc);

		// get categories accordingly
		IBizProductCategoryList pclBean = getCategories(categoryKey);
		request.setAttribute("productCategoryList", pclBean);

		String OP = request.getParameter("OP");
		// Products are filtered by category, and the visit recorded, only for keys above 0 with no
		// OP or the "filter" OP that catDisplayStyle sends. Root and 0 use the unfiltered list.
		if (pcID > 0 && (OP == null || OP.trim().length() == 0 || OP.equals("null") || OP.equals("filter"))) {
			// search products in this category
			IDsQuery q1 = QueryHelper.newWhereClause("ProductCategoryKey", DsQueryOperators.EQUALS, new Long(pcID));
			// Selects products whose IDs appear in ProductCategoryXProduct rows for this category.
			q1 = QueryHelper.newSubQuery("ProductID", "ProductCategoryXProduct", q1);
			serviceProductList(PAGE_TYPE, q1, dc);

			// record navigate event
			recordNavigateEvent(session, pcb);
		} else {
			serviceProductList(PAGE_TYPE, null, dc);
		}
		serviceSearchConsole();

		callJSP();
	}

	/**
	 * Get the current category bean based on current category key.
	 *
	 */
	protected IBizProductCategory getCategory(Long categoryKey) throws ICCException {
		IBizProductCategory pcBean = (IBizProductCategory) OMWrapper
				.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategory");
		pcBean.setProductCategoryKey(categoryKey);
		pcBean.restoreAndReturnBoolean();
		return pcBean;
	}

	/**
	 * Get all bread crumbs.
	 *
	 *
	 * @param parentKey
	 *            current category's parent category key
	 */
	protected List getBreadCrumbs(Long parentKey) throws ICCException {
		List bc = new ArrayList();
		IBizProductCategory pcBean;

		// as long as it's not root
		while (!parentKey.equals(root)) {
			pcBean = getCategory(parentKey);

			// we always add to the first element of the list
			bc.add(0, pcBean);

			// get this category's parent category key
			parentKey = pcBean.getParentCategoryKey();
		}

		return bc;
	}

	/**
	 * Get all categories.
	 *
	 */
	protected IBizProductCategoryList getCategories(Long categoryKey) throws ICCException {
		IBizProductCategoryList pclBean = (IBizProductCategoryList) OMWrapper
				.getObjectByName("com.selnolia.api.appservices.productService.IBizProductCategoryList");
		String tmp = LegacyPreferences.getString("BusinessRule.ProductMgr.SuppressProductCategory.SuppressFlag");
		// The preference must be numeric; otherwise parseInt throws.
		int suppressFlag = Integer.parseInt(tmp);
		if (suppressFlag == 1) {
			List priceLists = getPriceLists();
			// cache displaySetKey and reused it always
			Long dispSetKey = (Long) session.getAttribute("Catalog.displaySetKey");
			if (dispSetKey == null) {
				ISuppressProductCategoryAPI suppressAPI = (ISuppressProductCategoryAPI) OMWrapper
						.getObjectByName("com.selnolia.api.appservices.productService.suppressPC.ISuppressProductCategoryAPI");
				dispSetKey = suppressAPI.getLatestDisplaySetKey(new Timestamp(new Date().getTime()));
				session.setAttribute("Catalog.displaySetKey", dispSetKey);
			}
			pclBean.restoreByParentCategoryKey(categoryKey, dispSetKey, priceLists);
		} else {
			pclBean.restoreByParentCategoryKey(categoryKey);
		}
		pclBean.sort(IComparableBean.SORT_BY_SEQUENCE_ID);
		return pclBean;
	}

	/**
	 * Record user's product category navigate event.
	 *
	 */
	protected void recordNavigateEvent(SelnoliaSession session, IBizProductCategory pcBean) {
		// Stored as the user key when there is no current user.
		long unknownUser = -999;
		String logp = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.trackProductCategoryBrowse");
		// Recorded only when the preference is exactly "on".
		if (logp != null && logp.equals("on") && session != null && pcBean != null) {
			User user = User.getCurrentUser();
			Long userKey = new Long(unknownUser);
			if (user != null) {
				userKey = user.getUserKey();
			}
			Long catKey = pcBean.getProductCategoryKey();
			String catName = pcBean.getName();
			String sessionID = session.getId();
			java.sql.Timestamp curTime = new java.sql.Timestamp(System.currentTimeMillis());
			persistProductCategoryNavigateEvent(sessionID, userKey, catKey, catName, curTime);
		}
	}

	/**
	 * Persist the logged user's product category navigate event.
	 *
	 */
	protected void persistProductCategoryNavigateEvent(String sessionID, Long userKey, Long catKey, String catName,
			java.sql.Timestamp curTime) {
		try {
			ProdCatNavLogBean pcnl = (ProdCatNavLogBean) OMWrapper
					.getObjectByName("com.selnolia.bean.simple.ProdCatNavLogBean");
			pcnl.setSessionID(sessionID);
			pcnl.setUserKey(userKey);
			pcnl.setCategoryKey(catKey);
			pcnl.setProductCategoryName(catName);
			pcnl.setTimestamp(curTime);
			pcnl.persist();
		} catch (ICCException ie) {
			// Failures are only logged, so navigation continues.
			log.error("Cannot log for Product Catalog Navigate Event");
		}
	}
}
