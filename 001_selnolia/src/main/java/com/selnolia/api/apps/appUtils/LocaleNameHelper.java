package com.selnolia.api.apps.appUtils;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.LocaleNameDataListBean;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.dcm.core.SelnoliaSession;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Locale names ("en_US") of the server and the session, and the list of locales the program
 * offers (LocaleNameData: LocaleName, DisplayName, for each EffectiveLocale the display names
 * are written in).
 */
public class LocaleNameHelper {

  private static final Logger log = LogManager.getLogger(LocaleNameHelper.class);

  public LocaleNameHelper() {
  }

  /**
   * The server's locale name.
   */
  public static String getServerLocaleName() {
    return SelnoliaI18N.getDefaultLocaleString();
  }

  /**
   * The locale name of the current session; null without a session or session locale.
   */
  public static String getSessionLocaleName() {
    SelnoliaSession session = SelnoliaAppEnv.getCurrentSession();
    if (session == null) {
      return null;
    }
    Locale locale = session.getLocale();
    return (locale == null) ? null : locale.toString();
  }

  /**
   * The offered locales with their names in the session's locale (else the server's).
   */
  public static LocaleNameDataListBean getNameListBean() throws ICCException {
    String localeName = getSessionLocaleName();
    if (localeName == null) {
      localeName = getServerLocaleName();
    }
    return getNameListBean(localeName);
  }

  /**
   * The offered locales with their names in the given locale.
   */
  public static LocaleNameDataListBean getNameListBean(String effectiveLocale) throws ICCException, InvalidBizobjException {
    LocaleNameDataListBean list =
        (LocaleNameDataListBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.LocaleNameDataListBean");
    IDsQuery query = QueryHelper.newWhereClause("EffectiveLocale", DsQueryOperators.EQUALS, effectiveLocale);
    DataContext context = new DataContext();
    context.disableAccessCheck();
    context.setMaxResults(-1);
    list.restore(context, query);
    log.debug("Restored the locale names in " + effectiveLocale);
    return list;
  }
}
