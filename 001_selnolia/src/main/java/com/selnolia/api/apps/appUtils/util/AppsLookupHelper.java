/*
 * Turns lookup codes into descriptions and back, and builds code/description lists, through
 * DsLookupHelper. getLookupDescription, getLookupCode, getArrayOfLookupResults and
 * getStringArrayOfLookups do the work, and the named methods only fix the lookup type string. When
 * a single code or description is not found, unknown() builds a localized ICCException. List
 * methods return an empty array instead. On top of descriptions it builds month names from the
 * locale, currency symbols through java.util.Currency, and percentages parsed from descriptions.
 */
package com.selnolia.api.apps.appUtils.util;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsLookupHelper;
import com.selnolia.api.dataservices.ICodeAndStringLookUpObject;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.bean.simple.DataServicesLookupHelperBean;

import java.text.DateFormatSymbols;
import java.text.MessageFormat;
import java.util.Currency;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The application's lookups (codes with their descriptions, table CMGT_LOOKUPS through the data
 * layer's DsLookupHelper) by lookup type: Currency (descriptions are ISO currency codes, "USD"),
 * CustomerType, Territory, State, Country, PhoneType, ShippingMethod, UnitOfMeasure, OrderStatus,
 * OrderInput, InvoiceStatus, ProductStatus, PartnerType, PartnerLevel, PartnerStatus, Skill,
 * Service, Rating (each with a ...Description type of longer texts), RFQStatus, InquiryListType,
 * CommerceCategory, SegmentStatus, SecretQuestion, and the percentages StateTaxPercent and
 * StateShippingCostPercent (description = percent of the State code). An unknown code or
 * description throws ICCException.
 */
public class AppsLookupHelper {

  private static final Logger log = LogManager.getLogger(AppsLookupHelper.class);

  /**
   * Resource bundle whose "unknownLookup" pattern unknown() fills with the lookup type as {0} and
   * the value as {1}.
   */
  private static final String BUNDLE = "com.selnolia.api.apps.appUtils.CommonResourceBundle";

  public AppsLookupHelper() {
  }

  //------------------------------------------------------------------ generic

  /**
   * The description of the code in the lookup type.
   */
  public static String getLookupDescription(String lookupType, int code) throws ICCException {
    // A null result from the data layer becomes an ICCException, so callers never receive a null
    // description for an unknown code.
    ICodeAndStringLookUpObject obj = DsLookupHelper.getInstance().getLookUpDescriptionObject(lookupType, code);
    if (obj == null) {
      throw unknown(lookupType, String.valueOf(code));
    }
    return obj.getLookUpTypeDescription();
  }

  /**
   * The code of the description in the lookup type.
   */
  public static int getLookupCode(String lookupType, String description) throws ICCException {
    // A null description skips the data layer and goes straight to the exception; MessageFormat
    // then prints the value as "null".
    ICodeAndStringLookUpObject obj =
        (description == null) ? null : DsLookupHelper.getInstance().getLookUpCodeObject(lookupType, description);
    if (obj == null) {
      throw unknown(lookupType, description);
    }
    // The stored code is narrowed to int, the type every code-taking method here uses.
    return (int) obj.getLookUpCode();
  }

  /**
   * The codes and descriptions of the lookup type in code order; empty for a type without codes.
   */
  public static LookupResult[] getArrayOfLookupResults(String lookupType) throws ICCException {
    Vector beans = DsLookupHelper.getInstance().getLookUpList(lookupType);
    // A type with no codes gives an empty array, so callers can loop over the result without a
    // null check.
    if (beans == null) {
      return new LookupResult[0];
    }
    LookupResult[] results = new LookupResult[beans.size()];
    for (int i = 0; i < beans.size(); i++) {
      // Each list entry is cast to DataServicesLookupHelperBean, and the entries keep the order
      // getLookUpList returned them in.
      DataServicesLookupHelperBean bean = (DataServicesLookupHelperBean) beans.get(i);
      results[i] = new LookupResult(bean.getLookupCode().intValue(), bean.getDescription());
    }
    return results;
  }

  /**
   * The descriptions of the lookup type in code order.
   */
  public static String[] getStringArrayOfLookups(String lookupType) throws ICCException {
    // Built on getArrayOfLookupResults, so an unknown type also gives an empty array rather than
    // an exception.
    LookupResult[] results = getArrayOfLookupResults(lookupType);
    String[] strings = new String[results.length];
    for (int i = 0; i < results.length; i++) {
      strings[i] = results[i].getString();
    }
    return strings;
  }

