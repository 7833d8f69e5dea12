package com.selnolia.reference.apps.login.controller;

import com.selnolia.api.apps.profileMgr.userMgr.IAccUserContactHelper;
import com.selnolia.api.apps.profileMgr.userMgr.IUserMgrAPI;
import com.selnolia.api.authentication.AuthLookupResult;
import com.selnolia.api.authentication.AuthenticationAPI;
import com.selnolia.api.authentication.AuthenticationFactory;
import com.selnolia.api.authentication.IAuthenticationUser;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.profileMgr.userMgr.bizAPI.UserContactEmailSender;
import com.selnolia.bean.simple.IAccUserContact;
import com.selnolia.bean.simple.IRdUserContact;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ForgotPasswordController extends ForwardController
{
  public static final String OPERATION = "Operation";
  public static final String PROCESS_STEP_1 = "Process_Step1";
  public static final String PROCESS_STEP_2 = "Process_Step2";
  public ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.login.LoginResourceBundle");

  private static final Logger log = LogManager.getLogger(ForgotPasswordController.class);

  public void execute() throws ControllerException, ICCException, IOException
  {
    //determine which step of the process we're on 
    String szOperation = request.getParameter(OPERATION);
    if (szOperation == null) szOperation = (String) request.getAttribute(OPERATION);

    if (szOperation != null && szOperation.equals(PROCESS_STEP_1))
    {
      //since userLogin should be passed in by the jsp, double check for validity of input
      String szUserLogin = request.getParameter("login");
      
      if (szUserLogin == null || szUserLogin.trim().equals(""))
      {
        request.setAttribute("DisplayMsg",rb.getString("CMGT_E_INVALID_USERNAME"));
        callJSP("forgotPasswordMsg");
      }
      else
      {
        //validate if user exists, is a registered user and can change password        
        if (isUserLoginValid(szUserLogin))
        {
          //process succeeeded, go to step 2
          callJSP();
        }
      }
    }
    else if (szOperation != null && szOperation.equals(PROCESS_STEP_2))
    {
      // means we are at step 2 
      processPasswordChange();
    }
    else 
    {  
      throw new ICCException(rb.getString("CMGT_E_INVALID_OPERATION"));
    }
  }

  /**
  * This method checks if the given UserLogin is valid
  * @param userLogin as String
  * @return true or false based on whether the user login is okay or not
  */
  protected boolean isUserLoginValid(String userLogin) throws ControllerException, ICCException, IOException
  {
    try
    {
      IUserMgrAPI userMgr = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
      IAccUserContactHelper userContactHelper = userMgr.getUserContactHelper(userLogin, false);      
      IRdUserContact userContact = userContactHelper.getDataBean();

      //check if password can be changed
      if ("Yes".equalsIgnoreCase(userContact.getNewPasswordFlag()))
      { 
        //We need a userManager to get the secret question for the user, but we don't know the user's 
        //authentication definition.  Get the definition from userMgr, then pass it to the authenticationAPI.
        String namespace = userMgr.getAuthenticationNamespace();
        AuthenticationAPI authenticationAPI = AuthenticationFactory.getAuthenticationFactory().getImpl();
        IAuthenticationUser authenticationUser = authenticationAPI.getUser(
          namespace, 
          userContact.getUserLogin(), 
          false);
        AuthLookupResult secretQuestionResult = authenticationUser.getSecretQuestion();
          
        if (secretQuestionResult != null)
        {
          //if secret question is not null then set it as attribute and go to step 2        
          request.setAttribute("SecretQuestion",secretQuestionResult.getString());
          request.setAttribute("UserLogin",userLogin);
          return true;
        }
      }
      request.setAttribute("DisplayMsg",rb.getString("CMGT_E_UNAUTHORIZED_TO_CHANGE_PASSWORD"));
      callJSP("forgotPasswordMsg");
      return false;        
    } 
    catch (Exception e)
    {
      if (log.isDebugEnabled())
      {
        log.debug("isUserLoginValid returning false because of the following exception",e);      
      }
      request.setAttribute("DisplayMsg",rb.getString("CMGT_E_INVALID_USERNAME"));
      callJSP("forgotPasswordMsg");
      return false;            
    }
  }

  /**
    * This method processes forgot password step 2 
    * by setting the new password into the DB or generating a new one.
    * If the password policy check fails, returns back to step 2.
    */
  protected void processPasswordChange() throws ICCException
  {
    try
    {
      // retrieve parameters
      String secretAnswer = request.getParameter("secretAnswer");
      String userLogin = request.getParameter("UserLogin");
      IUserMgrAPI userMgr = (IUserMgrAPI)OMWrapper.getObject(IUserMgrAPI.class);
      
      String namespace = userMgr.getAuthenticationNamespace();
      PolicyCheckResult result = null;
      AuthenticationAPI authenticationAPI = AuthenticationFactory.getAuthenticationFactory().getImpl();
      int initPolicy = authenticationAPI.getInitPolicyType();
      boolean initPolicySystemGenerated = false;
      if (initPolicy == 1)
      {
        initPolicySystemGenerated = true;
      }
      if (initPolicySystemGenerated)
      {
          result = authenticationAPI.generateAndEmailPassword(namespace,userLogin,secretAnswer);
          request.setAttribute("DisplayConfirmation",rb.getString("PASSWORD_REGENERATED"));
      }
      else
      {
        String password = request.getParameter("Password1");
        result = authenticationAPI.setPassword(namespace,userLogin,secretAnswer,password);
        request.setAttribute("DisplayConfirmation",rb.getString("PASSWORD_UPDATED"));
      }
      if ((result != null) && result.hasError())
      {
        Long fieldCodeObj = result.getFieldCode();
        String fieldName = null;
        if (fieldCodeObj == null)
        {//it's unknown
          fieldName = rb.getString("policyCheckResultFieldUnknown");
        }
        else if (fieldCodeObj.equals(PolicyCheckResult.FIELD_PASSWORD))
        {//it's password
          fieldName = rb.getString("policyCheckResultFieldPassword");
        }
        else if (fieldCodeObj.equals(PolicyCheckResult.FIELD_SECRET_ANSWER))
        {//it's secret answer
          fieldName = rb.getString("policyCheckResultFieldSecretAnswer");
        }
        else if (fieldCodeObj.equals(PolicyCheckResult.FIELD_EMAIL_ADDRESS))
        {//it's email address
          fieldName = rb.getString("policyCheckResultFieldEmail");
        }
        else 
        {//it's unknown
          fieldName = rb.getString("policyCheckResultFieldUnknown");
        }

        //got a field name above, need to format main error message and show to user
        MessageFormat mf = new MessageFormat(rb.getString("authenticationUserSaveError"));
        Object[] args =
        {
          fieldName, result.getResultString()
        };
        String fullErrorMessage = mf.format(args);
        request.setAttribute("DisplayMessage",fullErrorMessage);
        
        //bounce back to step 2
        //by convention, it's given an action name of "ForgotPasswordStep2" to retain context
        //in the controller
        callJSP("ForgotPasswordStep2");
        return;
      }
      if (!initPolicySystemGenerated)
      {
        //Get Email configuration in C3A from User Management
        try
        {
          IAccUserContactHelper userContactHelper = userMgr.getUserContactHelper(userLogin, false);  
          IAccUserContact userContact = userContactHelper.getIAccDataBean();        
          String  rawRegFileName = LegacyPreferences
              .getString("C3_ProfileManager.forgotPasswordResetConfirmationEmailFilename");
          UserContactEmailSender ucEmailSender = (UserContactEmailSender) OMWrapper.getObject(UserContactEmailSender.class, userContact);
          ucEmailSender.notifyByEmail(rawRegFileName);
          request.setAttribute("DisplayConfirmation",rb.getString("PASSWORD_UPDATED_EMAIL_SENT"));
        }
        catch (ICCException ce)
        {
          // ignore notification failures; the password has already been changed
        }
      }
      callJSP();
    }
    catch (Exception e)
    {
      throw new ICCException(rb.getString("PASSWORD_UPDATED_FAILED"),e);
    }
  }
}
