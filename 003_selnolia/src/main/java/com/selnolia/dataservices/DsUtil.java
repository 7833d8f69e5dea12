/*
 * Gives static helpers to the data services classes: it loads the message resource bundle, reads
 * the current user's key from the object manager, fetches a bean class's metadata list through
 * reflection, and takes the current time as a Timestamp.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.UserContext;
import com.selnolia.api.objmgr.OMFactory;
import com.selnolia.api.objmgr.ObjManager;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DsUtil {
  private static final Logger log = LogManager.getLogger(DsUtil.class);

  DsUtil () {}

  /////////////////////////////////////////////////////////////////////////
  // static RB access methods
  /////////////////////////////////////////////////////////////////////////

  static final String DS_RB_NAME = "com.selnolia.dataservices.DataServicesResourceBundle";

  public static ResourceBundle getRBundle () {
    return ResourceBundle.getBundle(DS_RB_NAME);
  }

  public static Long getCurrentUserKey () {
    UserContext userCntxt = null;
    Long key = null;

    ObjManager om = OMFactory.getObjManager();

    // Any failure, including a missing context that causes a null dereference, is logged and
    // turned into a key of -1, not thrown.
    try {
      userCntxt = (UserContext)om.getObject(UserContext.class);
      key = userCntxt.getUserKey();
    } catch (Exception ex) {
      key = new Long(-1L);
      log.error(ex, ex);
    }

    return key;      
  }

  public static DsMetadataList getMetaListForBean (String beanName) {
    Class bean = null;
    Method metaMethod = null;
    DsMetadataList dsMetaList = null;

    // The bean class needs a public static no-argument getMetadataList; the null target works only
    // for a static method. Any failure returns null and is logged only at debug level.
    try {
      bean = Class.forName(beanName);
      metaMethod = bean.getMethod("getMetadataList", (Class[]) null);
      dsMetaList = (DsMetadataList )metaMethod.invoke(null, (Object[]) null);
    } catch (Exception ex) {
      if (log.isDebugEnabled()) {
        log.debug(ex, ex);
      }
    }

    return dsMetaList;
  }

  public static Timestamp getSYSDATE (Locale loc) {
    Calendar cal = null;

    // A null locale falls back to the default locale's calendar.
    if (loc != null) {
      cal = Calendar.getInstance(loc);
    } else {
      cal = Calendar.getInstance();
    }

    return new Timestamp(cal.getTime().getTime());
  }
}
