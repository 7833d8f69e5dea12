package com.selnolia.api.apps.appUtils;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.appservices.sync.SyncUtil;
import com.selnolia.api.cryptography.CryptoFactory;
import com.selnolia.api.cryptography.EncrypterException;
import com.selnolia.api.cryptography.SymmetricEncrypter;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.bean.simple.LightWeightPartnerBean;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.dataservices.LookupHelper;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaAppEnv;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OFUtil {
  public static final Logger _log = LogManager.getLogger(OFUtil.class);

  public static Long OF_PARTNER_ID = new Long(64);
  public static String CATEGORY_DISCOUNT = "OSDISCOUNT";
  public static String CATEGORY_UPLIFT = "UPLIFT";
  public static int MAX_HEADER_CHARGE_REFERENCE_SIZE = 50;
  public static int MAX_HEADER_CHARGE_NAME_SIZE = 40;
  public static String CATEGORY_SHIP_DISCOUNT = "SHIPPING";
  public static String OF_ORDER_CREATE_API = "createOrder";
  public static String OF_ORDER_CHANGE_API = "changeOrder";
  public static String OF_ORDERLIST_API = "getOrderList";
  public static String OF_ORDER_CREATE_REQ_MSG_TYPE = "createOrderRequest";
  public static String OF_ORDER_CHANGE_REQ_MSG_TYPE = "changeOrderRequest";
  public static String OF_ORDER_CANCEL_REQ_MSG_TYPE = "cancelOrderRequest";
  public static String OF_ORDER_LIST_REQ_MSG_TYPE = "OrderListRequest";
  public static String OF_ORDER_DETAIL_API_NAME = "getSalesOrderDetails";
  public static String OF_ORDER_DETAIL_REQ_MSG_TYPE = "OrderDetailRequest";
  public static final String UNKOWN_PARTNER_ID = "UnknownPartnerID";
  public static String OF_ORDER_HEADER_KEY = "OF_ORDER_HEADER_KEY";

  public static final String OF_CC_ENCRYPTION_OPTION = "SterlingFulfillment.CreditCardEncryptionOption";

  public static String CATEGORY_SHIPPING_CART_DISCOUNT_TYPE = "CART";
  
  public static final String CATALOG_ORG_CODE_CFG = "SterlingFulfillment.CatalogOrganizationCode";
  
  private static volatile OFUtil _instance = null;

  private void init() {
  }

  private OFUtil() {
    init();
  }

  public static final String OF_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
  public static final String OS_DATE_FORMAT = "yyyy-MM-d HH:mm:ss.SSS";
  public static final String OF_CC_EXP_DATE_FORMAT = "yyyy-MM-dd";
  public static final long DEFAULT_START_DATE = System.currentTimeMillis();
  public static final long DEFAULT_END_DATE = DEFAULT_START_DATE + 100L * 365 * 24 * 60 * 60 * 1000;
  public static final Long UNKNOWN_PARTNER_KEY = new Long(-1);
  public static final String INTG_ENCRYPTER_NAME = "IntegEncrypter";
  public static boolean ORDER_OF_INTEGRATION = LegacyPreferences.getBoolean("SterlingFulfillment.OrderOFIntegration");

  public static int LAST_FOUR_CC_DIGIT = 4;

  public static Timestamp getDefaultEndDate() {
    return new Timestamp(DEFAULT_END_DATE);
  }

  public static Timestamp getDefaultStartDate() {
    return new Timestamp(DEFAULT_START_DATE);
  }

  public static String getOSLookupCode(String lookupType, String OFLookupCode) {

    try {
      if ( (OFLookupCode == null) || (OFLookupCode.trim().length() == 0)) {
        return "";
      }
      else {
        Long lookupCode = LookupHelper.getInstance().getLookUpCodeFromExternalLookUpCode(lookupType, OFLookupCode);
        if (lookupCode != null) {
          if (SyncUtil._log.isDebugEnabled()) {
            SyncUtil._log.debug("The OS lookup code is: " + lookupCode + " for lookupType: " +
                                lookupType + " lookup code: " +
                                OFLookupCode);
          }
          return lookupCode.toString();
        }
        else {
          SyncUtil._log.error(" Lookup code missing for lookup type: " + lookupType +
                              " with external lookup code : " + OFLookupCode);
          return "";
        }
      }
    }
    catch (Throwable t) {
      SyncUtil._log.error("Cannot get lookup code for type: " + lookupType + " external code:  " +
                          OFLookupCode, t);
      return "";
    }
  }

  public static String getOFLookupCode(String lookupType, String OSLookupCode) {
    try {
      if ( (OSLookupCode == null) || (OSLookupCode.trim().length() == 0)) {
        return "";
      }

      Long lookupCode = new Long(OSLookupCode);
      String retStr = LookupHelper.getInstance().getExternalLookUpCode(lookupType, lookupCode);
      if (SyncUtil._log.isDebugEnabled()) {
        SyncUtil._log.debug("The OF lookup code is: " + retStr + " for lookupType: " + lookupType +
                            " lookup code:" + OSLookupCode);
      }
      if ( (retStr == null) || (retStr.length() == 0)) {
        SyncUtil._log.error(" External Lookup code missing for lookup type: " + lookupType +
                            " with lookup code : " + OSLookupCode);
      }

      return retStr;
    }
    catch (Throwable t) {
      SyncUtil._log.error("Cannot get external lookup code for type: " + lookupType + " code:  " +
                          OSLookupCode, t);
      return "";
    }
  }

  /**
   * This method returns OF time zone format as string
   * for the current default time zone in Locale format.
   * @return String
   */
  public static String getOFTimeZoneString() {
    return getOFTimeZoneString(new Date());
  }

  private static String getOFTimeZoneString(Date date) {
    Calendar cal = Calendar.getInstance(TimeZone.getDefault(),
                                        SelnoliaAppEnv.getCurrentSession().getLocale());
    cal.setTime(date);
    /* Add the zone offset and the daylight savings offset to get the
        GMT offset */
    String timeDiff = "";
    double offset = (double) (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 3600000;
    int hour = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (1000 * 60 * 60); //milliseconds
    Double dbl = new Double(60 * (offset - hour));
    int min = dbl.intValue();
    String sHour = null;
    String sMin = null;
    if (offset >= 0) {
      timeDiff = "+";
    }
    else {
      timeDiff = "-";
    }
    DecimalFormat dcf = new DecimalFormat();
    dcf.setMinimumIntegerDigits(2);
    sHour = dcf.format(Math.abs(hour));
    dcf.setMinimumIntegerDigits(2);
    sMin = dcf.format(Math.abs(min));
    timeDiff = timeDiff + sHour + ":" + sMin;

    return timeDiff;
  }

  /**
   * Converts incoming date string format to OS date format
   * @param inDate String
   * @throws ParseException
   * @return String
   */
  public static String toOSDateformat(String inDate) throws ParseException {
    DateFormat df;
    try {
      // return empty string if the input is empty
      if (inDate.length() <= 0) {
        return "";
      }

      String dateStr = inDate.substring(0, 19);
      String offset = inDate.substring(19);

      String tz_offset = "GMT" + offset;

      df = new SimpleDateFormat(OFUtil.OF_DATE_FORMAT);
      TimeZone tz = TimeZone.getTimeZone(tz_offset);
      df.setTimeZone(tz);

      Date date = df.parse(dateStr);

      //convert the date to OS specific format.
      df = new SimpleDateFormat(OS_DATE_FORMAT);
      String cmgt_dateStr = df.format(date);

      return cmgt_dateStr;
    }
    catch (Throwable t) {
      _log.error("Exception while converting date " + inDate + " to OS specific date format", t);
      throw new ParseException(t.toString(), 0);
    }
  }

  /**
   * Converts incoming date into
   * OF specific date format and appends
   * timezone string to it.
   * @param inDate String
   * @throws ParseException
   * @return String
   */
  public static String toOFDateFormat(String inDate) throws ParseException {
    DateFormat df;
    try {
      // return empty string if the input is empty
      if (inDate.length() <= 0) {
        return "";
      }
      // Convert the OS specific date formate to OF Specific date formate
      Timestamp ts = Timestamp.valueOf(inDate);
      df = new SimpleDateFormat(OFUtil.OF_DATE_FORMAT);
      String cmgt_dateStr = df.format(ts);
      // Get the correspondinbg TimeZone string.
      return cmgt_dateStr + getOFTimeZoneString(ts);
    }
    catch (Throwable t) {
      _log.error("Exception while converting date " + inDate + " to OF specific date formate", t);
      throw new ParseException(t.toString(), 0);
    }
  }

  /**
   * Gets the current date in OF/OS formate
   * @param OF_format boolean
   * @return String
   */
  public static String getCurrentDate(boolean OF_format) throws ParseException {
    try {
      Timestamp ts = new Timestamp(System.currentTimeMillis());
      String dateStr = ts.toString();
      if (!OF_format) {
        return dateStr;
      }
      else {
        return toOFDateFormat(dateStr);
      }
    }
    catch (Throwable t) {
      _log.error("Exception getting current date", t);
      throw new ParseException(t.toString(), 0);
    }

  }

  public static OFUtil getInstance() {
    if (_instance != null) {
      return _instance;
    }
    synchronized (OFUtil.class) {
      if (_instance == null) {
        _instance = new OFUtil();
      }
    }
    return _instance;
  }

  /**
   * Get partner id for Partner key
   * @param partnerKeyStr - The partner key as a string
   * @return - The partner id string
   */
  public static String getPartnerID(String partnerKeyStr) {
    return getPartnerID(Long.valueOf(partnerKeyStr));
  }

  /**
   * Get partner id for Partner key
   * @param partnerKey - The partner key
   * @return - The partner id string
   */
  public static String getPartnerID(Long partnerKey) {
    try {
      IPartnerMgrAPI prtnrMgr = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
      return prtnrMgr.getPartnerIDForPartnerKey(partnerKey);

    }
    catch (ProfileMgrException e) {
      _log.error("Exception getting Partner ID for key " + partnerKey, e);
      return UNKOWN_PARTNER_ID;
    }
    catch (ObjMgrException e) {
      _log.error("Exception getting Partner ID for key " + partnerKey, e);
      return UNKOWN_PARTNER_ID;
    }
  }

  /**
   * Get partner key for partner id
   * @param partnerID - The partner id
   * @return - The partner key
   */
  public static Long getPartnerKey(String partnerID) {
    try {
      IPartnerMgrAPI prtnrMgr = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
      return prtnrMgr.getPartnerKeyForPartnerID(partnerID);

    }
    catch (ProfileMgrException e) {
      _log.error("Exception getting Partner Key for id " + partnerID, e);
      return UNKNOWN_PARTNER_KEY;
    }
    catch (ObjMgrException e) {
      _log.error("Exception getting Partner Key for id " + partnerID, e);
      return UNKNOWN_PARTNER_KEY;
    }
  }

  /**
   * Get partner Name for partnerID.
   * @param partnerID
   * @return the partner name
   */
  public static String getPartnerName(String partnerID) throws DataServicesException, ObjMgrException {
    IDsQuery query = QueryHelper.newWhereClause("PartnerID", DsQueryOperators.EQUALS,
                                                partnerID);

    LightWeightPartnerBean partnerBean = getPartnerBean(query);
    return partnerBean.getPartnerName();
  }

  /**
   * Get Partner Name for partner Key .
   * @param partnerKey
   * @return the partner name
   */
  public static String getPartnerName(Long partnerKey) throws ProfileMgrException, ObjMgrException {
    IPartnerMgrAPI prtnrMgr = (IPartnerMgrAPI)OMWrapper.getObject(IPartnerMgrAPI.class);
    LightWeightPartnerBean partnerBean = (LightWeightPartnerBean)prtnrMgr.getLightWeightPartner(partnerKey,
        false);
    return partnerBean.getPartnerName();
  }

  /**
   * Get Partner Bean for a given query
   * @param query
   * @return the restored partner bean
   */
  public static LightWeightPartnerBean getPartnerBean(IDsQuery query) throws DataServicesException, ObjMgrException {
    DataContext dataContext = new DataContext();
    dataContext.disableAccessCheck();
    LightWeightPartnerBean partnerBean = (LightWeightPartnerBean)OMWrapper.getObjectByName(
        "com.selnolia.bean.simple.LightWeightPartnerBean");
    partnerBean.restore(dataContext, query);
    return partnerBean;
  }

  /**
   * Get User Object by login.
   * @param userId
   * @return User
   */

  public static User getUser(String userId) throws DataServicesException, ObjMgrException {
    DataContext dataContext = new DataContext();
    dataContext.disableAccessCheck();
    UserBean userBean = (UserBean)OMWrapper.getObjectByName(
        "com.selnolia.bean.simple.UserBean");
    IDsQuery query = QueryHelper.newWhereClause("UserLogin", DsQueryOperators.EQUALS,
                                                userId);
    query = setStorefrontInfoInQuery(query);
    userBean.restore(dataContext, query);
    return new User(userBean);
  }

  public static User getUser(Long userkey) throws DataServicesException, ObjMgrException {
    DataContext dataContext = new DataContext();
    dataContext.disableAccessCheck();
    UserBean userBean = (UserBean)OMWrapper.getObjectByName(
        "com.selnolia.bean.simple.UserBean");
    IDsQuery query = QueryHelper.newWhereClause("UserKey", DsQueryOperators.EQUALS,
                                                userkey);
    query = setStorefrontInfoInQuery(query);
    userBean.restore(dataContext, query);
    return new User(userBean);
  }

  // Restricts the query to users of the current storefront, matched by storefront key or partner key
  private static IDsQuery setStorefrontInfoInQuery(IDsQuery query) throws DataServicesException {
    Long currentStorefrontKey = CommerceUtils.getCurrentHostedPartnerKey();
    IDsQuery storefrontQuery = QueryHelper.newWhereClause("StorefrontKey",
        DsQueryOperators.EQUALS, currentStorefrontKey);
    IDsQuery sfOrPartnerQry = QueryHelper.addWhereClause(storefrontQuery,
        DsQueryOperators.OR, "PartnerKey",
        DsQueryOperators.EQUALS,
        currentStorefrontKey);
    IDsQuery finalQuery = QueryHelper.joinWhereClauses(query,
        DsQueryOperators.AND,
        sfOrPartnerQry);
    return finalQuery;
  }

  /**
   * This method returns Partner key for the userId.
   * @param userId
   * @return the partner key of the user
   */
  public static Long getUserPartnerKey(String userId) throws DataServicesException, ObjMgrException {
    User user = getUser(userId);
    return user.getPartnerKey();
  }

  /**
   * This method truncates the input string to a size which is
   * specified as a parameter.
   * @param text String
   * @param size int
   * @return String
   */
  public static String truncateString(String text, int size) {
    if (text == null)
      return "";

    if (text.length() < size)
      return text;
    return text.substring(0, size);
  }

  public static String parseLong(String val) {
    try {
      if (val == null || val.trim().equals("")) {
        return "";
      }
      long l = new BigInteger(val).longValue();
      return (new Long(l)).toString();
    }
    catch (Exception ex) {
      _log.error("Exception while parsing " + val + " as Long value", ex);
      return "";
    }
  }

  public static String getRandomLong() {
    Random r = new Random();
    long absVal = Math.abs(r.nextLong());
    return Long.toString(absVal);
  }

  /**
   * encrypt the credit card
   * @param ccNo
   * @return the encrypted number, the input if encryption is off, or null if it fails
   */
  public static String encryptCreditCardNumber(String ccNo) {
    if (isCreditCardEncryptionEnabled()) {
      String encCC = null;
      SymmetricEncrypter encrypter = CryptoFactory.getInstance().findSymmetricEncrypter(INTG_ENCRYPTER_NAME);
      if (encrypter != null) {
        try {
          encCC = encrypter.encrypt(ccNo);
          return encCC;
        }
        catch (EncrypterException ee) {
          _log.error("Error decrypting CreditCardNumber:");
          _log.error(ee);
          return null;
        }
      }
      else {
        _log.error("Encrypter, \"" + INTG_ENCRYPTER_NAME + "\" not found.");
        return null;
      }
    }
    return ccNo;
  }

  /**
   * decrypt the credit card
   * @param encStr
   * @return the decrypted number, or the input if encryption is off or fails
   */
  public static String decryptCreditCardNumber(String encStr) {
    if (isCreditCardEncryptionEnabled()) {
      String ccNo = null;
      SymmetricEncrypter encrypter = CryptoFactory.getInstance().findSymmetricEncrypter(INTG_ENCRYPTER_NAME);
      if (encrypter != null) {
        try {
          ccNo = encrypter.decrypt(encStr);
          return ccNo;
        }
        catch (EncrypterException ee) {
          _log.error("Error decrypting CreditCardNumber:");
          _log.error(ee);
          return encStr;
        }
      }
    }
    return encStr;

  }

  public static String getCatalogOrganization() {
    return LegacyPreferences.getString(CATALOG_ORG_CODE_CFG);
    
  }
  /**
   * check if encrpytion is enabled for CC
   * @return true if the option is set to ON
   */
  public static boolean isCreditCardEncryptionEnabled() {
    String option = LegacyPreferences.getString(OF_CC_ENCRYPTION_OPTION, "OFF");
		if (option != null && ("ON".equalsIgnoreCase(option))) {
			return true;
		}
		return false;
    
  }

  /**
   * Display only last four digit of Credit card No for Security/privacy reasone.
   * @param creditCardNumber
   * @return the last four digits, or an empty string
   */
  public static String displayCreditCardNumber(String creditCardNumber) throws ObjMgrException {
    String displayCCN0 = "";
    if (creditCardNumber != null) {
      int index = creditCardNumber.length() - LAST_FOUR_CC_DIGIT;
      if (index > 0) {
        displayCCN0 = creditCardNumber.substring(index);
      }
    }
    return displayCCN0;
  }

  public static String getDeformattedValue(String value) {
    if ( (value == null) || value.equals("") || (value.trim().length() == 0)) {
      return value;
    }
    String tempValue = value;
    // Remove non digit characters from PhoneNumber
    tempValue = removeNonDigitCharacters(value);
    // Is the unformatted PhoneNumber valid one
    if (isValidDeformattedValue(tempValue)) {
      return tempValue;
    }
    else {
      // if it is not valid unformatted PhoneNumber value then return the actual value
      return value;
    }
  }

  /*
   * Checks if the unformatted PhoneNumber is valid
   * INPUT                                RETURN
   * 10 digits                            TRUE
   * 11 digits with leading 1             TRUE
   * null                                 FALSE
   * ""                                   FALSE
   * 9 digits                             FALSE
   * 11 digits without leading 1          FALSE
   */
  public static boolean isValidDeformattedValue(String tempValue) {
    if ((tempValue == null) || tempValue.equals("")) {
      return false;
    }
    int length = tempValue.length();
    char leadingChar = tempValue.charAt(0);
    // 10 digits??
    if ( (length != 10) && ((length != 11) || (leadingChar != '1'))) {
      return false;
    }
    return true;
  }

  /**
   Get the formatted value for phone fields
   */
  public static String getFormattedValue(String value) {

    String temp = removeNonDigitCharacters(value);

    if ( (temp.length() == 11) && (String.valueOf(temp.charAt(0)).equals("1"))) {
      // valid number with 11th digit 1
      temp = temp.substring(1);
    }

    if (temp.length() == 10) {
      value = "(";
      value = value.concat(temp.substring(0, 3));
      value = value.concat(")");
      value = value.concat(temp.substring(3, 6));
      value = value.concat("-");
      value = value.concat(temp.substring(6, 10));
    }

    return value;
  }

  public static String removeNonDigitCharacters(String value) {
    String notDigitsRegEx = Pattern.compile("[^\\d]*").pattern();
    return value.replaceAll(notDigitsRegEx, "");
  }

  /**
   * Calculates the adjusted shipping charges for an order
   * To be included in the cart totals.
   * @param nonAdjShipCharge String
   * @param shipDiscount String
   * @param shipSurCharge String
   * @throws ParseException
   * @return BigDecimal
   */
  public static BigDecimal calculateAdjShippingCharges(String nonAdjShipCharge,
      String shipDiscount,
      String shipSurCharge) throws
      ParseException {

    try {
      BigDecimal basicShipping = new BigDecimal(nonAdjShipCharge);
      BigDecimal discount = (new BigDecimal(shipDiscount)).abs();
      BigDecimal surCharge = (new BigDecimal(shipSurCharge)).abs();
      BigDecimal adjustedShipping = new BigDecimal(0);

      adjustedShipping = basicShipping.subtract(discount);
      adjustedShipping = adjustedShipping.add(surCharge);

      return CommerceUtils.roundDecimalToExtPricePrecision(adjustedShipping);

    }
    catch (Exception nfe) {
      _log.error("Exception while converting ", nfe);
      throw new ParseException(nfe.toString(), 0);
    }

  }

  /**
   * Returns absolute value of the string passed
   * @param value String
   * @return String
   */
  public static String getAbsValue(String value) {
    try {
      return (new BigDecimal(value)).abs().toString();
    }
    catch (Exception ex) {
      _log.error("Exception while converting to absolute value", ex);
      return value;
    }
  }

}
