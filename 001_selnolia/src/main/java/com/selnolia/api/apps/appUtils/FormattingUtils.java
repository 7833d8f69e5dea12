package com.selnolia.api.apps.appUtils;

import com.selnolia.api.apps.appUtils.util.AppsLookupHelper;
import com.selnolia.api.i18nbase.SelnoliaI18N;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** FormattingUtils
* <BR>Locale aware formatting of prices, percentages and dates.</BR>
*/
public class FormattingUtils {
	private static final Logger log = LogManager.getLogger(FormattingUtils.class);

    protected static final int DEFAULT_DECIMAL_PRECISION = 2;
    
    public static final String CURRENCY_CODE = "CurrencyCode";

    /**
     * A missing, non-numeric or negative preference falls back to 2; "3" gives 3, "-1" gives 2 and
     * "abc" gives 2.
     */
    public static int getListPriceDecimalPrecision() {
		String decimalPrecisionString = com.selnolia.api.preferences.LegacyPreferences.getString("Application.listPriceDecimalPrecision");

		if (decimalPrecisionString != null) {
			try {
				Integer idecimalPrecision = new Integer(decimalPrecisionString);
				int decimalPrecision = idecimalPrecision.intValue();
				if (decimalPrecision >= 0) {
					return decimalPrecision;
				} else {
					return DEFAULT_DECIMAL_PRECISION;
				}
			} catch (NumberFormatException e) {
			}
		}
		return DEFAULT_DECIMAL_PRECISION;
	}

	/**
	 * Same fallback rules as the list price precision, read from the extended price preference.
	 */
	public static int getExtPriceDecimalPrecision() {
		String decimalPrecisionString = com.selnolia.api.preferences.LegacyPreferences.getString("Application.extPriceDecimalPrecision");

		if (decimalPrecisionString != null) {
			try {
				Integer idecimalPrecision = new Integer(decimalPrecisionString);
				int decimalPrecision = idecimalPrecision.intValue();
				if (decimalPrecision >= 0) {
					return decimalPrecision;
				} else {
					return DEFAULT_DECIMAL_PRECISION;
				}
			} catch (NumberFormatException e) {
			}
		}
		return DEFAULT_DECIMAL_PRECISION;
	}

	// The currency is ignored; always the default precision.
	public static int getDecimalPrecisionForCurrency(Long currencyCode) {
		return DEFAULT_DECIMAL_PRECISION;
	}

    /** Constructor
    * Made it private to avoid instantiation.
    */
    private FormattingUtils() { }

/*=========================== Formatting price ======================*/

    /** formatPrice
    * @param amount
    * @return amount as in currency format
    * @see #formatPriceWithoutCurrency(BigDecimal price, int precision)
    * @see #formatPercentage(BigDecimal amount)
    */
    public static String formatPrice(BigDecimal amount) {
		// The currency comes from the current SelnoliaI18N context, not from the locale.
		Long currencyCode = SelnoliaI18N.getCurrencyCode();
		return formatPrice(currencyCode, amount);
    }


    /** formatPrice
    * @param amount
    * @return amount as in currency format
    */
    public static String formatPrice(int amount) {
		Long currencyCode = SelnoliaI18N.getCurrencyCode();
		return formatPrice(currencyCode, amount);
	}


    /** formatPrice
    * @param amount
    * @return amount as in currency format
    */
	public static String formatPrice(double amount) {
		Long currencyCode = SelnoliaI18N.getCurrencyCode();
		return formatPrice(currencyCode, amount);
	}

    /** formatPrice
    * @param amount
    * @return amount as in currency format
    */
	public static String formatPrice(String amount) {
		Long currencyCode = SelnoliaI18N.getCurrencyCode();
		return formatPrice(currencyCode, amount);
	}

	public static String formatPrice(Long currencyCode, String amount) {
		// A non-numeric amount throws NumberFormatException and a null amount throws
		// NullPointerException; neither is caught.
		double d = (Double.valueOf(amount)).doubleValue();
		return formatPrice(currencyCode, d);
	}

	public static String formatPrice(Long currencyCode, int amount) {
		double d = (new Integer(amount)).doubleValue();
		return formatPrice(currencyCode, d);
	}

