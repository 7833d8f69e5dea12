/*
 * Static helpers for synchronization services: random sync IDs, conversion between partner keys
 * and partner IDs through the partner manager, user lookups restricted to the current hosted
 * storefront, reformatting of expiry date strings, and error reports that pair a message with a
 * bean's XML. Partner lookups fall back to unknown placeholders instead of throwing, while user
 * lookups and date conversions pass their errors to the caller.
 */
package com.selnolia.api.appservices.sync;

import com.selnolia.api.apps.appUtils.OFUtil;
import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.profileMgr.ProfileMgrException;
import com.selnolia.api.apps.profileMgr.partnerMgr.IPartnerMgrAPI;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IData;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.api.xml.DataWriter;
import com.selnolia.bean.simple.UserBean;
import com.selnolia.dcm.authentication.User;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is a common utility class used for synchronization services.
 * 
 */
public class SyncUtil {
    public static final Logger _log = LogManager.getLogger(SyncUtil.class);
    /**
     * Returned by getPartnerID in place of a real ID whenever the partner manager lookup fails.
     */
    public static final String UNKOWN_PARTNER_ID = "UnknownPartnerID";

    private SyncUtil() {
    }

    /**
     * This method is to generate a guaranteed unique systemID.
     */
    public static String generateSyncID() {
        // A random UUID with an "OS-" prefix, so an ID is "OS-" followed by the 36-character UUID
        // text.
        UUID uid = UUID.randomUUID();
        String id = "OS-" + uid.toString();
        return id;
    }

    /**
     * Fetches the partner manager from the object manager on each call; a failure in that fetch or
     * in the lookup prints the stack trace and returns UNKOWN_PARTNER_ID.
     */
    public static String getPartnerID(Long partnerKey) {
        try {
            IPartnerMgrAPI prtnrMgr = (IPartnerMgrAPI) OMWrapper
                    .getObject(IPartnerMgrAPI.class);
            return prtnrMgr.getPartnerIDForPartnerKey(partnerKey);
        } catch (ProfileMgrException e) {
            e.printStackTrace();
            return UNKOWN_PARTNER_ID;
        } catch (ObjMgrException e) {
            e.printStackTrace();
            return UNKOWN_PARTNER_ID;
        }
    }
    
    public static String getPartnerID(String partnerKeyStr) {
        // Long.valueOf throws NumberFormatException for null or non-numeric text, and that
        // exception is not caught here.
        return SyncUtil.getPartnerID(Long.valueOf(partnerKeyStr));
    }
    
    /**
     * Returns the key as decimal text; on a failed lookup it returns the text of
     * OFUtil.UNKNOWN_PARTNER_KEY instead.
     */
    public static String getPartnerKey(String partnerID) {
        try {
            IPartnerMgrAPI prtnrMgr = (IPartnerMgrAPI) OMWrapper
                    .getObject(IPartnerMgrAPI.class);
            return prtnrMgr.getPartnerKeyForPartnerID(partnerID).toString();
        } catch (ProfileMgrException e) {
            e.printStackTrace();
            return OFUtil.UNKNOWN_PARTNER_KEY.toString();
        } catch (ObjMgrException e) {
            e.printStackTrace();
            return OFUtil.UNKNOWN_PARTNER_KEY.toString();
        }
    }


    /**
     * Loads a user by login, restricted to the current storefront; the restore runs on a data
     * context with access checks disabled, and the loaded bean is wrapped in a User.
     */
    public static User getUser(String userId) throws DataServicesException,
            ObjMgrException {
        DataContext dataContext = new DataContext();
        dataContext.disableAccessCheck();
        
        UserBean userBean = (UserBean) OMWrapper.getObjectByName(UserBean.class
                .getName());
        IDsQuery query = QueryHelper.newWhereClause("UserLogin",
                DsQueryOperators.EQUALS, userId);
        query = setStorefrontInfoInQuery(query);
        userBean.restore(dataContext, query);
        return new User(userBean);
    }

    public static User getUser(Long userkey)
            throws DataServicesException, ObjMgrException {
        DataContext dataContext = new DataContext();
        dataContext.disableAccessCheck();
        
        UserBean userBean = (UserBean) OMWrapper.getObjectByName(UserBean.class
                .getName());
        IDsQuery query = QueryHelper.newWhereClause("UserKey",
                DsQueryOperators.EQUALS, userkey);
        query = setStorefrontInfoInQuery(query);
        userBean.restore(dataContext, query);
        return new User(userBean);
    }

    public static Long getUserPartnerKey(String userId) throws DataServicesException,
    ObjMgrException {
        User user = getUser(userId);
        return user.getPartnerKey();
    }
    
