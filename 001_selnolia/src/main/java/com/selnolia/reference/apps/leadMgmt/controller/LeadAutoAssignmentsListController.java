package com.selnolia.reference.apps.leadMgmt.controller;

import com.selnolia.api.apps.leadMgmt.ILeadMgmt;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IAccLead;
import com.selnolia.bean.simple.LeadSelectionBean;
import com.selnolia.bean.simple.PartnerLeadListBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.reference.apps.leadMgmt.util.LeadBeanIFactory;
import com.selnolia.reference.apps.leadMgmt.util.LeadUtilities;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LeadAutoAssignmentsListController extends ForwardController {

  	private static final Logger logger;
  	private static final Logger debugLog;
  	private static final Logger log;

  	static {
      log = LogManager.getLogger(LeadAutoAssignmentsListController.class);
      logger = log;
      debugLog = log;
  	}
	/**
	 * Roles are joined with "|" into one pattern for the selection bean.
	 */
	public static final String ROLE = "*Partner.SalesManager*" + "|" +
        				  "*Node.SalesManager*" + "|" +
        				  "*Enterprise.SalesManager*";


  	/**
  	 * One selection bean is shared. Each lead replaces it through
  	 * getSelectionForRecommendedPartners, and getRecommendedPartnersList reads whatever is
  	 * current.
  	 */
  	private LeadSelectionBean selectionBean = null;


	private static ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.leadMgmt.LeadMgmtResourceBundle");

   private Hashtable leads = null;
   private ILeadMgmt leadMgmtAPI = null;

  	public void execute() throws IOException, ICCException, ControllerException {

		String controllerName = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

		LeadUtilities.printRequest(controllerName);

		selectionBean = LeadBeanIFactory.getNewLeadSelectionBean();

      leadMgmtAPI = (ILeadMgmt)OMWrapper.getObjectByName("com.selnolia.api.apps.leadMgmt.ILeadMgmt");

			selectionBean.setRoles(ROLE);
                        selectionBean.setPaginationStatus("Inactive");
                        selectionBean.setAscending(true);
                        selectionBean.setSortedBy("PartnerName");

      /*Take leads out of request if they are not set up as attributes in the
      session, which can be the case if the action that preceded us established
      a callout forward.
      */

      request.getParameter("ACTION_TYPE");
      // Leads named in the request win. A list stored in the session by an earlier callout is
      // used only when the request names none.
      Hashtable requestedLeads = LeadUtilities.getHashFromRequest("LeadKey");
      leads = (Hashtable)session.getAttribute("C3LeadMgmt.LeadHashList");

      if (leads == null || (requestedLeads != null && !requestedLeads.isEmpty()))
			leads = requestedLeads;

      LeadUtilities.  printHashKeyObjects("#### Leads Hash list #####", leads);

		/*Leads hash list is passed from past controller. Iterate through
		all leads in it and create separated beans for every lead.
		*/

		SortedSet sortedKeys = new TreeSet(leads.keySet());

		Iterator keyIt = sortedKeys.iterator();
		while (keyIt.hasNext()) {

			Long leadKey = (Long)keyIt.next();
			String leadName = (String)leads.get(leadKey);   
			String action = LegacyPreferences.getString("BusinessRule.C3_Leads.recommendedPartnerPopup");

            debugLog.debug("######### BusinessRule.C3_Leads.recommendedPartnerPopup = $" + action + "$");

			//Remove from hash list at front so that the session keeps the rest if callout occurs
            leads.remove(leadKey);
            session.setAttribute("C3LeadMgmt.LeadHashList", leads);


			//deal with business rules
			if ((action != null) && action.startsWith("Always")) {
				callOut(leadKey, leadName);
				return;
			}

			IAccLead lead = leadMgmtAPI.getLead(leadKey);

			//create a selection for recommended partners
			selectionBean = leadMgmtAPI.getSelectionForRecommendedPartners(lead, selectionBean);

			//and make a user object for the selection
			PartnerLeadListBean partnerLeadListBean = getRecommendedPartnersList();
			int size = 0;
			String[] msgArgs = {null};

			//deal with business rules
			if ((action != null) && action.startsWith("Number_of_Partners")) {

				try {
					// The rule value carries a count after one separator character. For example,
					// "Number_of_Partners_3" yields substring(19) = "3". A non-numeric suffix
					// raises ICCException quoting that suffix.
					int sub = "Number_of_Partners".length()+1;
					size = Integer.parseInt(action.substring(sub));
				}

				catch (NumberFormatException x) {
					msgArgs[0] = action.substring("Number_of_Partners".length()+1);
					throw new ICCException(MessageFormat.format(bundle.getString("CMGT_E_BUZRULE_INT_CAST"), msgArgs));
				}

				  // Reaching the threshold sends the lead to the manual recommended-partner page.
				  // Below it, the lead is assigned automatically.
				  if (partnerLeadListBean.getCount() >= size) {
					callOut(leadKey, leadName);
					return;
				}
			}

			leadMgmtAPI.AssignLeadToPartners (leadMgmtAPI.getFiltredRecommendedPartners(lead), lead);
		}

      LeadUtilities.printVerboseBeanTree(selectionBean);
      logger.debug("############## JSP = " + getJSPName("LeadListBody") + " for message type = " + "LeadListBody");

		// The list and the LeadKey/Name attributes are cleared only after all leads are handled.
		// The next run then reads the request again.
		session.removeAttribute("C3LeadMgmt.LeadHashList");

		session.removeAttribute("LeadKey");
		session.removeAttribute("Name");

		response.localRedirect(request, "LeadListBody", new Hashtable());

	}


	/**
	 * The result depends on selectionBean, so this must run after the selection for the current
	 * lead is built.
	 */
	protected PartnerLeadListBean getRecommendedPartnersList () throws ICCException {
		//keeps the user bean processing in one place

		PartnerLeadListBean partnerLeadListBean = LeadBeanIFactory.getNewPartnerLeadListBean();
		partnerLeadListBean = (PartnerLeadListBean)leadMgmtAPI.getDataBeanList(partnerLeadListBean, selectionBean);


		return partnerLeadListBean;
	}


	/**
	 * The lead's key and name are stored in the session, where LeadAutoAssignmentController looks
	 * first, before the response is forwarded.
	 */
	protected void callOut(Long leadKey, String leadName) throws IOException, ICCException, ControllerException {
		/*Set up call out forward. Called by execute when it cannot process the next lead.
		*/

		String controllerName = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

		session.setAttribute("LeadKey", leadKey);
		session.setAttribute("Name", leadName);

		debugLog.debug("######## callOUT from " + controllerName + "    " + "LeadKey" + " = $" + leadKey + "$" + "Name" + " = $" + leadName + "$");

      debugLog.debug("############## JSP = " +
                 getJSPName("LeadRecommendedPartnersListBody") +
                 " for message type = " +  "LeadRecommendedPartnersListBody");

 			String message = "LeadRecommendedPartnersListBody";
 			response.forwardLocally(request, message);

 			debugLog.debug( controllerName + ": exit");

	}

}
