package com.selnolia.api.apps.mktMgr.campaigns;

import com.selnolia.api.exception.ICCException;

/**
 * Makes mailing lists from uploaded files.
 */
public interface IMailingListMgr {

  /**
   * Makes a list of the valid members of the uploaded file (tab separated: email address,
   * company, title, first name, last name, job title, department, locale, phone; a header line).
   *
   * @param fileId the upload id of the file
   */
  public IMailListUploadResults uploadList(String fileId, String listName, String listDescription)
      throws ICCException;
}
