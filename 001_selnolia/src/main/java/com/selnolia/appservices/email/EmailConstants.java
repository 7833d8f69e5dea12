package com.selnolia.appservices.email;

import com.selnolia.api.i18nbase.SelnoliaI18N;

import java.util.ResourceBundle;

/**
 * Names of the email data files (element and attribute names) and the preference naming the list
 * file:
 * <pre>
 * EmailList.xml: &lt;EmailList&gt;&lt;StorefrontEmails StorefrontKey="1"&gt;&lt;Emails&gt;Emails.xml&lt;/Emails&gt;...
 * Emails.xml:    &lt;Emails&gt;&lt;EmailEvent Name="event"&gt;&lt;EmailList&gt;&lt;Email&gt;&lt;From/&gt;&lt;To/&gt;&lt;Cc/&gt;&lt;Bcc/&gt;
 *                &lt;ContentType/&gt;&lt;Subject Bundle=".."&gt;key&lt;/Subject&gt;&lt;Body&gt;message type&lt;/Body&gt;
 *                &lt;AttachmentList&gt;&lt;Attachment Hint=".."/&gt;...
 * </pre>
 */
public class EmailConstants {

  /** Preference with the email list file (relative to the deployed directory or the class path);
   *  also the element naming a storefront's email file. */
  public static final String EMAILS = "Emails";

  public static final String STOREFRONT_EMAILS = "StorefrontEmails";
  public static final String STOREFRONT_KEY = "StorefrontKey";
  public static final String EMAIL_EVENT = "EmailEvent";
  public static final String NAME = "Name";
  public static final String EMAIL_LIST = "EmailList";
  public static final String EMAIL = "Email";
  public static final String FROM = "From";
  public static final String TO = "To";
  public static final String CC = "Cc";
  public static final String BCC = "Bcc";
  public static final String CONTENT_TYPE = "ContentType";
  public static final String SUBJECT = "Subject";
  public static final String BUNDLE = "Bundle";
  public static final String BODY = "Body";
  public static final String ATTACHMENT_LIST = "AttachmentList";
  public static final String ATTACHMENT = "Attachment";
  public static final String HINT = "Hint";

  /** Separator of the addresses of To, Cc and Bcc. */
  public static final String SEPARATOR = ",";

  /** Messages of the email data dictionary. */
  public static final String CMGT_E_SF_EMAIL_DATA_NOT_FOUND = "CMGT_E_SF_EMAIL_DATA_NOT_FOUND";
  public static final String CMGT_E_EVENT_EMAIL_DATA_NOT_FOUND = "CMGT_E_EVENT_EMAIL_DATA_NOT_FOUND";

  public static final ResourceBundle bundle =
      SelnoliaI18N.getBundle("com.selnolia.appservices.email.EmailResourceBundle");

  private EmailConstants() {
  }
}
