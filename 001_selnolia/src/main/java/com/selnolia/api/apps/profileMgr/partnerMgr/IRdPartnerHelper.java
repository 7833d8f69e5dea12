package com.selnolia.api.apps.profileMgr.partnerMgr;

import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.UserType;
import com.selnolia.api.exception.ICCException;
import com.selnolia.bean.simple.AddressBean;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.bean.simple.IRdPhone;
import com.selnolia.dcm.authentication.User;

import java.util.List;
import java.util.Set;

/**
 * Read access to a partner (organization) of the partner manager: its data bean and what follows
 * from its type (implemented by com.selnolia.apps.profileMgr.partnerMgr.bizAPI.PartnerHelper).
 */
public interface IRdPartnerHelper {

  /** Partner status codes (lookup PartnerStatus). */
  public static final Long PARTNER_STATUS_OPEN = new Long(10);
  public static final Long PARTNER_STATUS_ON_HOLD = new Long(20);
  public static final Long PARTNER_STATUS_ON_CREDIT_HOLD = new Long(30);
  public static final Long PARTNER_STATUS_CLOSED = new Long(40);

  public IRdPartner getDataBean();

  /**
   * Whether the partner is the root of the enterprise (the program owner).
   */
  public boolean isEnterprisePartner() throws ProfileMgrException;

  /**
   * Whether the partner holds the registered users of a storefront.
   */
  public boolean isRegisteredUserPartner();

  /**
   * Whether the partner holds the anonymous users of a storefront.
   */
  public boolean isAnonymousUserPartner();

  /**
   * The payment types the partner accepts (LookupResults of lookup PaymentType).
   */
  public List getAvailablePaymentTypes() throws ProfileMgrException;

  /**
   * The credit cards the partner accepts (LookupResults of lookup CreditCardType).
   */
  public List getAvailableCreditCards() throws ProfileMgrException;

  /**
   * The shipping methods the partner offers (LookupResults of lookup ShippingMethod).
   */
  public List getAvailableShippingMethods() throws ProfileMgrException;

  /**
   * The phone of the type (lookup PhoneType), null if the partner has none.
   */
  public IRdPhone getPhoneGivenType(int phoneType);

  /**
   * The number of the phone of the type, "" if the partner has none.
   */
  public String getPhoneNumberGivenType(int phoneType);

  /**
   * The address of the type (lookup AddressType): the one flagged default, else the first;
   * approximate accepts any address when the partner has none of the type.
   */
  public AddressBean getDefaultAddress(int addressType, boolean approximate);

  public String getReasonForStatusChange();

  public String getReasonForCreditLimitChange();

  /**
   * The name of the user type of the partner's users (by the partner's type: enterprise,
   * storefront, anonymous or registered users, customer).
   */
  public String getUserTypeName() throws ProfileMgrException;

  public UserType getUserType() throws ProfileMgrException;

  /**
   * The roles of the partner's users: 1 the mandatory ones, 2 all allowed ones.
   */
  public Set getUserRoles(int userRoleType) throws ProfileMgrException;

  /**
   * The entitlement domain of the partner's users.
   */
  public Domain getDomain() throws ProfileMgrException;

  /**
   * The entitlement domain of users of the named user type of this partner.
   */
  public Domain getDomain(String userTypeName) throws ProfileMgrException;

  /**
   * Whether the user may change the partner.
   */
  public boolean isWriteable(User user) throws ICCException;
}
