package com.selnolia.apps.leadMgmt.bizAPI;

import com.selnolia.api.apps.appUtils.LocaleNameHelper;
import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.apps.profileMgr.partnerMgr.IRdPartnerHelper;
import com.selnolia.api.email.SendSMTP;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.i18nbase.EncodeUtility;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.LegacyFileUtils;
import com.selnolia.reference.apps.leadMgmt.bean.LeadNotificationBean;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to manage email conditions for Lead Mgmt.
 */
public class LeadEmails {

  private final static Logger log = LogManager.getLogger(LeadEmails.class);
  
  private static final String FIELD_DATA_NOT_FOUND = "";

  private static final boolean THROW_EMAIL_EXCEPTION = false;
  
  /**
   * These static fields hold the state of the most recent call and are shared by every caller. The
   * template tokens read them, so they must be filled before a template is processed.
   */
  private static IRdPartner enterprisePartner = null;
  private static IPartnerMgrAPI iPartnerMgrAPI = null;
  private static IRdPartnerHelper iPartnerHelper = null;
  private static LeadNotificationBean notificationBean = null;
  
  private static String email_LeadKey = null;
  private static String email_LeadName = null;
  private static String email_LeadPriority = null;
  private static String email_ContactFirstName = null;
  private static String email_ContactLastName = null;
  private static String email_ContactName = null;
  private static String email_CompanyName = null;
  private static String email_UserName = null;
  private static String email_PartnerName = null;
  private static String email_UserEmail = null;
  private static String email_Status = null;
  private static String email_Notes = null;
  private static ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.leadMgmt.LeadMgmtResourceBundle");
  
  /**
   * Method to send email according to notification type.
   * @param lnBean lead notification bean
   * @throws ICCException
   */
  public static synchronized void sendEmail(LeadNotificationBean lnBean) throws ICCException{
    
    // Types 6 and 7 both send the closure mail and differ only in the win or loss wording. Type 8
    // sends nothing. Any other value, including 2, throws. Only this path throws; failures inside
    // the send helpers are logged at debug level and swallowed.
    switch(lnBean.getNotificationType()){
      case 1:
        sendLeadAssignEmail(lnBean);
        break;
      case 3:
        sendLeadRetractEmail(lnBean);
        break;
      case 4:
        sendLeadAcceptEmail(lnBean);
        break;
      case 5:
        sendLeadDeclineEmail(lnBean);
        break;
      case 6:
        sendLeadPartnerClosureEmail(lnBean);
        break;
      case 7:
        sendLeadPartnerClosureEmail(lnBean);
        break;
      case 8:
        break;
      default:
        throw new ICCException(bundle.getString("Unexpected event"));
    }

  }
  
  /**
   * Method to send lead assign email.
   * @param aBean lead notification bean
   */
  private static void sendLeadAssignEmail(LeadNotificationBean aBean){
    try{
      notificationBean = aBean;
      // MessageFormat treats single quotes in the bundle text as quoting, so literal apostrophes
      // in the subject must be doubled there.
      MessageFormat form = new MessageFormat(bundle.getString("CMGT_LEAD_ASSIGN_MSG_SUBJECT"));
      Object[] formatObject = new Object[] { aBean.getLeadName() };
      notifyByEmail(notificationBean, "C3_LeadMgmt.LeadMgmtAssignEmailFilename", form.format(formatObject));
    }
    catch(Exception e){
      log.debug("Exception when sending assign lead email:"+e);
    }
  }
    
  /**
   * Method to send lead retract email.
   * @param aBean lead notification bean
   */
  private static void sendLeadRetractEmail(LeadNotificationBean aBean){
    try{
      notificationBean = aBean;
      MessageFormat form = new MessageFormat(bundle.getString("CMGT_LEAD_RETRACT_MSG_SUBJECT"));
      Object[] formatObject = new Object[] { aBean.getLeadName() };
      notifyByEmail(notificationBean, "C3_LeadMgmt.LeadMgmtRetractEmailFilename", form.format(formatObject));
    }
    catch(Exception e){
      log.debug("Exception when sending assign lead email:"+e);
    }
  }
  