	/**
	 * Format prices based off currency and precision
	 * 
	 * @param currencyCode
	 * @param amount
	 * @param precision
	 * @return
	 */
	public static String formatPrice(Long currencyCode, BigDecimal amount, int precision) {
		// A null amount gives null here, while the overload without a precision gives an empty
		// string.
		if (amount != null) {
			return formatPrice(currencyCode, amount.doubleValue(), precision);
		}

		return null;
	}
	
	/**
	 * Format prices based off currency
	 * 
	 * @param currencyCode
	 * @param amount
	 * @return
	 */
	public static String formatPrice(Long currencyCode, BigDecimal amount) {
		// A null amount gives an empty string, not null.
		if (amount != null) {
			return formatPrice(currencyCode, amount.doubleValue());
		}

		return "";
	}
	/**
	 * If the currency code cannot be resolved, the error is logged and the amount is formatted
	 * with a null code, which keeps the locale's own currency symbol and the caller's precision.
	 */
	public static String formatPrice(String currencyCode, double amount) {
		Long currencyKey = null;
	    try {
		    currencyKey = new Long(AppsLookupHelper.getCodeForCurrency(currencyCode));
		} catch (Exception e) {log.error(e.toString());}
		return formatPrice(currencyKey, amount);
	}

    /**
     * A lookup failure is logged, and the amount is then formatted with whatever key was set, or
     * with null to get the locale's currency.
     */
    public static String formatPrice(String currencyCode, BigDecimal amount) {
		Long currencyKey = null;
	   	try {
		   currencyKey = new Long(AppsLookupHelper.getCodeForCurrency(currencyCode)); 
		   	return formatPrice(currencyKey, amount);   
	    } catch (Exception e) {log.error(e.toString());}
	    return formatPrice(currencyKey, amount);
	}

	public static String formatPrice(String currencyCode, String amount) {
		Long currencyKey = null;
		try {
			currencyKey = new Long(AppsLookupHelper.getCodeForCurrency(currencyCode));
			return formatPrice(currencyKey, amount);
		} catch (Exception e) {
			log.error(e.toString());
		}
		return formatPrice(currencyKey, amount);
	}

	public static String formatPrice(String currencyCode, int amount) {
		Long currencyKey = null;
		try {
			currencyKey = new Long(AppsLookupHelper.getCodeForCurrency(currencyCode));
			return formatPrice(currencyKey, amount);
		} catch (Exception e) {
			log.error(e.toString());
		}
		return formatPrice(currencyKey, amount);
	}


/** formatPrice
    * Formats the amount with the currency symbol shown.
    */
    public static String formatPrice(Long currencyCode, double amount, int precision) {
        return formatPrice(currencyCode, amount, precision, true);
    }

    /** formatPrice
    * Formats the amount in the current locale, using the symbol of the
    * given currency if one can be looked up.
    */
    public static String formatPrice(Long currencyCode, double amount, int precision, boolean showCurrencySymbol) {
	Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(currLocale);
	String currencyStringPrecision;
	// The currency's default fraction digits only decide whether decimals are dropped: with 0
	// digits the amount shows no decimals, otherwise the caller's precision stays (a currency with
	// 3 digits and precision 2 still shows 2 decimals).
	int newPrecision = precision;

	if (currencyCode != null) {

	    try {
		// Any failure here, including an unknown ISO code rejected by Currency.getInstance, leaves
		// the caller's precision in place.
		currencyStringPrecision = AppsLookupHelper.getCurrencyForCode(currencyCode.intValue());
		Currency currency = Currency.getInstance(currencyStringPrecision);

		if (currency != null) {
		    newPrecision = currency.getDefaultFractionDigits();
		}

	    } catch (Exception e) {
		newPrecision = precision;
	    }

	}

	// A currency without fraction digits is shown without decimals
	if (newPrecision < 1)
	    precision = 0;
	
	if (currencyCode != null) {
	        String currencySymbol = "";	    
    	    	String intCurrencySymbol = "";    
		try {	
        		currencySymbol = AppsLookupHelper.getCurrencySymbol(currencyCode.intValue());
        	} catch (Exception e) {
        		currencySymbol = dfs.getCurrencySymbol();
        	        intCurrencySymbol = dfs.getInternationalCurrencySymbol();
        	}
		if (currencySymbol != null && !currencySymbol.equals("")) {
			dfs.setCurrencySymbol(currencySymbol);
			dfs.setInternationalCurrencySymbol(intCurrencySymbol);
		} else {
			currencySymbol = "$";
			intCurrencySymbol = "USD";
			dfs.setCurrencySymbol(currencySymbol);
			dfs.setInternationalCurrencySymbol(intCurrencySymbol);
		}
	}
	// hide the currency symbol when not requested
        if (!showCurrencySymbol) {
		dfs.setCurrencySymbol("");
		dfs.setInternationalCurrencySymbol("");
        }


        DecimalFormat df = new DecimalFormat();
        // The locale decides the pattern, symbol placement and negative form; only the symbols and
        // the fraction digits are replaced. With equal minimum and maximum digits the amount is
        // rounded half even, so 0.125 at precision 2 gives 0.12.
        DecimalFormat currencyFormatter = (DecimalFormat) NumberFormat.getCurrencyInstance(currLocale);
        currencyFormatter.setDecimalFormatSymbols(dfs);
        currencyFormatter.setMinimumFractionDigits(precision);
        currencyFormatter.setMaximumFractionDigits(precision);
        String dec = currencyFormatter.format(amount);
        return dec;
    }

