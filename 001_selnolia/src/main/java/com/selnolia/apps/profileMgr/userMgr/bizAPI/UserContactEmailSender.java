/*
 * Sends a user an email built from a per-language template file, with either a forgot-password
 * subject or a welcome subject. notifyByEmail loads the current storefront's partner into
 * partnerBean, checks the SMTP host, picks the subject, finds the locale-specific template through
 * getLocaleSpecificTemplate and then calls formEmailMessage. formEmailMessage reads the template
 * line by line, and processLine replaces each *TOKEN* with user or partner data using getToken,
 * processLine_Repeat and the replace helpers. The partner and phone tokens read partnerBean, so
 * notifyByEmail must load it before those tokens are resolved.
 */
package com.selnolia.apps.profileMgr.userMgr.bizAPI;

import com.selnolia.api.apps.appUtils.FormattingUtils;
import com.selnolia.api.apps.appUtils.LocaleNameHelper;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.email.SendSMTP;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.bean.simple.PhoneBean;
import com.selnolia.bean.simple.UserContactBean;
import com.selnolia.dcm.core.LegacyFileUtils;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.MessageFormat;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;

/**
 *  This is the UserContactEmailSender
 *
 */
public class UserContactEmailSender {
    private static final org.apache.logging.log4j.Logger log = LogManager.getLogger(UserContactEmailSender.class);
    /**
     * The user whose address, login and names fill the message; the constructor sets it once.
     */
    private UserContactBean userContactBean = null;
    /**
     * Partner data for the current storefront; it stays null until notifyByEmail loads it.
     */
    private IRdPartner partnerBean = null;

    private static String DEFAULT_HOSTED_PARTNER = "Hosting.DefaultHostedPartner";
    private static String URL_STRING = "URL";

    /**
     * Token names that processLine_Repeat matches without regard to case.
     */
    private static String USER_NAME = "USER_NAME";
    private static String FIRST_NAME = "FIRST_NAME";
    private static String LAST_NAME = "LAST_NAME";

   
    @SuppressWarnings("unused")
	private static int DEFAULT_MANUFACTURER_ADMINISTRATOR_KEY = 1;

    /**
     * Type codes that getPartnerPhone compares with each PhoneBean's type code to pick the number
     * for the MANUFACTURER_PHONE and MANUFACTURER_FAX tokens.
     */
    private static int PHONE_TYPE_BUSINESS = 10;
    private static int PHONE_TYPE_FAX = 20;
   /**
    * Create a new instance of UserContactEmailSender.
    */
    public UserContactEmailSender(UserContactBean ucb) {
    	this.userContactBean = ucb;
    }

    /**
     * Any exception while reading the user's locale yields null, which makes
     * getLocaleSpecificTemplate fall back to the server locale.
     */
    private String getUserLocaleString(){
    	String userLocale = null;
        try { 
          userLocale = userContactBean.getLocaleName();
        } catch (Exception e) { return null;}
        return userLocale;
   }

    /**
     * Returns null on any exception; if the user locale is also null, no template is chosen.
     */
    private String getServerLocaleString(){
        String serverLocale = null;
        try {
            serverLocale = LocaleNameHelper.getServerLocaleName();
        } catch (Exception e) { return null;}
        return serverLocale;
    }

    private String getLocaleSpecificTemplate(String mail_template){
    	String lang = getUserLocaleString();
        if (lang == null) lang = getServerLocaleString(); 
    	if (lang == null) return null;

        // Only a locale with exactly one underscore, such as en_US, is accepted; en, or a name
        // with two underscores, gives null and no email is sent.
        int delimiterIndex = lang.indexOf('_');
        if ((delimiterIndex == -1) || (delimiterIndex != lang.lastIndexOf('_'))) {
            // Wrong parameter passed
            return null;
        }
        String lang1 = lang.substring (0, delimiterIndex);
        
        if(lang1 == null) return null;
    	// The name is split at its first dot, so Welcome.txt with en_US becomes Welcome_en.txt and
    	// a.b.txt becomes a_en.b.txt; a name without a dot makes substring throw, which
    	// notifyByEmail turns into a ProfileMgrException.
    	int dot_loc = mail_template.indexOf(".");
        String name = mail_template.substring(0,dot_loc);
        String ext = mail_template.substring (dot_loc+1, 
                     mail_template.length());
        name = name + "_" + lang1;
        name = name + ".";
        name = name + ext;
        // Existence is tested on the adjusted path, but the unadjusted name is returned because
        // formEmailMessage adjusts it again.
        String createFileName = LegacyFileUtils.adjustFileName(name, true, false, false);
        File f = new File (createFileName);
        if ( f.exists() ) return name;
        else              return null;
    }