  /**
   * Method to send lead accept email.
   * @param aBean lead notification bean
   */
  private static void sendLeadAcceptEmail(LeadNotificationBean aBean){
    try{
      notificationBean = aBean;
      MessageFormat form = new MessageFormat(bundle.getString("CMGT_LEAD_ACCEPT_MSG_SUBJECT"));
      Object[] formatObject = new Object[] { aBean.getLeadName() };
      notifyByEmail(notificationBean, "C3_LeadMgmt.LeadMgmtAcceptEmailFilename", form.format(formatObject));
    }
    catch(Exception e){
      log.debug("Exception when sending accceptance lead email:"+e);
    }
  }
  
  /**
   * Method to send lead decline email.
   * @param aBean lead notification bean
   */
  private static void sendLeadDeclineEmail(LeadNotificationBean aBean){
    try{
      notificationBean = aBean;
      MessageFormat form = new MessageFormat(bundle.getString("CMGT_LEAD_DECLINE_MSG_SUBJECT"));
      Object[] formatObject = new Object[] { aBean.getLeadName() };
      notifyByEmail(notificationBean, "C3_LeadMgmt.LeadMgmtDeclineEmailFilename", form.format(formatObject));
    }
    catch(Exception e){
      log.debug("Exception when sending decline lead email:"+e);
    }
  }

  /**
   * Method to send lead partner closure email.
   * @param aBean lead notification bean
   */
  private static void sendLeadPartnerClosureEmail(LeadNotificationBean aBean){
    try{
      notificationBean = aBean;
      // The subject pattern takes two arguments: {0} is the lead name and {1} is the win or loss
      // wording.
      String result = bundle.getString("CMGT_LEAD_STATUS_WIN");
      if(notificationBean.getNotificationType() == 7)
        result = bundle.getString("CMGT_LEAD_STATUS_LOSS");

      MessageFormat form = new MessageFormat(bundle.getString("CMGT_LEAD_PARTNER_CLOSE_MSG_SUBJECT"));
      Object[] formatObject = new Object[] { aBean.getLeadName(), result };
      notifyByEmail(notificationBean, "C3_LeadMgmt.LeadMgmtPartnerClosureEmailFilename", form.format(formatObject));
    }
    catch(Exception e){
      log.debug("Exception when sending decline lead email:"+e);
    }
  }
  
  /**
   * Method to get user locale string.
   * @return user locale
   */
  protected static String getUserLocaleString(){
    try{
      // With no current session or locale, null is returned, and the caller falls back to the
      // server locale.
      SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
      return session.getLocale().getLanguage();
    }
    catch(Exception e){
      return null;
    }
  }
  
  /**
   * Method to get default locale string.
   * @return server locale
   */
  protected static String getServerLocaleString(){
    try{
      String s = LocaleNameHelper.getServerLocaleName();
      if(s == null)
        return null;
      
      // "en_US" yields "en". A name with no '_' such as "en", or with more than one such as
      // "zh_Hant_TW", yields null.
      int delimiterIndex = s.indexOf('_');
      if(delimiterIndex == -1){
        return null;
      }
      /*
       * make sure there is only one '_' in the locale name
       * otherwise return null
       */
      else if(delimiterIndex != s.lastIndexOf('_')){
        return null;
      }
      else{
        String language = s.substring(0, delimiterIndex);
        return language;
      }
    }
    catch(Exception e){
      return null;
    }
  } 
  
