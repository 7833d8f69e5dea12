/*
 * Wraps one persisted model tab record and derives three lists from its tab-item beans: the
 * wrapped tab items, the items they point to, and the tab's model children that no tab item
 * references. The id constructor restores the record and then fills the lists. setDataBean swaps
 * in another record, resets the lists and refills them. After remove releases the record, most
 * accessors return null or -1, or do nothing. clone copies the tab under another model, maps each
 * tab item to the target child with the same name, and persists the copy.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModelTab;
import com.selnolia.api.apps.visualModeler.IBizModelTabItem;
import com.selnolia.api.apps.visualModeler.IPresModelTabItem;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IAccModelTab;
import com.selnolia.bean.simple.IAccModelTabItems;
import com.selnolia.bean.simple.IRdModelTab;
import com.selnolia.bean.simple.ModelTabBean;
import com.selnolia.bean.simple.ModelTabItemsBean;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A stateful bean for a model tab and its assigned items.
 */
public class BizModelTab extends BizCmgtElement
	implements IBizModelTab {

	private static final Logger   log         = LogManager.getLogger(BizModelTab.class);

		public BizModelTab () 
			throws ICCException {

			// The three lists stay empty here; only the id constructor and setDataBean fill them.
			m_modelTabBean = (ModelTabBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelTabBean");
		}

		public BizModelTab (Long tabId) 
			throws ICCException {

			m_modelTabBean = (ModelTabBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ModelTabBean");
			// Load must come first because the compute step reads the tab items and the model key
			// from the restored bean.
			load (tabId);
			computeModelTabsAssignedAndUnassignedItems ();
		}

		/**
		 * See <code>IBizCmgtElement</code> interface.
		 */
		public int create ()
			throws ICCException {

			DataContext dc = new DataContext();
			m_modelTabBean.persist(dc);
			return 0;	
		}

		/**
		 * See <code>IBizCmgtElement</code> interface.
		 */
		public int load (Long tabId)
			throws ICCException {

			// A zero or negative id, or a record released by remove, returns -1 without touching
			// storage; the unboxing comparison throws NullPointerException on a null id. A restore
			// failure is rethrown as ICCException.
			if (tabId > 0L && m_modelTabBean != null) {
				m_modelTabBean.setModelTabKey(tabId);
				try {
					DataContext dc = new DataContext();
					m_modelTabBean.restore(dc, null);
				}
				catch (InvalidBizobjException e) {
					throw new ICCException(e);
				}
			
				return 0;	
			}

			return -1;	
		}

		/**
		 * See <code>IBizCmgtElement</code> interface.
		 */
		public int update () 
			throws ICCException {
				
			// Unlike create, this returns -1 instead of persisting once remove has released the
			// record.
			if (m_modelTabBean == null)
				return -1;

			DataContext dc = new DataContext();
			m_modelTabBean.persist(dc);
			return 0;	
		}

		/**
		 * See <code>IBizCmgtElement</code> interface.
		 */
		public int remove () 
			throws ICCException {

				if (m_modelTabBean == null)
					return -1;

				// erase only marks the record, and the following persist writes the deletion;
				// nulling the field afterwards makes later getters return null or -1 and setters
				// do nothing.
				m_modelTabBean.erase();
				DataContext dc = new DataContext();
				m_modelTabBean.persist(dc);
				m_modelTabBean = null;
				return 0;	
		}

		/**
		 * See <code>IBizCmgtElement</code> interface.
		 */
		public int delete () 
			throws ICCException {

			int retval = 0;
			retval = remove ();
			return retval;
		}

		/**
		 * Gives the element type of a model tab.
		 * @return the element type.
		 */
		public int getElementType() {
			return 13;	}


		/**
		 * See <code>IRdModelTab</code> interface.
		 */
		public Long getId() {
			if (m_modelTabBean == null)
				return null;

			return m_modelTabBean.getModelTabKey();	
		}

		/**
		 * See <code>IRdModelTab</code> interface.
		 */
		public void setId(Long tabId) 
			throws ICCException {

			if (m_modelTabBean == null)
				return;

			m_modelTabBean.setModelTabKey(tabId);
		}


		/**
		 * See <code>IRdModelTab</code> interface.
		 */
		public Long getModelId () {
			if (m_modelTabBean == null)
				return null;

			return m_modelTabBean.getModelKey();	
		}

		/**
		 * Returns the model tab id.
		 * @return the model tab id.
		 */
		public Long getModelTabId() {
            // Returns the same key as getId.
            if (m_modelTabBean == null)
	            return null;

            return m_modelTabBean.getModelTabKey();
		}

		/**
		 * See <code>IRdModelTab</code> interface.
		 */
		public void setModelId (Long modelId) 
			throws ICCException {

			if (m_modelTabBean == null)
				return;

			m_modelTabBean.setModelKey(modelId);	
		}

		/**
		 * See <code>IRdModelTab</code> interface.
		 */
		public Long getSequenceNumber () {
			if (m_modelTabBean == null)
				return null;

			return m_modelTabBean.getSequenceNumber();	
		}

		/**
		 * See <code>IRdModelTab</code> interface.
		 */
		public void setSequenceNumber (Long value) 
			throws ICCException {

			if (m_modelTabBean == null)
				return;

			m_modelTabBean.setSequenceNumber(value);	
		}

		/**
		 * See <code>IRdModelTab</code> interface.
		 */
		public String getLocale () {
			if (m_modelTabBean == null)
				return null;

			return m_modelTabBean.getLocale();	
		}

		/**
		 * See <code>IRdModelTab</code> interface.
		 */
		public void setLocale (String value) 
			throws ICCException {

			if (m_modelTabBean == null)
				return;

			m_modelTabBean.setLocale(value);
		}

		/**
		 * See <code>IRdModelTab</code> interface.
		 */
		public String getTabName () {
			if (m_modelTabBean == null)
				return null;

			return m_modelTabBean.getTabName();
		}

		/**
		 * See <code>IRdModelTab</code> interface.
		 */
		public void setTabName (String value)
			throws ICCException {

			if (m_modelTabBean == null)
				return;

			m_modelTabBean.setTabName(value);
		}

		/**
		 * See <code>IRdModelTab</code> interface.
		 */
		public String getTabGuidingText ()  {
			if (m_modelTabBean == null)
				return null;

			return m_modelTabBean.getTabGuidingText (); 
		}

		/**
		 * See <code>IRdModelTab</code> interface.
		 */
		public void setTabGuidingText (String value) 
			throws ICCException {

			if (m_modelTabBean == null)
				return;

			m_modelTabBean.setTabGuidingText (value);
		}

		/**
		 * See <code>IRdModelTab</code> interface.
		 */
		public IPresModelTabItem getModelTabItem(int index) 
			throws ICCException {

			if (m_modelTabBean == null)
				return null;

			// The index goes straight to the bean, and the returned bean is wrapped as an
			// IBizModelTabItem through OMWrapper.
			ModelTabItemsBean mtib = m_modelTabBean.getModelTabItemsBean(index);
			return (IBizModelTabItem)OMWrapper.getObject(IBizModelTabItem.class, mtib);
					
		}

		/**
		 * See <code>IRdModelTab</code> interface.
		 */
	  public int getModelTabItemsCount() {
			// -1 marks a released record, so it can be told apart from a tab with zero items.
			if (m_modelTabBean == null)
				return -1;

			return m_modelTabBean.getModelTabItemsCount();
		}
		

		/**
		 * Returns the resident persistable object.
		 * @return the resident persistable object.
		 */
		public IRdModelTab getDataBean () {
			return (IRdModelTab)m_modelTabBean;
		}

		/**
		 * Sets the resident persistable object.
		 * @param bean the persistable object.
		 */	
		public void setDataBean (IAccModelTab bean) 
			throws ICCException {

			// The lists are replaced before recomputing because the compute methods only append;
			// otherwise the previous tab's items would stay mixed in.
			m_modelTabBean = (ModelTabBean) bean;

			// clean up
			//
			m_assignedItems = new ArrayList ();
			m_assignedModelTabItems = new ArrayList ();
			m_unassignedItems = new ArrayList (); 

			// repopulate
			//
			computeModelTabsAssignedAndUnassignedItems ();
		}

		/**
		 * Gets the assigned items.  
		 * @return the array list o assigned items.
		 */
		public ArrayList getModelTabsAssignedItems () {

			if (m_modelTabBean == null)
				return null;

			// Returns the field itself, so changes a caller makes to this list are seen by this
			// object.
			return m_assignedItems ;
		}

		/**
		 * Gets the assigned model tab items.
		 * @return the array list o assigned model tab items.
		 */
		public ArrayList getAssignedModelTabItems () {

			if (m_modelTabBean == null)
				return null;

			return m_assignedModelTabItems;
		}

		/**
		 * Gets the array list of unassigned items.
		 */
		public ArrayList getModelTabsUnassignedItems () {

			if (m_modelTabBean == null)
				return null;

			return m_unassignedItems;
		}
			
		/**
		 * Adds the specified model tab item.
		 * @param mti the model tab item to be added.
		 * @exception ICCException
		 */
		public void addModelTabItem (IBizModelTabItem mti)
			throws ICCException {

			if (m_modelTabBean == null)
				return;

			// Only the record's item list grows; the cached assigned and unassigned lists are
			// refreshed only by setDataBean.
			m_modelTabBean.add((ModelTabItemsBean)mti.getDataBean());
		}


		/**
		 * Adds the the specified model tab items bean to the resident model tab.
		 * @param bean the model tab items bean.
		 * @exception ICCException
		 */
	  public void addModelTabItemBean(IAccModelTabItems bean)
			throws ICCException {

			if (m_modelTabBean == null)
				return;

			m_modelTabBean.add((ModelTabItemsBean)bean);
		}

		/**
		 * Clones the model tab.
		 * @param parentId the parent item id.
		 * @param conflicts a hastable of conflicts encountered.
		 * @return the cloned BizModelTab bean object.
		 * @exception ICCException
		 */
		public IBizModelTab clone (Long parentId, Hashtable conflicts) 
			throws ICCException {
				
				// Source children come from this tab's model, and target children come from the
				// model given by parentId; the two lists are matched by item name.
				IBizItem srcModel = (IBizItem)OMWrapper.getObject(IBizItem.class, getModelId());
			ArrayList srcModelChildren = srcModel.getChildren();

				IBizItem clonedModel = (IBizItem)OMWrapper.getObject(IBizItem.class, parentId);
			ArrayList clonedChildren = clonedModel.getChildren();

				IBizModelTab clone = (IBizModelTab)OMWrapper.getObject(IBizModelTab.class);
			clone.setTabName(getTabName());
			clone.setModelId(parentId);
			clone.setSequenceNumber(getSequenceNumber());

				IBizModelTabItem mti = null;
				IBizModelTabItem mtiClone = null;
				IBizItem item = null;

				// Builds fresh wrappers from the record instead of reusing
				// m_assignedModelTabItems, so the result does not depend on whether the lists were
				// computed.
				ArrayList mtis = getModelTabItems();
				int len = mtis.size(); 
			for (int i = 0; i < len; i++) {
				mti = (IBizModelTabItem)mtis.get(i);
							
				// The mapping has two steps, id to source item and then name to target item. For
				// example, a tab item on source item 42 named "Color" is re-pointed at the target
				// child named "Color", say id 97. Tab items whose item id is not a source child
				// are skipped.
				item = getMatchingItemFromList (srcModelChildren, mti.getItemId());
				if (item != null) {
									
					item = getMatchingItemFromList (clonedChildren, item.getItemName());
					// The cloned tab item is told its new tab and its new item id, and conflicts
					// are passed through to collect what the item clone records.
					clone.addModelTabItem(mti.clone (clone, item.getId(), conflicts));
				}
			}

			// create runs once, after every cloned item has been attached to the new tab.
			clone.create();
			return clone;
		}

		/**
		 * Linear scan that returns the first child whose id equals itemId, or null when none
		 * match.
		 */
		private IBizItem getMatchingItemFromList (ArrayList list, Long itemId) {
			int len = list.size();
			IBizItem item = null;
			for (int i = 0; i < len; i++) {
				item = (IBizItem)list.get(i);
				if (item.getId().equals(itemId))
					return item;
			}
			return null;
		}

		
		/**
		 * The first child with the given name wins, so duplicate names in the list all map to the
		 * earliest one.
		 */
		private IBizItem getMatchingItemFromList (ArrayList list, String itemName) {
			int len = list.size();
			IBizItem item = null;
			for (int i = 0; i < len; i++) {
				item = (IBizItem)list.get(i);
				if (item.getItemName().equals(itemName))
					return item;
			}
			return null;
		}

		private void computeModelTabsAssignedAndUnassignedItems () 
			throws ICCException {

			// The order is free because isItemAssigned reads the record's items directly rather
			// than m_assignedItems.
			computeModelTabsAssignedItems ();
			computeModelTabsUnassignedItems ();
		}

		
		private void computeModelTabsAssignedItems () 
			throws ICCException {

			if (m_modelTabBean == null)
				return;

			IBizItem i = null;
			ModelTabItemsBean mtib = null;
			// Each tab-item bean adds one entry to each of two lists, so m_assignedModelTabItems
			// and m_assignedItems stay parallel by index.
			ListIterator iter = m_modelTabBean.getModelTabItemsIterator();
			while (iter.hasNext()) {
				mtib = (ModelTabItemsBean)iter.next();
				try {		
					m_assignedModelTabItems.add((IBizModelTabItem)OMWrapper.getObject(IBizModelTabItem.class, mtib));	
					m_assignedItems.add((IBizItem)OMWrapper.getObject(IBizItem.class, mtib.getItemKey()));

				}
				catch (NumberFormatException e) {
					// A NumberFormatException from either lookup is turned into a checked
					// ICCException, and the original exception is not kept.
					throw new ICCException ("Number format exception");
				}
			}
		}

		private void computeModelTabsUnassignedItems () 
			throws ICCException {

			if (m_modelTabBean == null)
				return;

				// Only direct children of the tab's model are considered. For example, with
				// children A, B and C and a single tab item on B, the unassigned list becomes A
				// and C.
				IBizItem model = (IBizItem)OMWrapper.getObject(IBizItem.class, m_modelTabBean.getModelKey());

			ArrayList children = model.getChildren();
			int childCount = children.size();
			IBizItem item = null;

			for (int i = 0; i < childCount; i++) {
				item  = (IBizItem)children.get(i);
				if (!isItemAssigned(item)) 
					m_unassignedItems.add(item);
				}
		}

		private ArrayList getModelTabItems () 
			throws ICCException {

			if (m_modelTabBean == null)
				return null;

				ListIterator li = m_modelTabBean.getModelTabItemsIterator();
				ModelTabItemsBean mtib = null;
			IBizModelTabItem mti = null;

				ArrayList mtis = new ArrayList();

			while(li.hasNext()) {
				mtib = (ModelTabItemsBean)li.next();
				mti = (IBizModelTabItem)OMWrapper.getObject(IBizModelTabItem.class, mtib);
				mtis.add(mti);
			}
			return mtis;
		}

    /**
     * Rescans the record's items for each child, so the cost is children times tab items. It has
     * no null check of its own, so it relies on its caller checking the record first.
     */
    private boolean isItemAssigned(IBizItem i) {
			ModelTabItemsBean mtib = null;
		ListIterator iter = m_modelTabBean.getModelTabItemsIterator();
		while (iter.hasNext()) {
			mtib = (ModelTabItemsBean)iter.next();
			if (mtib.getItemKey().equals(i.getId()))
				return true; // i is assigned
		}
		return false; // i is unassigned
    }

		/**
		 * Null only after remove; the three lists below are derived caches of this record and are
		 * rebuilt only by setDataBean.
		 */
		private ModelTabBean m_modelTabBean = null;
    private ArrayList m_assignedItems = new ArrayList ();
	  private ArrayList m_assignedModelTabItems = new ArrayList ();
		private ArrayList m_unassignedItems = new ArrayList ();
}
