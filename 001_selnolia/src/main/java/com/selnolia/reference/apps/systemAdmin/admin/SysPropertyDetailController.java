/*
 * Serves the admin page for one system-property node. It reads the operation and node key from the
 * request and loads the node and its visible leaf children into two beans. It then either saves
 * the submitted values or resets them to defaults, and always puts both beans on the request and
 * forwards to the JSP. On a save or reset, the children are persisted and copied into the
 * properties store under a dotted name built by walking up the parent keys, and a preferences
 * refresh is then signalled. execute sets m_propKey and the beans, and every other method reads
 * them, so it must run first.
 */
package com.selnolia.reference.apps.systemAdmin.admin;

import com.selnolia.api.apps.systemAdmin.ISysPropertiesStore;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.NoDataFoundException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.SysPropertyBean;
import com.selnolia.bean.simple.SysPropertyListBean;
import com.selnolia.cacheservice.distributed.PreferencesRefreshService;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
    This controller holds the common methods needed for viewing and updating
    System Properties required in the Admin pages.
*/

public class SysPropertyDetailController extends ForwardController
{
  /**
   * Request parameter names and operation values that execute compares against; the operations are
   * matched ignoring case.
   */
  public static final String OPERATION = "Operation";
  public static final String GET = "get";
  public static final String SAVE_ALL = "SaveAll";
  public static final String RESET_ALL = "ResetAll";
  public static final String ENTITY_ID = "entityId";

  @Override
  public void execute() throws ControllerException,ICCException,IOException
  {
    // A missing or blank operation falls back to GET, which only loads and displays the
    // properties.
    m_operation = request.getParameter(OPERATION);

    // If the "entityId" (the Sys Prop key) is present, we get the properties
    // for a specific sys prop node.
    String key = request.getParameter(ENTITY_ID);

    if((m_operation == null) || (m_operation.trim().length() == 0))
    {
      m_operation = GET;
    }

    // A non-empty entityId replaces the default key 1; text that is not a number makes the Long
    // constructor throw NumberFormatException.
    if((key != null) && (key.compareTo("") != 0))
    {
       m_propKey = new Long(key);
    }

    // Get the Beans required by the execute call
    m_propBean = (SysPropertyBean)OMWrapper.getObject(SysPropertyBean.class);
    m_propListBean = (SysPropertyListBean)OMWrapper.getObject(SysPropertyListBean.class);
    // Lets get the record(s).
    getSysPropertys();

    // Records are loaded before saving or resetting, so both operations act on the current list of
    // visible children.
    if(SAVE_ALL.equalsIgnoreCase(m_operation))
    {
      updateSysProperties();
      // When properties are saved, persist changes in properties store
      // and notify other cluster nodes to update their cached preferences.
      updateSysPropertiesStore();
      // The refresh is sent only after the store has been written, so it follows the new values.
      PreferencesRefreshService svc = PreferencesRefreshService.getInstance();
      svc.notifyRefresh();
    }
    else if (RESET_ALL.equalsIgnoreCase(m_operation))
    {
      resetSysProperties();
      // When properties are saved, persist changes in properties store
      // and notify other cluster nodes to update their cached preferences.
      updateSysPropertiesStore();
      PreferencesRefreshService svc = PreferencesRefreshService.getInstance();
      svc.notifyRefresh();
    }

    // The JSP reads the beans under these exact attribute names.
    request.setAttribute("SysPropertyBean", m_propBean);
    request.setAttribute("SysPropertyListBean", m_propListBean);

    callJSP();
  }

  /**
   * Loads the node itself into m_propBean; a missing node is ignored so the page still renders.
   * Then loads into m_propListBean the leaf children (IsNode false) whose ParentKey is the node
   * key.
   */
  protected void getSysPropertys() throws ICCException
  {
     // operator 3: numeric equal, operator 4: string equal, modifier 0: AND
     IDsQuery query = QueryHelper.newWhereClause("SysPropertyKey",
             DsQueryOperators.EQUALS,
             m_propKey);

    // Test to make sure the sysPropertyBean has data.
    try {
      m_propBean.restore(null, query);
    } catch (NoDataFoundException e) {
      // This could happen if the entity is not found.
    }

     // The sort is registered before restore, so children come back in ascending key order.
     m_propListBean.addSort("SysPropertyKey", true);
     query = QueryHelper.newWhereClause("ParentKey",
             DsQueryOperators.EQUALS,
             m_propKey);
     query = QueryHelper.addWhereClause(query, DsQueryOperators.AND,
         "IsNode", DsQueryOperators.EQUALS, Boolean.FALSE);
     // we only want to get nodes for which the UI Hint is set for the visible
     // attribute.
     IDsQuery subQuery = QueryHelper.newWhereClause("HintType", DsQueryOperators.EQUALS_IGNORE_CASE, "visible");
     subQuery = QueryHelper.addWhereClause(subQuery, DsQueryOperators.AND,
         "HintValue", DsQueryOperators.EQUALS_IGNORE_CASE, "true");
     // Keeps only those children whose SysPropertyKey matches a SysPropertyUIHint row where
     // HintType is "visible" and HintValue is "true", both compared ignoring case.
     query = QueryHelper.addSubquery(query, DsQueryOperators.AND,
                                     "SysPropertyKey",
                                     "SysPropertyUIHint",
                                     "SysPropertyKey",
                                     subQuery);
     m_propListBean.restore(null, query);
  }

