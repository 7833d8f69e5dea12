/*
 * Root item of a configurator model. It delegates its child list to a container object and keeps
 * lookup maps over the item tree, keyed by id, full path, SKU and item key, plus parent links and
 * property usage. All of these maps are rebuilt together by a walker whenever any lookup finds its
 * map null. It also holds the model's messages and an error flag kept as the "_errorsInModel"
 * property, and records user picks into a rules-engine state. Item ids come from m_curMaxId, which
 * is restored to its post-build value on reset.
 */
package com.selnolia.apps.configurator.bean;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IItemContainerBean;
import com.selnolia.api.apps.configurator.IMessageBean;
import com.selnolia.api.apps.configurator.IModelBean;
import com.selnolia.api.apps.configurator.IOptionClassBean;
import com.selnolia.api.appservices.rulesEngine.BadTypeException;
import com.selnolia.api.appservices.rulesEngine.IListType;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.appservices.rulesEngine.IState;
import com.selnolia.api.appservices.rulesEngine.IStateEntry;
import com.selnolia.api.exception.SelnoliaException;
import com.selnolia.apps.configurator.model.ConfigProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModelBean extends AbstractItemBean implements IModelBean {

	private static final Logger log = LogManager.getLogger(ModelBean.class);
	
  /**
   * Class-wide counter that gives each instance a distinct number for toString.
   */
  private static int s_modelNumber = 0;

  public ModelBean() {
    // Locks on the runtime class so that concurrent constructors cannot read the same counter
    // value.
    synchronized (this.getClass()) {
      m_modelNumber = s_modelNumber++;
    }
  }

  public void setModelName(String modelName) { set("_modelName", modelName); }

  public String getModelName() throws BadTypeException {
    return getStringProperty("_modelName");
  }

  public String getCacheKey() throws BadTypeException {
    String key = null;
      key = getStringProperty("_cacheKey");
    return key;
  }

  public void setCacheKey(String key) { set("_cacheKey", key); }
  
  /**
   * Returns 0 when the property is missing or holds null. It assumes the stored value is a Long,
   * as setFileSize stores it.
   */
  public long getFileSize() {
    Long ret = null;
    IProperty prop = m_propList.get("_fileSize");
    if (prop != null) {
      ret = (Long) (prop.getValue());
    }
    else {
      log.error("bad type for getFileSize");
    }
    return (ret==null) ? 0 : ret.longValue();
  }

  public void setFileSize(long d) {
    m_propList.set("_fileSize", new Long(d), 4);
  }


  /**
   * Walks the list backwards so that removing an entry does not shift entries that have not been
   * checked yet.
   */
  private void removeOldPicks(IState state, IItemBean item) {
    ArrayList props = state.getProperties();
    String path = item.getFullName();
    for (int i=props.size()-1; i>=0; --i) {
      IStateEntry se = (IStateEntry) props.get(i);
      if (se.getPath().equals(path)) {
        props.remove(i);
      }
    }
  }
  
  /**
   * Maps each name listed in "CONFIG: INPUT PROPERTIES" to its declared type, or to 0 when the
   * model has no info for it. For example, ["COLOR","X"] with COLOR declared as type 3 gives
   * {COLOR=3, X=0}.
   */
  public Map getInputProperties() {
    HashMap ret = new HashMap();
    IProperty inputProps = this.getProperties().get("CONFIG: INPUT PROPERTIES");
    if (inputProps != null) {
      IListType aList = (IListType)inputProps.getValue();
      List vals = aList.getValues();
      for (int i = 0; i < vals.size(); i++) {
        String propName = (String)vals.get(i);
        ConfigProperty prop = this.getPropertyInfo(propName);
        if (prop != null)
          ret.put(propName,new Integer(prop.getType()));
        else
          ret.put(propName,new Integer(0));
      }
    }
    // Callers get null rather than an empty map when nothing is listed.
    return (ret.size() == 0) ? null : ret;
  }

  /**
   * Same as getInputProperties, but reads the "CONFIG: OUTPUT PROPERTIES" list.
   */
  public Map getOutputProperties() {
    HashMap ret = new HashMap();
    IProperty inputProps = this.getProperties().get("CONFIG: OUTPUT PROPERTIES");
    if (inputProps != null) {
      IListType aList = (IListType)inputProps.getValue();
      List vals = aList.getValues();
      for (int i = 0; i < vals.size(); i++) {
        String propName = (String)vals.get(i);
        ConfigProperty prop = this.getPropertyInfo(propName);
        if (prop != null)
          ret.put(propName,new Integer(prop.getType()));
        else
          ret.put(propName,new Integer(0));
      }
    }
    return (ret.size() == 0) ? null : ret;
  }

  /**
   * Looks up the item by full path and sets its quantity. With a state, it appends the item key to
   * "model._picks" when the item has a pickmap entry, and appends the path to "_pickItems". Under
   * a single-select type-1 parent it drops the siblings' paths and their state entries. Returns
   * null when the path is unknown.
   */
  public IItemBean setPick(String pick, int qty, IState state)
      throws SelnoliaException {
    IItemBean child = null;
    IProperty val = null;
    IItemBean parent = null;
    if ((child = getObject(pick)) != null) {
      child.setQuantity(qty);
      if (state != null) {
        IProperty picksList = state.getProperty("model._picks");
        IProperty fullPickNamesList = getProperties().get("_pickItems");
        if (picksList != null &&
            (val = (ConfigProperty)child.getProperties().get("_pickmap." + child.getItemKey()))
            != null) {
          // For type-2 items, it also adds a state property whose value is "<parent option class
          // name>=<pickmap value>".
          if (child.getType() == 2) {
            OptionClassBean parentOc = (OptionClassBean)getParentObject(child.getId());
            String propVal = (String)val.getValue();
            ConfigProperty newProp = new ConfigProperty(val.getName(),
                                                        parentOc.getName() + "=" +
                                                        propVal, 0);
            state.add("", newProp, 1);
          }
          IListType aList = (IListType)picksList.getValue();
          aList.addListValue(Integer.toString(child.getItemKey()));
        }
        if (fullPickNamesList != null) {
          IListType aList = (IListType)fullPickNamesList.getValue();
          aList.addListValue(pick);
          if ((parent = getParentObject(child.getId())) != null &&
              parent.getType() == 1) {
            OptionClassBean ocb = (OptionClassBean)parent;
            // Keeps only the new pick in a single-select group, and also purges the state entries
            // recorded for each sibling.
            if (ocb.getIsSingleSelect()) {
              ArrayList children = ocb.getChildren();
              for (int i = 0; i < children.size(); ++i) {
                IItemBean item = (IItemBean)children.get(i);
                if (item.getId() != child.getId()) {
                  aList.removeListValue(item.getFullName());
                  removeOldPicks(state, item);
                }
              }
            }
          }
        }
      }
    }
    else {
      log.debug("couldn't find item '" + pick + "' to pick");
    }
    return child;
  }

  public String getIconGraphic() {
    try {
      return m_propList.getString("UI: ICON GRAPHIC");
    }
    catch (BadTypeException e) {
      return null;
    }
  }

  public boolean getHasMessages() {
    return m_messagesList.size() > 0;
  }
    
  /**
   * A missing property counts as no errors and is created with value 0 as a side effect.
   */
  public boolean getHasErrors() {
    boolean ret = false;
    try {
      Integer v = this.getIntegerProperty("_errorsInModel");
      if (v != null) {
        if (v.intValue() > 0) {
          ret = true;
        }
        else
          ret = false;
      }
      else {
        this.setHasErrors(false);
      }
    }
    catch (BadTypeException ex) {
      log.error("Unable to access _errorsInModel property " + ex.toString());
    }
   
    return ret;
  }

  /**
   * Values above 0 mean errors; only 0 and 1 are ever written here.
   */
  public void setHasErrors(boolean value) {
    if (this.getProperties().exist("_errorsInModel") == false)
      this.set("_errorsInModel", 0);
    
    if (value == false)
      this.set("_errorsInModel", 0);
    else
      this.set("_errorsInModel", 1);
  }
    
  public void clearMessages() {
    m_messagesList.clear();
  }

  public ArrayList getMessages() {
    return m_messagesList;
  }

  // only messages that item originated
  public ArrayList getMessages(IItemBean anItem) {
    ArrayList msgs = new ArrayList(2);
    for (int i = 0; i < m_messagesList.size(); i++) {
      MessageBean msg = (MessageBean)m_messagesList.get(i);
      if (msg.getContributingItem() == anItem)
        msgs.add(msg);
    }
    return msgs;
  }

  /**
   * Matches messages that the control either originated or is the parent item of.
   */
  public ArrayList getControlMessages(IItemBean control) {
    ArrayList msgs = new ArrayList(2);
    for (int i = 0; i < m_messagesList.size(); i++) {
      MessageBean msg = (MessageBean)m_messagesList.get(i);
      if (msg.getContributingItem() == control ||
          msg.getParentItem() == control)
        msgs.add(msg);
    }
    return msgs;
  }

  public ArrayList getChildMessages(IItemBean anItem) {
    ArrayList msgs = new ArrayList(2);
    for (int i = 0; i < m_messagesList.size(); i++) {
      MessageBean msg = (MessageBean)m_messagesList.get(i);
      if (msg.getParentItem() == anItem)
        msgs.add(msg);
    }
    return msgs;
  }

  /**
   * The message id is its index at insertion, so ids run 0, 1, 2 until clearMessages. Type-2
   * messages also raise the error flag.
   */
  public void setMessage(IMessageBean msg) {
    msg.setMessageId(m_messagesList.size());
    m_messagesList.add(msg);
    if (msg.getType() == 2)
      setHasErrors(true);
  }

  public String toXML() {
    return "<model />";

  }

  public int getType() {
    return 0;
  }

  //ItemContainer implementation

  public ArrayList getChildren() {
    return container.getChildren();
  }
  public void addChild(IItemBean aChild) {
    container.addChild(aChild);
  }
  public void addChildAt(int position, IItemBean aChild) {
    container.addChildAt(position, aChild);
  }
  public boolean removeChild(IItemBean aChild) {
    return container.removeChild(aChild);
  }
  public IItemBean removeChild(int position) {
    return container.removeChild(position);
  }
  public void setChildren(IItemContainerBean children) {
    container.setChildren(children);
  }
  public IItemBean getChild(String n) {
    return container.getChild(n);
  }
  
  public java.util.Iterator getIterator() {
    return container.getIterator();
  }
    
  public IItemBean getSelectedChild() {
    return container.getSelectedChild();
  }

  /**
   * Set and cleared only by callers and by reset; the model itself never sets it.
   */
  private boolean dirtyFlag = false;

  public boolean isDirty() { return dirtyFlag; }
  public void setDirtyFlag() { dirtyFlag = true; }
  public void resetDirtyFlag() { dirtyFlag = false; }

  /**
   * Like each lookup below, this builds all maps when its own map is null, so the first lookup
   * pays for a full tree walk.
   */
  public IItemBean getParentObject(int itemId) throws SelnoliaException {
    if (m_parentMap == null)
      createObjectMaps();
    Integer id = new Integer(itemId);
    return (IItemBean) m_parentMap.get(id);
  }

  public ArrayList getObjectsByItemKey(int iItemKey) throws SelnoliaException {
    String itemKey = Integer.toString(iItemKey);
    if (m_itemKeyMap == null)
      createObjectMaps();
    // Returns null when no item has that key.
    return (ArrayList) m_itemKeyMap.get(itemKey);
  }
  
  public IItemBean getObject(int itemId) throws SelnoliaException {
    if (m_itemMap == null)
      createObjectMaps();
    Integer id = new Integer(itemId);
    return (IItemBean) m_itemMap.get(id);
  }

  public IItemBean getObject(String path) throws SelnoliaException {
    if (m_nameMap == null)
      createObjectMaps();
    return (IItemBean) m_nameMap.get(path);
  }

  public ArrayList getItemsBySku(String sku) throws SelnoliaException {
    if (m_skuMap == null)
      createObjectMaps();
    return (ArrayList) m_skuMap.get(sku);
  }

  public void setSku(String sku) {
    super.setSku(sku);
    // Only the SKU map is dropped, but the next SKU lookup rebuilds every map.
    m_skuMap = null; // force rebuild of sku map
  }

  public ArrayList getAllSkus() throws SelnoliaException {
    if (m_skuMap == null)
      createObjectMaps();
    return new ArrayList(m_skuMap.keySet());
  }

  // addition of item to model. Add once intialized
  public void addObject(IOptionClassBean parent, IItemBean item, int newId) {
    // A negative id asks for the next free id, e.g. -1 with m_curMaxId 10 gives 11. An explicit id
    // only raises the maximum, so 20 with maximum 10 sets it to 20.
    int id = newId;
    if (id < 0) {
      id = getNextId();
    }
    else {
      if (m_curMaxId < newId)
        m_curMaxId = newId;
    }
    item.setId(id);
    // The path is the parent path plus the item name, and it is the key used by getObject(String).
    item.setFullName(parent.getFullName() + "." + item.getName());
    item.setIsConstrained(false);
    item.setConstraintType(0);
    item.setIsRulePick(false);
    item.getIsViewable();
    item.setPrice(0.0);
    item.setEntitlement(true);
    item.setTabLevel(parent.getTabLevel());
    item.setRawRatio(1.0);
    item.setRatio(1.0);
    item.setStartDate(0);
    item.setEndDate(0);
    // Needs the name, item and parent maps to exist already, since they are written to directly.
    parent.addChild(item);
    // add item to maps
    m_nameMap.put(item.getFullName(), item);
    m_itemMap.put(new Integer(id), item);
    m_parentMap.put(new Integer(id), parent);
  }
  
  /**
   * Pre-increments, so the first id handed out after a build is one above the largest id the
   * walker found.
   */
  protected int getNextId() {
    return ++m_curMaxId;
  }

  /**
   * Records each item id once per property name; the list is created on the first use of that
   * name.
   */
  public void addPropertyUsage(IItemBean item, String propName) {
    Integer itemId = new Integer(item.getId());
    ArrayList usagePoints = null;
    if ((usagePoints = (ArrayList)m_propertyUsageMap.get(propName)) == null) {
      usagePoints = new ArrayList();
      m_propertyUsageMap.put(propName, usagePoints);
    }
    
    for (int i = 0; i < usagePoints.size(); i++) {
      Integer ii = (Integer)usagePoints.get(i);
      if (ii.intValue() == itemId.intValue())
        return;
    }
    usagePoints.add(itemId);
  }
  
  /**
   * Returns null for a property that no item uses.
   */
  public ArrayList getPropertyUsage(String propName) {
    ArrayList usagePoints = (ArrayList)m_propertyUsageMap.get(propName);
    return usagePoints;
  }
  
    
  /**
   * Replaces every lookup map with a fresh one filled by one walk of the tree.
   */
  public void createObjectMaps() throws SelnoliaException {
    clearObjectMaps();
    // rebuilt on every call
    m_parentMap = new HashMap();
    m_itemMap = new HashMap();
    m_nameMap = new HashMap();
    m_skuMap = new HashMap();
    m_itemKeyMap = new HashMap();
    m_propertyUsageMap = new HashMap();
    
    MakeObjectMaps walker =
      new MakeObjectMaps(this, this, m_parentMap, m_itemMap, m_nameMap, m_skuMap, m_itemKeyMap, m_propertyUsageMap);
    walker.doWalk();
    m_curMaxId = walker.getCurrentMaxId();
    // Saves the post-build maximum id so that reset can discard ids handed out later.
    m_maxUsedModel = m_curMaxId;
  }

  private void clearObjectMaps() {
    m_parentMap = null;
    m_itemMap = null;
    m_nameMap = null;
    m_skuMap = null;
    m_itemKeyMap = null;
    m_curMaxId = 0;
  }

  public void reset() {
    super.reset();
    // Ids given to items added since the last build can be reused after this.
    m_curMaxId = m_maxUsedModel;
    resetDirtyFlag();
    clearMessages();
    java.util.Iterator items = getIterator();
    while (items.hasNext()) {
      ((IItemBean) items.next()).reset();
    }
  }

  /**
   * The copy shares this model's property map rather than copying it. Each child is cloned and its
   * maps are cleared, so its first lookup rebuilds them against the cloned children.
   */
  public Object clone() {
    ModelBean clone = new ModelBean();
    cloneMembers(clone);
    // clone property map
    clone.setPropertyMap(m_propertyMap);
    // clone children
    java.util.Iterator itemsIterator = getIterator();
    while (itemsIterator.hasNext()) {
      IItemBean nextItem = (IItemBean)itemsIterator.next();
      clone.addChild((IItemBean)nextItem.clone());
    }
    // clear object maps
    clone.clearObjectMaps();
    return clone;
  }
  public void setPropertyMap(HashMap propertyMap) {
    m_propertyMap = propertyMap;
  }

  public ConfigProperty getPropertyInfo(String propName) {
    return (ConfigProperty)m_propertyMap.get(propName);
  }

  /**
   * Checked in order: "_quantity" is global; other "_" names and "UI:", "CONFIG:" and "UITEMP:"
   * names are local. Any other name uses its declared scope, defaulting to local. For example,
   * "weight" declared with scope "global" gives global.
   */
  public String getPropertyScope(String propName) {
    String ret = "local";
    if (propName.equals("_quantity"))
      ret = "global";
    else if (propName.startsWith("_"))
      ret = "local";
    else if (propName.startsWith("UI:") || propName.startsWith("CONFIG:") ||
        propName.startsWith("UITEMP:"))
      ret = "local";
    else {
      ConfigProperty prop = this.getPropertyInfo(propName);
      if (prop != null) {
        if (prop.getScope() != null)
          ret = prop.getScope();
      }
    }
    return ret;
  }

  public void print() {
  }

	public String toString() {
		// Built once and then cached, so a later change to the full name does not change the
		// result.
		if (m_modelString == null) {
      m_modelString = "model-" + m_modelNumber + "-" + getFullName();
		}
    return m_modelString;
	}

  /**
   * Holds the children; every container method above forwards to it.
   */
  private ItemContainerImplementation container =
    new ItemContainerImplementation();

  protected ArrayList m_messagesList = new ArrayList(2);

  protected HashMap m_parentMap = null;
  protected HashMap m_itemMap = null;
  protected HashMap m_nameMap = null;
  protected HashMap m_skuMap = null;
  protected HashMap m_itemKeyMap = null;
  /**
   * Property definitions by name; it is set only through setPropertyMap and shared by clones.
   */
  protected HashMap m_propertyMap = null;
  protected HashMap m_propertyUsageMap = null;
  /**
   * Highest item id in use; getNextId increments it.
   */
  protected int m_curMaxId = 0;
  protected int m_maxUsedModel = 0;

	private int m_modelNumber = 0;
	private String m_modelString = null;
	
}
