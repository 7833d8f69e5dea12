package com.selnolia.reference.apps.savedList;

import com.selnolia.api.apps.appUtils.flowContext.IFlowContext;
import com.selnolia.api.apps.appUtils.flowContext.IFlowManager;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.commerce.InquiryListAPIException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.dcm.authentication.User;

import java.util.MissingResourceException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers of the saved-list (cart, wishlist, template) pages.
 */
public class SavedListUtils {

  private static final Logger log = LogManager.getLogger(SavedListUtils.class);

  /** Error code of an enterprise user with no user to act for. */
  public static final String INVALID_TARGET_USER = "CMGT_E_INVALID_TARGET_USER";

  private SavedListUtils() {
  }

  /** True for null and for a string of blanks. */
  public static boolean checkForNullOrEmpty(String s) {
    return s == null || s.trim().length() == 0;
  }

  /**
   * The user an enterprise user acts for: the effective user of the current flow when it is
   * another user, else the storefront's default target user.
   *
   * @throws InquiryListAPIException with error code CMGT_E_INVALID_TARGET_USER when there is none
   */
  public static Long getEffectiveUser() throws InquiryListAPIException {
    Long key = null;
    try {
      IFlowManager flowMgr = (IFlowManager) OMWrapper.getObject(IFlowManager.class);
      IFlowContext flow = flowMgr.getCurrentFlow();
      User effective = flow == null ? null : flow.getEffectiveUser();
      User current = flow == null ? null : flow.getCurrentUser();
      if (effective != null && (current == null || !effective.getUserKey().equals(current.getUserKey()))) {
        key = effective.getUserKey();
      }
    } catch (Exception e) {
      log.debug("No flow to read the effective user from: " + e.getMessage());
    }
    if (key == null) {
      try {
        key = CommerceUtils.getDefaultTargetUserKey();
      } catch (Exception e) {
        log.debug("No default target user: " + e.getMessage());
      }
    }
    if (key == null) {
      String message = INVALID_TARGET_USER;
      try {
        message = SelnoliaI18N.getBundle("com.selnolia.reference.apps.commerce.CommerceResourceBundle")
            .getString(INVALID_TARGET_USER);
      } catch (MissingResourceException e) {
        // keep the code as the message
      }
      InquiryListAPIException ex = new InquiryListAPIException(message);
      ex.setError(INVALID_TARGET_USER);
      throw ex;
    }
    return key;
  }
}