    /** formatPrice
    * @param amount
    * @return amount as in currency format
    */
    public static String formatPrice(Long currencyCode, double amount) {
        // Prices formatted without an explicit precision use the extended price precision.
        return formatPrice(currencyCode, amount, getExtPriceDecimalPrecision());
    }

    public static String formatPriceWithListPricePrecision(Long currencyCode, double amount) {
        // Uses the list price precision instead of the extended price precision.
        return formatPrice(currencyCode, amount, getListPriceDecimalPrecision());
    }

    /** formatPrice
    * @param price
    * @param precision
    * @return price as in plain format
    */
    public static String formatPriceWithoutCurrency(BigDecimal price, int precision) {
        if (price != null) {
            // The US locale fixes '.' as the decimal separator, and grouping is off, so 1234.5 at
            // precision 2 gives "1234.50" in any locale. A null price gives null.
            java.text.NumberFormat formatter = DecimalFormat.getInstance(java.util.Locale.US);
            java.text.DecimalFormat decimalFormatter = (java.text.DecimalFormat)formatter;
            decimalFormatter.setMaximumFractionDigits(precision);
            decimalFormatter.setMinimumFractionDigits(precision);
            decimalFormatter.setGroupingUsed(false);
            return   decimalFormatter.format(price);
        } else  {
            return null;
        }
    }

    /*=========================== Formatting Percetage ======================*/

    /** formatPercentage
    * Note: By percentage we mean -
    * The parameter is 18 and the return is 18%, for example.
    */
    public static String formatPercentage(BigDecimal amount) {
        // A null amount throws NullPointerException, unlike formatPrice, which returns "" for a
        // null amount.
        return formatPercentage(amount.doubleValue());
    }

    /** formatPercentage
    * Note: By percentage we mean -
    * The parameter is 18 and the return is 18%, for example.
    */
    public static String formatPercentage(int amount) {
        double d = (new Integer(amount)).doubleValue();
        return formatPercentage(d);
    }

    /** formatPercentage
    * Note: By percentage we mean -
    * The parameter is 18 and the return is 18%, for example.
    */
    public static String formatPercentage(String amount) {
        double d = (Double.valueOf(amount)).doubleValue();
        return formatPercentage(d);
    }

    /** formatPercentage
    * Note: By percentage we mean -
    * The parameter is 18 and the return is 18%, for example.
    */
    public static String formatPercentage(double pct) {
		Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
        NumberFormat pformatter = NumberFormat.getPercentInstance(currLocale);
        // The percent formatter multiplies by 100, so the value is divided first: 18 becomes 0.18
        // and prints as 18%. Its default of no fraction digits rounds half even, so 23.4567 gives
        // 23% and 12.5 gives 12%.
        String pctval = pformatter.format(pct / 100);
        return pctval;
    }

        /** formatPercentageWithFraction
     * Like formatPercentage but keeps up to six fraction digits
    * Note: By percentage we mean -
    * The parameter is 6.545 and the return is 6.545%, for example.
    */
    public static String formatPercentageWithFraction(BigDecimal amount) {
        return formatPercentageWithFraction(amount.doubleValue());
    }

