/*
 * Shows and edits one user's preference values. execute resolves the user from the UserKey
 * parameter, along with the user's partner and the property list of the user's storefront. SaveAll
 * writes the submitted values and ResetAll deletes all of the user's values, while any other
 * operation changes nothing. It then maps the user's stored values by property key for the view
 * and compares userCartMode before and after the change to adjust the user's carts, then forwards
 * through callJSP. updateUserProperties relies on form fields named prop followed by the property
 * key, plus suffixes.
 */
package com.selnolia.reference.apps.profileMgr.preferences.controller;

import com.selnolia.api.apps.commerce.CommerceAPI;
import com.selnolia.api.apps.commerce.ICartDefaults;
import com.selnolia.api.apps.commerce.ICommerceConstants;
import com.selnolia.api.apps.commerce.IInquiryListFactory;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.preferences.IUserPropertyMgr;
import com.selnolia.api.apps.profileMgr.preferences.UserPreferencesAPI;
import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IRdUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.UserPropertyBean;
import com.selnolia.bean.simple.UserPropertyListBean;
import com.selnolia.bean.simple.UserXPropertyValueBean;
import com.selnolia.bean.simple.UserXPropertyValueListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserPreferencesController extends ForwardController
{

	public static final String OPERATION = "Operation";
	public static final String GET = "get";
	public static final String SAVE_ALL = "SaveAll";
	public static final String RESET_ALL = "ResetAll";
	private static final Logger Log = LogManager.getLogger(UserPreferencesController.class);

    /**
     * Reads each listed property's value from request fields named after its key and saves it
     * through the property manager. The field prop<key>_controlType chooses the method: text and
     * select_radio store prop<key> only when it is present, select_checkbox joins the checked
     * boxes, and composite_component joins a selection and free text with a pipe. A control type
     * matching none of these leaves the property untouched.
     */
    protected void updateUserProperties(IRdUserContactHelper user, UserPropertyListBean m_propListBean)  throws ICCException {

        IUserPropertyMgr iUserPropertyMgr = (IUserPropertyMgr) OMWrapper.getObject( IUserPropertyMgr.class );

        boolean updated = false;
        Iterator LI = m_propListBean.getIterator();
        while(LI.hasNext())
        {
          UserPropertyBean propBean = (UserPropertyBean)LI.next();
          Long propKey = propBean.getUserPropertyKey();
          String controlType = request.getParameter("prop" + propKey + "_controlType" );
          if( controlType.equals("text") || controlType.equals( "select_radio" ) ){
            String propertyValue    = request.getParameter( "prop" + propKey );
            if( propertyValue != null ){
              iUserPropertyMgr.setUserPropertyValue( user, propKey, propertyValue );
              updated = true;
            }
          }
          else if( controlType.equals( "select_checkbox" ) ){
            // checked boxes are joined into a comma-separated value
            String propertyValue = "";
            // The form sends how many checkboxes it rendered, and boxes 0 to count-1 are read as
            // prop<key>_0, prop<key>_1 and so on, with unchecked ones absent and skipped. For
            // example, with a count of 3 and only boxes 0 and 2 checked with values A and C, the
            // stored value is A,C. With none checked, the empty string is still saved.
            String s = request.getParameter( "prop" + propKey + "_checkBoxCount" );
            int checkBoxCount = Integer.valueOf( s ).intValue();
            for( int i = 0; i < checkBoxCount; i++ ){
              s = request.getParameter( "prop" + propKey + "_" + i );
              if( s != null ){
                if( propertyValue.length() == 0 )
                  propertyValue += s;
                else
                  propertyValue += "," + s;
              }
            }
            iUserPropertyMgr.setUserPropertyValue( user, propKey, propertyValue );
            updated = true;
          }
          else if( controlType.equals( "composite_component" ) ){
            String propertyValue    = request.getParameter( "prop" + propKey );
            String compositeTextValue = request.getParameter( "prop" + propKey + "_compositeText" );
            // Absent parts become empty strings, so a fully absent composite is stored as a lone
            // pipe. A selection of X and text " note " give X|note after trimming.
            if( propertyValue == null )
              propertyValue = "";
            if( compositeTextValue == null )
              compositeTextValue = "";
            iUserPropertyMgr.setUserPropertyValue( user
                                                 , propKey
                                                 , propertyValue.trim() + "|" + compositeTextValue.trim() );
            updated = true;
          }
        }

        // The list is persisted and the value cache cleared only once, after the loop, and only
        // when at least one property was set, so a save with no matching fields writes nothing.
        if( updated ){
          m_propListBean.persist(new DataContext());
          iUserPropertyMgr.clearUserPropertyValueCache();
        }
    }

protected String m_operation = null;
protected Long m_propKey = new Long(1);
public void execute() throws ControllerException, ICCException, IOException
{

  String userKeyString = request.getParameter("UserKey");
  IUserMgrAPI iUserMgrAPI = (IUserMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI");
  // The contact helper supplies the partner key, storefront key and user key used throughout
  // execute.
  IAccUserContactHelper userContactHelper = iUserMgrAPI.getUserContactHelper(new Long(userKeyString));

  Long partnerKey = userContactHelper.getDataBean().getPartnerKey();
  IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
  IAccPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey);
  IUserPropertyMgr iUserPropertyMgr = (IUserPropertyMgr) OMWrapper.getObject( IUserPropertyMgr.class );
  // The offered properties come from the user's storefront. SaveAll updates this same list, which
  // is also handed to the view.
  UserPropertyListBean m_propListBean2 = iUserPropertyMgr.getUserPropertyListForStorefront(userContactHelper.getDataBean().getStorefrontKey());



  m_operation = request.getParameter( OPERATION );
  
  Long userKey = new Long( userKeyString.trim() );
  User userForWhomPrefTobeSet =  User.getInstance(userKey);
  
  // The cart mode is captured before any save or reset, with an absent value treated as empty, so
  // the later read can tell whether it changed.
  String beforeUpdateCartMode = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString( userForWhomPrefTobeSet, "userCartMode") == null 
  							? "" : UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString( userForWhomPrefTobeSet, "userCartMode");
  
  // An empty operation is recorded as get and, like any unrecognized operation, only displays the
  // current values.
  if(m_operation == null || m_operation.trim().length() == 0) {
	  m_operation = GET;
  }
  else if( m_operation != null &&
	       m_operation.trim().equals( SAVE_ALL ) ) {
	  updateUserProperties(userContactHelper, m_propListBean2);
  }
  else if( m_operation != null &&
	       m_operation.trim().equals( RESET_ALL ) ) {
	  // Deletes every stored value for this user, so the view then shows no saved values.
	  iUserPropertyMgr.deleteAllUserPropertyValues( userContactHelper.getDataBean().getUserKey() );
  }

  // Values are re-read after any update and keyed by property key so the view can look up each
  // property's value. A later entry with the same key replaces an earlier one.
  HashMap h = new HashMap();
  UserXPropertyValueListBean userXPropertyValueList = iUserPropertyMgr.getUserPropertyValueList(userContactHelper);

  Iterator iter = userXPropertyValueList.getIterator();
  while(iter.hasNext())
  {
    UserXPropertyValueBean userXPropertyValue = (UserXPropertyValueBean)iter.next();
    h.put(userXPropertyValue.getUserPropertyKey(), userXPropertyValue);
  }


  request.setAttribute( "iRdUserContactHelper", userContactHelper);
  request.setAttribute( "iRdPartnerHelper", partnerHelper);
  request.setAttribute( "UserPropertyListBean", m_propListBean2 );
  request.setAttribute( "userXPropertyValue", h );
  
	// The mode is read again after the save or reset. The branches below act only when it differs
	// from the earlier read, for example empty before and Single_Cart after.
	String afterUpdateCartMode = UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString( userForWhomPrefTobeSet, "userCartMode") == null 
	? "" : UserPreferencesAPI.getUserPropertyMgr().getUserPropertyValueAsString( userForWhomPrefTobeSet, "userCartMode");
	
	// adjust the user's default cart when the cart mode has changed
	if( "Multiple_Cart".equals(afterUpdateCartMode) && !afterUpdateCartMode.equals(beforeUpdateCartMode) ) {
		// Switching to Multiple_Cart erases the user's default cart of type CART_CODE.
		ICartDefaults  iCartDefaults = (ICartDefaults) OMWrapper.getObject(ICartDefaults.class);
	 	iCartDefaults.eraseDefaultCart(userKey,ICommerceConstants.CART_CODE);
	}
	else if("Single_Cart".equals(afterUpdateCartMode) && !afterUpdateCartMode.equals(beforeUpdateCartMode)){
		 // Switching to Single_Cart creates a new cart from factory 100 and makes it the user's
		 // default. An unchanged mode or any other value causes no cart change.
		 IInquiryListFactory factory = CommerceAPI.getFactory(100);
		 iUserPropertyMgr.createNewCartAndSetDefault( factory, userKey)	;	 
	}
	
  // Forwarding happens only after the cart adjustments, so an exception there stops the view from
  // rendering.
  callJSP();


}

}
