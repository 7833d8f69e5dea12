/*
 * Converts rule-engine dates, held as millisecond counts in doubles, into Calendar values in the
 * default time zone, shifts or compares them, and returns each result as a double read back
 * through a ConfigValue. The add methods truncate both arguments to whole numbers and let
 * Calendar.add carry over into larger fields. Each between method first orders the two dates and
 * remembers a sign of -1 when the start is later, so every count is worked out on a non-negative
 * span and negated at the end. Day and week counts use day-of-year arithmetic across year
 * boundaries, while month and year counts step the start forward one month at a time.
 */
package com.selnolia.apps.configurator.util;

import com.selnolia.api.appservices.rulesEngine.IValue;
import com.selnolia.apps.configurator.model.ConfigValue;

import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A set of static methods used by the Rules Engine to compute dates.
 * Dates are passed and returned as times in milliseconds held in a double.
 */
public class DateFunctions
{
  private static final Logger log = LogManager.getLogger(DateFunctions.class);

  public DateFunctions()
  {
  }

  public static double addMonth(double date, double number)
  {
    // The fraction of a millisecond is dropped, and intValue truncates the count toward zero, so
    // 1.9 adds one month and -1.9 subtracts one.
    long longDate = new Double(date).longValue();
    int intNumber = new Double(number).intValue();
    Calendar calDate = Calendar.getInstance();
    calDate.setTimeInMillis(longDate);
    // Calendar.add clamps the day to the target month's length, so Jan 31 plus one month gives the
    // last day of February.
    calDate.add(Calendar.MONTH,intNumber);
    calDate.getTimeInMillis();
    IValue value = new ConfigValue(new Double(calDate.getTimeInMillis()),1);
    return value.doubleValue();
  }

  public static double addWeek(double date, double number)
  {
    long longDate = new Double(date).longValue();
    int intNumber = new Double(number).intValue();
    Calendar calDate = Calendar.getInstance();
    calDate.setTimeInMillis(longDate);
    calDate.add(Calendar.WEEK_OF_YEAR,intNumber);
    calDate.getTimeInMillis();
    IValue value = new ConfigValue(new Double(calDate.getTimeInMillis()),1);
    return value.doubleValue();
  }

  public static double addDay(double date, double number)
  {
    long longDate = new Double(date).longValue();
    int intNumber = new Double(number).intValue();
    Calendar calDate = Calendar.getInstance();
    calDate.setTimeInMillis(longDate);
    calDate.add(Calendar.DAY_OF_YEAR,intNumber);
    calDate.getTimeInMillis();
    IValue value = new ConfigValue(new Double(calDate.getTimeInMillis()),1);
    return value.doubleValue();
  }

  public static double addYear(double date, double number)
  {
    long longDate = new Double(date).longValue();
    int intNumber = new Double(number).intValue();
    Calendar calDate = Calendar.getInstance();
    calDate.setTimeInMillis(longDate);
    calDate.add(Calendar.YEAR,intNumber);
    calDate.getTimeInMillis();
    IValue value = new ConfigValue(new Double(calDate.getTimeInMillis()),1);
    return value.doubleValue();
  }

  public static double daysBetween(double startDate, double endDate)
  {
    int swap = 1;
    long lStartDate = new Double(startDate).longValue();
    long lEndDate = new Double(endDate).longValue();
    Calendar calStart = Calendar.getInstance();
    Calendar calEnd = Calendar.getInstance();
    calStart.setTimeInMillis(lStartDate);
    calEnd.setTimeInMillis(lEndDate);
    // Ordering the dates keeps the difference non-negative, and swap carries the sign back, so
    // daysBetween(b, a) equals -daysBetween(a, b).
    if (calStart.after(calEnd))
    {
      Calendar swapDate = calStart;
      calStart = calEnd;
      calEnd = swapDate;
      swap = -1;
    }
    // Only calendar days count and the time of day is ignored, so 23:59 and 00:01 on the next day
    // are one day apart.
    int days = (calEnd.get(Calendar.DAY_OF_YEAR) - calStart.get(Calendar.DAY_OF_YEAR));

    if (calStart.get(Calendar.YEAR) != calEnd.get(Calendar.YEAR))
    {
      calStart = (Calendar)calStart.clone();
      do
      {
        // Each start year passed adds that year's full length: Dec 30 2023 to Jan 2 2024 gives 2 -
        // 364 = -362, plus 365 for 2023, which is 3.
        days += calStart.getActualMaximum(Calendar.DAY_OF_YEAR);
        calStart.add(Calendar.YEAR, 1);
      }
      while (calStart.get(Calendar.YEAR) != calEnd.get(Calendar.YEAR));
    }
    IValue value = new ConfigValue(new Double(days * swap),1);
    return value.doubleValue();
  }

