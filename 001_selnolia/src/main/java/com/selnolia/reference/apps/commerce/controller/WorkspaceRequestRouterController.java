/*
 * Turns a workspace tab click into a redirect to a named business message. execute reads the
 * "_Tab" parameter through getTab and passes it to getMessageType. Known tab values map to fixed
 * message names, and any other value gets WORKSPACE_DISPLAY_SUFFIX appended. On the Active tab, a
 * user who can request invoices but not active lists is sent by HTTP redirect to the invoice tab,
 * and getMessageType returns null so that execute does nothing more. Otherwise invoke performs a
 * local redirect, and if that fails routeToErrorPage stores the error details on the request and
 * renders the error JSP.
 */
package com.selnolia.reference.apps.commerce.controller;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;

/**
  This controller controls mapping workspace tab clicks to the proper JSP.  This
  is necessary since each workspace tab (i.e. Orders, Returns, Shopping Lists) follows the same
  pattern and as a result can be nicely managed from the same controller.
 */
public class WorkspaceRequestRouterController extends ForwardController {
    private static final org.apache.logging.log4j.Logger log = org.apache.logging.log4j.LogManager.getLogger(WorkspaceRequestRouterController.class);
    /**
     * Request attribute names under which routeToErrorPage stores the exception message and its
     * stack trace for the error JSP.
     */
    protected static final String ERROR_MESSAGE = "ErrorMessage";
    protected static final String ERROR_STACK_TRACE = "ErrorStackTrace";
    /**
     * Used for any tab value not matched in getMessageType, e.g. "Foo" becomes
     * "FooWorkspaceDisplay".
     */
    public static final String WORKSPACE_DISPLAY_SUFFIX = "WorkspaceDisplay";

//
// Interface OL Requests
//
    public static final String ACTIVE_LISTS_DIRECT_WORKSPACE_DISPLAY =
            "WorkspaceActiveOILListRequest";
    public static final String ROUTED_LISTS_DIRECT_WORKSPACE_DISPLAY =
            "WorkspaceRoutedOILListRequest";
    public static final String RETURNS_WORKSPACE_DISPLAY =
            "WorkspaceReturnsListRequest";
    public static final String ORDERS_WORKSPACE_DISPLAY =
            "OrdersWorkspaceDisplay";
    public static final String OF_ORDERS_WORKSPACE_DISPLAY =
            "OFOrdersWorkspaceDisplay";
    public static final String APPROVALS_WORKSPACE_DISPLAY =
            "ApprovalsWorkspaceDisplay";
    public static final String INVOICES_WORKSPACE_DISPLAY =
            "InvoiceWorkspaceDisplay";
    public static final String LEADS_WORKSPACE_DISPLAY =
        "OpportunityWorkspaceDisplayData";

//
// MOBL Requests
//
    public static final String INBOUND_ORDERS_WORKSPACE_DISPLAY =
            "StorefrontWorkspaceOrderedListRequest";
    public static final String ACTIVE_LISTS_STOREFRONT_WORKSPACE_DISPLAY =
            "StorefrontWorkspaceActiveOILListRequest";
    public static final String STOREFRONT_ROUTED_LISTS_WORKSPACE_DISPLAY =
            "StorefrontRoutedWorkspaceDisplay";
    /**
     * Holds the same string as INBOUND_ORDERS_WORKSPACE_DISPLAY.
     */
    public static final String ORDERS_STOREFRONT_WORKSPACE_DISPLAY =
            "StorefrontWorkspaceOrderedListRequest";

//
// Tab Values
//
    public static final String ACTIVE_LISTS_TAB = "Active";
    /**
     * Tab values are compared against "_Tab" with case-sensitive equals, so "sent" would not match
     * "Sent".
     */
    public static final String ROUTED_LISTS_TAB = "Sent";
    public static final String ORDERS_TAB = "Ordered";
    public static final String RETURNS_TAB = "Returns";
    public static final String APPROVALS_TAB = "Approvals";
    public static final String INVOICES_TAB = "InvoiceTab";
    public static final String LEADS_TAB = "Leads";
    /**
     * No branch in getMessageType matches this value, so "Proposal" falls through to the suffix
     * rule and gives "ProposalWorkspaceDisplay".
     */
    public static final String PROPOSAL_TAB = "Proposal";
    public static final String WISHLIST_TAB = "Wishlist";
    public static final String WISH_LIST_WORKSPACE_DISPLAY =
            "WorkspaceWishListRequest";
    /**
     * Maps to "StorefrontWorkspaceOrderedListRequest".
     */
    public static final String INBOUND_ORDERS_TAB = "StorefrontOrdersAdmin";


    // Template Support
    public static final String TEMPLATE_TAB                    = "Template";
    public static final String TEMPLATE_WORKSPACE_DISPLAY      = "WorkspaceTemplateRequest";


    public static final String REGISTRIES_TAB = "Registries";
    public static final String REGISTRIES_WORKSPACE_DISPLAY =
            "WorkspaceRegistriesRequest";



    /** Execute the controller. */
    public void execute() throws ControllerException, ICCException, IOException {
log.debug("WorkspaceController: entry");
        // getTab never returns null, and getMessageType depends on that because it calls
        // tab.equals without a null check.
        String tab = getTab();
        String message = getMessageType(tab);
        // The message is null only after getMessageType has already sent the invoice redirect, so
        // no second redirect is attempted.
        if (message != null) {
            try {
                invoke(message);
            }
            catch (Exception e) {
                // Only failures from invoke are caught here; exceptions thrown by getMessageType
                // propagate out of execute.
                routeToErrorPage(e);
            }
        }
log.debug("WorkspaceController: exit");
    }


