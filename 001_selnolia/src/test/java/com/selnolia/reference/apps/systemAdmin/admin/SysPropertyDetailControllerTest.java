/*
 * Tests the SysPropertyDetail command on property rows it creates itself. property() persists a
 * property whose default equals its value and whose visible hint is set, and value() rereads a
 * stored value by key. The first test builds a node with one visible and one hidden child, then
 * checks the display, SaveAll and ResetAll. The second puts a rule under the business-rule node
 * and checks that a SaveAll of that node changes what SysPropertiesStore returns for
 * BusinessRule.<name>.
 */
package com.selnolia.reference.apps.systemAdmin.admin;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.junit.Test;

import com.selnolia.api.apps.systemAdmin.ISysPropertiesStore;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.apps.systemAdmin.bizAPI.SysPropertiesStore;
import com.selnolia.bean.simple.SysPropertyBean;
import com.selnolia.bean.simple.SysPropertyListBean;
import com.selnolia.bean.simple.SysPropertyUIHintBean;
import com.selnolia.test.WebHarness;
import com.selnolia.test.WebHarness.Call;

/**
 * SysPropertyDetail: an administrator sees the visible properties of a node and saves new values
 * (SaveAll) or the defaults (ResetAll).
 */
public class SysPropertyDetailControllerTest {

  /**
   * The value is also stored as the default, which is what ResetAll brings back. The row is
   * persisted at once, so it exists before any request.
   */
  private static SysPropertyBean property(String name, Long parent, boolean node, String value, String visible) throws Exception {
    SysPropertyBean p = new SysPropertyBean();
    p.generateKeys();
    p.setName(name);
    p.setParentKey(parent);
    p.setIsNode(node);
    p.setValue(value);
    p.setDefaultValue(value);
    p.setStorefrontKey(-1L);
    SysPropertyUIHintBean hint = new SysPropertyUIHintBean();
    hint.setHintType("visible");
    hint.setHintValue(visible);
    p.addSysPropertyUIHint(hint);
    p.persist(new DataContext());
    return p;
  }

  @Test
  public void administratorSavesAndResetsTheValuesOfANode() throws Exception {
    WebHarness.start();
    // A base-36 nanoTime suffix gives each run its own node name.
    String name = "SecTest" + Long.toString(System.nanoTime(), 36);
    SysPropertyBean node = property(name, -1L, true, null, "true");
    SysPropertyBean shown = property("Shown", node.getSysPropertyKey(), false, "a", "true");
    property("Hidden", node.getSysPropertyKey(), false, "b", "false");
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "enterpriseMgr", "admin", "admin123");
    String entityId = node.getSysPropertyKey().toString();
    Call c = WebHarness.get(session, "enterpriseMgr", "cmd", "SysPropertyDetail", "entityId", entityId);
    assertEquals("/jsp/systemAdmin/SysPropertyDetail.jsp", c.forwardedTo);
    assertEquals(name, ((SysPropertyBean) c.attrs.get("SysPropertyBean")).getName());
    // Only the visible child is listed: Shown comes first and nothing follows, so Hidden is left
    // out.
    ListIterator it = ((SysPropertyListBean) c.attrs.get("SysPropertyListBean")).getIterator();
    assertEquals("Shown", ((SysPropertyBean) it.next()).getName());
    assertEquals(false, it.hasNext());

    // Fields are named prop<key> and are paired with a <field>_controlType field. The value "
    // changed " is read back as "changed", so SaveAll trims text input.
    String field = "prop" + shown.getSysPropertyKey();
    WebHarness.post(session, "enterpriseMgr", "cmd", "SysPropertyDetail", "entityId", entityId, "Operation", "SaveAll",
        field, " changed ", field + "_controlType", "text");
    assertEquals("changed", value(shown));
    // ResetAll sends no fields and brings back "a", the default that property() stored.
    WebHarness.post(session, "enterpriseMgr", "cmd", "SysPropertyDetail", "entityId", entityId, "Operation", "ResetAll");
    assertEquals("a", value(shown));
  }

  @Test
  public void businessRulesOfTheBusinessRuleNodeAreStoredUnderTheirKeys() throws Exception {
    WebHarness.start();
    String name = "SecRule" + Long.toString(System.nanoTime(), 36);
    SysPropertyBean rule = property(name, ISysPropertiesStore.BUSINESS_RULE_NODE, false, "a", "true");
    Map<String, Object> session = new HashMap<>();
    WebHarness.login(session, "enterpriseMgr", "admin", "admin123");
    SysPropertiesStore store = new SysPropertiesStore();
    // The store is reset after the rule was persisted. The read inside the admin session then
    // returns the persisted "a".
    store.resetAll();
    assertEquals("a", WebHarness.during(session, "enterpriseMgr", () -> store.getString("BusinessRule." + name)));

    // every business rule of the node is posted back, as the page does
    String entityId = ISysPropertiesStore.BUSINESS_RULE_NODE.toString();
    // The node's current list is fetched first so that a _controlType field can be sent for every
    // listed rule, while only this rule gets the new value "b".
    Call c = WebHarness.get(session, "enterpriseMgr", "cmd", "SysPropertyDetail", "entityId", entityId);
    List<String> save = new ArrayList<>(Arrays.asList("cmd", "SysPropertyDetail", "entityId", entityId, "Operation", "SaveAll",
        "prop" + rule.getSysPropertyKey(), "b"));
    for (ListIterator it = ((SysPropertyListBean) c.attrs.get("SysPropertyListBean")).getIterator(); it.hasNext();) {
      save.addAll(Arrays.asList("prop" + ((SysPropertyBean) it.next()).getSysPropertyKey() + "_controlType", "text"));
    }
    // After the post, the same store returns "b" without another reset.
    WebHarness.post(session, "enterpriseMgr", save.toArray(new String[0]));
    assertEquals("b", WebHarness.during(session, "enterpriseMgr", () -> store.getString("BusinessRule." + name)));
  }

  /**
   * Reads the row by SysPropertyKey in a fresh context, so the result shows what the requests
   * stored rather than the bean passed in.
   */
  private static String value(SysPropertyBean p) throws Exception {
    SysPropertyBean stored = new SysPropertyBean();
    stored.restore(new DataContext(), QueryHelper.newWhereClause("SysPropertyKey", DsQueryOperators.EQUALS, p.getSysPropertyKey()));
    return stored.getValue();
  }
}
