/*
 * Wraps one PartnerBean and adds what the bean itself lacks. It works out the kind of partner and
 * from that the user type, roles and domain in the entitlement repository. It finds phones and
 * default addresses and adds child beans (phones, addresses, contracts, services, skills and
 * others) with audit fields set. It keeps the payment-type, credit-card and shipping-method lists
 * free of duplicate codes and loads forecast entries from an uploaded file. It also holds the
 * stored status and credit limit with the reasons given for changing them; updatePersistedValues,
 * run on construction, refreshes this state.
 */
package com.selnolia.apps.profileMgr.partnerMgr.bizAPI;

import com.selnolia.api.apps.appUtils.FileProcessor;
import com.selnolia.api.apps.appUtils.util.LookupResult;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IAccPartnerHelper;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dcm.entitlement.AccessControlAPI;
import com.selnolia.api.dispatchAuthorization.Domain;
import com.selnolia.api.dispatchAuthorization.EntitlementFactory;
import com.selnolia.api.dispatchAuthorization.UserFunction;
import com.selnolia.api.dispatchAuthorization.UserType;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.msgService.MsgContext;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.AddressBean;
import com.selnolia.bean.simple.ContractBean;
import com.selnolia.bean.simple.IAccAddress;
import com.selnolia.bean.simple.IAccContract;
import com.selnolia.bean.simple.IAccPartner;
import com.selnolia.bean.simple.IAccPartnerDistributors;
import com.selnolia.bean.simple.IAccPartnerProductCategory;
import com.selnolia.bean.simple.IAccPartnerService;
import com.selnolia.bean.simple.IAccPartnerSkills;
import com.selnolia.bean.simple.IAccPartnerTerritory;
import com.selnolia.bean.simple.IAccPartnerVertical;
import com.selnolia.bean.simple.IAccPhone;
import com.selnolia.bean.simple.IRdPartner;
import com.selnolia.bean.simple.IRdPhone;
import com.selnolia.bean.simple.PartnerBean;
import com.selnolia.bean.simple.PartnerCreditCardBean;
import com.selnolia.bean.simple.PartnerDistributorsBean;
import com.selnolia.bean.simple.PartnerForecastBean;
import com.selnolia.bean.simple.PartnerPaymentTypeBean;
import com.selnolia.bean.simple.PartnerProductCategoryBean;
import com.selnolia.bean.simple.PartnerServiceBean;
import com.selnolia.bean.simple.PartnerShippingMethodBean;
import com.selnolia.bean.simple.PartnerSkillsBean;
import com.selnolia.bean.simple.PartnerTerritoryBean;
import com.selnolia.bean.simple.PartnerVerticalBean;
import com.selnolia.bean.simple.PhoneBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A partner of the partner manager around its Partner bean. The kind of partner follows from
 * its type code and hierarchy: the enterprise (its root is the current storefront's partner),
 * the anonymous-user (2) and registered-user (3) partners of a storefront, and the customers and
 * partners. The kind decides the user type of its users, and through the entitlement repository
 * their roles and domain (the application they work in).
 */
public class PartnerHelper implements IAccPartnerHelper, Serializable {

  private static final Logger log = LogManager.getLogger(PartnerHelper.class);

  /**
   * PartnerTypeCode values. They are compared with Long.equals, so only a Long code of the same
   * value matches.
   */
  public static final Long PARTNER_TYPE_STOREFRONT = new Long(1);
  public static final Long PARTNER_TYPE_ANONYMOUS_USERS = new Long(2);
  public static final Long PARTNER_TYPE_REGISTERED_USERS = new Long(3);
  public static final Long PARTNER_TYPE_DISTRIBUTOR = new Long(4);

  /** User type names of the partners' users. */
  public static final String USER_TYPE_ENTERPRISE = "EnterpriseUser";
  public static final String USER_TYPE_PARTNER = "DirectUser";
  public static final String USER_TYPE_ANONYMOUS = "AnonymousUser";
  public static final String USER_TYPE_REGISTERED = "RegisteredUser";

  /** getUserRoles: the mandatory roles, or all roles the user type allows. */
  public static final int MANDATORY_ROLES = 1;
  public static final int ALLOWED_ROLES = 2;

  /**
   * Used with lenient parsing off, so days or months out of range are rejected rather than rolled
   * over.
   */
  private static final String FORECAST_DATE_FORMAT = "yyyy-MM-dd";

  protected PartnerBean m_partner;
  /**
   * Each reason stays until an updatePersistedValues call that was not preceded by a new reason.
   */
  private String m_reasonForStatusChange = null;
  private String m_reasonForCreditLimitChange = null;
  /** Whether a reason was given since the last updatePersistedValues. */
  private boolean m_reasonsGiven = false;
  /**
   * Values as of the last updatePersistedValues. The bean's own getters show any edit made since
   * then.
   */
  private Long m_persistedStatusCode = null;
  private BigDecimal m_persistedCreditLimit = null;

  public PartnerHelper(PartnerBean partner) {
    m_partner = partner;
    // The stored values are captured at once. Reasons start null, and because m_reasonsGiven
    // starts false, they are cleared here too.
    updatePersistedValues();
  }

  public IRdPartner getDataBean() {
    return m_partner;
  }

  public IAccPartner getIAccDataBean() {
    return m_partner;
  }

  /**
   * Remembers the stored status and credit limit (after a restore or save). The reasons given for
   * the save that just ended stay for the partner update event, which the persister fires after
   * this; reasons of an earlier save are forgotten.
   */
  public void updatePersistedValues() {
    m_persistedStatusCode = m_partner.getPartnerStatusCode();
    m_persistedCreditLimit = m_partner.getCreditLimit();
    // Trace: setReasonForStatusChange, then a save whose updatePersistedValues keeps the reason
    // and clears the flag. The next call, with no new reason, clears the reason. So a reason lasts
    // through exactly one call.
    if (!m_reasonsGiven) {
      m_reasonForStatusChange = null;
      m_reasonForCreditLimitChange = null;
    }
    m_reasonsGiven = false;
  }

  public Long getPersistedStatusCode() {
    return m_persistedStatusCode;
  }

  public BigDecimal getPersistedCreditLimit() {
    return m_persistedCreditLimit;
  }

  //------------------------------------------------------------ kind of partner

  public boolean isEnterprisePartner() throws ProfileMgrException {
    Long root = m_partner.getRootPartnerKey();
    if (root == null) {
      // A partner without a root key is treated as its own root.
      root = m_partner.getPartnerKey();
    }
    try {
      Long enterpriseKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontPartnerKey();
      // A null root gives false; comparing with equals also means a null storefront key never
      // matches.
      return root != null && root.equals(enterpriseKey);
    } catch (RuntimeException e) {
      // Unchecked errors from the storefront lookup surface as the checked ProfileMgrException.
      throw new ProfileMgrException(e);
    }
  }

  public boolean isAnonymousUserPartner() {
    return PARTNER_TYPE_ANONYMOUS_USERS.equals(m_partner.getPartnerTypeCode());
  }

  public boolean isRegisteredUserPartner() {
    return PARTNER_TYPE_REGISTERED_USERS.equals(m_partner.getPartnerTypeCode());
  }

  public String getUserTypeName() throws ProfileMgrException {
    // The type code is checked first, so an anonymous or registered-user partner inside the
    // enterprise tree still gets its own user type, not EnterpriseUser.
    if (isAnonymousUserPartner()) {
      return USER_TYPE_ANONYMOUS;
    }
    if (isRegisteredUserPartner()) {
      return USER_TYPE_REGISTERED;
    }
    return isEnterprisePartner() ? USER_TYPE_ENTERPRISE : USER_TYPE_PARTNER;
  }

  public UserType getUserType() throws ProfileMgrException {
    return EntitlementFactory.getRepository().findUserType(getUserTypeName());
  }

  /**
   * The mandatory roles of the user type's domain are always included. Only ALLOWED_ROLES also
   * adds the roles of each of the user type's functions; any other value gives the mandatory roles
   * only. An unknown user type gives an empty set and a warning, not an exception.
   */
  public Set getUserRoles(int userRoleType) throws ProfileMgrException {
    Set roles = new HashSet();
    UserType userType = getUserType();
    if (userType == null) {
      log.warn("No user type " + getUserTypeName() + " in the entitlement repository");
      return roles;
    }
    Domain domain = getDomain();
    roles.addAll(userType.findMandatoryRoles(domain));
    if (userRoleType == ALLOWED_ROLES) {
      for (Iterator it = userType.getFunctions().iterator(); it.hasNext();) {
        roles.addAll(userType.findRolesForFunction((UserFunction) it.next()));
      }
    }
    return roles;
  }

  public Domain getDomain() throws ProfileMgrException {
    return getDomain(getUserTypeName());
  }

  /**
   * The domain (application) users of the user type work in: preference
   * C3_ProfileManager.UserTypeDomain.&lt;user type&gt;, else enterpriseMgr for enterprise users,
   * adirect for anonymous users, direct for registered users and partnerMkt for the others.
   */
  public Domain getDomain(String userTypeName) throws ProfileMgrException {
    // A preference for the user type overrides the built-in choice; its default is null, so the
    // fallbacks below apply when it is absent.
    String app = LegacyPreferences.getString("C3_ProfileManager.UserTypeDomain." + userTypeName, null);
    if (app == null) {
      if (USER_TYPE_ENTERPRISE.equals(userTypeName)) {
        app = "enterpriseMgr";
      } else if (USER_TYPE_ANONYMOUS.equals(userTypeName)) {
        app = "adirect";
      } else if (USER_TYPE_REGISTERED.equals(userTypeName)) {
        app = "direct";
      } else {
        app = "partnerMkt";
      }
    }
    // The path is "/" plus the application name; for example, a DirectUser with no preference
    // gives "/partnerMkt".
    return EntitlementFactory.getRepository().findDomainFromPath("/" + app);
  }

  public boolean isWriteable(User user) throws ICCException {
    return AccessControlAPI.isWriteable(user, m_partner);
  }

  //------------------------------------------------------------ reasons

  public String getReasonForStatusChange() {
    return m_reasonForStatusChange;
  }

  public void setReasonForStatusChange(String reason) {
    // Setting any reason, even null, marks the reasons as given for the next
    // updatePersistedValues.
    m_reasonForStatusChange = reason;
    m_reasonsGiven = true;
  }

  public String getReasonForCreditLimitChange() {
    return m_reasonForCreditLimitChange;
  }

  public void setReasonForCreditLimitChange(String reason) {
    m_reasonForCreditLimitChange = reason;
    m_reasonsGiven = true;
  }

  public Long getCreditCurrencyCode() {
    return m_partner.getCreditCurrencyCode();
  }

  //------------------------------------------------------------ phones and addresses

  public IRdPhone getPhoneGivenType(int phoneType) {
    for (ListIterator it = m_partner.getPhoneIterator(); it.hasNext();) {
      PhoneBean phone = (PhoneBean) it.next();
      // The first phone whose type matches wins; phones with no type code are skipped.
      if (phone.getPhoneTypeCode() != null && phone.getPhoneTypeCode().intValue() == phoneType) {
        return phone;
      }
    }
    return null;
  }

  public String getPhoneNumberGivenType(int phoneType) {
    IRdPhone phone = getPhoneGivenType(phoneType);
    // Gives "" both when no phone has the type and when that phone's number is null.
    return (phone == null || phone.getPhoneNumber() == null) ? "" : phone.getPhoneNumber();
  }

  /**
   * Address types: 1 bill to, 2 ship to, 3 sold to.
   */
  public AddressBean getDefaultAddress(int addressType, boolean approximate) {
    // The first address whose default flag for the type is TRUE wins at once. Otherwise the first
    // address with the plain flag TRUE wins, or, when approximate, the first address of all;
    // failing that, null. Example with type 2: A (ShipTo) and B (ShipTo, DefaultShipTo) give B;
    // without B's default flag they give A.
    AddressBean first = null;
    AddressBean any = null;
    for (ListIterator it = m_partner.getAddressIterator(); it.hasNext();) {
      AddressBean address = (AddressBean) it.next();
      // Recorded before the type check, so approximate still falls back to the first address when
      // addressType is not 1, 2 or 3.
      if (any == null) {
        any = address;
      }
      Boolean flag;
      Boolean defaultFlag;
      if (addressType == 1) {
        flag = address.getBillTo();
        defaultFlag = address.getDefaultBillTo();
      } else if (addressType == 2) {
        flag = address.getShipTo();
        defaultFlag = address.getDefaultShipTo();
      } else if (addressType == 3) {
        flag = address.getSoldTo();
        defaultFlag = address.getDefaultSoldTo();
      } else {
        continue;
      }
      if (Boolean.TRUE.equals(defaultFlag)) {
        return address;
      }
      if (first == null && Boolean.TRUE.equals(flag)) {
        first = address;
      }
    }
    return (first == null && approximate) ? any : first;
  }

  public IAccPhone addNewInitializedPhone(Long userKey, int phoneType, String phoneNumber) throws ProfileMgrException {
    try {
      PhoneBean phone = (PhoneBean) newChild("com.selnolia.bean.simple.PhoneBean", userKey);
      phone.setPhoneTypeCode(new Long(phoneType));
      phone.setPhoneNumber(phoneNumber);
      phone.setPhoneStatus("A"); // active, as the user contacts' new phones
      m_partner.addPhone(phone);
      return phone;
    } catch (ICCException e) {
      throw new ProfileMgrException(e);
    }
  }

  /**
   * A new address that is the default bill-to, ship-to and sold-to address when the partner has
   * none yet.
   */
  public IAccAddress addNewInitializedAddress(Long userKey) throws ProfileMgrException {
    try {
      // The count is taken before the add, so only the partner's first address gets all six flags
      // TRUE. Later addresses get all six FALSE and leave the existing defaults alone.
      boolean first = m_partner.getAddressCount() == 0;
      AddressBean address = (AddressBean) newChild("com.selnolia.bean.simple.AddressBean", userKey);
      Boolean flag = Boolean.valueOf(first);
      address.setBillTo(flag);
      address.setShipTo(flag);
      address.setSoldTo(flag);
      address.setDefaultBillTo(flag);
      address.setDefaultShipTo(flag);
      address.setDefaultSoldTo(flag);
      m_partner.addAddress(address);
      return address;
    } catch (ICCException e) {
      throw new ProfileMgrException(e);
    }
  }

  //------------------------------------------------------------ other children

  public IAccContract addNewContract(Long userKey) throws ProfileMgrException {
    try {
      ContractBean contract = (ContractBean) newChild("com.selnolia.bean.simple.ContractBean", userKey);
      m_partner.addContract(contract);
      return contract;
    } catch (ICCException e) {
      throw new ProfileMgrException(e);
    }
  }

  public IAccPartnerService addNewService(Long userKey) throws ProfileMgrException {
    try {
      PartnerServiceBean service = (PartnerServiceBean) newChild("com.selnolia.bean.simple.PartnerServiceBean", userKey);
      m_partner.addPartnerService(service);
      return service;
    } catch (ICCException e) {
      throw new ProfileMgrException(e);
    }
  }

  public IAccPartnerSkills addNewSkill(Long userKey) throws ProfileMgrException {
    try {
      PartnerSkillsBean skill = (PartnerSkillsBean) newChild("com.selnolia.bean.simple.PartnerSkillsBean", userKey);
      m_partner.addPartnerSkills(skill);
      return skill;
    } catch (ICCException e) {
      throw new ProfileMgrException(e);
    }
  }

  public IAccPartnerProductCategory addNewProductCategory(Long userKey) throws ProfileMgrException {
    try {
      PartnerProductCategoryBean category =
          (PartnerProductCategoryBean) newChild("com.selnolia.bean.simple.PartnerProductCategoryBean", userKey);
      m_partner.addPartnerProductCategory(category);
      return category;
    } catch (ICCException e) {
      throw new ProfileMgrException(e);
    }
  }

  public IAccPartnerTerritory addNewTerritory(Long userKey) throws ProfileMgrException {
    try {
      PartnerTerritoryBean territory =
          (PartnerTerritoryBean) newChild("com.selnolia.bean.simple.PartnerTerritoryBean", userKey);
      m_partner.addPartnerTerritory(territory);
      return territory;
    } catch (ICCException e) {
      throw new ProfileMgrException(e);
    }
  }

  public IAccPartnerVertical addNewVertical(Long userKey) throws ProfileMgrException {
    try {
      PartnerVerticalBean vertical = (PartnerVerticalBean) newChild("com.selnolia.bean.simple.PartnerVerticalBean", userKey);
      m_partner.addPartnerVertical(vertical);
      return vertical;
    } catch (ICCException e) {
      throw new ProfileMgrException(e);
    }
  }

  public IAccPartnerDistributors addNewDistributor(Long userKey) throws ProfileMgrException {
    try {
      PartnerDistributorsBean distributor =
          (PartnerDistributorsBean) newChild("com.selnolia.bean.simple.PartnerDistributorsBean", userKey);
      m_partner.addPartnerDistributors(distributor);
      return distributor;
    } catch (ICCException e) {
      throw new ProfileMgrException(e);
    }
  }

  /**
   * A new child bean, created, updated and owned by the user.
   */
  private IData newChild(String beanName, Long userKey) throws ICCException {
    // The bean is created by class name through the object manager. Audit fields are set only when
    // userKey is non-null.
    IData bean = (IData) OMWrapper.getObjectByName(beanName);
    setAudit(bean, userKey);
    return bean;
  }

  //------------------------------------------------------------ payment types, cards, shipping

  public List getAvailablePaymentTypes() throws ProfileMgrException {
    List list = new ArrayList();
    for (ListIterator it = m_partner.getPartnerPaymentTypeIterator(); it.hasNext();) {
      PartnerPaymentTypeBean bean = (PartnerPaymentTypeBean) it.next();
      list.add(lookup("PaymentType", bean.getPaymentTypeCode()));
    }
    return list;
  }

  public List getAvailableCreditCards() throws ProfileMgrException {
    List list = new ArrayList();
    for (ListIterator it = m_partner.getPartnerCreditCardIterator(); it.hasNext();) {
      PartnerCreditCardBean bean = (PartnerCreditCardBean) it.next();
      list.add(lookup("CreditCardType", bean.getCreditCardTypeCode()));
    }
    return list;
  }

  public List getAvailableShippingMethods() throws ProfileMgrException {
    List list = new ArrayList();
    for (ListIterator it = m_partner.getPartnerShippingMethodIterator(); it.hasNext();) {
      PartnerShippingMethodBean bean = (PartnerShippingMethodBean) it.next();
      list.add(lookup("ShippingMethod", bean.getShippingMethodCode()));
    }
    return list;
  }

  /**
   * If the lookup fails, this logs at debug level and returns a result whose text is null, so each
   * list holds one entry per child bean.
   */
  private LookupResult lookup(String lookupType, Long code) {
    String text = null;
    try {
      text = com.selnolia.api.apps.appUtils.util.AppsLookupHelper.getLookupDescription(lookupType, code.intValue());
    } catch (ICCException e) {
      log.debug("No " + lookupType + " " + code);
    }
    return new LookupResult(code.intValue(), text);
  }

  public void addAvailablePaymentType(Long userKey, LookupResult paymentType) throws ProfileMgrException {
    // Adding a code that is already present does nothing, which keeps codes unique in the list.
    if (findCode(m_partner.getPartnerPaymentTypeIterator(), "getPaymentTypeCode", paymentType.getCode()) != null) {
      return;
    }
    try {
      PartnerPaymentTypeBean bean =
          (PartnerPaymentTypeBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerPaymentTypeBean");
      bean.setPaymentTypeCode(new Long(paymentType.getCode()));
      setAudit(bean, userKey);
      m_partner.addPartnerPaymentType(bean);
    } catch (ICCException e) {
      throw new ProfileMgrException(e);
    }
  }

  public void deleteAvailablePaymentType(Long userKey, LookupResult paymentType) throws ProfileMgrException {
    // If the code is not present, findCode returns null and delete skips it, so nothing happens.
    delete(findCode(m_partner.getPartnerPaymentTypeIterator(), "getPaymentTypeCode", paymentType.getCode()));
  }

  public void addAvailableCreditCard(Long userKey, LookupResult creditCard) throws ProfileMgrException {
    if (findCode(m_partner.getPartnerCreditCardIterator(), "getCreditCardTypeCode", creditCard.getCode()) != null) {
      return;
    }
    try {
      PartnerCreditCardBean bean =
          (PartnerCreditCardBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerCreditCardBean");
      bean.setCreditCardTypeCode(new Long(creditCard.getCode()));
      setAudit(bean, userKey);
      m_partner.addPartnerCreditCard(bean);
    } catch (ICCException e) {
      throw new ProfileMgrException(e);
    }
  }

  public void deleteAvailableCreditCard(Long userKey, LookupResult creditCard) throws ProfileMgrException {
    delete(findCode(m_partner.getPartnerCreditCardIterator(), "getCreditCardTypeCode", creditCard.getCode()));
  }

  public void addAvailableShippingMethod(Long userKey, LookupResult shippingMethod) throws ProfileMgrException {
    if (findCode(m_partner.getPartnerShippingMethodIterator(), "getShippingMethodCode", shippingMethod.getCode()) != null) {
      return;
    }
    try {
      PartnerShippingMethodBean bean =
          (PartnerShippingMethodBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerShippingMethodBean");
      bean.setShippingMethodCode(new Long(shippingMethod.getCode()));
      setAudit(bean, userKey);
      m_partner.addPartnerShippingMethod(bean);
    } catch (ICCException e) {
      throw new ProfileMgrException(e);
    }
  }

  public void deleteAvailableShippingMethod(Long userKey, LookupResult shippingMethod) throws ProfileMgrException {
    delete(findCode(m_partner.getPartnerShippingMethodIterator(), "getShippingMethodCode", shippingMethod.getCode()));
  }

  /**
   * The child bean whose code getter answers the code, null if none.
   */
  private IData findCode(Iterator it, String getter, int code) throws ProfileMgrException {
    try {
      while (it.hasNext()) {
        IData bean = (IData) it.next();
        // The named getter must take no arguments and return a Long. Any reflection or cast
        // failure is wrapped in ProfileMgrException, and codes are compared as ints.
        Long value = (Long) bean.getClass().getMethod(getter, new Class[0]).invoke(bean, new Object[0]);
        if (value != null && value.intValue() == code) {
          return bean;
        }
      }
      return null;
    } catch (Exception e) {
      throw new ProfileMgrException(e);
    }
  }

  private void delete(IData bean) throws ProfileMgrException {
    if (bean != null) {
      try {
        bean.delete();
      } catch (ICCException e) {
        throw new ProfileMgrException(e);
      }
    }
  }

  private void setAudit(IData bean, Long userKey) throws ProfileMgrException {
    // With no user key, the audit fields stay as the bean was created.
    if (userKey == null) {
      return;
    }
    try {
      Class[] types = new Class[] { Long.class };
      // The bean must have setCreatedBy(Long) and setUpdatedBy(Long); if either is missing, a
      // ProfileMgrException is thrown.
      bean.getClass().getMethod("setCreatedBy", types).invoke(bean, new Object[] { userKey });
      bean.getClass().getMethod("setUpdatedBy", types).invoke(bean, new Object[] { userKey });
    } catch (Exception e) {
      throw new ProfileMgrException(e);
    }
  }

  //------------------------------------------------------------ forecast and messages

  /**
   * Reads the forecast from the uploaded file: after a header line, one line "ProductID,
   * Quantity, Date (yyyy-MM-dd)" to a forecast entry of the partner.
   */
  public void uploadForecast(Long userKey, String uploadedFileId) throws ProfileMgrException {
    FileProcessor file;
    try {
      file = new FileProcessor(uploadedFileId, true);
    } catch (FileNotFoundException e) {
      // A missing file fails before any line is read, so no forecast is added.
      throw new ProfileMgrException(e);
    }
    SimpleDateFormat df = new SimpleDateFormat(FORECAST_DATE_FORMAT);
    df.setLenient(false);
    while (file.hasMoreElements()) {
      Vector fields = (Vector) file.nextElement();
      // Empty lines are skipped. Any other field count stops the whole upload.
      if (fields.size() == 0) {
        continue;
      }
      // Entries from earlier lines are already added to the partner when a later line fails,
      // because each entry is added as soon as its line is parsed.
      if (fields.size() != 3) {
        throw new ProfileMgrException("Forecast line " + file.getCurrentLineNum() + ": 3 fields expected");
      }
      try {
        PartnerForecastBean forecast =
            (PartnerForecastBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PartnerForecastBean");
        forecast.setProductID((String) fields.get(0));
        // The quantity must be a plain integer: "12" works, while "12.5" or " 12" throw and are
        // reported as a bad quantity.
        forecast.setForecastQuantity(new Long((String) fields.get(1)));
        // The day is parsed in the JVM's default time zone, so the Timestamp is midnight of that
        // day there.
        forecast.setForecastDate(new Timestamp(df.parse((String) fields.get(2)).getTime()));
        setAudit(forecast, userKey);
        m_partner.addPartnerForecast(forecast);
      } catch (NumberFormatException e) {
        throw new ProfileMgrException("Forecast line " + file.getCurrentLineNum() + ": bad quantity", e);
      } catch (ParseException e) {
        throw new ProfileMgrException("Forecast line " + file.getCurrentLineNum() + ": bad date", e);
      } catch (ICCException e) {
        throw new ProfileMgrException(e);
      }
    }
  }

  public MsgContext getMsgContext() throws ProfileMgrException {
    MsgContext context = new MsgContext();
    context.setMsgURL(m_partner.getMessageURL());
    context.setMessageCategory(m_partner.getXMLMessageVersion());
    // The URL and message category come from the partner; only the content type has a preference
    // with a fallback.
    context.setContentType(LegacyPreferences.getString("C3_Integrator.ContentType", "application/x-icc-xml"));
    return context;
  }

  public String toString() {
    // Only the key and name are shown, not the child lists.
    return "PartnerHelper[" + m_partner.getPartnerKey() + ", " + m_partner.getPartnerName() + "]";
  }
}
