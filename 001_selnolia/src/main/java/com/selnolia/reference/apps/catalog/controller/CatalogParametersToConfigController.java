/*
 * Handles a catalog request to open the configurator for one product by collecting request values
 * and product data into a Parameters set and redirecting to the configure command. The product
 * bean is restored by ID and supplies the product name plus its configuration or model. The
 * current commerce list is read into the listID and listType fields and applied again. The
 * ReturnURL sent onward is the add-to-cart punch-in link, while the incoming ReturnURL becomes the
 * CancelURL. When the tracking preference is on, the hand-off is persisted as a log record before
 * the redirect.
 */
package com.selnolia.reference.apps.catalog.controller;

import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.CatalogToConfigLogBean;
import com.selnolia.bean.simple.ModelBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.Parameters;
import com.selnolia.reference.apps.commerce.bean.CommerceListDisplayUtils;

import java.io.IOException;
import java.sql.Timestamp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CatalogParametersToConfigController extends ForwardController {
	private static final Logger log = LogManager.getLogger(CatalogParametersToConfigController.class);

	protected IInquiryList list = null;

	/**
	 * Current list key and type as read in execute; null and -1 mean the read failed.
	 */
	protected Long listID = null;
	protected int listType = -1;

	public CatalogParametersToConfigController() {
	}

	public void execute() throws ControllerException, ICCException, IOException {
		// get the URL for calling the configurator
		Parameters params = new Parameters();

		String productID = request.getParameter("productID");

		// An absent or empty productID is not forwarded, but it is still set on the product bean
		// below.
		if (productID != null && productID.length() > 0) {
			params.setParameter("ProductID", productID);
		}

		// Every value of the repeated advisor.picks parameter is forwarded as one array under
		// picks.
		String pickNames[] = request.getParameterValues("advisor.picks");
		if (pickNames != null && pickNames.length > 0) {
			params.setParameter("picks", pickNames);
		}

		// The product bean comes from OMWrapper by its interface name and needs its ID set before
		// the restore call loads it.
		IBizProduct pBean = (IBizProduct) OMWrapper
				.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");

		pBean.setProductID(productID);

		// retrieve the BizProductBean
		pBean.restoreAndReturnBoolean();

		// set the product name
		params.setParameter("ProductName", pBean.getName());

		// A preconfigured product sends its saved configuration XML as ConfigXML. Any other
		// product with a model sends its model's XML file path as Model. Only one of the two is
		// set, and only when non-empty.
		if (pBean.getPreConfigFlag().equals(IBizProduct.TRUE)) {
			// grab the configuration XML
			String ConfigXML = pBean.restoreXMLConfiguration();
			if (ConfigXML != null && ConfigXML.length() > 0) {
				params.setParameter("ConfigXML", ConfigXML);
			}
		} else if (pBean.getModelKey() != null) {
			Long modelKey = pBean.getModelKey();

			ModelBean mb = (ModelBean) OMWrapper
					.getObjectByName("com.selnolia.bean.simple.ModelBean");
			mb.setModelKey(modelKey);
			// A failed model restore is wrapped in an ICCException, which ends execute without a
			// redirect.
			try {
				mb.restore();
			} catch (InvalidBizobjException e) {
				throw new ICCException(e);
			}

			String xmlFileLength = mb.getXMLFilePath();

			if (xmlFileLength != null && xmlFileLength.length() > 0) {
				params.setParameter("Model", xmlFileLength);
			}
		}

		SelnoliaAppEnv.getCurrentSession();

		// A CommerceException while reading the current list resets both fields to their unset
		// values instead of failing the request.
		try {
			listID = CommerceUtils.getCurrentListKey();
			listType = CommerceUtils.getCurrentListType();
		} catch (CommerceException ex) {
			listID = null;
			listType = -1;
		}

		// The list is set as current again only when both the key and the type were read.
		if (listID != null && listType != -1)
			CommerceUtils.setCurrentList(listID, listType);

		// check if a quantity was passed. if not, use '1'
		String quantity = request.getParameter("Quantity");

		if (quantity == null || quantity.length() == 0)
			quantity = "1";

		params.setParameter("Quantity", quantity);

		// get the return URL
		params.setParameter("ReturnURL", CommerceListDisplayUtils.getCurrentConfigAddToCartURL());

		// This runs before the redirect, so an ICCException from recording the event leaves
		// execute and no redirect is sent.
		recordCatalogToConfigEvent(productID);

		// The caller's ReturnURL becomes the CancelURL, because the ReturnURL set above already
		// points to the add-to-cart punch-in.
		params.setParameter("CancelURL", request.getParameter("ReturnURL"));

		params.setParameter("DontSave", "1");

		response.localRedirect(request, "configure", params);
	}

	private String link(String app, String cmd, String param) throws IOException {
		String url = request.constructAppURL(app, cmd, param);
		return response.encodeURL(url);
	}

	/**
	 * Records the hand-off only when the tracking preference is exactly "on"; a missing or
	 * different value skips it.
	 */
	private void recordCatalogToConfigEvent(String SKU) throws ICCException {
		long UNKNOWN_USER = -999;
		String logp = LegacyPreferences.getProperty("BusinessRule.C3_Advisor.trackProductConfiguration");
		if (logp != null && logp.equals("on")) {
			User user = User.getCurrentUser();
			// With no current user, the event is stored under the key -999.
			Long userKey = new Long(UNKNOWN_USER);
			if (user != null)
				userKey = user.getUserKey();

			Timestamp curTime = new Timestamp(System.currentTimeMillis());
			String sku = SKU;

			log.debug("Go To Config Event: user = " + userKey + " sku " + sku + " time " + curTime);
			persistCatalogToConfigEvent(userKey, sku, curTime);
		}
	} // end of recordCatalogToConfigEvent

	/**
	 * Fills a log bean with the user key, SKU, current session ID and time, then persists it.
	 */
	private void persistCatalogToConfigEvent(Long userKey, String sku, Timestamp curTime)
			throws ICCException {
		CatalogToConfigLogBean logBean = (CatalogToConfigLogBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.CatalogToConfigLogBean");

		logBean.setUserKey(userKey);
		logBean.setSKU(sku);
		logBean.setSessionID(session.getId());
		logBean.setTimestamp(curTime);

		logBean.persist();
	} // end of persistCatalogToConfigEvent

}