  /**
   * Returns the exception instead of throwing it, so callers write "throw unknown(...)" and the
   * compiler sees the method end there. For type "State" and value "42" the message is the bundle
   * pattern filled with those two values. It is also logged at debug level.
   */
  private static ICCException unknown(String lookupType, String value) {
    String text = MessageFormat.format(SelnoliaI18N.getBundle(BUNDLE).getString("unknownLookup"),
        new Object[] { lookupType, value });
    log.debug(text);
    return new ICCException(text);
  }

  //------------------------------------------------------------------ code to description

  public static String getCurrencyForCode(int code) throws ICCException {
    // Each wrapper passes a fixed lookup type name. A changed string looks up a different type, or
    // none at all.
    return getLookupDescription("Currency", code);
  }

  public static String getCustomerTypeForCode(int code) throws ICCException {
    return getLookupDescription("CustomerType", code);
  }

  public static String getOrderStatusForCode(int code) throws ICCException {
    return getLookupDescription("OrderStatus", code);
  }

  public static String getOrderInputForCode(int code) throws ICCException {
    return getLookupDescription("OrderInput", code);
  }

  public static String getRFQStatusForCode(int code) throws ICCException {
    return getLookupDescription("RFQStatus", code);
  }

  public static String getInquiryListTypeForCode(int code) throws ICCException {
    return getLookupDescription("InquiryListType", code);
  }

  public static String getCommerceCategoryForCode(int code) throws ICCException {
    return getLookupDescription("CommerceCategory", code);
  }

  //------------------------------------------------------------------ description to code

  public static int getCodeForCurrency(String description) throws ICCException {
    return getLookupCode("Currency", description);
  }

  public static int getCodeForCustomerType(String description) throws ICCException {
    return getLookupCode("CustomerType", description);
  }

  public static int getCodeForTerritory(String description) throws ICCException {
    return getLookupCode("Territory", description);
  }

  /**
   * The lookup type here is "PhoneType", not the "Phone" of the method name.
   */
  public static int getCodeForPhone(String description) throws ICCException {
    return getLookupCode("PhoneType", description);
  }

  public static int getCodeForShippingMethod(String description) throws ICCException {
    return getLookupCode("ShippingMethod", description);
  }

  public static int getCodeForState(String description) throws ICCException {
    return getLookupCode("State", description);
  }

  public static int getCodeForSkill(String description) throws ICCException {
    return getLookupCode("Skill", description);
  }

  public static int getCodeForService(String description) throws ICCException {
    return getLookupCode("Service", description);
  }

  public static int getCodeForRating(String description) throws ICCException {
    return getLookupCode("Rating", description);
  }

  public static int getCodeForCountry(String description) throws ICCException {
    return getLookupCode("Country", description);
  }

  //------------------------------------------------------------------ lists

  public static LookupResult[] getArrayOfUnitOfMeasureLookupResults() throws ICCException {
    return getArrayOfLookupResults("UnitOfMeasure");
  }

  public static LookupResult[] getArrayOfProductStatusLookupResults() throws ICCException {
    return getArrayOfLookupResults("ProductStatus");
  }

  public static LookupResult[] getArrayOfPartnerLevelLookupResults() throws ICCException {
    return getArrayOfLookupResults("PartnerLevel");
  }

  public static LookupResult[] getArrayOfCustomerTypeLookupResults() throws ICCException {
    return getArrayOfLookupResults("CustomerType");
  }

  public static LookupResult[] getArrayOfInvoiceStatusLookupResults() throws ICCException {
    return getArrayOfLookupResults("InvoiceStatus");
  }

  public static LookupResult[] getArrayOfCurrencyLookupResults() throws ICCException {
    return getArrayOfLookupResults("Currency");
  }

  public static LookupResult[] getArrayOfTerritoryLookupResults() throws ICCException {
    return getArrayOfLookupResults("Territory");
  }

  public static LookupResult[] getArrayOfSkillLookupResults() throws ICCException {
    return getArrayOfLookupResults("Skill");
  }

  public static LookupResult[] getArrayOfServiceLookupResults() throws ICCException {
    return getArrayOfLookupResults("Service");
  }

  /**
   * Reads type "Rating"; the plural is only in the method name.
   */
  public static LookupResult[] getArrayOfRatingsLookupResults() throws ICCException {
    return getArrayOfLookupResults("Rating");
  }

  public static LookupResult[] getArrayOfSegmentStatusLookupResults() throws ICCException {
    return getArrayOfLookupResults("SegmentStatus");
  }