    /**
    * This method composes an email message suitable for forgot password message and
    * then sends it out to the user's email address for their login.
    */
    public void notifyByEmail(String templateFile) throws ProfileMgrException {
		// Any exception other than ProfileMgrException in the body below is logged and rethrown as
		// a ProfileMgrException carrying the CMGT_UNABLE_TO_SEND_EMAIL text from this bundle.
		ResourceBundle rb = SelnoliaI18N.getBundle ("com.selnolia.apps.profileMgr.userMgr.UserMgrResourceBundle");

        try{
     
            Long partnerKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
            IPartnerMgrAPI iPartnerMgrAPI = (IPartnerMgrAPI)OMWrapper.getObjectByName("com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI");
            IAccPartnerHelper partnerHelper = iPartnerMgrAPI.getPartnerHelper(partnerKey,false);
            // partnerBean is set here. The MANUFACTURER_EMAIL, MANUFACTURER_WEB and
            // phone tokens read it, so formEmailMessage depends on this step having run first.
            partnerBean = partnerHelper.getDataBean();
    
    
            String emailAddress = this.userContactBean.getEmailAddress();
            log.debug("Sending email to " + emailAddress);
    
    
    
            // get a instance of the email progrram
            String  emailServer = LegacyPreferences.getString("C3_Commerce_Manager.SMTP.SMTPHost");
            // A missing SMTP host fails with an exception before the template is looked up, unlike
            // a missing template, which only logs and returns.
            if(emailServer == null)
            {
                log.debug("EMAIL Server is null");
                throw new ProfileMgrException(rb.getString ("CMGT_UNABLE_TO_SEND_EMAIL"));
            }
            SendSMTP smtp = new SendSMTP(emailServer);
    
            // form the message
            String msg = "";
            String emailSender = null;
            emailSender = LegacyPreferences.getString("C3_Commerce_Manager.General.EmailSenderName");
    
            String subj = "";
            // The subject depends only on the template name: any name containing ForgotPassword
            // gets the forgot-password subject formatted with the storefront partner's name, and
            // every other name gets the welcome subject.
            if ( templateFile.indexOf("ForgotPassword") > -1) {
                MessageFormat form = new MessageFormat (rb.getString("FORGOT_PASSWORD_SUBJECT"));
                Object[] formatObject = {StorefrontContext.getStorefrontContext().getCurrentStorefront().getPartner().getPartnerName()};
                subj = form.format (formatObject);
     
            } else {
                subj = rb.getString("WELCOME_MSG_SUBJECT");
            }
    
            String locale_mail_template = getLocaleSpecificTemplate(templateFile);
    
            // A missing template ends the call with no email and no exception, so callers cannot
            // tell it apart from a successful send.
            if (locale_mail_template == null){
                log.debug("Email Error: Unable to locate the email template - " + templateFile); 
                return;
            } 
    
            msg = formEmailMessage(locale_mail_template) ;
       
       
            // send the email
            if (emailSender !=null ) {
                smtp.send(emailSender, emailAddress, subj , msg);
            }
        }catch(ProfileMgrException e) {
            log.error(e.toString());
            throw e;
        }catch(Exception e) {
            log.error(e.toString(), e);
            throw new ProfileMgrException(rb.getString ("CMGT_UNABLE_TO_SEND_EMAIL"));
        }
     }
      
    
    /**
     * Each template line goes through processLine and is appended with a newline; an error while
     * reading or substituting is only logged at debug level, and the text built so far is
     * returned.
     */
    protected String formEmailMessage(String rawPOFileName) throws ICCException {
            String str = "";
            String createFileName = LegacyFileUtils.adjustFileName(rawPOFileName, true, false, false);
            try {
                BufferedReader in = new BufferedReader(new FileReader(createFileName));
                    String line = null;
                while ((line = in.readLine()) != null) {
                    String processedLine = processLine(line);
                    str += processedLine + "\n";
                }
                in.close();
            }
            catch (Exception e) {
                log.debug("Exception - " + e);
            }
            return str;
    }
    // Loops over the line so that repeated tokens are all replaced
    protected String processLine(String emailLineString) throws ICCException {
        String ret = emailLineString;
        // Each pass replaces only the first *TOKEN* left in the line and rescans from the start,
        // so the loop ends once no asterisk pair remains; unrecognised tokens become UnknownToken
        // so they disappear too. Because replaced values are rescanned, a value containing two
        // asterisks is itself treated as a token.
        while (true) {
            String token = getToken(emailLineString);
            if (token == null) return emailLineString;
            emailLineString = processLine_Repeat(emailLineString, token);
         } 
    }