        /** formatPercentageWithFraction
     * Like formatPercentage but keeps up to six fraction digits
    * Note: By percentage we mean -
    * The parameter is 17.545 and the return is 17.545%, for example.
    */
    public static String formatPercentageWithFraction(double pct) {
		Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
        NumberFormat pformatter = NumberFormat.getPercentInstance(currLocale);
        // Minimum fraction digits stay at 0, so trailing zeros are dropped: 6.545 gives 6.545% and
        // 18 gives 18%.
        pformatter.setMaximumFractionDigits(6);
        String pctval = pformatter.format(pct / 100);
        return pctval;
    }

    /*=========================== Formatting Date and Time ======================*/
    /** formatDate
    * <br>Uses the SHORT date style of the current locale.</br>
    * @param date - The Date object to be formatted.
    * @return formatted date
    */
    public static String formatDate(Date date) {
		return formatDate(date, DateFormat.SHORT);
    }

    /** formatDate
	 * Uses the {@link DateFormat} styles
    * 
    * @param date - The Date object to be formatted.
    * @param format - Date style to be
    * @return formatted date
    */
    public static String formatDate(Date date, int format) {
		Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
		// A null date gives "" rather than an exception.
		if (date == null) return "";

		DateFormat dateFormatter = DateFormat.getDateInstance(format, currLocale);

		String dateOut  = dateFormatter.format(date);
		return dateOut;
    }

	/**
	 * There is no null check here; a null time or pattern throws instead of returning "".
	 */
	public static String formatDate(Timestamp time, String pattern){
		Locale currLocale = SelnoliaI18N.getSelnoliaLocale();

		SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern,currLocale);

