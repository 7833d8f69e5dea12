package com.selnolia.reference.apps.common.controller;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.bean.simple.LocaleNameDataBean;
import com.selnolia.dcm.core.DCMSessionData;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * The common controllers: Tab keeps a tab's fields in the session, PunchOut sends the user to
 * another site with the URL to punch back in (where the session is the user's again),
 * ExecuteRedirectController (message type PropertyLocaleUpdate) runs the message type's application object and redirects.
 */
public class CommonControllersTest {

  @Test
  public void tabKeepsTheFieldsOfATab() throws Exception {
    Map<String, Object> session = new HashMap<>();
    Call c = WebHarness.post(session, "enterpriseMgr", "cmd", "Tab", "TabGroup", "order", "TabName", "ship", "city", "Oslo");
    assertEquals("/jsp/common/Tab.jsp", c.forwardedTo);
    // the session data of the application holds the group's tabs by name
    Map tabs = null;
    for (Object data : ((Map) session.get("selnoliaSessionData")).values()) {
      tabs = (Map) ((DCMSessionData) data).retrieve("order");
    }
    assertEquals("Oslo", ((Map) tabs.get("ship")).get("city"));
  }

  @Test
  public void punchOutCarriesThePunchInUrl() throws Exception {
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "enterpriseMgr", "admin", "admin123");
    Call c = WebHarness.get(session, "enterpriseMgr", "cmd", "PunchOut", "poutURL", "http://127.0.0.1:9/supplier",
        "poutParam", "buyer", "poutValue", "a b", "poutParamReturnURLName", "back", "pinApp", "enterpriseMgr", "pinCmd", "LogMessage");
    assertEquals("http://127.0.0.1:9/supplier?buyer=a+b&back=http%3A%2F%2F127.0.0.1%3A8080%2FenterpriseMgr%2Fdispatch%3Fcmd%3DLogMessage",
        c.redirect);
    // punch-in: the next request of the session is still the user's
    assertEquals("/jsp/systemAdmin/SysPropertyDetail.jsp", WebHarness.get(session, "enterpriseMgr", "cmd", "SysPropertyDetail").forwardedTo);
  }

  @Test
  public void executeRedirectRunsTheApplicationObject() throws Exception {
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "enterpriseMgr", "admin", "admin123");
    String before = displayName();
    try {
      Call c = WebHarness.post(session, "enterpriseMgr", "cmd", "PropertyLocaleUpdate", "Operation", "Update",
          "EffectiveLocale", "en_US", "ListNames", "US English", "ExecuteRedirectTo", "/enterpriseMgr/dispatch?cmd=LogMessage");
      assertEquals("/enterpriseMgr/dispatch?cmd=LogMessage", c.redirect);
      assertEquals("US English", displayName());
    } finally {
      WebHarness.post(session, "enterpriseMgr", "cmd", "PropertyLocaleUpdate", "Operation", "Update",
          "EffectiveLocale", "en_US", "ListNames", before);
    }
  }

  private static String displayName() throws Exception {
    LocaleNameDataBean bean = new LocaleNameDataBean();
    DataContext context = new DataContext();
    context.disableAccessCheck();
    bean.restore(context, QueryHelper.newWhereClause("EffectiveLocale", DsQueryOperators.EQUALS_IGNORE_CASE, "en_US"));
    return bean.getDisplayName();
  }
}