  /**
   * Method to get locale specific template.
   * @param mail_template mail template
   * @return locale specific already existing template
   */
  protected static String getLocaleSpecificTemplate(String mail_template){
    // The session language takes precedence. The server locale is consulted only when no session
    // language can be read.
    String lang = getUserLocaleString();
    if(lang == null)
      lang = getServerLocaleString();
    if(lang == null)
      return null;
    
    // mail_template must be non-null and contain a dot. The split is at the first dot, so
    // "assign.html" with language "fr" becomes "assign_fr.html", and "a.b.html" becomes
    // "a_fr.b.html".
    int dot_loc = mail_template.indexOf(".");
    String name = mail_template.substring(0, dot_loc);
    String ext = mail_template.substring(dot_loc+1, mail_template.length());
    
    name = name + "_" + lang;
    name = name + ".";
    name = name + ext;
    File f = null;
    String createFileName = LegacyFileUtils.adjustFileName(name, true, false, false);
    
    f = new File(createFileName);
    // Existence is checked on the adjusted path, but the unadjusted name is returned, and
    // formEmailMessage adjusts it again. There is no fallback to the template without a language
    // suffix, so a missing localized file means no mail is sent.
    if(f.exists() == true)
      return name;  
    
    return null;
  }
 
  
  /**
   * Method to set email variables from leads.
   * @throws ICCException
   */
  protected static void setMailVariablesFromLeads() throws ICCException {
    // A null lead key throws here, before any mail is attempted.
    email_LeadKey = notificationBean.getLeadKey().toString();
    
    // Free-text fields are HTML-encoded because the mail is sent as text/html. A null result
    // becomes the empty string so the token is still removed.
    email_LeadName = EncodeUtility.encodeHTML(notificationBean.getLeadName(), false);
    if(email_LeadName == null)
      email_LeadName = FIELD_DATA_NOT_FOUND;
    
    email_LeadPriority = notificationBean.getLeadPriority();
    if(email_LeadPriority == null)
      email_LeadPriority = FIELD_DATA_NOT_FOUND;
    
    email_ContactName = EncodeUtility.encodeHTML(notificationBean.getContactName(), false);
    if(email_ContactName == null)
      email_ContactName = FIELD_DATA_NOT_FOUND;
    
    email_CompanyName = EncodeUtility.encodeHTML(notificationBean.getCompanyName(), false);
    if(email_CompanyName == null)
      email_CompanyName = FIELD_DATA_NOT_FOUND;
    
    email_PartnerName = EncodeUtility.encodeHTML(notificationBean.getPartnerName(), false);
    if(email_PartnerName == null)
      email_PartnerName = FIELD_DATA_NOT_FOUND;    
    
    email_UserName = EncodeUtility.encodeHTML(notificationBean.getLeadUserFirstName() + " " + notificationBean.getLeadUserLastName(), false);
    if(email_UserName == null)
      email_UserName = FIELD_DATA_NOT_FOUND;
    
    email_UserEmail = notificationBean.getLeadUserEmail();
    if(email_UserEmail == null)
      email_UserEmail = FIELD_DATA_NOT_FOUND;
    
    // The status is set only for closure types 6 (win) and 7 (loss); for all others the token
    // becomes empty.
    email_Status = FIELD_DATA_NOT_FOUND;
    if(6 == notificationBean.getNotificationType())
      email_Status = bundle.getString("CMGT_LEAD_STATUS_WIN");
    else if(7 == notificationBean.getNotificationType())
      email_Status = bundle.getString("CMGT_LEAD_STATUS_LOSS");
    
    email_Notes = EncodeUtility.encodeHTML(notificationBean.getNotificationText(), false);
    if(email_Notes == null)
      email_Notes = FIELD_DATA_NOT_FOUND;
    
  }
  
  /**
   * Method to get enterprise partner name.
   * @return enterprise partner name
   * @throws ICCException
   */
  protected static String getEnterpriseName() throws ICCException {
    // Before getEnterpriseProfile has run, or when it finds no partner, the enterprise tokens
    // become empty.
    if(enterprisePartner == null) return FIELD_DATA_NOT_FOUND;
    return enterprisePartner.getPartnerName();
  }
  
  /**
   * Method to get enterprise partner email.
   * @return enterprise partner email
   * @throws ICCException
   */
  protected static String getEnterpriseEmail() throws ICCException {
    if(enterprisePartner == null) return FIELD_DATA_NOT_FOUND;
    return enterprisePartner.getEmailAddress();
  }
  
  /**
   * Method to get enterprise partner URL.
   * @return enterprise partner URL
   * @throws ICCException
   */
  protected static String getEnterpriseURL() throws ICCException {
    if(enterprisePartner == null) return FIELD_DATA_NOT_FOUND;
    return  "http://"+enterprisePartner.getURL();
  }
  
  /**
   * Method to get enterprise partner phone number.
   * @param type enterprise partner phone type
   * @return enterprise partner phone number
   * @throws ICCException
   */
  protected static String getEnterprisePhone(String type) throws ICCException {
    if(enterprisePartner == null) return FIELD_DATA_NOT_FOUND;
    int phoneCode = AppsLookupHelper.getCodeForPhone(type);
    // iPartnerHelper is set only by getEnterpriseProfile. The type name is mapped to a lookup code
    // first, so it must be one that AppsLookupHelper knows, such as "Business" or "Fax".
    return (iPartnerHelper.getPhoneGivenType(phoneCode)).getPhoneNumber();
  }
  
