/*
 * Looks up a product's lead time by getting a product service object from the object manager,
 * restoring it for the given product ID and converting its Long lead time to a double.
 */
package com.selnolia.apps.configurator.bean;

import com.selnolia.api.apps.configurator.IProductBeanWrapper;
import com.selnolia.api.appservices.productService.IBizProduct;
import com.selnolia.api.objmgr.OMWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProductBeanWrapper implements IProductBeanWrapper {
	private static final Logger log = LogManager.getLogger(ProductBeanWrapper.class);

	// Constructor
	public ProductBeanWrapper() {
	}
	
	/**
	 * Returns 0.0 when the product has no lead time or when any step throws; a failure is logged
	 * as a warning and is not rethrown, so callers cannot tell a missing lead time from an error.
	 */
	public double getLeadTime(String productID) {
		double leadTime = 0.0;
		try {
			IBizProduct productBean = (IBizProduct)OMWrapper.getObjectByName("com.selnolia.api.appservices.productService.IBizProduct");
			productBean.setProductID(productID);
			productBean.restoreAndReturnBoolean();
			Long leadTimeL = productBean.getLeadTime();
			if (null != leadTimeL) {
				leadTime = leadTimeL.doubleValue();
			}
		} catch (Exception e) {
			log.warn("Error in retrieving lead time for Product " + productID);
		}
		return leadTime;
	}
}
