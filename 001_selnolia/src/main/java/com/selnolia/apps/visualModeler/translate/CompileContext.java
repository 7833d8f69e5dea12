/*
 * Holds the properties, items, property values, item rules and root items that a compile works
 * with, plus caches of rules, subassembly models, model groups and domain items. Callers hand in
 * lists through the setters; the getters by id search those lists linearly and return null on a
 * miss. The map-backed getters look in their cache first, load through OMWrapper on a miss and
 * store what they load, so repeated lookups of one id hit the store only once. Load failures are
 * logged and yield null rather than an exception.
 */
package com.selnolia.apps.visualModeler.translate;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizItemRule;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroupsAndModels;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.apps.visualModeler.ICompileContext;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompileContext implements ICompileContext
{
  //Logger
  private static final Logger log = LogManager.getLogger(CompileContext.class);

  private ArrayList   m_props = new ArrayList();
  private ArrayList   m_itemList = new ArrayList();
  private ArrayList   m_propValList = new ArrayList();
  private ArrayList   m_itemRuleList = new ArrayList();
  private ArrayList   m_rootItemList = new ArrayList();
  private HashMap     m_subassemblyMap = new HashMap();
  private HashMap     m_ruleMap = new HashMap();
  private HashMap     m_modelGroupsAndModelsMap = new HashMap();
  private HashMap     m_domainItemMap = new HashMap();

  /**
   * The list is kept by reference, so later changes the caller makes to it are seen by
   * getPropertyDefinition.
   */
  public void setPropertiesInScope(ArrayList props)
  {
    m_props = props;
  }

  public ArrayList getPropertiesInScope()
  {
    return m_props;
  }

  public IBizProperty getPropertyDefinition(Long propId)
  {
    // Compares each element's id with equals, so a null propId never matches and the result is
    // null.
    for(int i=0; i<m_props.size(); i++)
    {
      IBizProperty result = (IBizProperty)m_props.get(i);
      if(result.getId().equals(propId))
      {
        return result;
      }
    }

    return null;
  }

  public void setItemList(ArrayList itemList)
  {
    m_itemList = itemList;
  }

  public ArrayList getItemList()
  {
    return m_itemList;
  }

  /**
   * Searches the cached item list first; on a miss it loads the item and appends it, so a second
   * call with the same id is found in the list.
   */
  public IBizItem getItem(Long itemId)
  {
    IBizItem item = null;

    for(int i=0; i<m_itemList.size(); i++)
    {
      item = (IBizItem)m_itemList.get(i);
      if(item.getId().equals(itemId))
      {
        return item;
      }
    }
    new DataContext();

    try
    {
      item = (IBizItem)OMWrapper.getObject(IBizItem.class);

      item.load(itemId);

      m_itemList.add(item);
    }
    catch(ObjMgrException e)
    {
      item = null;
    }
    catch(ICCException ex1)
    {
      item = null;
      log.error("Could not load item for item id="+itemId);
    }

    return item;
  }

  public void setPropValList(ArrayList propValList)
  {
    m_propValList = propValList;
  }

  public ArrayList getPropValList()
  {
    return m_propValList;
  }

  public IBizPropValue getPropVal(Long propValId)
  {
    for(int i=0; i<m_propValList.size(); i++)
    {
      IBizPropValue result = (IBizPropValue)m_propValList.get(i);
      if(result.getId().equals(propValId))
      {
        return result;
      }
    }

    return null;
  }

  public void setItemRuleList(ArrayList itemRuleList)
  {
    m_itemRuleList = itemRuleList;
  }

  public ArrayList getItemRuleList()
  {
    return m_itemRuleList;
  }

  public IBizItemRule getItemRule(Long itemRuleId)
  {
    for(int i=0; i<m_itemRuleList.size(); i++)
    {
      IBizItemRule result = (IBizItemRule)m_itemRuleList.get(i);
      if(result.getId().equals(itemRuleId))
      {
        return result;
      }
    }

    return null;
  }

  public void setRootItemList(ArrayList rootitemList)
  {
    m_rootItemList = rootitemList;
  }

  public ArrayList getRootItemList()
  {
    return m_rootItemList;
  }

  public IBizItem getRootItem(Long itemId)
  {
    for(int i=0; i<m_rootItemList.size(); i++)
    {
      IBizItem result = (IBizItem)m_rootItemList.get(i);
      if(result.getId().equals(itemId))
      {
        return result;
      }
    }

    return null;
  }

  /**
   * Caches rules by rule id; a failed fetch is logged and not cached, so the next call for that
   * rule tries again.
   */
  public IBizRule getRuleDefinition(IBizItemRule itemRule)
  {
    IBizRule theRule = null;

    if(itemRule != null)
    {
      theRule = (IBizRule)m_ruleMap.get (itemRule.getRuleId());
      if(theRule == null)
      {
        try
        {
          theRule = (IBizRule)itemRule.getRule();
          m_ruleMap.put (itemRule.getRuleId(),theRule);
        }
        catch(ICCException ex)
        {
          log.error("Could not get rule definition for rule id = "+itemRule.getRuleId());
        }
      }
    }

    return theRule;
  }

  /**
   * Caches subassembly models by id; a failed fetch is logged and left out of the map, so later
   * calls retry.
   */
  public IBizModel getSubassemblyModel(Long subId)
  {
    IBizModel model = null;

    model = (IBizModel)m_subassemblyMap.get(subId);
    if(model == null)
    {
      try
      {
        model = (IBizModel)OMWrapper.getObject(IBizModel.class, subId);
        m_subassemblyMap.put(subId,model);
      }
      catch(ObjMgrException ex)
      {
        log.error("Could not get subassembly for subassembly id = "+subId);
      }
    }

    return model;
  }

  public void setModelGroupsAndModelsMap(HashMap mgm)
  {
    m_modelGroupsAndModelsMap = mgm;
  }

  public HashMap getModelGroupsAndModelsMap()
  {
    return m_modelGroupsAndModelsMap;
  }

  /**
   * Only values that are IBizModelGroupsAndModels count as hits; any other value under that key,
   * or none, triggers a load that overwrites the map entry.
   */
  public IBizModelGroupsAndModels getParent(Long parentId)
  {
    IBizModelGroupsAndModels result = null;

    Object parent=m_modelGroupsAndModelsMap.get (parentId);

    if(parent instanceof IBizModelGroupsAndModels)
    {
      result = (IBizModelGroupsAndModels)parent;
    }

    if(result == null)
    {
      try
      {
        result = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class, parentId);
        m_modelGroupsAndModelsMap.put(parentId,result);
      }
      catch(ObjMgrException ex)
      {
        log.error("Could not get model or model group with id = "+parentId);
      }
    }

    return result;
  }

  /**
   * Tries the domain item cache, then getItem (which searches and extends the item list), and
   * finally a direct load by id; only a non-null result is cached here.
   */
  public IBizItem getDomainItem(Long itemId)
  {
    IBizItem item = (IBizItem)m_domainItemMap.get(itemId);
    if(item == null)
    {
      item = getItem(itemId);
      if(item == null)
      {
        try
        {
          item = (IBizItem)OMWrapper.getObject(IBizItem.class, itemId);
        }
        catch(ObjMgrException ex)
        {
          log.error("Could not get item with id = "+itemId);
        }
      }

      if(item != null)
      {
        m_domainItemMap.put(itemId,item);
      }
    }

    return item;
  }
}