  /**
   * Method to get enterprise partner profile.
   * @throws ICCException
   */
  protected static void getEnterpriseProfile() throws ICCException {
    iPartnerMgrAPI =  (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
    iPartnerHelper = iPartnerMgrAPI.getEnterprisePartnerHelper();
    enterprisePartner = iPartnerHelper.getDataBean(); 
  }
  
  /**
   * Method to get lead details display page.
   * @return lead details display page
   * @throws ICCException
   */
  private static String getLeadDetailDisplayPage() throws ICCException {
    String leadPage = null;
    try{
      // The direct flag wins over the enterprise flag. With neither flag set, or a null bean, the
      // partner workspace link is used.
      if(notificationBean != null && notificationBean.getIsDirect() == true)
        leadPage = SelnoliaAppEnv.constructAppURL("direct", "WorkspaceDataDisplay", "_Tab=Leads");
      else if(notificationBean != null && notificationBean.getIsEnterprise() == true)
        leadPage = SelnoliaAppEnv.constructAppURL("enterpriseMgr", "WorkspaceDataDisplay", "_Tab=Leads");
      else
        leadPage = SelnoliaAppEnv.constructAppURL("partnerMkt", "WorkspaceDataDisplay", "_Tab=Leads");
      
      return leadPage;
    }
    catch(Exception e){
      // Any failure building the URL is rethrown as ICCException, which doMail catches and logs,
      // so no mail is sent.
      throw new ICCException(e);
    }
  }
  
  /**
   * Method to get lead header display page.
   * @return lead header display page
   * @throws ICCException
   */
  private static String getLeadHeaderDisplayPage() throws ICCException {
    String leadPage = null;
    try{
      leadPage = SelnoliaAppEnv.constructAppURL("enterpriseMgr", "LeadList");
      return leadPage;
    }
    catch(Exception e){
      throw new ICCException(e);
    }
  }
  
  /**
   * Given a line with tokens of the form *SOMETHING*, picks up each token, figures out if it is an expected token,
   * gets the replacement value of SOMETHING and replaces the token. Repeats until no token is left and returns the filtered string.
   * @param s line in the template file
   * @return filtered line
   * @throws ICCException
   */
  protected static String processLine(String s) throws ICCException {
    String ret = s;
    int i=0;
    // After each replacement the loop scans only the text following that token, so substituted
    // values are never scanned again, and it stops when getToken finds no "*...*" pair. An empty
    // token from "**" ends processing at once, leaving any later tokens in that line untouched.
    String done = "";
    while(true) {
        String token = getToken(s);
        if(token == null || token.length() < 1) {
                return done + s;
        }
        // *** "token" is the token name found between the asterisks of *TOK*
        int end = s.indexOf("*") + token.length() + 2;
        done = done + processLine_Repeat(s.substring(0, end), token);
        s = s.substring(end);
    }  // end to token replacement
  }    
  
  
  /**
   * Replaces the first occurrence of the given token in the line with its value.
   * @param s line
   * @param token token
   * @return line with the token replaced
   * @throws ICCException
   */
  protected static String processLine_Repeat(String s, String token) throws ICCException {
    String ret = s;

    if(token.equalsIgnoreCase("MANUFACTURER_NAME")) {
          String name = getEnterpriseName();
          ret = replaceInstancesInString(s, token, name);
    } else if(token.equalsIgnoreCase("MANUFACTURER_EMAIL")) {
            String val = getEnterpriseEmail();
            ret = replaceInstancesInString(s, token, val);
    } else if(token.equalsIgnoreCase("MANUFACTURER_WEB")) {
            String val = getEnterpriseURL();
            ret = replaceInstancesInString(s, token, val);
    } else if(token.equalsIgnoreCase("MANUFACTURER_PHONE")) {
            String val = getEnterprisePhone("Business");
            ret = replaceInstancesInString(s, token, val);
    } else if(token.equalsIgnoreCase("MANUFACTURER_FAX")) {
            String val = getEnterprisePhone("Fax");
            ret = replaceInstancesInString(s, token, val);
    } else if(token.equalsIgnoreCase("LEAD_DETAIL_WORKSPACE")) {
            String val = getLeadDetailDisplayPage();
            ret = replaceInstancesInString(s, token, val);
    } else if(token.equalsIgnoreCase("LEAD_HEADER_WORKSPACE")) {
            String val = getLeadHeaderDisplayPage();
            ret = replaceInstancesInString(s, token, val);
    } else if(token.equalsIgnoreCase("LEAD_ID")){
            ret = replaceInstancesInString(s, token, email_LeadKey);
    } else if(token.equalsIgnoreCase("LEAD_NAME")){
            ret = replaceInstancesInString(s, token, email_LeadName);
    } else if(token.equalsIgnoreCase("CONTACT_NAME")){
            ret = replaceInstancesInString(s, token, email_ContactName);
    } else if(token.equalsIgnoreCase("COMPANY")){
            ret = replaceInstancesInString(s, token, email_CompanyName);
    } else if(token.equalsIgnoreCase("LEAD_PRIORITY")){
            ret = replaceInstancesInString(s, token, email_LeadPriority);
    } else if(token.equalsIgnoreCase("Partner_Name")){
            ret = replaceInstancesInString(s, token, email_PartnerName);
    } else if(token.equalsIgnoreCase("USER_NAME")){
            ret = replaceInstancesInString(s, token, email_UserName);
    } else if(token.equalsIgnoreCase("USER_EMAIL")){
            ret = replaceInstancesInString(s, token, email_UserEmail);
    } else if(token.equalsIgnoreCase("LEAD_STATUS")){
            ret = replaceInstancesInString(s, token, email_Status);
    } else if(token.equalsIgnoreCase("LEAD_NOTE")){
            ret = replaceInstancesInString(s, token, email_Notes);
    } else{
            // *** Don't put the real token name back in the line (because obviously the user did not specify this token).
            // *** Instead an Unknown token string is put back.
            ret = replaceInstancesInString(s, token, "UnknownToken");
    }

    return ret;
  }
  
  
  /**
   * Given a string such as "the quick brown *FOX* jumps through *HOOP* easily"
   * and the token name FOX, searches for *FOX* and replaces it with the new value provided in pattern2.
   * @param str string
   * @param pattern1 token name
   * @param pattern2 value
   * @return string with token replaced
   * @throws ICCException
   */
  protected static String replaceInstancesInString(String str, String pattern1, String pattern2) throws ICCException {
    // Null or empty values become the empty string, so the token is blanked rather than left in
    // place.
    if(pattern2 == null || pattern2.length() < 1) {
      pattern2 = FIELD_DATA_NOT_FOUND; 
    }
    StringBuffer strBuf = new StringBuffer();
    strBuf.append("*");
    strBuf.append(pattern1);
    strBuf.append("*");
    String replaceString = strBuf.toString();
    
    return replaceInstancesInStringWithDollars(str, replaceString, pattern2);        
  }
  
  /**
   * Replaces the first occurrence of pattern1 in str with a blank followed by pattern2.
   * @param str string
   * @param pattern1 text to replace
   * @param pattern2 value
   * @return string with the first occurrence replaced
   * @throws ICCException
   */
  protected static String replaceInstancesInStringWithDollars(String str, String pattern1, String pattern2) throws ICCException {
    if(pattern2 == null || pattern2.length() < 1) {
      pattern2 = FIELD_DATA_NOT_FOUND; 
    }

    // A null or empty line yields the empty string. A null or empty search text returns the line
    // unchanged.
    if(str == null) {
      return FIELD_DATA_NOT_FOUND;
    }

    // *** If pattern1 is null there is nothing to search for
    // *** so just return
    if(pattern1 == null) {
      return str;
    }

    // *** If s is an empty string nothing can be done because there is nothing to process
    // *** so just return FIELD_DATA_NOT_FOUND
    if(str.length() < 1) {
      return FIELD_DATA_NOT_FOUND;
    }

    if(pattern1.length() < 1) {
      return str;
    }
      
    int e = str.indexOf(pattern1);

    if(e == -1) {
                return str;
    } 

    String first_part = FIELD_DATA_NOT_FOUND;
    if(e != 0) {
            first_part = str.substring(0, e);
    }

    String second_part = str.substring(e+pattern1.length());

    // The value is always preceded by one blank. For example, "Dear *USER_NAME*," with "Ann Lee"
    // gives "Dear  Ann Lee,", and an empty value leaves a single blank where the token was. Only
    // the first occurrence is replaced; processLine loops to catch repeats.
    StringBuffer sbuf = new StringBuffer();
    sbuf.append(first_part);
    sbuf.append(" ");
    sbuf.append(pattern2);
    sbuf.append(second_part);
    return sbuf.toString();
  }
  
  
  /**
   * Method to format email message.
   * @param msg email message
   * @return formatted email message
   * @throws ICCException
   */
  protected static String formatMessage(String msg) throws ICCException {
    String message = null;
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    OutputStreamWriter out = null;

    PrintWriter pw  = null;

    String enc = LegacyPreferences.getProperty("I18N.General.charEncoding");
    try {
      // Writing through the configured charset and decoding again means characters that charset
      // cannot encode come out as its replacement character. println also appends the platform
      // line separator.
      out = new OutputStreamWriter(stream,enc);
    }catch(UnsupportedEncodingException e) {
      throw new ICCException(bundle.getString("CMGT_E_UNSUPPORTED_ENCODING"));
    }
    pw  = new PrintWriter(out);
    pw.println(msg);
    pw.flush();

    try {
      message = stream.toString(enc);
    }catch(UnsupportedEncodingException e) {
      throw new ICCException(bundle.getString("CMGT_E_UNSUPPORTED_ENCODING"));
    }
    return message;
  }
  
  /**
   * Method to send email through SMTP.
   * @param email_sender sender email
   * @param email_recipient recipient email
   * @param cc carbon copy email
   * @param subj email subject
   * @param message email message
   * @throws ICCException
   */
  protected static void SMTPSend(String email_sender, String email_recipient, String cc, String subj, String message) throws ICCException {
    SendSMTP smtp = new SendSMTP(LegacyPreferences.getString("C3_Commerce_Manager.SMTP.SMTPHost"));
    // The body is sent as HTML, which is why field values are HTML-encoded before substitution. cc
    // is always null when called from doMail.
    smtp.send(email_sender, email_recipient, cc, subj, message,"text/html");
  }
  
  /**
   * Given a string of the form:
   *   "so and  so is the  average joe *TOK* ...."
   * this function returns TOK
   * @param line string
   * @return token
   * @throws ICCException
   */
  protected static String getToken(String line) throws ICCException {
    int startIndex = line.indexOf("*");
    if (startIndex == -1) {
      return null;
    }

    String second_part = line.substring(startIndex + 1, line.length());
    if (second_part == null || second_part.length() < 1) {
      return null;
    }

    int endIndex = second_part.indexOf("*");
    if (endIndex == -1) {
      return null;
    }

    // For "a *TOK* b", startIndex is 2 and endIndex is 3 within "TOK* b", so this takes characters
    // 3 to 5, which is "TOK". A line with a single "*", or ending in "*", yields null.
    return line.substring(startIndex + 1, startIndex + endIndex + 1);
  }
  
  /**
   * This function is responsible for overall co-ordination of the notification to the e-mail recipient.
   * Specifically the main function has to do the following -
   * (1)A preformatted text file that provides the layout of the e-mail, name of the file provided in a preference
   * (2)Find who is the sender and who is the receipient of the e-mail
   * (3)Convert the text message into a fully formatted e-mail message message and send it to the appropriate recipient
   * @param inBean lead notification bean
   * @param tfile preference key of the email template
   * @param subj subject
   * @throws ICCException
   */
  public static synchronized void notifyByEmail(LeadNotificationBean inBean, String tfile, String subj) throws ICCException {

    String sender_email = null;
    String recipient_email = null;
    
    // Assign (1) and retract (3) mails go to the lead's user. All other types go to the fixed
    // recipient from preferences. The sender always comes from preferences.
    if(inBean.getNotificationType() == 1 || 
       inBean.getNotificationType() == 3){
      sender_email = LegacyPreferences.getString("C3_LeadMgmt.LeadMgmtEmailSender");
      recipient_email = inBean.getLeadUserEmail();
    }
    else{
      sender_email = LegacyPreferences.getString("C3_LeadMgmt.LeadMgmtEmailSender");
      recipient_email = LegacyPreferences.getString("C3_LeadMgmt.LeadMgmtEmailRecipient");
    }
    
    log.debug("######## sender_email: $"+ sender_email+ "$  recipient_email: $" +recipient_email+"$");
    log.debug("######## subject: $" +subj+"$");

    // This must run before doMail, because processLine_Repeat reads the email_* fields this sets
    // rather than the bean passed in.
    setMailVariablesFromLeads();
    printEmailVariables();
    doMail(sender_email, recipient_email, tfile, subj);
  }
  
  /**
   * Method to do mailing.
   * @param sender_email sender email
   * @param recipient_email recipient email
   * @param tfile preference key of the email template
   * @param subj email subject
   * @throws ICCException
   */
  protected static void doMail(String sender_email, String recipient_email, String tfile, String subj) throws ICCException {
    // Each early return here drops the mail with only a debug message, and nothing is reported to
    // the caller.
    if(tfile == null) {
      log.debug("Email Error: Email template not found : " +subj);
      return;
    }
    SelnoliaI18N.getBundle("com.selnolia.reference.apps.common.blc.BLCResourceBundle");
    String s = null;

    s = LegacyPreferences.getString("C3_Commerce_Manager.SMTP.SMTPHost");
    if(s == null) {
      log.debug("Email Error: Email server unavailable");
      return;
    }

    String cc = null;
    String message;

    String mail_template = LegacyPreferences.getString(tfile);
    // This call is outside the try below, so its failures propagate to the send helper's catch.
    String locale_mail_template = getLocaleSpecificTemplate(mail_template);
    if(locale_mail_template == null){
      log.debug("Email Error: Unable to locate the email template - "+tfile);
      return;
    }
    try{
      // This must come before formEmailMessage, because the MANUFACTURER_* tokens read
      // enterprisePartner and iPartnerHelper, which are set only here.
      getEnterpriseProfile();
      String msg = formEmailMessage(locale_mail_template);
      message = formatMessage(msg);
      // If either address is null, the mail is silently skipped after the message has already been
      // built.
      if(sender_email != null && recipient_email != null)
        SMTPSend(sender_email, recipient_email, cc, subj, message);
    }
    catch(Exception e){
      log.error("Exception = " +e.getMessage());
    }
  }
  
  /**
   * Method to form email message
   * @param rawPOFileName email template name
   * @return email message
   * @throws ICCException
   */
  protected static String formEmailMessage(String rawPOFileName) throws ICCException {
    StringBuffer strBuf = new StringBuffer();
    BufferedReader in = null;
    try{
      String createFileName = LegacyFileUtils.adjustFileName(rawPOFileName, true, false, false);
      in = new BufferedReader(new FileReader(createFileName));
      String s=null;
      // Lines are filled one at a time, so a token split across two lines is never replaced. Every
      // line is rejoined with "\n" whatever its original ending.
      while((s = in.readLine()) != null) {
        String s1 = processLine(s);
        strBuf.append(s1);
        strBuf.append("\n");
      }
      in.close();
    }
    catch(Exception e){
     // On a read failure the message is not returned, so nothing is sent.
     log.debug("Unable to form email message - "+e);
     throw new ICCException(e);
    }
    finally{
      if(in != null){
        try{ in.close(); } catch(Exception ce){ }
      }
    }
    
    return strBuf.toString();
  }
  
  /**
   * Method to print email variables.
   */
  private static void printEmailVariables(){
    log.debug("##############" +
                      "email_LeadKey: $" + email_LeadKey + "$ " +
                      "email_LeadName: $" + email_LeadName + "$ " +
                      "email_LeadPriority: $" + email_LeadPriority + "$ " +
                      "email_ContactFirstName: $" + email_ContactFirstName + "$ " +
                      "email_ContactLastName: $" + email_ContactLastName + "$ " +
                      "email_ContactName: $" + email_ContactName + "$ " +
                      "email_CompanyName: $" + email_CompanyName + "$");
  }
  
}
