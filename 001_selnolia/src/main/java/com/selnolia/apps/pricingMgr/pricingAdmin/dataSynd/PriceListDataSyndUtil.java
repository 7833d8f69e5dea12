package com.selnolia.apps.pricingMgr.pricingAdmin.dataSynd;

import java.sql.Timestamp;
import java.util.GregorianCalendar;

/**
 * Helpers of the price list XML import.
 */
public class PriceListDataSyndUtil {

  private PriceListDataSyndUtil() {
  }

  /**
   * @return true when the attribute value is present and not blank
   */
  public static boolean exist(String value) {
    return value != null && value.trim().length() > 0;
  }

  /**
   * The start date of an imported assignment rule without one: the beginning of today.
   */
  public static Timestamp defaultStartDate() {
    GregorianCalendar cal = new GregorianCalendar();
    GregorianCalendar day = new GregorianCalendar(cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH),
        cal.get(GregorianCalendar.DAY_OF_MONTH), 0, 0, 0);
    return new Timestamp(day.getTime().getTime());
  }

  /**
   * The end date of an imported assignment rule without one: the last second of 31 December 9999.
   */
  public static Timestamp defaultEndDate() {
    return new Timestamp(new GregorianCalendar(9999, GregorianCalendar.DECEMBER, 31, 23, 59, 59).getTime().getTime());
  }

  /**
   * Turns an XML language (xml:lang, such as en-US) into a Java locale name (en_US). Null stays
   * null.
   */
  public static String xmlLangToJavaLang(String xmlLang) {
    if (xmlLang == null) {
      return null;
    }
    return xmlLang.trim().replace('-', '_');
  }
}