    /**
     * Converts a timestamp string to the yyyy-MM-dd format.
     * @throws ParseException 
     */
    public static String toOFCCExpDate(String inDate) throws ParseException{
        try {
            // Null or empty input yields an empty string, not an error.
            if ((inDate == null) || (inDate.length() == 0)) {
                return "";
            }
            // Timestamp.valueOf accepts only the form yyyy-[m]m-[d]d hh:mm:ss[.f...]; anything
            // else throws IllegalArgumentException, which the catch turns into a ParseException at
            // offset 0, and the time part is dropped from the output.
            java.sql.Timestamp ts = java.sql.Timestamp.valueOf(inDate);
            java.text.DateFormat df = new java.text.SimpleDateFormat(
                    "yyyy-MM-dd"); // OF CC date format
            String cmgt_dateStr = df.format(ts);
            return cmgt_dateStr;
        } catch (Throwable t) {
            t.printStackTrace();
            throw new java.text.ParseException(t.toString(), 0);
        }
    }
    
    /**
     * Converts a month/year date to a timestamp string at the last second of
     * that month; any other input gets a midnight time appended.
     * @throws ParseException 
     */
    public static String toOSCCExpDate(String inDate) throws ParseException{
        try {
            if ((inDate == null) || (inDate.length() == 0)) {
                return "";
            }
            // Input with a slash is read as month/year; month text "2" becomes calendar month
            // index 1 because GregorianCalendar counts months from 0.
            int loc = inDate.indexOf('/');
            if( loc != -1 ){
                String month = inDate.substring(0, loc);
                String year = inDate.substring(loc+1);
                GregorianCalendar gc = new GregorianCalendar(Integer.parseInt(year),Integer.parseInt(month)-1,1 );
                // The first of the month is built only to ask its length, so a 30-day month gives
                // lastday 30 and the result is that day at 23:59:59 in the default time zone,
                // printed as a Timestamp string ending ".0".
                int lastday = gc.getActualMaximum(Calendar.DAY_OF_MONTH);
                gc = new GregorianCalendar(Integer.parseInt(year),Integer.parseInt(month)-1,lastday, 23,59,59);
                long timeMillis = gc.getTime().getTime();
                Timestamp ts = new Timestamp(timeMillis);
                return ts.toString();
            }
            else{
                // Input without a slash is taken as a date as it stands and only gets a midnight
                // time appended; it is not checked.
                return inDate+" 00:00:00.0";
            }
        } catch (Throwable t) {
            t.printStackTrace();
            throw new java.text.ParseException(t.toString(), 0);
        }
    }
    
    /**
     * Narrows a query to rows matching the current hosted partner key k, giving query AND
     * (StorefrontKey = k OR PartnerKey = k).
     */
    private static IDsQuery setStorefrontInfoInQuery(IDsQuery query) throws DataServicesException{
        Long currentStorefrontKey = CommerceUtils.getCurrentHostedPartnerKey();
        IDsQuery storefrontQuery = QueryHelper.newWhereClause("StorefrontKey",
                DsQueryOperators.EQUALS, currentStorefrontKey);
        IDsQuery sfOrPartnerQry = QueryHelper.addWhereClause(storefrontQuery,
                DsQueryOperators.OR, "PartnerKey", DsQueryOperators.EQUALS,
                currentStorefrontKey);

        IDsQuery finalQuery = QueryHelper.joinWhereClauses(query,
                DsQueryOperators.AND, sfOrPartnerQry);
        return finalQuery;
    }
    
    /**
     * Generates an error log for the given bean, in generated XML format, with
     * error text as given by the throwable
     */
    public static String getErrorText(IData bean, Throwable t,
            String processIndicator) {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The full stack trace becomes the message for the string overload; null is returned
            // if anything fails.
            t.printStackTrace(pw);
            return getErrorText(bean, sw.toString(), processIndicator);

        } catch (Throwable th) {
            _log.error("SyncUtil:: Cannot create error text", th);
            return null;
        }
    }

    /**
     * Generates an error log for the given bean, in generated XML format, with
     * the given error text
     */
    public static String getErrorText(IData bean, String msg,
            String processIndicator) {
        try {
            StringWriter sw = new StringWriter();
            DataWriter dw = new DataWriter(sw);
            // The bean is rendered as XML first; if that fails, no partial report is built and
            // null is returned after logging.
            bean.printXML(dw);
            String xmlText = sw.toString();
            // Layout: a heading naming the process, then the error text and the XML, separated by
            // blank lines.
            StringBuffer b = new StringBuffer();
            b.append("Synchronization error while " + processIndicator);
            b.append("\n\nError text:\n");
            b.append(msg);
            b.append("\n\nXML Data:\n");
            b.append(xmlText);
            return b.toString();
        } catch (Throwable t) {
            _log.error("SyncUtil:: Cannot create error text", t);
            return null;
        }
    }
}