  /**
   * Reads each listed child's new value from request parameters named from its key, for example
   * "prop42". The "prop42_controlType" parameter chooses how the value is built, and unknown
   * control types leave the value unchanged.
   */
  protected void updateSysProperties() throws ICCException
  {
    boolean updated = false;
    ListIterator LI = m_propListBean.getIterator();
    while (LI.hasNext())
    {
      SysPropertyBean propBean = (SysPropertyBean)LI.next();
      Long propKey = propBean.getSysPropertyKey();
      // Every listed child is expected to have a control-type parameter in the request.
      String controlType = request.getParameter("prop" + propKey + "_controlType");
      if (controlType.equals("text") || controlType.equals("select_radio"))
      {
        String propertyValue = request.getParameter("prop" + propKey);
        // An absent text or radio value leaves the bean unchanged and does not count as an update.
        if (propertyValue != null)
        {
          propBean.setValue(propertyValue.trim());
          updated = true;
        }
      }
      else if (controlType.equals("select_checkbox"))
      {
        String propertyValue = "";
        String s = request.getParameter("prop" + propKey + "_checkBoxCount");
        // The count must be numeric. Example: count 3 with "prop42_0"="A" and "prop42_2"="C"
        // present gives "A,C", and unchecked boxes are skipped.
        int checkBoxCount = Integer.valueOf(s).intValue();
        for (int i = 0; i < checkBoxCount; i++)
        {
          s = request.getParameter("prop" + propKey + "_" + i);
          if (s != null)
          {
            if (propertyValue.length() == 0)
            {
              propertyValue += s;
            }
            else
            {
              propertyValue += "," + s;
            }
          }
        }
        // With no boxes checked the value becomes an empty string, and it still counts as an
        // update.
        propBean.setValue(propertyValue.trim());
        updated = true;
      }
      else if (controlType.equals("composite_component"))
      {
        String propertyValue = request.getParameter("prop" + propKey);
        String compositeTextValue = request.getParameter("prop" + propKey + "_compositeText");
        if (propertyValue == null)
        {
          propertyValue = "";
        }
        if (compositeTextValue == null)
        {
          compositeTextValue = "";
        }
        // Example: "prop42"=" x " and "prop42_compositeText"="y" store "x|y"; a missing part
        // becomes empty, giving "x|" or "|y".
        propBean.setValue(propertyValue.trim() + "|" + compositeTextValue.trim());
        updated = true;
      }
    }
    // The whole list is persisted in one call, and only when at least one value was set.
    if (updated)
    {
      m_propListBean.persist(new DataContext());
    }
  }

  /**
   * Sets every listed child back to its default value. An empty list skips the persist.
   */
  protected void resetSysProperties() throws ICCException
  {
    boolean updated = false;
    ListIterator LI = m_propListBean.getIterator();
    while (LI.hasNext())
    {
      SysPropertyBean propBean = (SysPropertyBean)LI.next();
      updated = true;
      propBean.setValue(propBean.getDefaultValue());
    }
    if (updated)
    {
      m_propListBean.persist(new DataContext());
    }
  }

  /**
   * Builds a dotted prefix by walking parent keys upward from m_propKey, then writes each child as
   * prefix.name into the properties store.
   */
  protected void updateSysPropertiesStore() throws ICCException
  {
    // Example: node "Mail" under "Server" under the root node gives the prefix "Server.Mail", so
    // child "host" is stored as "Server.Mail.host".
    Long parentKey = m_propKey;
    String propPrefix = "";
    int loopCount = 0;

    while (true)
    {
      loopCount++;
      // More than 100 steps is taken as a cycle in the parent chain; the loop stops and keeps the
      // partial prefix built so far.
      if (loopCount > 100)
      {
        Log.error("Potential infinite loop when traversing property chain for property " + m_propKey);
        break;
      }
      // Reaching the root node ends the walk. If m_propKey is the root itself, the prefix stays
      // empty and the keys are bare child names.
      if (parentKey.equals(ISysPropertiesStore.SELNOLIA_NODE))
      {
        break;
      }
      if (parentKey.equals(ISysPropertiesStore.BUSINESS_RULE_NODE))
      {
        // Reaching the business-rule node adds "BusinessRule" at the front, for example
        // "BusinessRule.Mail".
        propPrefix = propPrefix.equals("") ? "BusinessRule" : "BusinessRule." + propPrefix;
        break;
      }
      SysPropertyBean spBean = (SysPropertyBean)OMWrapper.getObject(SysPropertyBean.class);
      IDsQuery query = QueryHelper.newWhereClause("SysPropertyKey", DsQueryOperators.EQUALS, parentKey);
      spBean.restore(null, query);
      if (propPrefix.equals(""))
      {
        propPrefix = spBean.getName();
      }
      else
      {
        propPrefix = spBean.getName() + "." + propPrefix;
      }
      parentKey = spBean.getParentKey();
    } // end while

    Log.info("Updating property store for " + propPrefix);

    ListIterator LI = m_propListBean.getIterator();
    while (LI.hasNext())
    {
      SysPropertyBean propBean = (SysPropertyBean)LI.next();
      String name = propBean.getName();
      String value = propBean.getValue();
      String key = propPrefix.equals("") ? name : propPrefix + "." + name;
      ISysPropertiesStore store = (ISysPropertiesStore)OMWrapper.getObject(ISysPropertiesStore.class);
      // A null value is stored as an empty string.
      if (value == null)
      {
        value = "";
      }
      store.setString(key, value);
    }
  }

  protected String m_operation = null;
  /**
   * Defaults to key 1 when the request has no entityId.
   */
  protected Long m_propKey = new Long(1L);

  // These are the beans we use to store the data.
  protected SysPropertyBean m_propBean = null;
  protected SysPropertyListBean m_propListBean = null;

  private static final Logger Log = LogManager.getLogger(SysPropertyDetailController.class);
}
