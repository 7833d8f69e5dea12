package com.selnolia.apps.mktMgr.campaigns.bizAPI;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.UploadedMailingListMemberBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;

/**
 * A member read from a line of an uploaded mailing list file: tab separated email address,
 * company, title, first name, last name, job title, department, locale and phone number. Only
 * the email address is required; it must be a valid address.
 */
public class UploadedMailingListMember {

  /** Error codes (keys of the campaign resource bundle). */
  public static final String EMAIL_ADDRESS_REQUIRED = "CMGT_E_EMAIL_ADDRESS_REQUIRED";
  public static final String INVALID_EMAIL_ADDRESS = "CMGT_E_INVALID_EMAIL_ADDRESS";

  private static final int FIELD_COUNT = 9;

  private final String[] fields = new String[FIELD_COUNT];

  private String errorCode = null;

  public UploadedMailingListMember(String line) {
    String[] values = line.split("\t", -1);
    for (int i = 0; i < FIELD_COUNT; i++) {
      String value = i < values.length ? values[i].trim() : "";
      fields[i] = value.length() == 0 ? null : value;
    }
    if (fields[0] == null) {
      errorCode = EMAIL_ADDRESS_REQUIRED;
    } else if (!new CampaignMgr().isValidEmailAddress(fields[0]) || fields[0].indexOf('@') < 0) {
      errorCode = INVALID_EMAIL_ADDRESS;
    }
  }

  public boolean isValid() {
    return errorCode == null;
  }

  /** Why the member is not valid; null when it is. */
  public String getErrorCode() {
    return errorCode;
  }

  /**
   * Stores the member in the mailing list.
   */
  public void saveMemberForMailingList(Long mailingListKey) throws ICCException {
    UploadedMailingListMemberBean bean =
        (UploadedMailingListMemberBean) OMWrapper.getObject(UploadedMailingListMemberBean.class);
    bean.setMailingListKey(mailingListKey);
    bean.setEmailAddress(fields[0]);
    bean.setCompany(fields[1]);
    bean.setMemberTitle(fields[2]);
    bean.setFirstName(fields[3]);
    bean.setLastName(fields[4]);
    bean.setJobTitle(fields[5]);
    bean.setDepartmentName(fields[6]);
    bean.setLocaleName(fields[7]);
    bean.setPhoneNumber(fields[8]);
    Long userKey = SelnoliaAppEnv.getCurrentSession().getUser().getUserKey();
    bean.setCreatedBy(userKey);
    bean.setUpdatedBy(userKey);
    bean.persist();
  }

  public String toString() {
    return "UploadedMailingListMember[" + fields[0] + ", " + fields[3] + " " + fields[4] + ", " + fields[1] + "]";
  }
}
