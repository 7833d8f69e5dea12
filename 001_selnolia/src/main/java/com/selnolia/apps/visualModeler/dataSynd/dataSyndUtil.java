package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.util.UtilityFunctions;
import com.selnolia.bean.simple.LocaleDataBean;
import com.selnolia.bean.simple.LocaleDataListBean;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers shared by the visual modeler import and export handlers.
 */
public class dataSyndUtil {

    private static final Logger log = LogManager.getLogger(dataSyndUtil.class);

    /**
     * Date layouts of version 1 files, tried in order.
     */
    private static final String[] OLD_DATE_FORMATS = {
        "EEE MMM dd HH:mm:ss zzz yyyy", "EEE MMM dd yyyy", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
        "yyyy/MM/dd", "yyyy-MM-dd", "MM/dd/yyyy"
    };

    /**
     * Only null and "" count as absent.
     */
    public static boolean exist(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * Ids are written as plain decimal numbers; a null id gives "".
     */
    public static String formatIdToString(Long id) {
        if (id == null) {
            return "";
        }
        return id.toString();
    }

    /**
     * Start date given to imported objects that carry none: now.
     */
    public static Timestamp defaultStartDate() {
        return new Timestamp(System.currentTimeMillis());
    }

    /**
     * End date given to imported objects that carry none: the same day 100 years on, at the end
     * of the day.
     */
    public static Timestamp defaultEndDate() {
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar end = new GregorianCalendar(now.get(Calendar.YEAR) + 100, now.get(Calendar.MONTH),
            now.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        return new Timestamp(end.getTimeInMillis());
    }

    /**
     * Reads a date of a version 1 file. Those hold the text of a date without fractions; the
     * layouts of OLD_DATE_FORMATS are tried in order. Text no layout fits gives the default start
     * date.
     */
    public static Timestamp parseDate(String date) {
        if (!exist(date)) {
            return defaultStartDate();
        }
        for (int i = 0; i < OLD_DATE_FORMATS.length; i++) {
            SimpleDateFormat sdf = new SimpleDateFormat(OLD_DATE_FORMATS[i], Locale.US);
            sdf.setLenient(false);
            try {
                Date d = sdf.parse(date.trim());
                return new Timestamp(d.getTime());
            } catch (ParseException e) {
                // try the next layout
            }
        }
        try {
            return Timestamp.valueOf(date.trim());
        } catch (IllegalArgumentException e) {
            log.error("Unreadable date \"" + date + "\", using today");
            return defaultStartDate();
        }
    }

    /**
     * Java locale name to xml:lang: "en_US" becomes "en-US".
     */
    public static String javaLangToXMLlang(String lang) {
        if (lang == null) {
            return "";
        }
        return lang.replace('_', '-');
    }

    /**
     * xml:lang to Java locale name: "en-US" becomes "en_US".
     */
    public static String xmlLangToJavaLang(String lang) {
        if (lang == null) {
            return "";
        }
        return lang.replace('-', '_');
    }

    /**
     * The locale names defined in the system (the locale data objects).
     */
    public static HashSet getSupportedLocale() throws ICCException {
        HashSet result = new HashSet();
        LocaleDataListBean locales = (LocaleDataListBean) OMWrapper.getObject(LocaleDataListBean.class);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        locales.restore(dc, null);
        Iterator it = locales.getIterator();
        while (it.hasNext()) {
            LocaleDataBean bean = (LocaleDataBean) it.next();
            if (exist(bean.getLocaleName())) {
                result.add(bean.getLocaleName());
            }
        }
        return result;
    }

    /**
     * True when the Java locale name is one of the system's locales.
     */
    public static boolean isLangSupported(String lang) throws ICCException {
        if (!exist(lang)) {
            return false;
        }
        return getSupportedLocale().contains(lang);
    }

    /**
     * UI and CONFIG properties are system properties: imports check them against the root group.
     */
    public static boolean isUIProperty(String propName) {
        if (propName == null) {
            return false;
        }
        return UtilityFunctions.isUIProperty(propName);
    }
}
