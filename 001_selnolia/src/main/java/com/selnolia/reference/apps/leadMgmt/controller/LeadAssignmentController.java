/*
 * Assigns leads to partners from one request. Request parameters become a query plus user, partner
 * and active-lead tables, which go to the lead management service in a single call before
 * forwarding to the partner list view. When OP is assignFRP, the partner and user tables are
 * replaced by the single pair named in FRPKey and FRUKey, so only that partner and user receive
 * the leads.
 */
package com.selnolia.reference.apps.leadMgmt.controller;

import com.selnolia.api.apps.leadMgmt.ILeadMgmt;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.PartnerLeadBean;
import com.selnolia.dcm.caf.controller.SimpleController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.leadMgmt.util.LeadUtilities;

import java.io.IOException;
import java.util.Hashtable;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LeadAssignmentController extends SimpleController{

	private static final Logger logger;
	private static final Logger log;

	static {
		log = LogManager.getLogger(LeadAssignmentController.class);
		logger = log;
	}
 	protected static ResourceBundle bundle;

 	static {
 
 		bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.leadMgmt.LeadMgmtResourceBundle");
 	}

  	public void execute()throws IOException , ICCException, ControllerException {

  		// Keeps only the text after the last dot, so
  		// com.selnolia.reference.apps.leadMgmt.controller.LeadAssignmentController becomes
  		// LeadAssignmentController for the request log.
  		String controllerName = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

		LeadUtilities.printRequest(controllerName);

		//Get parameters from the request and create the statement
		IDsQuery queryObj = LeadUtilities.querifyRequest();

		Hashtable users = LeadUtilities.getHashFromRequest("UserKey");

		Hashtable partners = LeadUtilities.getHashFromRequest("PartnerKey");

		Hashtable leads = LeadUtilities.getActiveLeadsFromRequest();

		/* Check if SU performed the Assign from PartnerList OP=assignFRP ,
		   otherwise leads from all accounts assigned by selected partner */
		   String OP = request.getParameter("OP");


		   if (OP !=null && OP.equals("assignFRP")) {		
	 		/* Retrieve Partner and User Key from Request and Add it to HashTable */
			String FRPKey = request.getParameter("FRPKey");
			// FRPKey must be a decimal number; a missing or non-numeric value makes the Long
			// constructor throw NumberFormatException before anything is assigned.
			Long pKey = new Long(FRPKey);

		        PartnerLeadBean lpBean = (PartnerLeadBean)OMWrapper.getObject(PartnerLeadBean.class);
		        lpBean.setPartnerKey(pKey);
		        lpBean.restore();

		        // Clearing first leaves exactly one partner entry, mapping the key to the name
		        // restored from the partner bean.
		        partners.clear();

		        partners.put(pKey, lpBean.getPartnerName());

			String userKey = request.getParameter("FRUKey");
			Long uKey = new Long(userKey);

		        users.clear();

			// The users table is keyed by partner key, which pairs the chosen partner with the
			// chosen user.
			users.put(pKey,uKey);
		}

		ILeadMgmt LeadMgmtAPI = (ILeadMgmt)OMWrapper.getObjectByName("com.selnolia.api.apps.leadMgmt.ILeadMgmt");

		// No lead header key or name is passed here, so the service receives only the query and
		// the three tables.
		LeadMgmtAPI.AssignLeadsToPartners(null, null, queryObj,users, partners, leads);
 
 			String message = "LeadPartnerListBody";
 			response.forwardLocally(request, message);

 			logger.debug("LeadHeaderAssignmentController: exit");

 	}

}