    /**
     * Returns the text between the first two asterisks, or null when there are fewer than two; for
     * Hi *FIRST_NAME*! the asterisks sit at 3 and 14, so the result is substring(4, 14),
     * FIRST_NAME. Any asterisk pair counts, so 5 * 3 * 2 yields the token " 3 ".
     */
    protected String getToken(String line) throws ICCException {
        int startIndex = line.indexOf("*");
        if (startIndex == -1) return null;
        String second_part = line.substring(startIndex +1, line.length());
        if(second_part == null || second_part.length() < 1) return null;
        int endIndex = second_part.indexOf("*");
        if (endIndex == -1) return null;
        return line.substring(startIndex+1, startIndex + endIndex + 1);
    }
    protected String processLine_Repeat(String emailLineString, String token) throws ICCException {
        String ret = emailLineString;
        // The token text is passed on in its original spelling, so the replacement finds the
        // asterisk-wrapped form actually in the line even when its case differs from the constant.
        if(token.equalsIgnoreCase("MANUFACTURER_NAME")) {

            // get value of the token
            String defaultHostedPartner = null;

            // get the value 
            defaultHostedPartner = StorefrontContext.getStorefrontContext().getCurrentStorefront().getPartner().getPartnerName();
            // The partner name comes from the current storefront rather than from partnerBean.
            ret = replaceInstancesInString(emailLineString, token, defaultHostedPartner);
        }
        else if(token.equalsIgnoreCase("MANUFACTURER_EMAIL")) {
            // A null value, such as a partner without an email address, is replaced by an empty
            // string in replaceInstancesInStringWithDollars.
            String partnerEmailAddress = partnerBean.getEmailAddress();
            ret = replaceInstancesInString(emailLineString, token, partnerEmailAddress);
        
        }
        else if(token.equalsIgnoreCase("MANUFACTURER_WEB")) {
            String partnerURL = partnerBean.getURL();
            ret = replaceInstancesInString(emailLineString, token, partnerURL);
        }
        else if(token.equalsIgnoreCase("MANUFACTURER_PHONE")) {
            // getPartnerPhone returns null when no phone of that type exists, so the token becomes
            // empty.
            String partnerBusinessPhone = getPartnerPhone(PHONE_TYPE_BUSINESS);
            ret = replaceInstancesInString(emailLineString, token, partnerBusinessPhone);
        }
        else if(token.equalsIgnoreCase("MANUFACTURER_FAX")) {
            String partnerFax = getPartnerPhone(PHONE_TYPE_FAX);
            ret = replaceInstancesInString(emailLineString, token, partnerFax);
        }
        else if(token.equalsIgnoreCase(USER_NAME)) {
            String userLogin = userContactBean.getUserLogin();
            ret = replaceInstancesInString(emailLineString, token, userLogin);
        }
        else if(token.equalsIgnoreCase(FIRST_NAME)) {

            String firstName = userContactBean.getFirstName();
            ret = replaceInstancesInString(emailLineString, token, firstName);
        }
        else if(token.equalsIgnoreCase(LAST_NAME)) {

            String lastName = userContactBean.getLastName();
            ret = replaceInstancesInString(emailLineString, token, lastName);
            }
        else if(token.equalsIgnoreCase("TIMESTAMP")) {
            // TIMESTAMP is filled with the time the line is processed, formatted by
            // FormattingUtils.
            java.sql.Timestamp ts = new java.sql.Timestamp(System.currentTimeMillis()); 
            String updateTime =  FormattingUtils.formatDateTime(ts,0);
            ret = replaceInstancesInString(emailLineString, token, updateTime);
        }
        else {
            ret = replaceInstancesInString(emailLineString, token, "UnknownToken");
        }
        return ret;
    }


    /**
     * Scans the partner's phones in iterator order and returns the number of the first one whose
     * type code equals type; phones with no type code are skipped, and null is returned when none
     * match.
     */
    protected String getPartnerPhone(int type) {
        ListIterator phoneIterator = partnerBean.getPhoneIterator();
        PhoneBean phoneBean = null;
        PhoneBean candidate = null;
        Long typeCode = null;

        while(phoneIterator.hasNext()) {
			candidate = (PhoneBean)phoneIterator.next();
			typeCode = candidate.getPhoneTypeCode();
            if( typeCode == null) continue;
            int value = typeCode.intValue();
            if(value == type) {
                phoneBean = candidate;
                break;
            }
		}
        if(phoneBean == null) return null;
        String phoneNumber = phoneBean.getPhoneNumber();
        return phoneNumber;
    }   

    protected String replaceInstancesInString(String str, 
            String pattern1, String pattern2) throws ICCException { 

        // The token is wrapped in asterisks so only the marked form is replaced; FIRST_NAME
        // becomes *FIRST_NAME*.
        return replaceInstancesInStringWithDollars(str, "*" + pattern1 + "*", pattern2);
    }   

    /**
     * Replaces only the first occurrence of pattern1; for "Dear *FIRST_NAME*," with Ann the index
     * is 5, giving "Dear " + "Ann" + ",". The value is spliced in with substrings, not
     * String.replaceAll, so a dollar sign or backslash in it is inserted literally.
     */
    protected String replaceInstancesInStringWithDollars(String str,
            String pattern1, String pattern2) throws ICCException {

        // A null or empty replacement becomes the empty string, a null or empty text gives an
        // empty string, and a null or empty pattern leaves the text unchanged.
        if(pattern2 == null || pattern2.length() < 1) pattern2 = "";
        if(str == null)      return "";
        if(pattern1 == null) return str;
        if(str.length() < 1) return "";
        if(pattern1.length() < 1) return str;

        int index = str.indexOf(pattern1);
        // When the pattern is absent, control falls through and the text is returned unchanged.
        if( index == -1);
        else {
        String first_part = "";
        if( index != 0)
        first_part = str.substring(0,index);
        String second_part = str.substring(index + pattern1.length());
        return first_part + pattern2 + second_part;
        }
        return str;
    }
}