  public static String[] getStringArrayOfTerritories() throws ICCException {
    return getStringArrayOfLookups("Territory");
  }

  public static String[] getStringArrayOfStates() throws ICCException {
    return getStringArrayOfLookups("State");
  }

  public static String[] getStringArrayOfSkills() throws ICCException {
    return getStringArrayOfLookups("Skill");
  }

  /**
   * "SkillDescription" is a separate lookup type, read on its own and in its own code order.
   */
  public static String[] getStringArrayOfSkillDescriptions() throws ICCException {
    return getStringArrayOfLookups("SkillDescription");
  }

  public static String[] getStringArrayOfServices() throws ICCException {
    return getStringArrayOfLookups("Service");
  }

  public static String[] getStringArrayOfServiceDescriptions() throws ICCException {
    return getStringArrayOfLookups("ServiceDescription");
  }

  public static String[] getStringArrayOfRatings() throws ICCException {
    return getStringArrayOfLookups("Rating");
  }

  public static String[] getStringArrayOfRatingDescriptions() throws ICCException {
    return getStringArrayOfLookups("RatingDescription");
  }

  public static String[] getStringArrayOfPartnerTypes() throws ICCException {
    return getStringArrayOfLookups("PartnerType");
  }

  public static String[] getStringArrayOfPartnerLevels() throws ICCException {
    return getStringArrayOfLookups("PartnerLevel");
  }

  public static String[] getStringArrayOfCustomerTypes() throws ICCException {
    return getStringArrayOfLookups("CustomerType");
  }

  public static String[] getStringArrayOfCountries() throws ICCException {
    return getStringArrayOfLookups("Country");
  }

  //------------------------------------------------------------------ months

  /**
   * The month names of the current locale, January first (index 0, as Calendar counts months).
   */
  public static String[] getStringArrayOfMonths() {
    // DateFormatSymbols.getMonths returns 13 entries, the last empty for the Gregorian calendar.
    // Copying only 12 drops that entry.
    String[] months = new DateFormatSymbols(SelnoliaI18N.getSelnoliaLocale()).getMonths();
    String[] result = new String[12];
    System.arraycopy(months, 0, result, 0, 12);
    return result;
  }

  public static LookupResult[] getArrayOfMonthLookupResults() {
    String[] months = getStringArrayOfMonths();
    LookupResult[] results = new LookupResult[months.length];
    for (int i = 0; i < months.length; i++) {
      // The code is the array index, so 0 is January, the month numbering
      // FormattingUtilities.getDate expects.
      results[i] = new LookupResult(i, months[i]);
    }
    return results;
  }

  //------------------------------------------------------------------ currencies and percentages

  /**
   * The symbol of the currency in the current locale ("$" for USD in the US).
   */
  public static String getCurrencySymbol(int currencyCode) throws ICCException {
    // An unknown code already fails in getCurrencyForCode. The description is trimmed before
    // Currency.getInstance, which rejects anything that is not an ISO 4217 code with
    // IllegalArgumentException, turned here into ICCException. For example "USD" in a US locale
    // gives "$".
    String iso = getCurrencyForCode(currencyCode);
    try {
      return Currency.getInstance(iso.trim()).getSymbol(SelnoliaI18N.getSelnoliaLocale());
    } catch (IllegalArgumentException e) {
      throw new ICCException("Currency " + iso + " is not an ISO 4217 code");
    }
  }

  /**
   * The sales tax percent of the state (8.25 for 8.25%).
   */
  public static double getStateTaxPercentGivenLookupCode(int stateCode) throws ICCException {
    // The state code is the State lookup code, used as the code within the StateTaxPercent type.
    return getPercent("StateTaxPercent", stateCode);
  }

  /**
   * The shipping cost percent of the state.
   */
  public static double getStateShippingCostPercentGivenLookupCode(int stateCode) throws ICCException {
    return getPercent("StateShippingCostPercent", stateCode);
  }

  private static double getPercent(String lookupType, int code) throws ICCException {
    // An unknown code throws here through getLookupDescription before any parsing.
    String percent = getLookupDescription(lookupType, code);
    try {
      // A stored description such as " 8.25" trims and parses to 8.25. Text such as "abc" gives
      // "StateTaxPercent of 5 is not a number: abc" for code 5.
      return Double.parseDouble(percent.trim());
    } catch (NumberFormatException e) {
      throw new ICCException(lookupType + " of " + code + " is not a number: " + percent);
    }
  }
}
