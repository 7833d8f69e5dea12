/*
 * Renders the catalog widget with its product-category refine filters. The entitled top-level
 * filter list goes into a one-entry map keyed by the product-category bread-crumb type, and the
 * JSP receives it as the filters request attribute.
 */
package com.selnolia.reference.apps.catalog.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.dcm.caf.controller.WidgetController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.appservices.productService.ProductServiceHelper;
import com.selnolia.reference.appservices.uiComponent.IBreadCrumbType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CatalogWidgetController extends WidgetController {
	private static final Logger log = LogManager.getLogger(CatalogWidgetController.class);

	public CatalogWidgetController() {
	} // end of constructor

	public void execute() throws ControllerException, IOException, ICCException {
		Map filters = new HashMap(1);
		try {
			List refineFilters = ProductServiceHelper.getEntitledTopLevelPCRefineFilters();

			filters.put(IBreadCrumbType._BREAD_CRUMB_TYPE_PRODUCT_CATEGORY_.toString(), refineFilters);
		} catch (Exception e) {
			log.error(e);
			return;
		} finally {
			request.setAttribute("filters", filters);

			callJSP();
		}
	}

} // end of class
