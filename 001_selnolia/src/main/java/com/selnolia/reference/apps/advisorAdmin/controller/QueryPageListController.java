/*
 * Prepares the advisor admin query page list view. execute stores the query pages and a start
 * query page in request attributes, then forwards to the "queryPageList" JSP. When no start page
 * is stored, a placeholder bean named with a localized message is used instead. This way the JSP
 * always gets a bean under START_QUERY_PAGE.
 */
package com.selnolia.reference.apps.advisorAdmin.controller;

import com.selnolia.api.appservices.productService.IBizQueryPage;
import com.selnolia.api.appservices.productService.IBizQueryPageList;
import com.selnolia.api.appservices.productService.UIConstants;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QueryPageListController extends ForwardController implements
		UIConstants {

	private static final Logger log = LogManager.getLogger(
			QueryPageListController.class);
	
	/**
	 * Request attribute name under which the start query page bean is handed to the JSP.
	 */
	public static String START_QUERY_PAGE = "startQueryPage";

	/**
	 * Both setters must run before callJSP so the attributes exist when the JSP renders; an
	 * ICCException from either one stops the forward.
	 */
	public void execute() throws ControllerException, ICCException,
			IOException {
		setQueryPageList();
		setStartQueryPage();
		callJSP("queryPageList");

	}
	private void setQueryPageList() throws ICCException {
		IBizQueryPageList qplBean = (IBizQueryPageList) OMWrapper
				.getObjectByName("com.selnolia.api.appservices.productService.IBizQueryPageList");
		qplBean.addSort("Name", true);
		// addSort is called before restore, so the Name sort is in place when the list is loaded.
		qplBean.restore();
		request.setAttribute("queryPageList", qplBean.getQueryPages());
	}

	private void setStartQueryPage() throws ICCException {
		IBizQueryPage qpBean = null;
		IBizQueryPageList qplBean = (IBizQueryPageList) OMWrapper
			.getObjectByName("com.selnolia.api.appservices.productService.IBizQueryPageList");
		qplBean.restoreStartQueryPage();
		List qpList = qplBean.getQueryPages();
		// Only the first entry is used; an empty result means no start page has been set.
		if (qpList.size() > 0) {
			qpBean = (IBizQueryPage) qpList.get(0);
		}else {
			// else create a qpBean with no start page selected message
			String msg = lookupAdvisorResString("QUERY_PAGE_NO_START_PAGE_SET_MESSAGE");
			// The placeholder bean gets only its name set, to the localized message text.
			qpBean = (IBizQueryPage) OMWrapper
			.getObjectByName("com.selnolia.api.appservices.productService.IBizQueryPage");
			qpBean.setName(msg);
		}
		request.setAttribute(START_QUERY_PAGE, qpBean);
	}

	private String lookupAdvisorResString(String key)
		throws ICCException {
	
		try {
			ResourceBundle bundle = SelnoliaI18N
					.getBundle("com.selnolia.reference.apps.advisorAdmin.AdvisorAdminResourceBundle");
			
			String text = bundle.getString(key);
			return text;
			
		} catch (MissingResourceException mre) {
			// Same logic as AAContHelper.lookupAdvisorResString: a missing key is logged and
			// rethrown as an ICCException with no message, which aborts execute.
			log.error("Cannot find resource for "+key);
			throw new ICCException();
			
		}
		
	}
}
