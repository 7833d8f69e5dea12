package com.selnolia.api.apps.hosting.emailNotification;

import com.selnolia.api.email.EmailException;
import com.selnolia.api.email.SendSMTP;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.apps.hosting.util.HostedEmailTemplateReader;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The order mails of a hosted storefront: the storefront administrator's address and the header
 * and footer texts of the customer and administrator mails. They come from the storefront's email
 * template (htdocs/emailNotification/EmailTemplate&lt;partnerKey&gt;.xml, else the shared
 * HostedEmailTemplate.xml): an EmailAddress element and the elements CustomerOrder,
 * CustomerUpdate, DistiOrder and DistiUpdate, each with a Header and a Footer. Without a template
 * the texts come from StorefrontOrderResourceBundle and the address from the preference
 * C3_Commerce_Manager.General.EmailSenderName.
 */
public class StoreFrontEmailNotificationAPI {

  private static final Logger log = LogManager.getLogger(StoreFrontEmailNotificationAPI.class);

  private static final String BUNDLE = "com.selnolia.reference.apps.hosting.orderMgmt.StorefrontOrderResourceBundle";
  private static final String HEADER = "Header";
  private static final String FOOTER = "Footer";

  private StoreFrontEmailNotificationAPI() {
  }

  /** The storefront administrator's address. */
  public static String getDistiAdminEmailAddress(Long storeKey) {
    HostedEmailTemplateReader reader = reader(storeKey);
    String address = reader == null ? null : reader.getEmail();
    if (address == null || address.trim().length() == 0) {
      address = LegacyPreferences.getString("C3_Commerce_Manager.General.EmailSenderName", null);
    }
    return address == null ? null : address.trim();
  }

  public static String getCustomerOrderEmailHeader(Long storeKey) {
    return text(storeKey, "CustomerOrder", HEADER);
  }

  public static String getCustomerOrderEmailFooter(Long storeKey) {
    return text(storeKey, "CustomerOrder", FOOTER);
  }

  public static String getCustomerUpdateEmailHeader(Long storeKey) {
    return text(storeKey, "CustomerUpdate", HEADER);
  }

  public static String getCustomerUpdateEmailFooter(Long storeKey) {
    return text(storeKey, "CustomerUpdate", FOOTER);
  }

  public static String getDistiOrderEmailHeader(Long storeKey) {
    return text(storeKey, "DistiOrder", HEADER);
  }

  public static String getDistiOrderEmailFooter(Long storeKey) {
    return text(storeKey, "DistiOrder", FOOTER);
  }

  public static String getDistiUpdateEmailHeader(Long storeKey) {
    return text(storeKey, "DistiUpdate", HEADER);
  }

  public static String getDistiUpdateEmailFooter(Long storeKey) {
    return text(storeKey, "DistiUpdate", FOOTER);
  }

  /**
   * Sends a plain-text mail through the SMTP host of the preference
   * C3_Commerce_Manager.SMTP.SMTPHost.
   */
  public static void sendMail(String from, String to, String cc, String subject, String message)
      throws ICCException {
    String host = LegacyPreferences.getString("C3_Commerce_Manager.SMTP.SMTPHost", null);
    try {
      new SendSMTP(host).send(from, to, cc, subject, message);
    } catch (EmailException e) {
      throw new ICCException(e);
    }
  }

  /** The template text, else the bundle's text under &lt;element&gt;&lt;part&gt;, else "". */
  protected static String text(Long storeKey, String element, String part) {
    HostedEmailTemplateReader reader = reader(storeKey);
    String s = reader == null ? null : reader.getString(element, part);
    if (s == null) {
      try {
        ResourceBundle rb = SelnoliaI18N.getBundle(BUNDLE);
        s = rb.getString("EMAIL_" + element + part);
      } catch (MissingResourceException e) {
        s = "";
      }
    }
    return HostedEmailTemplateReader.removeCRLFs(s);
  }

  protected static HostedEmailTemplateReader reader(Long storeKey) {
    try {
      return new HostedEmailTemplateReader(storeKey);
    } catch (ICCException e) {
      log.debug("No email template for storefront " + storeKey + ": " + e.getMessage());
      return null;
    } catch (RuntimeException e) {
      log.debug("No email template for storefront " + storeKey + ": " + e);
      return null;
    }
  }
}