		String dateOut  = dateFormatter.format(time);
		return dateOut;
	}

	/**
	 * There is no null check here; a null date or pattern throws instead of returning "".
	 */
	public static String formatDate(Date date, String pattern){
		Locale currLocale = SelnoliaI18N.getSelnoliaLocale();

		SimpleDateFormat dateFormatter = new SimpleDateFormat(pattern,currLocale);

		String dateOut  = dateFormatter.format(date);
		return dateOut;
	}


    public static String formatDateShortWithFourDigitYear(Date date) {
		// The date must not be null. getTime is called before the null check in
		// formatDate(Timestamp) can run.
		Timestamp timestamp = new Timestamp(date.getTime());
		return formatDate(timestamp);
    }


	public static String formatDate(Timestamp time) {
		Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
		if (time == null) return "";

		SimpleDateFormat dateFormatter  =
                (SimpleDateFormat)(DateFormat.getDateInstance(DateFormat.SHORT, currLocale));

		// Insist that the year is a four digit year.
		String pattern = dateFormatter.toPattern();
		StringBuffer pat = new StringBuffer(pattern);
		int i = pattern.indexOf("y");
		int j = pattern.lastIndexOf("y");
		if (j -i ==1)
			pat.replace(i,j + 1, "yyyy");

		// Format the date.
		dateFormatter = new SimpleDateFormat(pat.toString(), currLocale);
		String dateOut  = dateFormatter.format(time);
		return dateOut;
    }

    /** formatDate
	 * Uses the {@link DateFormat} styles
    * 
    * @param time - The Timestamp to be formatted.
    * @param format - Date style to be
    * @return formatted date
    */
    public static String formatDate(Timestamp time, int format) {
	Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
	// A null time gives "" rather than an exception.
	if (time == null) return "";
	DateFormat dateFormatter = DateFormat.getDateInstance(format, currLocale);
	String dateOut  = dateFormatter.format(time);
	return dateOut;
    }

    /** formatDateTime
	 * Uses the SHORT date and time styles with a four digit year
    * @param time - The Timestamp to be formatted.
    * @return formatted Timestamp
    * @see #formatDate(Date date)
    */
    public static String formatDateTime(Timestamp time) {
		Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
		if (time == null) return "";

		SimpleDateFormat dateFormatter  =(SimpleDateFormat)(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, currLocale));
		// Insist that the year is a four digit year.
		String pattern = dateFormatter.toPattern();
		StringBuffer pat = new StringBuffer(pattern);
		int i = pattern.indexOf("y");
		int j = pattern.lastIndexOf("y");
		if (j -i ==1)
			pat.replace(i,j + 1, "yyyy");

		// Format the date.
		dateFormatter = new SimpleDateFormat(pat.toString(), currLocale);
		String dateOut  = dateFormatter.format(time);
		return dateOut;
    }
 
    /** formatMonth
    * <br> Returns a string representing the language name of the month.</br>
    *  @param int myMonth (for a 12 month calendar, [0-11]
    *  @return name of month
    */
    public static String formatMonth(int myMonth) {
		// Only 0 to 11 are accepted, the same numbering as Calendar months. getMonths holds a 13th
		// entry, which is empty for twelve month calendars, so 12 is rejected as well.
		if (myMonth < 0 || myMonth > 11) {
			ResourceBundle rb =
			SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");
			throw new IllegalArgumentException(rb.getString("bad_input"));
		}

    	Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
    	DateFormatSymbols dfs = new DateFormatSymbols(currLocale);
		String months[] = dfs.getMonths();
		return months[myMonth];
    }


    /** formatDateTime
	 * Uses the {@link DateFormat} styles
    * @param time Timestamp to be formated
    * @param format The date and time style.
    * @return formatted value
    * @see #formatDate(Date date)
    */
    public static String formatDateTime(Timestamp time, int format) {
	Locale currLocale = SelnoliaI18N.getSelnoliaLocale();
	// Unlike the other date formatters, a null time throws IllegalArgumentException with a
	// localized message instead of returning "".
	if (time == null) {
		ResourceBundle rb =
		SelnoliaI18N.getBundle("com.selnolia.api.apps.appUtils.CommonResourceBundle");
		throw new IllegalArgumentException(rb.getString("Null_input"));
	}
	// The same style is used for both the date part and the time part.
	DateFormat dateFormatter = DateFormat.getDateTimeInstance(format, format, currLocale);
	String dateOut  = dateFormatter.format(time);
	return dateOut;
    }
 
        /** parseDate
	* @param date - The string version of the date.
	* @return the date object 
	* @throws ParseException - when the string given is not in the format expected of a date
	*/
    public static java.util.Date parseDate(String date) throws java.text.ParseException {
		Locale currLocale = SelnoliaI18N.getSelnoliaLocale();

		if (date == null) return null;

		// DateFormat.parse reads from the start of the string and may ignore trailing text. It
		// throws ParseException only when no date can be read from the beginning.
		DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT, currLocale);
	    java.util.Date dateOut  = dateFormatter.parse(date);
		return dateOut;
    }

    /** parseDate
	 * Uses the {@link DateFormat} styles
    * @param date - The string version of the date.
    * @return the date object 
    * @throws ParseException - when the string given is not in the format expected of a date
    */
    public static java.util.Date parseDate(String date, int format) throws java.text.ParseException {
	Locale currLocale = SelnoliaI18N.getSelnoliaLocale();

	if (date == null) return null;

	DateFormat dateFormatter = DateFormat.getDateInstance(format, currLocale);
	java.util.Date dateOut  = dateFormatter.parse(date);
	return dateOut;
    }

    /*=========================== Diagnostics Code ======================*/

    /** unitTest
    * Diagnostics
    */
    public static void unitTest() {
		int ii;

		for(ii=0; ii<12; ii++) {
	    		System.out.println(formatMonth(ii));
		}

        Timestamp ts = Timestamp.valueOf("1999-08-25 23:15:08.0");
        System.out.println(formatDate(ts));
        System.out.println(formatDate(ts, DateFormat.SHORT));
        System.out.println(formatDate(ts, DateFormat.MEDIUM));
        System.out.println(formatDate(ts, DateFormat.LONG));
        System.out.println(formatDate(ts, DateFormat.FULL));
        System.out.println(formatDate(ts, DateFormat.DEFAULT));
        System.out.println(formatDateTime(ts));
        System.out.println(formatDateTime(ts, DateFormat.SHORT));
        System.out.println(formatDateTime(ts, DateFormat.MEDIUM));
        System.out.println(formatDateTime(ts, DateFormat.LONG));
        System.out.println(formatDateTime(ts, DateFormat.FULL));
        System.out.println(formatDateTime(ts, DateFormat.DEFAULT));

		String test1 = "2495";
		System.out.println(test1+" becomes: "+FormattingUtils.formatPrice("USD", test1));

		int test1i = 2495;
		System.out.println(test1+" becomes: "+FormattingUtils.formatPrice("USD", test1i));

		System.out.println(test1+" becomes: "+FormattingUtils.formatPercentage(test1));

		String test2 = "2222.22";
		System.out.println(test2+" becomes: "+FormattingUtils.formatPrice("USD", test2));

		double test2d = 2222.22;
		System.out.println(test2+" becomes: "+FormattingUtils.formatPrice("USD", test2d));

		double test2p = 2222.22;
		System.out.println(test2p+" becomes: "+FormattingUtils.formatPercentage(test2p));


		String test3 = "4444444.4444";
		System.out.println(test3+" becomes: "+FormattingUtils.formatPrice("USD", test3));

		String test4 = "000.";
		System.out.println(test4+" becomes: "+FormattingUtils.formatPrice("USD", test4));

		double test4p = 00.0;
		System.out.println(test4p+" becomes: "+FormattingUtils.formatPercentage(test4p));

		String test5 = "1111.1";
		System.out.println(test5+" becomes Italian Lira: "+FormattingUtils.formatPrice("ITL", test5));

		String test7 = "1234567890.00";
		System.out.println(test7+" becomes Italian Lira: "+FormattingUtils.formatPrice("ITL", test7));

		String test8 = "123.00";
		System.out.println(test8+" becomes: "+FormattingUtils.formatPrice("ITL", test8));


		String test11 = "123456.00";
		System.out.println(test11+" becomes: "+FormattingUtils.formatPrice("FRF", test11));

		String test12 = "-123.00";
		System.out.println(test12+" becomes: "+FormattingUtils.formatPrice("FRF", test12));

		double test12d = -123.00;
		System.out.println(test12+" becomes: "+FormattingUtils.formatPrice("FRF", test12d));

		String test13 = "-12.00";
		System.out.println(test13+" becomes: "+FormattingUtils.formatPrice("FRF", test13));

	    double test13p = -12.00;
	    System.out.println(test13p+" becomes: "+FormattingUtils.formatPercentage(test13p));

		String test14 = "-1234.00";
		System.out.println(test14+" becomes: "+FormattingUtils.formatPrice("FRF", test14));
 	    System.out.println(test14+" becomes: "+FormattingUtils.formatPercentage(test14));

 	    double test15p = 23.4567;
 	    System.out.println(test15p+" becomes: "+FormattingUtils.formatPercentage(test15p));

  }//unitTest


    /** main
    * Dianostics
    */
    public static final void main(String args[]) {
 		Locale[] locales = java.text.DateFormat.getAvailableLocales();

		for (int ii=0; ii<(locales.length);ii++) {

		// Each available locale is made the JVM default in turn before the diagnostics run.
		Locale.setDefault(locales[ii]);

		System.out.println("--------------------"+
			locales[ii].getDisplayName()+"------"+
			locales[ii].getDisplayLanguage()+"_"+
			locales[ii].getDisplayCountry()+"_"+
			locales[ii].getDisplayVariant());
		unitTest();
       } // for

   }//main

/**
 * Null becomes an empty string so the result can be written out directly; the same rule applies to
 * each overload below.
 */
public static String formatString(String s){
	if(s==null) return "";
	return s;
}

public static String formatString(Integer value){
	if(value == null) return "";
	return value.toString();
}

public static String formatString(Long value){
	if(value == null) return "";
	return value.toString();
}

public static String formatString(BigDecimal value){
	if(value == null) return "";
	return value.toString();
}

public static String formatString(Double value){
	if(value == null) return "";
	return value.toString();
}

/**
 * Rounds half up to y decimal places rather than cutting digits, so 2.345 with y = 2 gives 2.35. A
 * negative y rounds to the left of the point. A null x gives 0.
 */
public static BigDecimal truncate_decimal(BigDecimal x,int y)
{
	if(x==null) return new BigDecimal("0");
	Integer precision = new Integer(y);
	if(precision == null) return new BigDecimal("0");
	BigDecimal x1 = x.setScale(precision.intValue(),BigDecimal.ROUND_HALF_UP);
	if(x1 == null) return new BigDecimal("0");
	return x1;
}


}
