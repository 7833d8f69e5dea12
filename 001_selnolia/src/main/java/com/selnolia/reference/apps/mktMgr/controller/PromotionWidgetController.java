/*
 * Builds the list of promotions for a promotion widget and renders it through the JSP. It picks an
 * inquiry list factory from the request and loads the cart given by cartKey. It asks the promotion
 * API for promotions by the cart's distinct SKUs, or by the productSKU parameter when the cart
 * yields no SKU slots. When dummySKU is "true", promotions whose add-to-cart target the user is
 * not entitled to are cleared. The result goes into the request attribute PromotionsListDisplay.
 * Filtered promotions are set to null in place rather than removed, so the array can hold null
 * slots.
 */
package com.selnolia.reference.apps.mktMgr.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.IInquiryListLineItem;
import com.selnolia.api.apps.commerce.IInquiryListLineItemIterator;
import com.selnolia.api.apps.mktMgr.IPromotionAPI;
import com.selnolia.api.apps.orderMgmt.oil.OrderInquiryListAPI;
import com.selnolia.api.appservices.productService.entitlement.IProductEntitlementContext;
import com.selnolia.api.appservices.productService.entitlement.ProductEntitlement;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.appservices.productService.entitlement.ProductEntitlementContext;
import com.selnolia.bean.simple.IAccPromotionSelectionBySKUDate;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.WidgetController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;
import com.selnolia.reference.appservices.productService.ProductServiceHelper;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PromotionWidgetController extends WidgetController {

    // Logger
	private static final Logger log = LogManager.getLogger(PromotionWidgetController.class);


    /**
     * An add-to-cart value such as "CATEGORY:42" names a product category, not a SKU; the text
     * after the first colon, here 42, is parsed as the category key.
     */
    private static final String CATEGORY_PREFIX = "CATEGORY";
    private static final String COLON = ":";

    public void execute()
    throws ControllerException,
    ICCException,
    IOException
    {
        SelnoliaSession cs = SelnoliaAppEnv.getCurrentSession();
        User u = User.getCurrentUser();
        IPromotionAPI thePromotionAPI = null;

        // The promotion API is fetched from the object manager by its interface name, not created
        // here.
        thePromotionAPI = (IPromotionAPI) OMWrapper.getObjectByName("com.selnolia.api.apps.mktMgr.IPromotionAPI");

        String productSKU = request.getParameter("productSKU");
        IAccPromotionSelectionBySKUDate[] promoList = null;

        IInquiryList ioil = null;

        // looking for order cart
        IInquiryListLineItemIterator ioili=null;

        String cartKeyString = request.getParameter("cartKey");
        String[] stringArray = null;
        int counter = 0;
        int majorLineItemsCount = 0;
        List list = new ArrayList();
        String sku = null;
        boolean categoryExists=false;

        IInquiryListFactory factory = null;
        Long listType = null;
        String listTypeParam = request.getParameter("targetInquiryListTypeCode");
        try{
            listType = new Long(listTypeParam);
        }catch(NumberFormatException ex){
            // ignore. will get default below if targetInquiryListTypeCode=null
            // or from url parameter is invalid
        }
        if(listType!=null){ //get the specified factory based on type
            factory = CommerceAPI.getFactory(listType.intValue());
        }else{//get default OIL factory
            factory = OrderInquiryListAPI.getFactory();
        }
        // prices are not needed for the line items read below
        boolean bFillPrices = false;
        // Either factory lookup may return null, for example for an unknown list type code, so the
        // check covers both branches.
        if(factory==null){
            throw new ICCException(" factory is null ");
        }

        if(cartKeyString != null && cartKeyString.trim().length() > 0) {

            // A non-blank cartKey that is not numeric makes the Long constructor throw
            // NumberFormatException, which this method does not catch.
            Long cartKey = new Long(cartKeyString);

            ioil = factory.getInquiryList(cartKey, bFillPrices);

            if(ioil != null) {

                ioili = ioil.getMajorLineItems();
                // The array is sized by the major line item count, and counter is the next free
                // slot in it.
                majorLineItemsCount = ioil.getMajorLineItemCount();
                if (majorLineItemsCount >= 0) {
                    stringArray = new String[majorLineItemsCount];
                }

                	// We look for line items that are not coupons, and add the sku for each line item to the array.
                while (ioili.hasNext()) {
                    IInquiryListLineItem iili = (IInquiryListLineItem) ioili.next();
                    if (!iili.isCoupon()) {
                        sku = iili.getDataBean().getSKU();
                        stringArray[counter] = sku;
						if(sku!=null && !"".equals(sku)) {
							// The list keeps each SKU once, in order of first appearance. A cart
							// with lines A, B, A gives [A, B], while counter advances for each of
							// the three non-empty SKUs.
							if (!list.contains(sku))
								list.add(sku);
							counter++;
						}
                    }
                }
            }

        }

		// The array decides the branch, not the deduplicated list. With no cartKey, no cart found,
		// or zero major lines, the productSKU parameter is used instead.
		if((stringArray == null) || (stringArray.length <= 0) ) {
			// With no cart lines and no productSKU parameter, no promotions are shown.
			if (productSKU == null) {
				promoList = new IAccPromotionSelectionBySKUDate[0];
			} else {
				// Surrounding blanks are removed only on this path; cart SKUs are passed as
				// stored.
				productSKU = productSKU.trim();
				promoList = thePromotionAPI.GetPromotionList(productSKU,u.getPartnerKey(), StorefrontContext.getStorefrontContext().getCurrentStorefrontKey(), u.getLocaleName());
			}
		}
        // Otherwise call "GetPromotionList" with the whole list of SKUs in the cart.
        else {

			// Each SKU is sent once, even if several cart lines carry it.
			promoList = thePromotionAPI.GetPromotionList(list, u.getPartnerKey(), StorefrontContext.getStorefrontContext().getCurrentStorefrontKey(), u.getLocaleName());
		}

		// Only a value of "true", trimmed and in any case, turns on entitlement filtering;
		// otherwise the API result is shown as returned.
		String strDummySKU = request.getParameter("dummySKU");
		if (strDummySKU==null) {
			strDummySKU = "false";
		}
		boolean bWithoutAddToCartSKU = false;
		if (strDummySKU.trim().equalsIgnoreCase("true")){
			ArrayList alTemp = new ArrayList();
			Set entitledPC = null;
			try{
				// If the lookup fails, entitledPC stays null and every category promotion with a
				// numeric key is kept.
				entitledPC =  ProductServiceHelper.getEntitledProductCategories();
			}catch (SelnoliaException e) {
				log.info("An error occured in the Product Entitlement", e);
			}
			for (int i=0;i<promoList.length;i++){
				if(promoList[i] != null && promoList[i].getAddToCartSku()!=null){
					String strAddToCartSku = promoList[i].getAddToCartSku();
					int colonIndex = strAddToCartSku.indexOf(COLON);
					// The colon must come after the first character. A value that starts with
					// CATEGORY but has no colon is treated as an ordinary SKU in the else branch.
					if (strAddToCartSku.startsWith(CATEGORY_PREFIX) && colonIndex>0){
						String categoryKey = strAddToCartSku.substring(colonIndex+1); //advanced past ":"
						try{
							// A key that is not numeric throws, and the catch below ignores it, so
							// that promotion is kept and categoryExists is unchanged.
							Long lCatKey = new Long(categoryKey);
							if (entitledPC!=null && !entitledPC.contains(lCatKey)) {
								promoList[i] = null; //remove promotion
							}else{
								categoryExists = true;
							}
						}catch (Exception e){
							//do nothing
						}
					}else{
						alTemp.add(strAddToCartSku);
					}
				}else{
					// Null slots and promotions with no add-to-cart SKU both set this flag, which
					// later keeps the list from being emptied.
					bWithoutAddToCartSKU=true;
				}
			}

			if (alTemp.size()>0){
				SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
				// The entitlement context is cached in the session. It is built once with the
				// current time and the user's partner key, then reused for later requests in that
				// session.
				IProductEntitlementContext entitlement = (IProductEntitlementContext)session.getAttribute("ProductEntitlementContext");

				if (entitlement == null) {
					entitlement = (IProductEntitlementContext)OMWrapper.getObject(ProductEntitlementContext.class);
					entitlement.setCheckDate (new Timestamp(new Date().getTime()));
					entitlement.setPartnerKey (User.getCurrentUser().getPartnerKey());
					session.setAttribute("ProductEntitlementContext", entitlement);
				}

				ArrayList entitledList = new ArrayList();

				try{
					// If entitlement fails, entitledList keeps its empty starting value; a null
					// result is also handled by the check below.
					entitledList = (ArrayList) ProductEntitlement.entitleProductIDs(alTemp, entitlement);
				}catch(SelnoliaException cex){
					log.info("An error occured in the Product Entitlement", cex);
				}
				if (entitledList != null && entitledList.size()>0){
					for (int i=0;i<promoList.length;i++){
						if (promoList[i]!=null){
							String strAddToCartSku = promoList[i].getAddToCartSku();
							// Category promotions were already decided in the first loop, so only
							// SKU promotions whose SKU is missing from entitledList are cleared
							// here.
							if (strAddToCartSku!=null && !strAddToCartSku.startsWith(CATEGORY_PREFIX)){
								if (!entitledList.contains(strAddToCartSku)){
									promoList[i] = null;
								}
							}
						}
					}
				}else{
					// When none of the SKUs is entitled, the whole list is replaced by an empty
					// array, unless a kept category promotion or a promotion without an
					// add-to-cart SKU exists.
					if (!bWithoutAddToCartSKU && !categoryExists) {
						promoList = new IAccPromotionSelectionBySKUDate[0];
					}
				}
			}
		}
        // The JSP gets the array, including any null slots left by filtering.
        this.request.setAttribute ("PromotionsListDisplay", promoList);
        callJSP();
    }
}
