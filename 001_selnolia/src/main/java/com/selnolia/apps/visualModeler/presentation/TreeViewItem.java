package com.selnolia.apps.visualModeler.presentation;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.appservices.productService.TreeViewEntity;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.util.UtilityFunctions;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tree view entry that wraps one item of a model's item tree. The subclasses give the entry's
 * type, which names the kind of item (model, subassembly, option class, option item, subassembly
 * reference) the way the tree view controllers ask for it. Entries made with a root item list
 * that root as their top level; an entry made without an item wraps nothing until setID is
 * called.
 */
public abstract class TreeViewItem implements TreeViewEntity {

  private static final Logger log = LogManager.getLogger(TreeViewItem.class);

  public TreeViewItem() throws ICCException { }

  /**
   * @param rootItem the root item of the model the tree shows
   */
  public TreeViewItem(IBizItem rootItem) throws ICCException {
    m_root = rootItem;
  }

  /**
   * The tree view type of this entry.
   */
  public abstract String getType();

  /**
   * Option items and subassembly references have no children to open.
   */
  public int getOpenable() {
    if (m_item == null && m_root == null)
      return 0;
    return 1;
  }

  public String getID() {
    IBizItem item = getItem();
    if (item == null)
      return null;
    return item.getId().toString();
  }

  public void setID(String aID) throws ICCException {
    // Only an empty entry takes an id.
    if (m_item != null)
      return;
    try {
      m_item = (IBizItem)OMWrapper.getObject(IBizItem.class, new Long(aID));
    } catch (NumberFormatException nfe) {
      UtilityFunctions.constructAndThrowException("Number format exception");
    }
  }

  public String getDisplayName() {
    return getName();
  }

  public String getName() {
    IBizItem item = getItem();
    return item == null ? null : item.getItemName();
  }

  public String getDescription() {
    IBizItem item = getItem();
    return item == null ? null : item.getItemDescription();
  }

  public String getUOM() {
    return null;
  }

  public String[] getAdditionalInfo() { return null; }

  /**
   * The root item of the model, as the entry of its kind; empty without a root item.
   */
  public List getTopLevelEntities() throws ICCException {
    List list = new ArrayList(1);
    if (m_root != null) {
      list.add(newEntry(m_root));
    }
    return list;
  }

  /**
   * The entries of the child items, in the items' order.
   */
  public List getChildren() throws ICCException {
    IBizItem item = getItem();
    if (item == null)
      return null;
    ArrayList children = item.getChildren();
    List list = new ArrayList(children.size());
    for (int i = 0; i < children.size(); i++) {
      TreeViewItem entry = newEntry((IBizItem)children.get(i));
      if (entry != null) {
        list.add(entry);
      }
    }
    return list;
  }

  public boolean restore() throws ICCException {
    IBizItem item = getItem();
    if (item == null)
      return false;
    m_item = (IBizItem)OMWrapper.getObject(IBizItem.class, item.getId());
    return true;
  }

  /**
   * The model's root item is the top level.
   */
  public boolean isTopLevel() {
    IBizItem item = getItem();
    return item != null && item.getParentId() != null && item.getParentId().longValue() == -1;
  }

  public boolean getSelectable() {
    return getItem() != null;
  }

  public int getExpandLevel() { return m_expandLevel; }

  public void setExpandLevel(int level) { m_expandLevel = level; }

  public boolean getExpandState() { return m_expandState; }

  public void setExpandState(boolean expand) { m_expandState = expand; }

  /**
   * Paging is not supported: all children come back as one page.
   */
  public boolean morePages() throws ICCException { return false; }

  public int getCurrPageIndex() throws ICCException { return 0; }

  public boolean getNextPage() throws ICCException { return false; }

  public boolean getPrevPage() throws ICCException { return false; }

  public List getCurrentEntityList() throws ICCException { return null; }

  /**
   * Nothing to restore for this entity.
   */
  public void restoreList(DataContext dc, IDsQuery query, List sortCriteria, boolean ascending) throws ICCException { }

  /**
   * The wrapped item; an entry made with only a root item wraps the root.
   */
  protected IBizItem getItem() {
    return m_item != null ? m_item : m_root;
  }

  /**
   * The entry for an item, by its item type: 0 model, 1 option class subassembly, 2 option
   * item subassembly (the roots), 3 option class, 4 option item, 5 to 7 references to a model,
   * option class or option item subassembly. Null for an unknown type.
   */
  protected TreeViewItem newEntry(IBizItem item) throws ICCException {
    TreeViewItem entry = null;
    int type = item.getItemType() == null ? -1 : item.getItemType().intValue();
    switch (type) {
    case 0: entry = item.getParentId().longValue() == -1 ? (TreeViewItem)new TreeViewModelRoot(m_root) : new TreeViewModel(m_root); break;
    case 1: entry = item.getParentId().longValue() == -1 ? (TreeViewItem)new TreeViewOCSARoot(m_root) : new TreeViewOCSA(m_root); break;
    case 2: entry = item.getParentId().longValue() == -1 ? (TreeViewItem)new TreeViewOISARoot(m_root) : new TreeViewOISA(m_root); break;
    case 3: entry = new TreeViewOC(); break;
    case 4: entry = new TreeViewOI(); break;
    case 5: entry = new TreeViewModelRef(); break;
    case 6: entry = new TreeViewOCSARef(); break;
    case 7: entry = new TreeViewOISARef(); break;
    default:
      log.warn("Item " + item.getId() + " has unknown type " + type + ", not shown");
      return null;
    }
    entry.m_item = item;
    entry.m_root = m_root;
    return entry;
  }

  /**
   * The item this entry shows; null for an entry that shows its root.
   */
  protected IBizItem m_item = null;

  /**
   * The root item of the model shown.
   */
  protected IBizItem m_root = null;

  protected int m_expandLevel = 0;

  protected boolean m_expandState = false;
}
