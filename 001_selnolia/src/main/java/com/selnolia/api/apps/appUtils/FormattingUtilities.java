package com.selnolia.api.apps.appUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

/**
 * Conversions of form input: key lists and dates entered as day, month (0 to 11, as Calendar
 * counts them), year and time fields.
 */
public class FormattingUtilities {

  private FormattingUtilities() {
  }

  /**
   * The keys of a list such as "12,15, 20" as Longs; parts that are not numbers are skipped.
   */
  public static ArrayList cvtToLongArrayList(String keys) {
    ArrayList list = new ArrayList();
    if (keys == null) {
      return list;
    }
    StringTokenizer st = new StringTokenizer(keys, ",; ");
    while (st.hasMoreTokens()) {
      try {
        list.add(new Long(st.nextToken()));
      } catch (NumberFormatException e) {
        // not a key
      }
    }
    return list;
  }

  /**
   * The time of the fields; null when a field is missing or not a number. The calendar is
   * lenient (day 31 of a 30-day month is the 1st of the next).
   */
  public static Timestamp getDate(String day, String month, String year, String hour, String minute, String second) {
    return build(day, month, year, hour, minute, second, true);
  }

  /**
   * The time of the fields; null when a field is missing, not a number, or the date does not
   * exist (February 30).
   */
  public static Timestamp getValidTimeStamp(String day, String month, String year, String hour, String minute,
      String second) {
    return build(day, month, year, hour, minute, second, false);
  }

  private static Timestamp build(String day, String month, String year, String hour, String minute, String second,
      boolean lenient) {
    try {
      GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(year.trim()), Integer.parseInt(month.trim()),
          Integer.parseInt(day.trim()), Integer.parseInt(hour.trim()), Integer.parseInt(minute.trim()),
          Integer.parseInt(second.trim()));
      cal.setLenient(lenient);
      cal.set(Calendar.MILLISECOND, 0);
      return new Timestamp(cal.getTime().getTime());
    } catch (RuntimeException e) {
      // a missing or bad field, or a date that does not exist
      return null;
    }
  }
}
