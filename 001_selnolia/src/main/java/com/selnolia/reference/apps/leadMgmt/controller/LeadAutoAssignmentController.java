/*
 * Assigns leads to partners under one lead header, then forwards to the auto-assignment list view.
 * The header key and name are taken from the session, where an earlier callout stores them. A
 * non-empty LeadKey in the request replaces both with the request's values. After that, the query
 * and the user, partner and active-lead tables are built from the request and passed with the
 * header to the lead management service.
 */
package com.selnolia.reference.apps.leadMgmt.controller;

import com.selnolia.api.apps.leadMgmt.ILeadMgmt;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.caf.controller.SimpleController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.leadMgmt.util.LeadUtilities;

import java.io.IOException;
import java.util.Hashtable;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LeadAutoAssignmentController extends SimpleController  {


	private static final Logger logger;
	private static final Logger log;

	static {
		log = LogManager.getLogger(LeadAutoAssignmentController.class);
		logger = log;
	}

	protected static ResourceBundle bundle;

	static {

		bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.leadMgmt.LeadMgmtResourceBundle");
	}

	public void execute() throws IOException, ICCException, ControllerException {

 		String controllerName = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

		LeadUtilities.printRequest(controllerName);

		Long leadHeaderKey;
		String leadHeaderName;

		// Request values take precedence. callOut in LeadAutoAssignmentsListController stores
		// LeadKey and Name in the session, which is used when the request has no LeadKey.
		leadHeaderKey = (Long)session.getAttribute("LeadKey");
		leadHeaderName = (String)session.getAttribute("Name");

		// For multiple lead assignment from portal   
		String requestLeadKey = request.getParameter("LeadKey");
		// If the session holds key 7 and the request has LeadKey=9, key 9 and the request's Name
		// are used. If LeadKey is empty, the session's 7 and its name are kept. If the session has
		// no key, the request is always used.
		if (leadHeaderKey == null || (requestLeadKey != null && requestLeadKey.length() > 0)) {
			leadHeaderKey = LeadUtilities.getLongKeyFromRequest("LeadKey");
			leadHeaderName = request.getParameter("Name");
		}

		// A key of -1 stops with a localized error before the query is built or any lead is
		// assigned.
		if (leadHeaderKey.intValue() == -1)
			throw new ICCException(bundle.getString("CMGT_E_LEAD_HEADER_KEY_NULL"));

		//Get parameters from the request and create the statement
		IDsQuery queryObj = LeadUtilities.querifyRequest();

		Hashtable users = LeadUtilities.getHashFromRequest("UserKey");

		Hashtable partners = LeadUtilities.getHashFromRequest("PartnerKey");

		Hashtable leads = LeadUtilities.getActiveLeadsFromRequest();

		ILeadMgmt LeadMgmtAPI = (ILeadMgmt)OMWrapper.getObjectByName("com.selnolia.api.apps.leadMgmt.ILeadMgmt");

		// This is the same service call as manual assignment, but the chosen header key and name
		// are passed along with the query and tables.
		LeadMgmtAPI.AssignLeadsToPartners(leadHeaderKey, leadHeaderName, queryObj, users, partners, leads);

 			String message = "LeadAutoAssignmentList";
 			response.forwardLocally(request, message);

 			logger.debug(controllerName +": exit");

	}

}
