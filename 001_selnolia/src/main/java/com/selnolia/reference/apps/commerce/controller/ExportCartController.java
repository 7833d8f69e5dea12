package com.selnolia.reference.apps.commerce.controller;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.CommerceException;
import com.selnolia.api.apps.commerce.IInquiryList;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.commerce.IInquiryListPresentation;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.dispatchAuthorization.DispatchAuthorizationObjectFactory;
import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.messageType.AbstractObjectID;
import com.selnolia.api.messageType.ControllerID;
import com.selnolia.api.messageType.MessageType;
import com.selnolia.api.messageType.MessageTypeObjectFactory;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.orderMgmt.orders.bizAPI.OFOrderFactory;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.Controller;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.NeedAuthenticationException;
import com.selnolia.dcm.core.RequestNotEntitledException;
import com.selnolia.reference.apps.commerce.OutOfBandMailHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportCartController extends ForwardController{


    //Definition of a log handle to track entry and exit to/from class member functions or other events
    private static final Logger log = LogManager.getLogger(ExportCartController.class);


    //error to set when emailing the cart list fails
    protected String EMAIL_ERROR = "EMAIL_ERROR";


    //input parameters
    //message type to use for email download
    public static final String EMAIL_DOWNLOAD_MESSAGE_TYPE = "EmailDownloadMessageType";
    //the total number of rows on the page
	public static final String PARAM_ROW_COUNT = "RowCount";


	//Inquiry list type
    protected int iInquiryListType = -1;

    //Bundles
    protected ResourceBundle commerceBundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle");

    protected IInquiryListFactory factory = null;

    protected IInquiryListFactory getListFactory() throws CommerceException {
        if (iInquiryListType != -1)
        {
            return CommerceAPI.getFactory(iInquiryListType);
        }

        return null;
    }


	//Needed to get a single cart with prices so we can do line item verification
    protected IInquiryList getInquiryList(Long lListKey) throws CommerceException {
		try {
			IInquiryListFactory factory = getListFactory();
			if(factory == null) throw createCommerceException("CMGT_E_INVALID_LIST_FACTORY");

			boolean bFillPrices = true;
            //to use advanced email download template for Order, we will need to have Order Management loaded
            boolean orderOFIntegration = LegacyPreferences.getBoolean("SterlingFulfillment.OrderOFIntegration");

            if(orderOFIntegration && (factory instanceof OFOrderFactory) && lListKey.longValue() == -1L){
               SelnoliaSession session = SelnoliaAppEnv.getCurrentSession ();
               String orderHeaderKey = Objects.toString(session.getAttribute (OFUtil.OF_ORDER_HEADER_KEY), null);
               return ((OFOrderFactory)factory).getOrderFromOF(orderHeaderKey);
            }

			return factory.getInquiryList(lListKey, bFillPrices);
		} catch (InquiryListAPIException e) {
			throw new CommerceException(e);
		}
	}

    protected CommerceException createCommerceException(String szError) {
        String error = commerceBundle.getString(szError);
        return new CommerceException(error);
    }


    @Override
    public void execute() throws ControllerException, ICCException, IOException {
        log.debug("Export Cart Controller: entry");
        String message = null;
        String inquiryListType = request.getParameter("InquiryListType");
        iInquiryListType = Integer.parseInt(inquiryListType);
        if(iInquiryListType == 3 ||
           iInquiryListType == 110 ||
           iInquiryListType == 2 ||
           iInquiryListType == 120 ||
           iInquiryListType == 100 ||
           iInquiryListType == 130 ||
           iInquiryListType == 150 ||
           iInquiryListType == 140){
            downloadEmailLists();
            return;
        } else 	if (iInquiryListType == 30){
           message = "EmailDownloadInvoice";
           ControllerID id = new ControllerID(message);
           Controller controller = (Controller) getMTInstance(id,User.getCurrentUser());
           controller.init(application, session, request, response);
           controller.execute();

        }
        log.debug("Export Cart Controller: exit");
    }


    protected void downloadEmailLists () throws ControllerException, ICCException, IOException {

		Vector theCartIDs = new Vector();
		String operation = request.getParameter("Operation");
		//select mulitple carts using checkbox
		if (operation.equals("EmailList") || operation.equals("DownloadList")) {
			theCartIDs = getSelectedLists();
		} else {
			//only one cart is selected
			theCartIDs = new Vector();
			String scKey = request.getParameter("ShoppingCartKey");
			theCartIDs.addElement(scKey);
		}

		if (operation.startsWith("Download")) {
			downloadListsUsingJSP(theCartIDs);
		} else if (operation.startsWith("Email")) {
			try {
				emailListsUsingJSP(theCartIDs);
			} catch (Exception e) {
				request.setAttribute("EMAIL_ERROR",e);
			}
			callJSP();
		}
	}


	 /**
     * Obtains carts to download from request params.
     */
     private Vector getSelectedLists () {
        Vector carts = new Vector();
        String totalRowCount = request.getParameter(PARAM_ROW_COUNT);
        if (totalRowCount != null) {
            int count = Integer.parseInt(totalRowCount);
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < count; i++) {
                String value = request.getParameter("Checkbox" + i);
                if (value != null)
                    carts.addElement(value);
            }
        }

        return carts;
    }

	protected ArrayList getInquiryLists(Vector cartKeys) throws CommerceException {
		int noCarts = cartKeys.size();
		ArrayList listOfCarts = new ArrayList();
		try
        {
			for (int i = 0; i < noCarts; i++) {
			   String cartKey = (String) cartKeys.get(i);
				boolean bFillPrices = true;
				IInquiryList list = getInquiryList(new Long(cartKey));
				boolean fillPromos = false;
				IInquiryListPresentation listPresentation = list.getPresentationBean(fillPromos);

			   // verify the line items so that no inactive items remain in the list
			   listPresentation.verifyLineItems();
			   listOfCarts.add(listPresentation);
			}
        } catch (Exception e) {
            throw new CommerceException(e);
	 	}
	 	return listOfCarts ;
	}

	 /** Download the carts using the JSP of the email download message type
	 */
     protected void downloadListsUsingJSP (Vector cartKeys) throws CommerceException {
		ArrayList listOfCarts = getInquiryLists(cartKeys);
		try {
			//set the request parameters
			request.setAttribute("listOfCarts", listOfCarts);
      String emailDownloadMT = request.getParameter(EMAIL_DOWNLOAD_MESSAGE_TYPE);
   	    callJSP(emailDownloadMT);
		} catch (Exception e) {
			throw new CommerceException(e);
		}
	}

    /** Email the carts using the JSP of the email download message type
    *
    */
    protected void emailListsUsingJSP (Vector cartKeys) throws CommerceException {
      final String FROM_PARAM = "From";
      final String TO_PARAM = "To";
      final String CC_PARAM = "CC";

      String from = request.getParameter(FROM_PARAM);
      String to = request.getParameter(TO_PARAM);
      String cc = request.getParameter(CC_PARAM);

      String subject = emailSubjectPrefix();
      String emailDownloadMT = request.getParameter(EMAIL_DOWNLOAD_MESSAGE_TYPE);

      ArrayList listOfCarts = getInquiryLists (cartKeys);
      HashMap requestAttributes = new HashMap();
      requestAttributes.put ("listOfCarts", listOfCarts);

      String notes = request.getParameter("Notes");
      if (notes != null) {
         requestAttributes.put("memo", notes);
      }

      OutOfBandMailHelper.sendMail (from, to, cc, subject, emailDownloadMT, requestAttributes);
   }


	protected String emailSubjectPrefix() {
		try {
			return getListFactory().getSubjectForMail();
		} catch ( Exception e) {
			return "";
		}
	}

   private Object getMTInstance(AbstractObjectID id, User user) throws ICCException{
	    //get the MessageType appropriate to this abstract ID
	    MessageType messageType = MessageTypeObjectFactory.getMessageTypeObjectFactory().getMessageType(id);

	    //check the entitlements of the given user for this messageType
	    callIsEntitled(messageType,user);

	    //return an instance ID to the appropriate subclass of MessagType which can be used for further processing by the caller
	    return MessageTypeObjectFactory.getMessageTypeObjectFactory()
		    .getObjectInstance(messageType, id);
	}

