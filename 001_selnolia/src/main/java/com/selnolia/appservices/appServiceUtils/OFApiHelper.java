/*
 * Sends API requests to the application at a URL read from LegacyPreferences and returns its
 * replies. One shared instance reads the URL, message version and post credentials from
 * preferences on each call. Both invokeAPI overloads get a MsgContext for the API name and message
 * type, point it at that URL and version, ask MsgServiceFactory for a matching service, and name
 * the data parameter when the service posts forms. Only the Document overload attaches credentials
 * and turns an "Errors" reply into an OFException.
 */
package com.selnolia.appservices.appServiceUtils;

import com.selnolia.api.dataservices.IData;
import com.selnolia.api.msgService.FormPostMsgService;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.msgService.MsgService;
import com.selnolia.api.msgService.MsgServiceException;
import com.selnolia.api.msgService.MsgServiceFactory;
import com.selnolia.api.msgService.OFMsgServiceHelper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.reference.apps.systemAdmin.SystemAdminUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OFApiHelper 
{
    private OFApiHelper (){} 
   /**
    * Created eagerly; the private constructor keeps callers from building other instances.
    */
   private static final OFApiHelper _instance = new OFApiHelper(); 
   
   public static OFApiHelper getInstance() {
      return _instance;
   }
    
   private static final Logger _log = LogManager.getLogger(OFApiHelper.class);
   
   
   public String getOFAppURL() {
      return LegacyPreferences.getString("SterlingFulfillment.HTTP.URL");
   }

   public String getOFMsgVersion() {
      return LegacyPreferences.getString("SterlingFulfillment.FulfillmentMessageVersion");
   }
   public String getOFContentType() {
      return LegacyPreferences.getString("SterlingFulfillment.HTTP.ContentType");
   }

   public String getPasswordForPost() {
      // The stored value is not sent as read: it goes through SystemAdminUtils.decryptString
      // first.
      String pwd = LegacyPreferences.getString("SterlingFulfillment.HTTP.Password");
      pwd = SystemAdminUtils.decryptString(pwd); 
      
      return pwd;
   }

   
   public String getUserNameForPost() {
      return LegacyPreferences.getString("SterlingFulfillment.HTTP.UserName");
   }
   
   /**
    * Builds the context, posts inDoc and returns the reply; a null reply comes back as null
    * without any error check.
    */
   public Document invokeAPI(String sYantraAPIName, String sMessageType, Document inDoc) 
   throws OFException, MsgServiceException {
      Document outDoc = null;
      if (_log.isDebugEnabled()) {
         _log.debug("Invoking Yantra API : " + sYantraAPIName + " messageType: " + sMessageType + " \n Input XML is: \n " + XMLUtils.DOMtoString(inDoc));
      }
      
      MsgContext msgContext =  OFMsgServiceHelper.getInstance().getMsgContext(sYantraAPIName, sMessageType, false);
      msgContext.setMsgURL(getOFAppURL());
      msgContext.setMessageCategory(getOFMsgVersion());
      msgContext.setAttribute("YFSEnvironment.userId", getUserNameForPost());
      // The user name and decrypted password travel as context attributes under these names.
      msgContext.setAttribute("YFSEnvironment.password", getPasswordForPost());
      
      MsgService msgService = MsgServiceFactory.getMsgService(msgContext);
      
      // Form post services need the request parameter name that carries the data.
      if (msgService instanceof FormPostMsgService)
       {
           FormPostMsgService formPostMsgService = (FormPostMsgService) msgService;
           // Both overloads use this same parameter name for the posted data.
           formPostMsgService.setParamNameForData("InteropApiData");
           
       }
      
      outDoc = msgService.service(inDoc,msgContext);
      
      if (_log.isDebugEnabled()) {
         _log.debug("Output XML of API : " + sYantraAPIName + " is: \n" 
                    + ((outDoc == null) ? null : XMLUtils.DOMtoString(outDoc) ));
      }
      
      // A reply whose root element is named Errors is treated as a failure, and the whole reply
      // document goes into the OFException, so callers never receive an error document as a normal
      // result.
      if ((outDoc != null )  && (outDoc.getDocumentElement().getNodeName().equals("Errors"))) {
         Element errorElem = XMLUtils.getElement(outDoc.getDocumentElement(), "Error");
         String message = null;
         if (errorElem != null) {
            message = errorElem.getAttribute("ErrorDescription");
            if ((message == null) || (message.trim().length() <= 0) ) {
               message = errorElem.getAttribute("ErrorMoreRelatedInfo");
            }
            
         }
         
         throw new OFException(outDoc);
      }
      
      return  outDoc;
   }
   
   
    /**
     * Same route as the Document overload, but no credentials are attached and the reply is
     * returned without an Errors check. The input bean must not be null, since its toString is
     * called for the first log line whatever the log level.
     */
    public IData invokeAPI(String sYantraAPIName, String sMessageType, IData oInputDataBean) 
   throws Exception {
      IData oOutDataBean = null;
      _log.debug("Invoking Yantra API : " + sYantraAPIName + " messageType: " + sMessageType + " \n Input DataBean is: \n " + oInputDataBean.toString());
      
      MsgContext msgContext =  OFMsgServiceHelper.getInstance().getMsgContext(sYantraAPIName, sMessageType, false);
      msgContext.setMsgURL(getOFAppURL());
      msgContext.setMessageCategory(getOFMsgVersion());
      
      MsgService msgService = MsgServiceFactory.getMsgService(msgContext);
      
      // Form post services need the request parameter name that carries the data.
      if (msgService instanceof FormPostMsgService)
       {
           FormPostMsgService formPostMsgService = (FormPostMsgService) msgService;
           formPostMsgService.setParamNameForData("InteropApiData");
           
       }
      
      oOutDataBean = msgService.service(oInputDataBean,msgContext);
      
      _log.debug("Output DataBean of API : " + sYantraAPIName + " is: \n" 
                    + ((oOutDataBean == null) ? null : oOutDataBean.toString() ) );
      
      return  oOutDataBean;
   }
      

}
