package com.selnolia.dcm.util;

import com.selnolia.api.dataservices.UserContext;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The data services' user context of the web program (object map: UserContext): the session, user
 * and locale of the current request, and the property StorefrontKey (the current storefront) that
 * the storefront persistence callout reads. Outside a request (start-up, crons) the session id is
 * null, the user key is that of the thread's credentials, if any, and the locale is the program's
 * default (preference I18N.General.defaultLocale).
 */
public class SessionUserContext implements UserContext {

  private final Map m_propertyMap = Collections.synchronizedMap(new HashMap());

  public String getSessionId() {
    SelnoliaSession session = SelnoliaSession.getCurrentSession();
    return (session == null) ? null : session.getId();
  }

  public Long getUserKey() {
    User user = User.getCurrentUser();
    return (user == null) ? null : user.getUserKey();
  }

  public Locale getLocale() {
    SelnoliaSession session = SelnoliaSession.getCurrentSession();
    Locale locale = (session == null) ? null : session.getLocale();
    return (locale == null) ? SelnoliaI18N.getDefaultLocale() : locale;
  }

  public Object putProperty(String key, Object value) {
    return m_propertyMap.put(key, value);
  }

  public Object getProperty(String key) {
    if ("StorefrontKey".equals(key) && !m_propertyMap.containsKey(key)) {
      return StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();
    }
    return m_propertyMap.get(key);
  }
}