private void callIsEntitled(MessageType messageType, User user) throws ICCException
{
	Iterator roleIter = null;
	Domain dom = null;

	//get name of message type
	String mt = messageType.getName();

	//if user exists, get domain and roles
	if (user != null)
	{
	    roleIter = user.getRoleNameSet().iterator();
	    dom = SelnoliaSession.getCurrentSession().getDomain();

	    boolean isEnt;
	    isEnt = DispatchAuthorizationObjectFactory.getDispatchAuthorizationObjectFactory().isEntitled(messageType, roleIter, dom);

	    //check the user's entitlement for this messageType
	    if (!isEnt)
	    {
	       StringBuffer buf = new StringBuffer("User ");
	       if (user != null)
	       {
		  buf.append(user.getUserLogin());
		  buf.append(" attempted to execute message type ");
		  buf.append(mt);
		  buf.append(". Not Entitled.");

		  // log that this user attempted to perform a prohibited operation
		  log.info(buf.toString());

		  // throw an exception clearly indicating this user performed a prohibited operation
		  throw new RequestNotEntitledException(mt);
	       }
	       else
	       {
		  buf.append("unknown");
		  buf.append(" attempted to execute message type ");
		  buf.append(mt);
		  buf.append(". Needs authentication.");

		  // log that someone attempted to perform a prohibited operation
		  log.info(buf.toString());

		  // if we don't know who this is, they need to authenticate
		  // we throw an Exception which will forward them to a login page
		  throw new NeedAuthenticationException(mt);
	       }
	    }
	}
	//if user doesn't exist, require authentication
	else
	{
	    throw new NeedAuthenticationException("Unknown user attempting to execute " + mt);
	}
}

}
