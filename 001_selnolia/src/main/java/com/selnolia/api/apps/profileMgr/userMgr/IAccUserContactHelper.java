/*
 * Extends the read-only contact helper with writes: department, phone and status-change reason,
 * new addresses and departments, dropping approver and proxy mappings, and a confirmation email.
 * getIAccDataBean exposes the writable bean, while getDataBean from the parent gives the read
 * view. Most methods throw ProfileMgrException; setReasonForStatusChange and setRemoteUpdate
 * declare none.
 */
package com.selnolia.api.apps.profileMgr.userMgr;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.authentication.IAuthenticationUser;
import com.selnolia.bean.simple.IAccUserContact;
import com.selnolia.bean.simple.IAccUserContactAddress;
import com.selnolia.bean.simple.UserContactAddressBean;
import com.selnolia.bean.simple.UserContactDepartmentBean;

/**
 * Read and write access to a user contact (implemented by
 * com.selnolia.apps.profileMgr.userMgr.bizAPI.UserContactHelper).
 */
public interface IAccUserContactHelper extends IRdUserContactHelper {

  public IAuthenticationUser refreshAuthenticationUser() throws ProfileMgrException;

  public IAccUserContact getIAccDataBean();

  public void setDepartmentName(String deptName) throws ProfileMgrException;

  public void setDepartmentDescription(String deptDesc) throws ProfileMgrException;

  /**
   * The int type selects which of the contact's phone numbers receives the value.
   */
  public void setPhoneNumberByType(String phoneNumber, int type) throws ProfileMgrException;

  public void sendConfirmationEmail(String rawRegFileName) throws ProfileMgrException;

  public UserContactDepartmentBean addNewInitializedUserContactDepartmentBean() throws ProfileMgrException;

  /**
   * This overload takes an address type and returns a UserContactAddressBean. The no-argument
   * overload returns an IAccUserContactAddress instead.
   */
  public UserContactAddressBean addNewInitializedUserContactAddressBean(int addressType) throws ProfileMgrException;

  public void unmapApprover() throws ProfileMgrException;

  public void unmapProxyForList() throws ProfileMgrException;

  public void setReasonForStatusChange(String reasonForStatusChange);

  public IAccUserContactAddress addNewInitializedUserContactAddressBean() throws ProfileMgrException;

  /**
   * The IAddressInfo fields, read by index, describe the address to find or add.
   */
  public IAccUserContactAddress getOrCreateIAccAddress(IAddressInfo addressInfo) throws ProfileMgrException;

  /**
   * Read back through isRemoteUpdate in the parent interface.
   */
  public void setRemoteUpdate(boolean bIsRemoteUpdate);
}