  /**
   * Returns number of weeks between start date and end date.
   *  The weeks count is rounded up. For example, (1day + 1 day) = 2 days = 1 week.
   */
  public static double weeksBetween(double startdate, double enddate)
  {
    int swap = 1;
    long lStartDate = new Double(startdate).longValue();
    long lEndDate = new Double(enddate).longValue();
    Calendar startDate = Calendar.getInstance();
    Calendar endDate = Calendar.getInstance();
    startDate.setTimeInMillis(lStartDate);
    endDate.setTimeInMillis(lEndDate);

    if (startDate.after(endDate))
    {
      Calendar swapDate = startDate;
      startDate = endDate;
      endDate = swapDate;
      swap = -1;
    }

    int days = (endDate.get(Calendar.DAY_OF_YEAR) - startDate.get(Calendar.DAY_OF_YEAR));

    if (startDate.get(Calendar.YEAR) != endDate.get(Calendar.YEAR))
    {
      startDate = (Calendar)startDate.clone();
      do
      {
        days += startDate.getActualMaximum(Calendar.DAY_OF_YEAR);
        startDate.add(Calendar.YEAR, 1);
      }
    while (startDate.get(Calendar.YEAR) != endDate.get(Calendar.YEAR));
    }

    // Partial weeks round up, so 10 days gives ceil(10/7.0) = 2, while 0 days gives 0.
    int weeks = (int) Math.ceil(days/7.0);
    IValue value = new ConfigValue(new Double(weeks*swap),1);
    return value.doubleValue();
  }

  /**
   * Returns remaining days if number of weeks between the start date and end date is computed.
   */
  public static double weeksBetweenDaysRemainder(double startdate, double enddate)
  {
    int swap = 1;
    long lStartDate = new Double(startdate).longValue();
    long lEndDate = new Double(enddate).longValue();
    Calendar startDate = Calendar.getInstance();
    Calendar endDate = Calendar.getInstance();
    startDate.setTimeInMillis(lStartDate);
    endDate.setTimeInMillis(lEndDate);

    if (startDate.after(endDate))
    {
      Calendar swapDate = startDate;
      startDate = endDate;
      endDate = swapDate;
      swap = -1;
    }

    int days = (endDate.get(Calendar.DAY_OF_YEAR) - startDate.get(Calendar.DAY_OF_YEAR));

    if (startDate.get(Calendar.YEAR) != endDate.get(Calendar.YEAR))
    {
      startDate = (Calendar)startDate.clone();
      do
      {
        days += startDate.getActualMaximum(Calendar.DAY_OF_YEAR);
        startDate.add(Calendar.YEAR, 1);
      }
    while (startDate.get(Calendar.YEAR) != endDate.get(Calendar.YEAR));
    }

    // The remainder is taken after whole weeks, not after the rounded-up count that weeksBetween
    // returns, so 10 days gives 3.
    int daysRemaining = (days % 7);
    IValue value = new ConfigValue(new Double(daysRemaining*swap),1);
    return value.doubleValue();
  }

  public static double monthsBetween(double startdate, double enddate)
  {
      int swap = 1;
      int numofMths = 0;
      long lStartDate = new Double(startdate).longValue();
      long lEndDate = new Double(enddate).longValue();
      Calendar startDate = Calendar.getInstance();
      Calendar endDate = Calendar.getInstance();
      startDate.setTimeInMillis(lStartDate);
      endDate.setTimeInMillis(lEndDate);

      if (startDate.after(endDate))
      {
          Calendar swapDate = startDate;
          startDate = endDate;
          endDate = swapDate;
          swap = -1;
      }
      // The start is stepped one month at a time and counted only when it lands on or before the
      // end, so the final overshooting step is not counted; Jan 15 to Mar 10 steps to Feb 15
      // (counted) and then Mar 15 (not), giving 1. Because the same Calendar is stepped each time,
      // a day clamped from Jan 31 to Feb 28 stays at 28 in later steps.
      while (endDate.after(startDate))
      {
         startDate.add(Calendar.MONTH, 1);

         if (startDate.equals(endDate) || endDate.after(startDate))
         {
              numofMths++;
         }
      }
      IValue value = new ConfigValue(new Double(numofMths*swap),1);
      return value.doubleValue();
  }

