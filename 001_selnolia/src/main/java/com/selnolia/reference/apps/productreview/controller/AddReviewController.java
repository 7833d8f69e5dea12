/*
 * Handles a product review request: when the operation is "reviewSave", it fills a review bean
 * from the posted form fields, stamps it with the current time, the current user key and the
 * user's locale, and passes it with the product SKU and the current storefront key to the product
 * review service. In every case it then redirects to "catProductDetail", carrying a chosen set of
 * the incoming parameters so the product detail page can be redisplayed.
 */
package com.selnolia.reference.apps.productreview.controller;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.appservices.productReview.IProductReview;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ProductReviewBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AddReviewController extends ForwardController {

	private static final Logger log = LogManager.getLogger(AddReviewController.class);

    public void execute() throws ControllerException, IOException, ICCException {

		String operation = request.getParameter ("operation");
		// The operation is echoed back as a request attribute only when it is present and
		// non-empty.
		if (operation != null && !operation.equals("")) {
			request.setAttribute ("operation", operation);
		}
		// Only "reviewSave" stores a review; a missing or different operation goes straight to the
		// redirect.
		if (operation != null && operation.equals("reviewSave")) {
            ProductReviewBean productReviewBean =  (ProductReviewBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProductReviewBean");
			String sku = request.getParameter ("productID");
			String userRating = request.getParameter("UserRating");
			String oneLineSummary = request.getParameter("OneLineSummary");
			String pros = request.getParameter("Pros");
			String cons = request.getParameter("Cons");
			String opinion = request.getParameter("Opinion");

			// The review date is the server time at the moment the request is handled, kept to the
			// millisecond.
			Timestamp date = new Timestamp(new Date().getTime());
            productReviewBean.setReviewDate(date);

            // A missing or empty rating leaves the rating unset; a non-numeric rating makes the
            // Long constructor throw NumberFormatException, so neither the save nor the redirect
            // happens.
            if (userRating != null && !userRating.equals("")) {
				productReviewBean.setReviewRating(new Long(userRating));
			}
			// Text fields are trimmed only when non-empty, so a whitespace-only field such as "  "
			// is stored as an empty string rather than left unset.
			if (oneLineSummary != null && !oneLineSummary.equals("")) {
                productReviewBean.setOneLineSummary(oneLineSummary.trim());
			}
			if (pros != null && !pros.equals("")) {
                productReviewBean.setProsText(pros.trim());
			}
			if (cons != null && !cons.equals("")) {
                productReviewBean.setConsText(cons.trim());
			}
			if (opinion != null && !opinion.equals("")) {
                productReviewBean.setUserOpinion(opinion.trim());
			}
			Long userKey = CommerceUtils.getCurrentUserKey();
			if (userKey != null) {
                productReviewBean.setReviewUserID(userKey);
			}
			String locale = SelnoliaSession.getCurrentSession().getUser().getLocaleName();
            // The locale falls back to "en_US" when the session user has no locale name.
            if (null == locale) {
                locale = "en_US";
            }
            productReviewBean.setReviewLocale(locale);
            IProductReview iProductReview = (IProductReview) OMWrapper.getObjectByName("com.selnolia.api.appservices.productReview.ProductReview");

			// The SKU comes straight from the productID parameter and is passed on as is, even
			// when that parameter is absent.
			iProductReview.addProductReview (productReviewBean, sku, getSellerKey());
		}
		// Hashtable rejects null values, which is why each parameter is copied only after a null
		// check.
		Hashtable ht = new Hashtable();
		if (request.getParameter("productID") != null) {
			ht.put("productID",request.getParameter("productID"));
		}
		if (request.getParameter("tabName") != null) {
			// The value sent for tabName is ignored; the redirect always asks for the "Review"
			// tab.
			ht.put("tabName","Review");
		}
		if (request.getParameter("showAddButton") != null) {
			ht.put("showAddButton",request.getParameter("showAddButton"));
		}
		if (request.getParameter("srcApp") != null) {
			ht.put("srcApp",request.getParameter("srcApp"));
		}
		if (request.getParameter("_bcs_") != null){
			ht.put("_bcs_",request.getParameter("_bcs_"));
		}
		response.localRedirect(request,"catProductDetail", ht);
    }

	/**
	 * Protected, so a subclass can supply a different seller key; here the seller is the current
	 * storefront.
	 */
	protected Long getSellerKey() {
        return StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
    }
}
