package com.selnolia.api.apps.profileMgr.userMgr;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.authentication.IAuthenticationUser;
import com.selnolia.bean.simple.IRdAddress;
import com.selnolia.bean.simple.IRdUserContact;
import java.util.Vector;

/**
 * Read access to a user contact (a user and its contact data) of the user manager.
 */
public interface IRdUserContactHelper {

  /** User status codes (lookup UserStatus); partner statuses use the same values. */
  public static final Long USER_STATUS_OPEN = new Long(10);
  public static final Long USER_STATUS_ON_HOLD = new Long(20);
  public static final Long USER_STATUS_ON_CREDIT_HOLD = new Long(30);
  public static final Long USER_STATUS_CLOSED = new Long(40);

  public IAuthenticationUser getAuthenticationUser();

  public IRdUserContact getDataBean();

  public Long getEditorKey();

  public Long getGroupKey();

  public Vector getAddressBookAddresses(int addressType, boolean suppressRUPAddresses) throws ProfileMgrException;

  public IRdAddress getDefaultAddressBookAddress(int addressType, boolean ignoreRUPAddresses) throws ProfileMgrException;

  public boolean isNew();

  public boolean isRemoteUpdate();

  public String getReasonForStatusChange();
}
