/*
 * Fails a password whose most recent change is older than the number of months given by the
 * policy's "Months" parameter. The latest AuthenticationPasswordBean for the user's identity key
 * supplies the change date. That date is compared with the current time moved back by the
 * configured months. No password record, or an error while reading one, yields a null date, and
 * then the check passes.
 */
package com.selnolia.reference.authentication.password;

import com.selnolia.api.authentication.IPasswordPolicy;
import com.selnolia.api.authentication.PolicyCheckResult;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.AuthenticationPasswordBean;
import com.selnolia.bean.simple.AuthenticationPasswordListBean;
import com.selnolia.bean.simple.AuthenticationUserContactBean;
import com.selnolia.reference.authentication.IPolicyClass;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PasswordExpiration implements IPolicyClass {

  ResourceBundle rBundle = SelnoliaI18N
      .getBundle("com.selnolia.api.authentication.AuthenticationResourceBundle");
  private static final Logger log = LogManager.getLogger(PasswordExpiration.class);

  public PolicyCheckResult checkPolicy(IPasswordPolicy policy,
                                       HashMap params) {

    AuthenticationUserContactBean userContact =
        (AuthenticationUserContactBean)params.get("AuthenticationUserContactBean");
    userContact.getUserLogin();

    boolean expired = hasPasswordExpired(policy, userContact);
    if (expired) {
      return new PolicyCheckResult
          (PolicyCheckResult.FIELD_PASSWORD,
           PolicyCheckResult.RESULT_FIELD_VALUE_EXPIRED,
           rBundle.getString("CMGT_AUTHENTICATION_FIELD_VALUE_EXPIRED"));
    }
    return PolicyCheckResult.NO_ERROR;
  }

  private boolean hasPasswordExpired(IPasswordPolicy policy,
                                     AuthenticationUserContactBean userContact)
  {
    Timestamp lastChanged = getLastChangeDate(userContact);
    // This return happens before the "Months" parameter is read, so a user with no password record
    // passes even if that parameter is missing or malformed.
    if (lastChanged == null) {
      log.debug( "Password was never changed before");
      return false;
    }

    String smaxNum = policy.getParamValue("Months");
    int maxMonths = (new Integer(smaxNum)).intValue();

    GregorianCalendar xMonthsAgo = getMonthsAgoDate(maxMonths);

    GregorianCalendar lastChangedDate = new GregorianCalendar();
    lastChangedDate.setTime(lastChanged);

    // The test is strictly before the cutoff, so a change made exactly the configured number of
    // months ago, to the millisecond, has not expired. With Months 0 the cutoff is now, so any
    // earlier change counts as expired.
    return lastChangedDate.before(xMonthsAgo);
  }

  private Timestamp getLastChangeDate(AuthenticationUserContactBean userContact) {

    try {
      Long iKey = userContact.getIdentityKey();
      IDsQuery finalQuery = QueryHelper.newWhereClause
                            ("IdentityKey", DsQueryOperators.EQUALS, iKey);

      DataContext dataContext = (DataContext)OMWrapper.getObject(DataContext.class);
      // Only one row is needed; the sort on CreateDate is what makes that row the latest password.
      dataContext.setMaxResults(1);
      AuthenticationPasswordListBean eList = (AuthenticationPasswordListBean) OMWrapper.getObject
                                             (AuthenticationPasswordListBean.class);
      eList.addSort("CreateDate",false);

      try {
        eList.restore(dataContext, finalQuery);
      }
      finally {
        // The query is freed as soon as restore returns or throws, before the results are read.
        QueryHelper.freeQuery(finalQuery);
      }

      ListIterator iterator = eList.getIterator();
      if (!iterator.hasNext()) {
        return null;
      }
      AuthenticationPasswordBean foo = (AuthenticationPasswordBean)iterator.
                                       next();
      return foo.getCreateDate();
    }
    catch (ObjMgrException e) {
      // Object-manager and data-service errors are logged at info level and fall through to return
      // null, so a failed lookup never reports an expiry.
      log.info(
          "EEException in PasswordExpiration Policy - " +
          e);
    }
    catch (DataServicesException e) {
      log.info(
          "EEException in PasswordExpiration Policy - " +
          e);
    }
    return null;
  }

  private GregorianCalendar getMonthsAgoDate(int maxMonths) {
    GregorianCalendar date = new GregorianCalendar();
    // Calendar.add clamps the day of month when needed, so one month back from the 31st lands on
    // the last day of the shorter month.
    date.add(Calendar.MONTH, -1 * maxMonths);

    return date;
  }
}