    /** Returns the business message to send.  Returns null if no message should be sent */
    protected String getMessageType(String tab)
        throws ICCException
    {
        String message = null;
        if (tab.equals(RETURNS_TAB)) {
            message = RETURNS_WORKSPACE_DISPLAY;
        }
        else if (tab.equals(APPROVALS_TAB)) {
            message = APPROVALS_WORKSPACE_DISPLAY;
        }
        else if(tab.equals(INVOICES_TAB)) {
            message = INVOICES_WORKSPACE_DISPLAY;
        }
        else if(tab.equals(LEADS_TAB)) {
            message = LEADS_WORKSPACE_DISPLAY;
        }
        else if(tab.equals(INBOUND_ORDERS_TAB)) {
            message = INBOUND_ORDERS_WORKSPACE_DISPLAY;
        }
        else if (tab.equals(ACTIVE_LISTS_TAB)) {
            // active lists
            message = ACTIVE_LISTS_DIRECT_WORKSPACE_DISPLAY;

            // if the current user cannot view this page then try displaying
            // the invoice page instead (a factoring agent - for example)
            if ( !CommerceUtils.getCurrentUser().
                 canRequest(ACTIVE_LISTS_DIRECT_WORKSPACE_DISPLAY) &&
                  CommerceUtils.getCurrentUser().
                 canRequest(INVOICES_WORKSPACE_DISPLAY)  ) {
                // redirect to the invoice tab now
                try {
                  // Rebuilds the query string from every parameter except "_Tab", each name and
                  // value URL-encoded as UTF-8 and followed by "&", then adds the invoice tab. For
                  // example, the parameters a=1 and _Tab=Active give "a=1&_Tab=InvoiceTab".
                  StringBuffer params = new StringBuffer();
                  java.util.Enumeration e =
                      super.request.getParameterNames();
                  while( e.hasMoreElements() ) {
                    String param = (String) e.nextElement();
                    // The old tab value is dropped so that the redirect carries only the appended
                    // "_Tab=InvoiceTab".
                    if( param == null || param.equals("_Tab") ) continue; // skip tab hereafter set as Invoice
                    String value =
                        super.request.getParameter(param);
                    params.append(java.net.URLEncoder.encode(param, "UTF-8") + "="
                        + java.net.URLEncoder.encode(value, "UTF-8"));
                    params.append("&");
                  }
                  params.append("_Tab=" + INVOICES_TAB);
                    String redirectURL = super.request.
                        constructAppURL("*","WorkspaceDataDisplay",
                                        params.toString());
                    redirectURL = super.response.encodeURL(redirectURL);
                    super.response.sendRedirect(redirectURL);
                    // Null tells execute to skip invoke, because the redirect has already been
                    // sent.
                    return null; // redirecting nicely.
                } catch (java.io.IOException e) {
                  // Encoding or redirect I/O failures are wrapped as CommerceException and escape
                  // execute, since execute's try covers only invoke.
                  throw new com.selnolia.api.apps.commerce.CommerceException(e);
                }
            }


        }
        else if (tab.equals(ROUTED_LISTS_TAB)) {
            // routed lists
            message = ROUTED_LISTS_DIRECT_WORKSPACE_DISPLAY;
        }
        else if (tab.equals(ORDERS_TAB)) {
            // Order
            boolean orderOFIntegration = LegacyPreferences.getBoolean("SterlingFulfillment.OrderOFIntegration");
            // The preference is read on every Ordered-tab request. True selects the OF orders
            // display and false selects the standard one.
            if (orderOFIntegration) {
                message = OF_ORDERS_WORKSPACE_DISPLAY;
            } else {
                message = ORDERS_WORKSPACE_DISPLAY;
            }
        }

        else if (tab.equals(WISHLIST_TAB)) {
            // Wishlist
            message = WISH_LIST_WORKSPACE_DISPLAY;
        }

        else if (tab.equals (TEMPLATE_TAB)) {

             // Template
             message = TEMPLATE_WORKSPACE_DISPLAY;
        }
        else if (tab.equals(REGISTRIES_TAB)) {

          // Registries
          message = REGISTRIES_WORKSPACE_DISPLAY;
        }
        else {
            // generate a message based on the tab name
            message = tab + WORKSPACE_DISPLAY_SUFFIX;
        }

        return message;
    }

    protected String getTab() {
        String tab = super.request.getParameter("_Tab");
        // A missing or whitespace-only value defaults to Active. Any other value is returned
        // untrimmed, so " Sent" matches no branch and becomes " SentWorkspaceDisplay".
        if ((tab == null) || (tab.trim().length() == 0)) {
            tab = ACTIVE_LISTS_TAB;
        }
        return tab;
    }

    /** Redirects to the target business message. */
    protected void invoke(String messageType)
        throws ControllerException, ICCException, IOException {
        // The message name is passed straight to localRedirect as the redirect target.
        super.response.localRedirect(super.request, messageType);
    }

    /** Route the request to an error page. */
    protected void routeToErrorPage(Exception e)
        throws ControllerException, ICCException, IOException {
        // A null exception sets no attributes, but the error JSP is still rendered.
        if (e != null) {
          java.io.StringWriter sw = new java.io.StringWriter();
          java.io.PrintWriter pw = new java.io.PrintWriter (sw);
          e.printStackTrace( pw );
          String errorStack = sw.toString();
          // Double and single quotes in the trace are both replaced by spaces, so the stored stack
          // trace contains neither character.
          errorStack = errorStack.replace('\"',' ');
          errorStack = errorStack.replace('\'',' ');
          super.request.setAttribute(ERROR_STACK_TRACE,errorStack);
          super.request.setAttribute(ERROR_MESSAGE,e.getMessage());
        }
        callJSP("WorkspaceErrorDisplay");
    }



}