  public static double monthsBetweenDaysRemainder(double startdate, double enddate)
  {
      int swap = 1;
      int numofMths = 0;
      long lStartDate = new Double(startdate).longValue();
      long lEndDate = new Double(enddate).longValue();
      Calendar startDate = Calendar.getInstance();
      Calendar endDate = Calendar.getInstance();
      startDate.setTimeInMillis(lStartDate);
      endDate.setTimeInMillis(lEndDate);

      if (startDate.after(endDate))
      {
          Calendar swapDate = startDate;
          startDate = endDate;
          endDate = swapDate;
          swap = -1;
      }
      while (endDate.after(startDate))
      {
         startDate.add(Calendar.MONTH, 1);

         if (startDate.equals(endDate) || endDate.after(startDate))
         {
              numofMths++;
         }
      }

      // After the loop the start lies past the end unless it landed exactly on it, so one month is
      // taken back to reach the last whole month.
      if (startDate.after(endDate))
      {
          startDate.add(Calendar.MONTH, -1);
      }
      int days = 0;
      if (startDate.get(Calendar.YEAR) != endDate.get(Calendar.YEAR))
      {
          // Across a year boundary the days are those left in the start month plus the end's day
          // of month: Dec 20 to Jan 5 leaves the start at Dec 20 and gives 31 - 20 + 5 = 16.
          days = startDate.getActualMaximum(Calendar.DAY_OF_MONTH) - startDate.get(Calendar.DAY_OF_MONTH) + endDate.get(Calendar.DAY_OF_MONTH);
      }
      else
      {
          // Within one year a day-of-year difference is used: Jan 15 to Mar 10 2023 leaves the
          // start at Feb 15 and gives 69 - 46 = 23.
          days = endDate.get(Calendar.DAY_OF_YEAR) - startDate.get(Calendar.DAY_OF_YEAR);
      }
      IValue value = new ConfigValue(new Double(days*swap),1);
      return value.doubleValue();
  }

  public static double yearsBetween(double startdate, double enddate)
  {
       int swap = 1;
      long lStartDate = new Double(startdate).longValue();
      long lEndDate = new Double(enddate).longValue();
      // monthsBetween already carries the sign of the order, so the sign is split off here before
      // the division by 12 and put back afterwards.
      double numOfMths = monthsBetween(lStartDate, lEndDate);
      if (numOfMths < 0)
      {
          swap = -1;
          numOfMths = numOfMths * -1;
      }
       // Whole years come from truncating division: 23 months gives 1 year and 24 gives 2.
       int years = (Double.valueOf(numOfMths/12).intValue());
       IValue value = new ConfigValue(new Double(years*swap),1);
       return value.doubleValue();
  }




   public static double yearsBetweenMonthsRemainder(double startdate, double enddate)
  {
      int swap = 1;
      int numofMths = 0;
      long lStartDate = new Double(startdate).longValue();
      long lEndDate = new Double(enddate).longValue();
      Calendar startDate = Calendar.getInstance();
      Calendar endDate = Calendar.getInstance();
      startDate.setTimeInMillis(lStartDate);
      endDate.setTimeInMillis(lEndDate);

      if (startDate.after(endDate))
      {
          Calendar swapDate = startDate;
          startDate = endDate;
          endDate = swapDate;
          swap = -1;
      }
      while (endDate.after(startDate))
      {
         startDate.add(Calendar.MONTH, 1);

         if (startDate.equals(endDate) || endDate.after(startDate))
         {
              numofMths++;
         }
      }
      // Only the months beyond the last whole year remain, so 14 months gives 2.
      int remainingMths = (numofMths%12);
      IValue value = new ConfigValue(new Integer(remainingMths*swap),3);
      return value.doubleValue();
  }

  public static double yearsBetweenDaysRemainder(double startdate, double enddate)
  {
      int swap = 1;
      long lStartDate = new Double(startdate).longValue();
      long lEndDate = new Double(enddate).longValue();
      int numofMths = 0;
      Calendar startDate = Calendar.getInstance();
      Calendar endDate = Calendar.getInstance();
      startDate.setTimeInMillis(lStartDate);
      endDate.setTimeInMillis(lEndDate);

      if (startDate.after(endDate))
      {
          Calendar swapDate = startDate;
          startDate = endDate;
          endDate = swapDate;
          swap = -1;
      }
      while (endDate.after(startDate))
      {
         startDate.add(Calendar.MONTH, 1);

         if (startDate.equals(endDate) || endDate.after(startDate))
         {
              numofMths++;
         }
      }

      if (startDate.after(endDate))
      {
          startDate.add(Calendar.MONTH, -1);
      }

      // Days beyond the last whole month reached, measured as a day-of-year difference plus the
      // start year's length when the end falls in the next year.
      int days = (endDate.get(Calendar.DAY_OF_YEAR) - startDate.get(Calendar.DAY_OF_YEAR));
      // For Dec 20 2023 to Jan 5 2024 the start stays at Dec 20 (day 354), giving 5 - 354 + 365 =
      // 16.
      if (startDate.get(Calendar.YEAR) != endDate.get(Calendar.YEAR))
      {
          days += startDate.getActualMaximum(Calendar.DAY_OF_YEAR);
      }

      IValue value = new ConfigValue(new Integer(days*swap),3);
      return value.doubleValue();
  }


  public static double getCurrentDate()
  {
     // Returns the current instant in milliseconds, the same form the other methods take as input.
     IValue value = new ConfigValue(new Double(System.currentTimeMillis()),1);
    return value.doubleValue();
  }
}
