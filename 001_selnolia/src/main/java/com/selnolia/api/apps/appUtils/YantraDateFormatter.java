package com.selnolia.api.apps.appUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dates as the order fulfilment system writes them: "yyyy-MM-dd'T'HH:mm:ss"
 * (OFUtil.OF_DATE_FORMAT), or a date alone "yyyy-MM-dd".
 */
public class YantraDateFormatter {

  private static final String DATE_ONLY_FORMAT = "yyyy-MM-dd";

  private YantraDateFormatter() {
  }

  public static String formatDate(Date date) {
    return (date == null) ? null : new SimpleDateFormat(OFUtil.OF_DATE_FORMAT).format(date);
  }

  /**
   * Parses a date with or without time (a time-zone suffix after the seconds is ignored).
   *
   * @throws IllegalArgumentException for text in neither form
   */
  public static Date parseDateTime(String text) {
    if (text == null) {
      throw new IllegalArgumentException("No date");
    }
    String s = text.trim();
    try {
      if (s.length() >= 19) {
        SimpleDateFormat df = new SimpleDateFormat(OFUtil.OF_DATE_FORMAT);
        df.setLenient(false);
        return df.parse(s.substring(0, 19));
      }
      SimpleDateFormat df = new SimpleDateFormat(DATE_ONLY_FORMAT);
      df.setLenient(false);
      return df.parse(s);
    } catch (ParseException e) {
      throw new IllegalArgumentException("Invalid date: " + text);
    }
  }
}
