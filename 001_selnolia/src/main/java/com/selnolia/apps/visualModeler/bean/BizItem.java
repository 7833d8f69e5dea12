package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.appUtils.FormattingUtilities;
import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.apps.visualModeler.IBizGridSheetList;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizItemRule;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizModelGroupsAndModels;
import com.selnolia.api.apps.visualModeler.IBizModelTabList;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IBizRule;
import com.selnolia.api.apps.visualModeler.IBizTableConstraint;
import com.selnolia.api.apps.visualModeler.IBizTableRuleList;
import com.selnolia.api.apps.visualModeler.IBizVersion;
import com.selnolia.api.apps.visualModeler.ICompilationPlugin;
import com.selnolia.api.apps.visualModeler.ICompileContext;
import com.selnolia.api.apps.visualModeler.ICondition;
import com.selnolia.api.apps.visualModeler.IPresItem;
import com.selnolia.api.apps.visualModeler.IPresItemRule;
import com.selnolia.api.apps.visualModeler.IPresModel;
import com.selnolia.api.apps.visualModeler.IPresPropValue;
import com.selnolia.api.apps.visualModeler.IPresProperty;
import com.selnolia.api.appservices.rulesEngine.IProperty;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.apps.visualModeler.util.ConflictResolver;
import com.selnolia.apps.visualModeler.util.CopyUtility;
import com.selnolia.apps.visualModeler.util.UtilityFunctions;
import com.selnolia.apps.visualModeler.util.VMConstants;
import com.selnolia.appservices.rulesEngine.ListType;
import com.selnolia.bean.simple.ConfigRuleBean;
import com.selnolia.bean.simple.ConfigRuleListBean;
import com.selnolia.bean.simple.IAccItems;
import com.selnolia.bean.simple.IRdItems;
import com.selnolia.bean.simple.ItemRuleBean;
import com.selnolia.bean.simple.ItemRuleListBean;
import com.selnolia.bean.simple.ItemsBean;
import com.selnolia.bean.simple.ItemsListBean;
import com.selnolia.bean.simple.ModelSubGroupBean;
import com.selnolia.bean.simple.PropertyValueBean;
import com.selnolia.bean.simple.PropertyValueListBean;
import com.selnolia.bean.simple.TableRuleBean;
import com.selnolia.bean.simple.TableRuleCellBean;
import com.selnolia.bean.simple.TableRuleCellCleanUpBean;
import com.selnolia.bean.simple.TableRuleCellCleanUpListBean;
import com.selnolia.bean.simple.TableRuleColumnBean;
import com.selnolia.bean.simple.TableRuleColumnCleanUpBean;
import com.selnolia.bean.simple.TableRuleColumnCleanUpListBean;
import com.selnolia.bean.simple.TableRuleColumnListBean;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wraps one ItemsBean row. Item types 5, 6 and 7 carry a subassembly id and are treated as
 * subassembly references throughout. Children, property values and item rules are loaded lazily
 * and cached; load and setItemBean clear those caches.
 */
public class BizItem extends BizCmgtElement implements IBizItem {

	private static final Logger log = LogManager.getLogger(BizItem.class);

	private ArrayList allitemrules;

	public BizItem() throws ICCException {
		m_itemBean = (ItemsBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.ItemsBean");
		children = null;
        allChildsFromRoot = null;
		propvals = null;
		itemrules = null;
        allitemrules = null;
	}

	public BizItem(Long id) throws ICCException {
		m_itemBean = (ItemsBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.ItemsBean");
		load(id);
		children = null;
        allChildsFromRoot = null;
		propvals = null;
		itemrules = null;
	}

	public BizItem(String name, String description, Long itemType,
			Long parentId, Long versionId) throws ICCException {
		m_itemBean = (ItemsBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.ItemsBean");
		m_itemBean.setItemName(name);
		m_itemBean.setItemType(itemType);
		m_itemBean.setParentKey(parentId);
		m_itemBean.setVersionKey(versionId);
		// The row is created first so that the item has a key. setItemDescription then loads the
		// property values for that key before it attaches the _description value.
		create();

		children = null;
        allChildsFromRoot = null;
		propvals = null;
		itemrules = null;

		setItemDescription(description);
	}

	public BizItem(String name, String description, Long itemType,
			Long parentId, Long versionId, String startDay, String startMonth,
			String startYear, String endDay, String endMonth, String endYear)
			throws ICCException {
		m_itemBean = (ItemsBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.ItemsBean");
		m_itemBean.setItemName(name);
		m_itemBean.setItemType(itemType);
		m_itemBean.setParentKey(parentId);
		m_itemBean.setVersionKey(versionId);
		m_itemBean.setStartDate(FormattingUtilities.getDate(startDay,
				startMonth, startYear, "0", "0", "0"));
		m_itemBean.setEndDate(FormattingUtilities.getDate(endDay, endMonth,
				endYear, "23", "59", "59"));
		// The dates are set on the bean before the insert. After create, setStartDate and
		// setEndDate see an id and also store the dates as _startdate and _enddate property
		// values.
		create();
		children = null;
        allChildsFromRoot = null;
		propvals = null;
		itemrules = null;

		setItemDescription(description);
		setStartDate(FormattingUtilities.getDate(startDay, startMonth,
				startYear, "0", "0", "0"));
		setEndDate(FormattingUtilities.getDate(endDay, endMonth, endYear, "23",
				"59", "59"));
	}

	/**
	 * Returns the ItemID of this BizItem
	 * 
	 * @return The BizItem ItemID
	 */
	public Long getId() {
		return m_itemBean.getItemKey();
	}

	/**
	 * Returns the ElementType of this BizItem
	 * 
	 * @return The BizItem ElementType
	 */
	public int getElementType() {
		return 4;
	}

	/**
	 * Load the BizItem with the given ID
	 * 
	 * @param id
	 *            The ID of the BizItem to load
	 * @exception ICCException
	 */
	public int load(Long id) throws ICCException {
		// The id must not be null; it is unboxed for this comparison. A zero or negative id
		// returns -1 and leaves the bean untouched.
		if (id > 0) {
			m_itemBean.setItemKey(id);
			try {
				DataContext dc = new DataContext();
				m_itemBean.restore(dc, null);
				// The caches belong to the previously loaded row and are dropped so they are
				// rebuilt for this one.
				children = null;
                allChildsFromRoot = null;
				propvals = null;
				itemrules = null;
				return 0;
			} catch (DataServicesException e) {
				throw new ICCException(e);
			}
		} else {
			return -1;
		}
	}

	/**
	 * Saves the updates of this BizItem
	 * 
	 * @exception ICCException
	 */
	public int update() throws ICCException {
		// update and create both persist the bean in the same way.
		DataContext dc = new DataContext();
		m_itemBean.persist(dc);
		return 0;
	}

	/**
	 * Adds this new BizItem
	 * 
	 * @exception ICCException
	 */
	public int create() throws ICCException {
		DataContext dc = new DataContext();
		m_itemBean.persist(dc);
		return 0;
	}

	/**
	 * Deletes this BizItem along with its children, item rules and property
	 * values
	 * 
	 * @exception ICCException
	 */
	public int remove() throws ICCException {
		// Deletion runs bottom-up. Each child removes its own subtree, then this item's rules and
		// property values are removed, before the item row itself is erased.
		ArrayList children = getChildren();
		Iterator i = children.iterator();
		while (i.hasNext()) {
			IBizItem child = (IBizItem) i.next();
			child.remove();
		}

		ArrayList itemRules = getItemRules();
		Iterator j = itemRules.iterator();
		while (j.hasNext()) {
			IBizItemRule itemRule = (IBizItemRule) j.next();
			itemRule.remove();
		}

		ArrayList propVals = getPropVals();
		Iterator k = propVals.iterator();
		while (k.hasNext()) {
			IBizPropValue propVal = (IBizPropValue) k.next();
			propVal.remove();
		}

		Long itemId = getItemId();
		int type = getItemType().intValue();
		// Constraint table columns and cells that point at this item as a subassembly reference
		// are removed before the row goes.
		if (type == 6 || type == 7 || type == 5) {
			removeSubassemblyReferencesFromConstraintTables();
		}

		DataContext dc = new DataContext();
		m_itemBean.erase();
		m_itemBean.persist(dc);
		// A fresh bean replaces the erased one, so this object no longer refers to the deleted
		// row.
		m_itemBean = (ItemsBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.ItemsBean");
		return 0;
	}

	/**
	 * Converts the fields of this BizItem into the XML Compilation Language
	 * format
	 * 
	 * @param outBuffer
	 *            The string buffer into which the data is to be appended
	 * @param aIndent
	 *            The indent level of the XML fields
	 * @exception ICCException
	 */
	public void toXML(StringBuffer outBuffer, int aIndent) throws ICCException {
		// Writes with a context obtained from OMWrapper, using whatever lists that context already
		// holds.
		ICompileContext cc = (ICompileContext) OMWrapper
				.getObject(ICompileContext.class);
		toXML(outBuffer, aIndent, cc);

	}

	/**
	 * Converts the fields of this BizItem into the XML Compilation Language
	 * format
	 * 
	 * @param outBuffer
	 *            The string buffer into which the data is to be appended
	 * @param aIndent
	 *            The indent level of the XML fields
	 * @param items ArrayList containing all of the BizItems that are the children of the given model
	 * @param propVals ArrayList containing all of the property values
	 * @param itemRules ArrayList containing all of the item rules
	 * @exception ICCException
	 */
	public void toXML(StringBuffer outBuffer, int aIndent, ArrayList items, ArrayList propVals, ArrayList itemRules) throws ICCException {
		// The three lists are put on the context so that every item in the tree filters its own
		// entries from them. The items and property values must be grouped by parent and by item
		// key, as the run-based filters require.
		ICompileContext cc = (ICompileContext) OMWrapper
				.getObject(ICompileContext.class);
		cc.setItemList(items);
		cc.setPropValList(propVals);
		cc.setItemRuleList(itemRules);
		toXML(outBuffer, aIndent, cc);
	}
	
	
	/**
	 * Converts the fields of this BizItem into the XML Compilation Language
	 * format
	 * 
	 * @param outBuffer
	 *            The string buffer into which the data is to be appended
	 * @param aIndent
	 *            The indent level of the XML fields
	 * @exception ICCException
	 */
	public void toXML(StringBuffer outBuffer, int aIndent, ICompileContext cc)
			throws ICCException {
		ArrayList itemRules = cc.getItemRuleList();
		ArrayList propVals = cc.getPropValList();
		ArrayList items = cc.getItemList();
		// This must run before the getters below. It fills the propvals cache from the compile
		// context, so getItemDescription, getSKU and the date getters resolve their property
		// overrides from that list instead of querying per item.
		ArrayList pv = getPropVals(propVals);
		outBuffer.append("\n").append(getIndentation(aIndent));
		// The plugin is looked up again on every call. When none is registered, all custom
		// property and custom rule sections below are skipped.
		try {
			customProperties = (ICompilationPlugin) OMWrapper
					.getObject(ICompilationPlugin.class);
		} catch (ObjMgrException e) {
			customProperties = null;
		}
		// Type 3 becomes a class element, 4 an item element, and 5, 6 and 7 a subassembly element
		// with type "model", "class" or "item". Any other type writes only the newline and
		// indentation.
		switch (getItemType().intValue()) {
		case 3:
			// A missing ratio is written as 1, for example ratio="1.0".
			BigDecimal ratio = getItemRatio();
			double r = 1;
			if (ratio != null) {
				r = ratio.doubleValue();
			}
			outBuffer.append("<class name=\"").append(
					escapeXML(getItemName(), true)).append("\"");
			outBuffer.append(" id=\"").append(getId()).append("\"");
			outBuffer.append(" description=\"").append(
					escapeXML(getItemDescription(), true)).append("\"");
			outBuffer.append(" partid=\"").append(
					escapeXML(getSKU(), true)).append("\"");
			outBuffer.append(" begindate=\"").append(
					formatTS(getStartDate())).append("\"");
			outBuffer.append(" enddate=\"").append(formatTS(getEndDate()))
					.append("\"");
			outBuffer.append(" ratio=\"").append(r).append("\">");

			for (int i = 0; i < pv.size(); i++) {
				IBizPropValue val = (IBizPropValue) pv.get(i);
				val.toXML(outBuffer, aIndent + 1);
			}
			
			if (customProperties != null) {
				String classPropVal = "";
				ArrayList classValList = customProperties.getPropertyValues(
						cc, this.getSKU());
				for (int j = 0; classValList != null && j < classValList.size(); j++) {
					IProperty classProp = (IProperty) classValList.get(j);
					int classPropType = classProp.getType();

					outBuffer.append("\n").append(getIndentation(aIndent + 1));
					outBuffer.append("    <propval id='").append(
							escapeXML(classProp.getName())).append("' ");

					// Plugin property type 1 is cast to String, 2 to ListType (written by list
					// name), and 3 to Timestamp (written as epoch milliseconds). Anything else
					// must be a Number. A value of another class throws ClassCastException.
					if (classPropType == 1) {
						classPropVal = (String) classProp.getValue();
						outBuffer.append("value='").append(
								escapeXML(classPropVal)).append("' />");
					} else if (classPropType == 2) {
						classPropVal = ((ListType) classProp.getValue())
								.getListName();
						outBuffer.append("value='").append(
								escapeXML(classPropVal)).append("' />");
					} else if (classPropType == 3) {
						outBuffer.append("value='").append(
										((Timestamp) classProp.getValue())
										.getTime()).append("' />");
					} else {
						classPropVal = ((Number) classProp.getValue())
								.toString();
						outBuffer.append("value='").append(
								escapeXML(classPropVal)).append("' />");
					}
				}			
			}

			ArrayList rules = getItemRules(itemRules);
			for (int i = 0; i < rules.size(); i++) {
				IBizItemRule val = (IBizItemRule) rules.get(i);
				IBizRule theRule = cc.getRuleDefinition(val);
				String disabled = theRule.getDisableFlg();
				// Rules whose definition has disable flag "Y", in any case, are left out of the
				// output.
				if (!disabled.equalsIgnoreCase("Y")) {
					val.toXML(outBuffer, aIndent + 1);
				}
			}

			if (customProperties != null) {
				ArrayList classList = customProperties.getRules(
						cc, this.getSKU());
				for (int i = 0; classList != null && i < classList.size(); i++) {
					ICondition condition = (ICondition) classList.get(i);
					condition.toXML(outBuffer, aIndent + 1);
				}
			}

			// Children are filtered from the context's item list and written recursively, one
			// indent level deeper.
			ArrayList ch = getChildren(items);
			for (int i = 0; i < ch.size(); i++) {
				IBizItem ce = (IBizItem) ch.get(i);
				ce.toXML(outBuffer, aIndent + 1, cc);
			}
			outBuffer.append("\n").append(getIndentation(aIndent)).append(
					"</class>");
			break;

		case 4:
			outBuffer.append("<item name=\"").append(
					escapeXML(getItemName(), true)).append("\"");
			outBuffer.append(" id=\"").append(getId()).append("\"");
			outBuffer.append(" description=\"").append(
					escapeXML(getItemDescription(), true)).append("\"");
			outBuffer.append(" partid=\"").append(
					escapeXML(getSKU(), true)).append("\"");
			outBuffer.append(" begindate=\"").append(
					formatTS(getStartDate())).append("\"");
			outBuffer.append(" enddate=\"").append(formatTS(getEndDate()))
					.append("\">");

			for (int i = 0; i < pv.size(); i++) {
				IBizPropValue val = (IBizPropValue) pv.get(i);
				val.toXML(outBuffer, aIndent + 1);
			}
			
			if (customProperties != null) {
				String itemPropVal = "";
				ArrayList itemValList = customProperties.getPropertyValues(
						cc, this.getSKU());
				for (int j = 0; itemValList != null && j < itemValList.size(); j++) {
					IProperty itemProp = (IProperty) itemValList.get(j);
					int itemPropType = itemProp.getType();

					outBuffer.append("\n").append(getIndentation(aIndent + 1));
					outBuffer.append("    <propval id='").append(
							escapeXML(itemProp.getName())).append("' ");

					if (itemPropType == 1) {
						itemPropVal = (String) itemProp.getValue();
						outBuffer.append("value='").append(
								escapeXML(itemPropVal)).append("' />");
					} else if (itemPropType == 2) {
						itemPropVal = ((ListType) itemProp.getValue())
								.getListName();
						outBuffer.append("value='").append(
								escapeXML(itemPropVal)).append("' />");
					} else if (itemPropType == 3) {
						outBuffer.append("value='").append(
										((Timestamp) itemProp.getValue())
										.getTime()).append("' />");
					} else {
						itemPropVal = ((Number) itemProp.getValue())
								.toString();
						outBuffer.append("value='").append(
								escapeXML(itemPropVal)).append("' />");
					}
				}			
			}
			
			rules = getItemRules(itemRules);
			for (int i = 0; i < rules.size(); i++) {
				IBizItemRule val = (IBizItemRule) rules.get(i);
				IBizRule theRule = cc.getRuleDefinition(val);
				String disabled = theRule.getDisableFlg();
				if (!disabled.equalsIgnoreCase("Y")) {
					val.toXML(outBuffer, aIndent + 1);
					// Checkpoint rules are emitted only for type 4 items. The index passed is the
					// rule's position in the full list, disabled rules included. For example, with
					// rule 0 disabled and rule 1 a checkpoint, the emitted name is _checkpoint-1.
					if (val.getCheckPoint() > 0) {
						Long lPriority = val.getRulePriority();
						// A rule without a priority gets 50 for its checkpoint.
						int priority = 50;
						if (lPriority != null) {
							priority = lPriority.intValue();
						}
						emitCheckpointRule(outBuffer, aIndent + 1, i, priority);
		
					}
				}
			}

			if (customProperties != null) {
				ArrayList itemList = customProperties.getRules(
						cc, this.getSKU());
				for (int i = 0; itemList != null && i < itemList.size(); i++) {
					ICondition condition = (ICondition) itemList.get(i);
					condition.toXML(outBuffer, aIndent + 1);
				}
			}

			outBuffer.append("\n").append(getIndentation(aIndent)).append(
					"</item>");
			break;

		// A type 5 reference is written as a self-closed element, with no property values or
		// rules.
		case 5:
			// If the referenced model or its root item cannot be resolved, nothing at all is
			// written for this item.
			IBizModel m = cc.getSubassemblyModel(this.getSubassemblyId());
			if (m != null && m.getRootItem() != null) {
				outBuffer.append("<subassembly name=\"").append(
						escapeXML(getItemName(), true)).append("\"");
				outBuffer.append(" description=\"").append(
						escapeXML(getItemDescription(), true)).append("\"");
				outBuffer.append(" type=\"model\"");
				outBuffer.append(" id=\"").append(getId()).append("\"");
				outBuffer.append(" partid=\"").append(
						escapeXML(m.getRootItem().getSKU(), true)).append("\"");
				outBuffer.append(" include=\"").append(
						escapeXML(m.getXMLFilePath(), true)).append("\"/>");
			}
			break;

		case 6:
			m = cc.getSubassemblyModel(this.getSubassemblyId());
			if (m != null && m.getRootItem() != null) {
				outBuffer.append("<subassembly name=\"").append(
						escapeXML(getItemName(), true)).append("\"");
				outBuffer.append(" description=\"").append(
						escapeXML(getItemDescription(), true)).append("\"");
				outBuffer.append(" type=\"class\"");
				outBuffer.append(" id=\"").append(getId()).append("\"");
				outBuffer.append(" partid=\"").append(
						escapeXML(m.getRootItem().getSKU(), true)).append("\"");
				outBuffer.append(" include=\"").append(
						escapeXML(m.getXMLFilePath(), true)).append("\">");

				for (int i = 0; i < pv.size(); i++) {
					IBizPropValue val = (IBizPropValue) pv.get(i);
					val.toXML(outBuffer, aIndent + 1);
				}
				
				if (customProperties != null) {
					String subPropVal = "";
					ArrayList subValList = customProperties
							.getPropertyValues(cc, this.getSKU());
					for (int j = 0; subValList != null && j < subValList.size(); j++) {
						IProperty subProp = (IProperty) subValList.get(j);
						int subPropType = subProp.getType();

						outBuffer.append("\n").append(
								getIndentation(aIndent + 1));
						outBuffer.append("    <propval id='").append(
								escapeXML(subProp.getName())).append("' ");

						if (subPropType == 1) {
							subPropVal = (String) subProp.getValue();
							outBuffer.append("value='").append(
									escapeXML(subPropVal)).append("' />");
						} else if (subPropType == 2) {
							subPropVal = ((ListType) subProp.getValue())
									.getListName();
							outBuffer.append("value='").append(
									escapeXML(subPropVal)).append("' />");
						} else if (subPropType == 3) {
							outBuffer.append("value='").append(
											((Timestamp) subProp.getValue())
											.getTime()).append("' />");
						} else {
							subPropVal = ((Number) subProp.getValue())
									.toString();
							outBuffer.append("value='").append(
									escapeXML(subPropVal)).append("' />");
						}
					}
				}

				rules = getItemRules(itemRules);
				for (int i = 0; i < rules.size(); i++) {
					IBizItemRule val = (IBizItemRule) rules.get(i);
					IBizRule theRule = cc.getRuleDefinition(val);
					String disabled = theRule.getDisableFlg();
					if (!disabled.equalsIgnoreCase("Y")) {
						val.toXML(outBuffer, aIndent + 1);
					}
				}
				if (customProperties != null) {
					ArrayList subList = customProperties
							.getRules(cc, this.getSKU());
					for (int i = 0; subList != null && i < subList.size(); i++) {
						ICondition condition = (ICondition) subList.get(i);
						condition.toXML(outBuffer, aIndent + 1);
					}
				}
				outBuffer.append("</subassembly>");

			}
			break;

		case 7:
			m = cc.getSubassemblyModel(this.getSubassemblyId());
			if (m != null && m.getRootItem() != null) {
				outBuffer.append("<subassembly name=\"").append(
						escapeXML(getItemName(), true)).append("\"");
				outBuffer.append(" description=\"").append(
						escapeXML(getItemDescription(), true)).append("\"");
				outBuffer.append(" type=\"item\"");
				outBuffer.append(" id=\"").append(getId()).append("\"");
				outBuffer.append(" partid=\"").append(
						escapeXML(m.getRootItem().getSKU(), true)).append("\"");
				outBuffer.append(" include=\"").append(
						escapeXML(m.getXMLFilePath(), true)).append("\">");

				for (int i = 0; i < pv.size(); i++) {
					IBizPropValue val = (IBizPropValue) pv.get(i);
					val.toXML(outBuffer, aIndent + 1);
				}
				
				if (customProperties != null) {
					String subPropVal = "";
					ArrayList subValList = customProperties
							.getPropertyValues(cc, this.getSKU());
					for (int j = 0; subValList != null && j < subValList.size(); j++) {
						IProperty subProp = (IProperty) subValList.get(j);
						int subPropType = subProp.getType();

						outBuffer.append("\n").append(
								getIndentation(aIndent + 1));
						outBuffer.append("    <propval id='").append(
								escapeXML(subProp.getName())).append("' ");

						if (subPropType == 1) {
							subPropVal = (String) subProp.getValue();
							outBuffer.append("value='").append(
									escapeXML(subPropVal)).append("' />");
						} else if (subPropType == 2) {
							subPropVal = ((ListType) subProp.getValue())
									.getListName();
							outBuffer.append("value='").append(
									escapeXML(subPropVal)).append("' />");
						} else if (subPropType == 3) {
							outBuffer.append("value='").append(
											((Timestamp) subProp.getValue())
											.getTime()).append("' />");
						} else {
							subPropVal = ((Number) subProp.getValue())
									.toString();
							outBuffer.append("value='").append(
									escapeXML(subPropVal)).append("' />");
						}
					}
				}

				rules = getItemRules(itemRules);
				for (int i = 0; i < rules.size(); i++) {
					IBizItemRule val = (IBizItemRule) rules.get(i);
					IBizRule theRule = cc.getRuleDefinition(val);
					String disabled = theRule.getDisableFlg();
					if (!disabled.equalsIgnoreCase("Y")) {
						val.toXML(outBuffer, aIndent + 1);
					}
				}
				if (customProperties != null) {
					ArrayList subList = customProperties
							.getRules(cc, this.getSKU());
					for (int i = 0; subList != null && i < subList.size(); i++) {
						ICondition condition = (ICondition) subList.get(i);
						condition.toXML(outBuffer, aIndent + 1);
					}
				}
				outBuffer.append("</subassembly>");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Returns the ItemID of this BizItem
	 * 
	 * @return The BizItem ItemID
	 */
	public Long getItemId() {
		return getId();
	}

	public String getLocaleName() {
		return m_itemBean.getLocale();
	}

	/**
	 * Returns the name of this BizItem
	 * 
	 * @return The BizItem name
	 */
	public String getItemName() {
		return m_itemBean.getItemName();
	}

	/**
	 * Returns the description of this BizItem
	 * 
	 * @return The BizItem description
	 */
	public String getItemDescription() {
		// A _description property value overrides the bean column. If the lookup fails, the column
		// is used and the failure is only logged.
		String retVal = null;

		try {
			IBizPropValue pv = (IBizPropValue) getPropValue("_description");
			if (pv != null) {
				retVal = pv.getVal();
			} else {
				retVal = m_itemBean.getItemDescription();
			}
		} catch (ICCException ex) {
			log.error("Could not retrieve _descripton property value for "
					+ "item id = " + getItemId());
			retVal = m_itemBean.getItemDescription();
		}

		return retVal;
	}

	/**
	 * Returns the type of this BizItem
	 * 
	 * @return The BizItem type
	 */
	public Long getItemType() {
		return m_itemBean.getItemType();
	}

	/**
	 * Returns the parent ID of this BizItem
	 * 
	 * @return The parent ID
	 */
	public Long getParentId() {
		return m_itemBean.getParentKey();
	}

	/**
	 * Returns the version ID of this BizItem
	 * 
	 * @return The BizItem version ID
	 */
	public Long getVersionId() {
		return m_itemBean.getVersionKey();
	}

	/**
	 * Returns the item ratio of this BizItem
	 * 
	 * @return The BizItem item ratio
	 */
	public BigDecimal getItemRatio() {
		return m_itemBean.getRatio();
	}

	/**
	 * Returns the start date of this BizItem
	 * 
	 * @return The BizItem start date
	 */
	public Timestamp getStartDate() {
		// _startdate holds epoch milliseconds as text. For example, "86400000" gives a Timestamp
		// one day after the epoch. A missing or non-numeric value falls back to the bean column.
		String value = null;
		Timestamp retVal = null;

		try {
			IBizPropValue pv = (IBizPropValue) getPropValue("_startdate");
			if (pv != null) {
				value = pv.getValue();
				if (value != null) {
					try {
						long time = Long.parseLong(value);
						retVal = new Timestamp(time);
					} catch (NumberFormatException nfe) {
						retVal = null;
					}
				}
			}

			if (retVal == null) {
				retVal = m_itemBean.getStartDate();
			}

		} catch (ICCException ex) {
			log.error("Could not retrieve _startdate property value for "
					+ "item id = " + getItemId());

			retVal = m_itemBean.getStartDate();
		}

		return retVal;
	}

	/**
	 * Returns the end date of this BizItem
	 * 
	 * @return The BizItem end date
	 */
	public Timestamp getEndDate() {
		String value = null;
		Timestamp retVal = null;

		try {
			IBizPropValue pv = (IBizPropValue) getPropValue("_enddate");
			if (pv != null) {
				value = pv.getValue();
				if (value != null) {
					try {
						long time = Long.parseLong(value);
						retVal = new Timestamp(time);
					} catch (NumberFormatException nfe) {
						retVal = null;
					}
				}
			}

			if (retVal == null) {
				retVal = m_itemBean.getEndDate();
			}

		} catch (ICCException ex) {
			log.error("Could not retrieve _enddate property value for "
					+ "item id = " + getItemId());

			retVal = m_itemBean.getEndDate();
		}

		return retVal;
	}

	/**
	 * Returns the sequence number of this BizItem
	 * 
	 * @return The BizItem sequence number
	 */
	public Long getSequenceNumber() throws ICCException {
		return m_itemBean.getSequenceNumber();
	}

	/**
	 * Returns the SKU of this BizItem
	 * 
	 * @return The BizItem SKU
	 */
	public String getSKU() {
		// A _sku property value overrides the bean column. If the lookup fails, the column is
		// used.
		String retVal = null;

		try {
			IBizPropValue pv = (IBizPropValue) getPropValue("_sku");
			if (pv != null) {
				retVal = pv.getValue();
			} else {
				retVal = m_itemBean.getSKU();
			}
		} catch (ICCException ex) {
			log.error("Could not retrieve _sku property value for "
					+ "item id = " + getItemId());
			retVal = m_itemBean.getSKU();
		}

		return retVal;
	}

	public String getProductName() throws ICCException {
		String retVal = null;

		try {
			IBizPropValue pv = (IBizPropValue) getPropValue("UI: PRODUCT NAME");
			if (pv != null) {
				retVal = pv.getVal();
			}
		} catch (ICCException ex) {
			log.error("Could not retrieve UI: PRODUCT NAME property value for "
					+ "item id = " + getItemId());
		}

		return retVal;
	}

	public String getProductDescription() throws ICCException {
		String retVal = null;

		try {
			IBizPropValue pv = (IBizPropValue) getPropValue("UI: PRODUCT DESCRIPTION");
			if (pv != null) {
				retVal = pv.getVal();
			}
		} catch (ICCException ex) {
			log.error("Could not retrieve UI: PRODUCT DESCRIPTION property "
					+ "value for item id = " + getItemId());
		}

		return retVal;
	}

	/**
	 * Returns the root model key
	 * 
	 * @return The BizItem model key
	 */
	public Long getRootModelKey() throws ICCException {
		IBizItem item = (IBizItem) getRootModelItem();
		return item.getId();
	}

	/**
	 * Returns the root model item
	 * 
	 * @return The root model item
	 */
	public IPresItem getRootModelItem() throws ICCException {
		// The model root is the item in this version whose parent key is -1. A new wrapper is
		// built on every call; nothing is cached.
		ItemsBean iBean = (ItemsBean) OMWrapper.getObject(ItemsBean.class);
		IDsQuery query = QueryHelper.newWhereClause("VersionKey",
				DsQueryOperators.EQUALS, getVersionId());
		query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ParentKey",
				DsQueryOperators.EQUALS, new Long(-1));
		DataContext dc = new DataContext();
		iBean.restore(dc, query);
		IBizItem result = (IBizItem) OMWrapper.getObject(IBizItem.class);
		result.setItemBean(iBean);
		return result;
	}

	/**
	 * Returns the subassembly ID of this BizItem
	 * 
	 * @return The BizItem subassembly ID
	 */
	public Long getSubassemblyId() {
		return m_itemBean.getSubassemblyKey();
	}

	/**
	 * Returns the ItemBean of this BizItem
	 * 
	 * @return The BizItem's ItemBean
	 */
	public IRdItems getItemBean() {
		return m_itemBean;
	}

	/**
	 * Returns the children of this BizItem
	 * 
	 * @return The children ArrayList
	 */
	public ArrayList getChildren() throws ICCException {
		// The list is cached until load or setItemBean resets it. Children added or removed in the
		// database afterwards are not seen by this object.
		if (children != null) {
			return children;
		}

		children = new ArrayList();
		ItemsListBean items = (ItemsListBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.ItemsListBean");
		IDsQuery query = QueryHelper.newWhereClause("ParentKey",
				DsQueryOperators.EQUALS, m_itemBean.getItemKey());
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		items.restore(dc, query);
		ListIterator li = items.getIterator();
		while (li.hasNext()) {
			ItemsBean itemBean = (ItemsBean) li.next();
			IBizItem child = (IBizItem) OMWrapper.getObject(IBizItem.class);
			child.setItemBean(itemBean);
			children.add(child);
		}
		return children;
	}

	/**
	 * Returns the children of this BizItem using the given arraylist
	 * 
	 * @param items
	 *            An items arraylist
	 * @return The children arraylist
	 */
	public ArrayList getChildren(ArrayList items) {
		// Filters this item's children out of a preloaded list by parent id. The list must keep
		// each parent's children next to each other, because scanning stops after the first
		// matching run. For example, with parents [1, 2, 2, 3, 2] and this id 2, only the second
		// and third entries are returned. The result is cached, so if children were already
		// loaded, the argument is ignored.
		if (children != null) {
			return children;
		}

		Long itemId = getId();
		Iterator i = items.iterator();
		boolean bDone = false;
		children = new ArrayList();
		while (i.hasNext() && !bDone) {
			IBizItem item = (IBizItem) i.next();
			if (item.getParentId().equals(itemId)) {
				while (item.getParentId().equals(itemId) && !bDone) {
					children.add(item);
					if (i.hasNext()) {
						item = (IBizItem) i.next();
					} else {
						bDone = true;
					}
				}
				bDone = true;
			}
		}
		return children;
	}

	/**
	 * Returns the ith item of the children of this BizItem
	 * 
	 * @param index
	 *            The position of the desired item in the children arraylist
	 *            which must be between 0 and the max size of the arraylist
	 * @return The ith item
	 */
	public IPresItem getChildren(int index) throws ICCException {
		// The index must lie within the child list, or ArrayList.get throws
		// IndexOutOfBoundsException.
		if (this.children == null)
			getChildren();
		return (IBizItem) children.get(index);

	}

	/**
	 * Returns the size of the children of this BizItem
	 * 
	 * @return The size of the children arraylist
	 */
	public int getChildrenSize() {
		// Reports only the cached list, so it returns 0 until the children have been loaded.
		if (children != null)
			return children.size();
		return 0;
	}

	/**
	 * Returns the child OIs, OCs and MSAs of this BizItem, which must be an
	 * option class or a subassembly reference. Subassembly references among
	 * the children are resolved into their own children. Each returned child
	 * gets its full id path set.
	 * @return The children arraylist
	 */
	public ArrayList resolveAndGetChildOIsOCsAndMSAs(String idPath) throws ICCException {
        // A trailing dot is dropped so the appended ids join with exactly one dot. For example,
        // "10.20." becomes "10.20", and child 30 then gets "10.20.30".
        if (idPath.endsWith(".")) {
            idPath = idPath.substring(0, idPath.length()-1);
        }
		Long itemKey = null;
		ArrayList children = new ArrayList();
		ArrayList grandChildren = new ArrayList();

		int type = this.getItemType().intValue();
		if (!(type == 3
				|| type == 6
				|| type == 7 || type == 5)) {
			return children;
		}

		ItemsListBean items = (ItemsListBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.ItemsListBean");
		// For types 6 and 7, the children are taken from the referenced subassembly's root item.
		// Type 5 is queried under its own id.
		if (type == 7
				|| type == 6) {
			itemKey = this.getSAItemFromSARefItem(this).getId();
		} else {
			itemKey = this.getId();
		}

		List values = new ArrayList();
		values.add(new Long(3).toString());
		values.add(new Long(4).toString());
		values.add(new Long(6).toString());
		values.add(new Long(7).toString());
		values.add(new Long(5).toString());

		IDsQuery query = QueryHelper.newWhereClause("ItemType",
				DsQueryOperators.EQUALS, values);
		query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ParentKey",
				DsQueryOperators.EQUALS, itemKey);
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		items.restore(dc, query);
		ListIterator li = items.getIterator();
		while (li.hasNext()) {
			ItemsBean itemBean = (ItemsBean) li.next();
			IBizItem child = (IBizItem) OMWrapper.getObject(IBizItem.class);
			child.setItemBean(itemBean);
			type = child.getItemType().intValue();
			if (type == 4
					|| type == 3
					|| type == 5) {
                child.setFullIdPath(idPath + "." + child.getId().toString());
                
                
				children.add(child);
			} else if (type == 7
					|| type == 6) {
				// References without a subassembly id contribute nothing.
				if (child.getSubassemblyId() != null) {
                    grandChildren = child.resolveAndGetChildOIsOCsAndMSAs(idPath + "." + child.getId().toString());
					children.addAll(grandChildren);
				}
			}
		}
		return children;
	}

	/**
	 * Returns the child OIs, OCs and MSAs of this BizItem, resolving
	 * subassembly references among the children into their own children.
	 * @return The children arraylist
	 */
	public ArrayList resolveAndGetChildOIsOCsAndMSAs() throws ICCException {
		// Same resolution as the id-path overload, but no full id paths are set on the returned
		// items.
		Long itemKey = null;
		ArrayList children = new ArrayList();
		ArrayList grandChildren = new ArrayList();

		int type = this.getItemType().intValue();
		if (!(type == 3
				|| type == 6
				|| type == 7 || type == 5)) {
			return children;
		}

		ItemsListBean items = (ItemsListBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.ItemsListBean");
		if (type == 7
				|| type == 6) {
			itemKey = this.getSAItemFromSARefItem(this).getId();
		} else {
			itemKey = this.getId();
		}

		ArrayList values = new ArrayList();
		values.add(new Long(3).toString());
		values.add(new Long(4).toString());
		values.add(new Long(6).toString());
		values.add(new Long(7).toString());
		values.add(new Long(5).toString());

		IDsQuery query = QueryHelper.newWhereClause("ItemType",
				DsQueryOperators.EQUALS, values);
		query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ParentKey",
				DsQueryOperators.EQUALS, itemKey);
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		items.restore(dc, query);
		ListIterator li = items.getIterator();
		while (li.hasNext()) {
			ItemsBean itemBean = (ItemsBean) li.next();
			IBizItem child = (IBizItem) OMWrapper.getObject(IBizItem.class);
			child.setItemBean(itemBean);
			type = child.getItemType().intValue();
			if (type == 4
					|| type == 3
					|| type == 5) {
				children.add(child);
			} else if (type == 7
					|| type == 6) {
				if (child.getSubassemblyId() != null) {
					grandChildren = child.resolveAndGetChildOIsOCsAndMSAs();
					children.addAll(grandChildren);
				}
			}
		}
		return children;
	}


    /**
     * Returns the child OIs and OCs of this BizItem, resolving all
     * subassembly references (including those of this BizItem) into
     * their children.
     */
    public ArrayList resolveAndGetChildOIsOCsAndMSAsIncluded() throws ICCException {
        Long itemKey = null;
        ArrayList children = new ArrayList();
        ArrayList grandChildren = new ArrayList();

        int type = this.getItemType().intValue();
        if (!(type == 3 ||
              type == 6 ||
              type == 7 ||
              type == 5)) {
          return children;
        }
      
        ItemsListBean items = (ItemsListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemsListBean");
        // Unlike the other variants, type 5 is also resolved through its subassembly here, and
        // type 5 children are expanded rather than returned.
        if (type == 7 || 
            type == 6 ||
            type == 5) {
          itemKey = this.getSAItemFromSARefItem(this).getId();
        } else {
          itemKey = this.getId();
        }
        
        List values = new ArrayList();

        values.add(new Long(3).toString());
        values.add(new Long(4).toString());
        values.add(new Long(6).toString());
        values.add(new Long(7).toString());
        values.add(new Long(5).toString());
                
        IDsQuery query = QueryHelper.newWhereClause("ItemType", DsQueryOperators.EQUALS, values);
        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ParentKey", DsQueryOperators.EQUALS, itemKey);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        items.restore(dc, query);
        ListIterator li = items.getIterator();
        while (li.hasNext()) {
          ItemsBean itemBean = (ItemsBean) li.next();
          IBizItem child = (IBizItem)OMWrapper.getObject(IBizItem.class);        
          child.setItemBean(itemBean);
          type = child.getItemType().intValue();
          if (type == 4 || type == 3) {
            children.add(child);
          } else if (type == 7 || type == 6
             || type == 5) {
            if (child.getSubassemblyId() != null) {
              // The grandchildren are resolved with the plain variant, so type 5 items nested
              // below the first level are returned as they are.
              grandChildren =  child.resolveAndGetChildOIsOCsAndMSAs();
              children.addAll(grandChildren);
            }
          }
        }
        return children;
    }

    
    /**
     * getChildOptionItems - gets all child option items of this Item,
     * option items are resolved down to the lowest level, all
     * nesting layers are removed.
     */
    public ArrayList getChildOptionItems() throws ICCException {
        // Only types 7 and 3 have option items. Only type 4 children are collected. Type 7
        // children are expanded recursively, and children of any other type are not descended
        // into.
        Long itemKey = null;
        ArrayList children = new ArrayList();
        ArrayList grandChildren = new ArrayList();

        int type = this.getItemType().intValue();
        if (!(type == 7 ||
              type == 3 )) {
          return children;
        }
      
        ItemsListBean items = (ItemsListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ItemsListBean");
        if (type == 7) {
          itemKey = this.getSAItemFromSARefItem(this).getId();
        } else {
          itemKey = this.getId();
        }

        ArrayList values = new ArrayList();
        values.add(new Long(4).toString());
        values.add(new Long(7).toString());
        IDsQuery query = QueryHelper.newWhereClause("ItemType", DsQueryOperators.EQUALS, values);
        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ParentKey", DsQueryOperators.EQUALS, itemKey);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        items.restore(dc, query);
        ListIterator li = items.getIterator();
        while (li.hasNext()) {
          ItemsBean itemBean = (ItemsBean) li.next();
          IBizItem child = (IBizItem)OMWrapper.getObject(IBizItem.class);
          child.setItemBean(itemBean);
          type = child.getItemType().intValue();
          if (type == 4) {
            children.add(child);
          } else if (type == 7) {
            grandChildren = child.getChildOptionItems();            
            children.addAll(grandChildren);
          }
        }
        return children;
    }

    /**
     * find a BizItem within its resolved children by name.
     * the compare is case sensitive
     */
    public IPresItem findChildOptionItemByName(String name) throws ICCException {
      // Searches only the resolved list, with a case-sensitive comparison, and returns the first
      // match.
      if (name == null) {
        return null;
      }
      // we need to get the children including the MSAs.
      ArrayList childItems = this.resolveAndGetChildOIsOCsAndMSAs();

      Iterator itr = childItems.iterator();
      while (itr.hasNext()) {
        IBizItem item = (IBizItem) itr.next();
        if (name.equals(item.getItemName())) {
          return item;
        }
      }

      // if here, the item isnt there
      return null;        
    }    
    
	/**
	 * Returns the entire children of the model which this BizItem is a part of
	 * 
	 * @return The children arraylist from the root
	 */
	public ArrayList getEntireChildren() throws ICCException {
		// Covers every item of this item's version, including the root and this item. The list is
		// cached separately from the children.
		if (allChildsFromRoot != null)
			return allChildsFromRoot;

        allChildsFromRoot = new ArrayList();
		ItemsListBean items = (ItemsListBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.ItemsListBean");
		IDsQuery query = QueryHelper.newWhereClause("VersionKey",
				DsQueryOperators.EQUALS, getVersionId());
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		items.restore(dc, query);
		ListIterator li = items.getIterator();
		while (li.hasNext()) {
			ItemsBean itemBean = (ItemsBean) li.next();
			IBizItem child = (IBizItem) OMWrapper.getObject(IBizItem.class);
			child.setItemBean(itemBean);
			allChildsFromRoot.add(child);
		}
		return allChildsFromRoot;
	}

	/**
	 * Returns the property values of this BizItem
	 * 
	 * @return The property values arraylist
	 */
	public ArrayList getPropVals(boolean bIgnoreUIProps) throws ICCException {
		// The UI filter applies only on the first load. Later calls return the cached list
		// whatever flag they pass.
		if (propvals != null)
			return propvals;

		PropertyValueListBean propValsList = (PropertyValueListBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.PropertyValueListBean");
		IDsQuery query = QueryHelper.newWhereClause("ItemKey",
				DsQueryOperators.EQUALS, m_itemBean.getItemKey());
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		propValsList.addSort("Name", true);
		propValsList.restore(dc, query);
		ListIterator li = propValsList.getIterator();

		boolean bAddProp = true;
		propvals = new ArrayList();
		while (li.hasNext()) {
			PropertyValueBean pvb = (PropertyValueBean) li.next();
			IBizPropValue pv = (IBizPropValue) OMWrapper
					.getObject(IBizPropValue.class);
			pv.setPropertyValueBean(pvb);
			bAddProp = true;
			// UI properties are recognised by the name of their property definition.
			if (bIgnoreUIProps) {
				IBizProperty aProp = (IBizProperty) pv.getPropertyDefinition();
				if (UtilityFunctions.isUIProperty(aProp.getName())) {
					bAddProp = false;
				} else {
					bAddProp = true;
				}
			}

			if (bAddProp) {
				propvals.add(pv);
			}
		}

		return propvals;
	}

	public ArrayList getPropVals() throws ICCException {
		return getPropVals(false);
	}

	/**
	 * Returns the property values of this BizItem using the given arraylist
	 * 
	 * @param propVals
	 *            A properties arraylist
	 * @return The property values arraylist
	 */
	public ArrayList getPropVals(ArrayList propVals) {
		// Same run-based filter as getChildren(ArrayList), keyed on item key. Only the first run
		// of values for this item is kept, so the list must be grouped by item. An already loaded
		// cache wins over the argument.
		if (propvals != null) {
			return propvals;
		}

		Long itemId = getId();
		Iterator i = propVals.iterator();
		propvals = new ArrayList();
		boolean bDone = false;
		while (i.hasNext() && !bDone) {
			IBizPropValue pv = (IBizPropValue) i.next();
			if (pv.getItemKey().equals(itemId)) {
				while (pv.getItemKey().equals(itemId) && !bDone) {
					propvals.add(pv);
					if (i.hasNext()) {
						pv = (IBizPropValue) i.next();
					} else {
						bDone = true;
					}
				}
				bDone = true;
			}
		}
		return propvals;
	}

	/**
	 * Returns the ith item of the property values of this BizItem
	 * 
	 * @param index
	 *            The position of the desired item in the property values
	 *            arraylist which must be between 0 and the max size of the
	 *            arraylist
	 * @return The ith property value
	 */
	public IPresPropValue getPropVals(int index) throws ICCException {
		if (propvals == null)
			getPropVals();
		return (IBizPropValue) propvals.get(index);
	}

	/**
	 * Returns the size of the property values of this BizItem
	 * 
	 * @return The size of the property values arraylist
	 */
	public int getPropValsSize() {
		// Returns 0 until the property values have been loaded.
		if (propvals != null)
			return propvals.size();
		return 0;
	}

	public IPresPropValue getPropValue(Long propvalId) throws ICCException {
		IBizPropValue propVal = (IBizPropValue) OMWrapper.getObject(
				IBizPropValue.class, propvalId);
		return propVal;
	}

	/**
	 * Returns the specific property value of this BizItem
	 * 
	 * @param propertyName
	 *            The name of the desired property
	 * @return The property value
	 */
	public IPresPropValue getPropValue(String propertyName) throws ICCException {
		// The property name must not be null. The first value whose property name matches is
		// returned. The first call loads the property values.
		ArrayList values = getPropVals();
		Iterator i = values.iterator();
		while (i.hasNext()) {
			IBizPropValue pv = (IBizPropValue) i.next();
			if (propertyName.equals(pv.getPropertyName())) {
				return pv;
			}
		}
		return null;
	}

	/**
	 * Returns the item rules of this BizItem
	 * 
	 * @return The item rules arraylist
	 */
	public ArrayList getItemRules() throws ICCException {
		// Cached until load or setItemBean resets it.
		if (itemrules != null)
			return itemrules;

		ItemRuleListBean irb = (ItemRuleListBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.ItemRuleListBean");
		IDsQuery query = QueryHelper.newWhereClause("ItemKey",
				DsQueryOperators.EQUALS, m_itemBean.getItemKey());
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		irb.restore(dc, query);
		ListIterator li = irb.getIterator();
		itemrules = new ArrayList();
		while (li.hasNext()) {
			ItemRuleBean itemRuleBean = (ItemRuleBean) li.next();
			IBizItemRule ir = (IBizItemRule) OMWrapper
					.getObject(IBizItemRule.class);
			ir.setItemRuleBean(itemRuleBean);
			itemrules.add(ir);
		}
		return itemrules;
	}

	/**
	 * Returns the item rules of this BizItem using the given arraylist
	 * 
	 * @param itemRules
	 *            An item rules arraylist
	 * @return The item rules arraylist
	 */
	public ArrayList getItemRules(ArrayList itemRules) {
		// Unlike the children and property value filters, this scans the whole list, so item rules
		// need no particular order. A cached list still takes precedence over the argument.
		if (itemrules != null)
			return itemrules;

		Long itemId = getId();
		Iterator i = itemRules.iterator();
		itemrules = new ArrayList();
		while (i.hasNext()) {
			IBizItemRule ir = (IBizItemRule) i.next();
			if (ir.getItemId().equals(itemId)) {
				itemrules.add(ir);
			}
		}
		return itemrules;
	}

	/**
	 * Returns the ith item of the item rules of this BizItem
	 * 
	 * @param index
	 *            The position of the desired item in the item rules arraylist
	 *            which must be between 0 and the max size of the arraylist
	 * @return The ith item rule
	 */
	public IPresItemRule getItemRules(int index) throws ICCException {
		if (itemrules == null)
			getItemRules();
		return (IBizItemRule) itemrules.get(index);
	}

	/**
	 * Returns the size of the item rules of this BizItem
	 * 
	 * @return The size of the item rules arraylist
	 */
	public int getItemRulesSize() {
		if (itemrules != null)
			return itemrules.size();
		return 0;
	}

	/**
	 * Returns the unattached properties of this BizItem
	 * 
	 * @return The unattached properties arraylist
	 */
	public ArrayList getUnattachedProperties() throws ICCException {
		return getUnattachedProperties(false);
	}

	/**
	 * Returns the unattached properties of this BizItem
	 * 
	 * @return The unattached properties arraylist
	 */
	public ArrayList getUnattachedProperties(boolean hideUIProperties)
			throws ICCException {
		// Returns the properties in scope that have no value on this item. For example, with A, B
		// and C in scope and values for A and C, only B is returned. The property values may come
		// from a cache built with a different UI flag.
		ArrayList propertiesInScope = getPropertiesInScope(hideUIProperties);
		ArrayList propertyValues = getPropVals(hideUIProperties);
		ArrayList unattachedProps = new ArrayList();
		HashMap propValMap = new HashMap();

		// Only the first value per property id is kept; presence is all that matters here.
		for (int i = 0; i < propertyValues.size(); i++) {
			IBizPropValue pv = (IBizPropValue) propertyValues.get(i);
			if (propValMap.get(pv.getPropertyId()) == null) {
				propValMap.put(pv.getPropertyId(), pv);
			}
		}

		for (int i = 0; i < propertiesInScope.size(); i++) {
			IBizProperty p = (IBizProperty) propertiesInScope.get(i);
			if (propValMap.get(p.getId()) == null) {
				unattachedProps.add(p);
			}
		}

		return unattachedProps;
	}

	/**
	 * Returns the unattached rules of this BizItem
	 * 
	 * @return The unattached rules arraylist
	 */
	public ArrayList getUnattachedRules() throws ICCException {
		// Returns the rules in scope that are not attached to this item, matched by rule id.
		ArrayList rulesInScope = getRulesInScope();
		ArrayList itemRules = getItemRules();
		ArrayList unattachedRules = new ArrayList();
		HashMap itemRuleMap = new HashMap();

		for (int i = 0; i < itemRules.size(); i++) {
			IBizItemRule ir = (IBizItemRule) itemRules.get(i);
			if (itemRuleMap.get(ir.getRuleId()) == null) {
				itemRuleMap.put(ir.getRuleId(), ir);
			}
		}

		for (int i = 0; i < rulesInScope.size(); i++) {
			IBizRule r = (IBizRule) rulesInScope.get(i);
			if (itemRuleMap.get(r.getId()) == null) {
				unattachedRules.add(r);
			}
		}

		return unattachedRules;
	}

	/**
	 * Returns the properties in scope of this BizItem
	 * 
	 * @param bIgnoreUIProps
	 *            If true, then UI properties are not returned
	 * @return The properties in scope arraylist
	 */
	public ArrayList getPropertiesInScope(boolean bIgnoreUIProps)
			throws ICCException {
		IBizModel m = (IBizModel) getModel();
		return m.getPropertiesInScope(bIgnoreUIProps);
	}

	public ArrayList getPropertiesInScope() throws ICCException {
		return getPropertiesInScope(false);
	}

	/**
	 * Returns the rules in scope of this BizItem
	 * 
	 * @return The rules in scope arraylist
	 */
	public ArrayList getRulesInScope() throws ICCException {
		IBizModel m = (IBizModel) getModel();
		return m.getRulesInScope();
	}

	/**
	 * Returns the lists in scope of this BizItem
	 * 
	 * @return The lists in scope arraylist
	 */
	public ArrayList getListsInScope() throws ICCException {
		IBizModel m = (IBizModel) getModel();
		return m.getListsInScope();
	}

	/**
	 * Returns the presentation-level model data representation for the Visual
	 * Modeler model associated with this BizItem.
	 * 
	 * @return The associated model
	 */
	public IPresModel getModel() throws ICCException {
		// The model is found through the version and cached for the life of this object.
		if (m_model == null) {
			Long versionKey = getVersionId();
			IBizVersion ver = (IBizVersion) OMWrapper.getObject(
					IBizVersion.class, versionKey);
			Long modelKey = ver.getModelID();
			m_model = (IBizModel) OMWrapper.getObject(IBizModel.class,
					modelKey);

		}
		return m_model;
	}

	/**
	 * Returns null for anything other than types 5, 6 and 7.
	 */
	public IPresItem getSAItemFromSARefItem(IPresItem SARefItem)
			throws ICCException {
		int type = SARefItem.getItemType().intValue();

		if ((type != 6)
				&& (type != 7)
				&& (type != 5))
			return null;

		// Cached per subassembly id on this instance, so two references to the same subassembly
		// share one root item. A cached root is kept even if a newer version appears later.
		IBizItem result = (IBizItem) m_subassemblyMap.get(SARefItem
				.getSubassemblyId());

		if (result == null) {
			IBizModel sa = (IBizModel) OMWrapper.getObject(IBizModel.class,
					SARefItem.getSubassemblyId());
			ItemsBean ib = (ItemsBean) OMWrapper
					.getObjectByName("com.selnolia.bean.simple.ItemsBean");

			// The reference always resolves to the latest version of the subassembly model. Its
			// root is the item with parent key -1.
			Long versionId = sa.getLatestVersionId();
			IDsQuery query = QueryHelper.newWhereClause("VersionKey",
					DsQueryOperators.EQUALS, versionId);
			DataContext dc = new DataContext();
			query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ParentKey",
					DsQueryOperators.EQUALS, new Long(-1));
			ib.restore(dc, query);
			result = (IBizItem) OMWrapper.getObject(IBizItem.class);
			result.setItemBean(ib);
			m_subassemblyMap.put(SARefItem.getSubassemblyId(), result);
		}

		return result;
	}

	/**
	 * Types 1, 5 and 6 share one icon, and types 2 and 7 share another. Unknown types get an empty
	 * name.
	 */
	public String getIcon() throws ICCException {
		String icon = "";

		switch (getItemType().intValue()) {
		case 0:
			icon = "icnModel.gif";
			break;
		case 1:
			icon = "icnOCSA.gif";
			break;
		case 2:
			icon = "icnOISA.gif";
			break;
		case 3:
			icon = "icnOptionClass.gif";
			break;
		case 4:
			icon = "icnOptionItem.gif";
			break;
		case 5:
			icon = "icnOCSA.gif";
			break;
		case 6:
			icon = "icnOCSA.gif";
			break;
		case 7:
			icon = "icnOISA.gif";
			break;
		default:
			break;
		}

		return icon;
	}

	public ArrayList getConstraintTables() throws ICCException {
		IBizTableConstraint tc = (IBizTableConstraint) OMWrapper
				.getObject(IBizTableConstraint.class);
		return tc.getModelItemConstraintTables(this.getId());
	}

	public ArrayList getConstraintTables(String locale) throws ICCException {
		IBizTableConstraint tc = (IBizTableConstraint) OMWrapper
				.getObject(IBizTableConstraint.class);
		return tc.getModelItemConstraintTables(this.getId(), locale);
	}

	/**
	 * Maps each constraint table bean to its column list, with one column query per table.
	 */
	public Hashtable getConstraintTableRecords(String locale)
			throws ICCException {
		ArrayList arrRuleBean = getConstraintTables(locale);
		Hashtable hashData = new Hashtable();
		Iterator itr = arrRuleBean.iterator();
		TableRuleBean tblBean = null;
		TableRuleColumnListBean tblRCBean = null;
		Long tableKey = null;
		while (itr.hasNext()) {
			tblBean = (TableRuleBean) itr.next();
			tableKey = tblBean.getTableRuleKey();
			tblRCBean = restoreColumnList(tableKey);
			hashData.put(tblBean, tblRCBean);
		}
		return hashData;

	}

	private TableRuleColumnListBean restoreColumnList(Long tableKey)
			throws ICCException {
		TableRuleColumnListBean colList = (TableRuleColumnListBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.TableRuleColumnListBean");
		IDsQuery query = QueryHelper.newWhereClause("TableRuleKey",
				DsQueryOperators.EQUALS, tableKey);
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);

		try {
			colList.restore(dc, query);
			return colList;
		} catch (InvalidBizobjException e) {
			// Only the message is carried into the ICCException; the original stack trace is
			// printed here.
			e.printStackTrace();
			throw new ICCException(e.getMessage());
		}
	}

	/**
	 * Returns the anscestral path to the subassembly model associated
	 * with this subassembly referenceItem. The path is delimited by '.'
	 * and includes the model names in the path.
	 * @return The subassembly path
	 */
	public String getSubassemblyPath() throws ICCException {
		// Walks model-group parents up to the one whose parent id is -1, placing each name in
		// front. For example, Disk under Storage under Catalog gives "Catalog.Storage.Disk".
		// Returns null when there is no subassembly id.
		String path;
		Long subId = getSubassemblyId();
		if (subId != null) {
			ArrayList names = new ArrayList();
			IBizModelGroupsAndModels mgm;
			mgm = (IBizModelGroupsAndModels) OMWrapper.getObject(
					IBizModelGroupsAndModels.class, subId);
			Long parentId = mgm.getParentId();
			names.add(0, mgm.getName());
			while (parentId.longValue() != -1) {
				mgm = (IBizModelGroupsAndModels) OMWrapper.getObject(
						IBizModelGroupsAndModels.class, parentId);
				names.add(0, mgm.getName());
				parentId = mgm.getParentId();
			}
			path = new String();
			Iterator i = names.iterator();
			while (i.hasNext()) {
				String node = (String) i.next();
				path += node;
				if (i.hasNext())
					path += ".";
			}
			return path;
		}
		return null;
	}

	/**
	 * Returns the BizItem with the given dot separated path in the
	 * model relative to this BizItem
	 * 
	 * @param path
	 *            The dot separated path to the desired item in the model
	 *            expressed relative to this BizItem
	 * @return The desired BizItem
	 */
	public IPresItem findItemByPath(String path) throws ICCException {
		// Each token is looked up among the direct children of the current item. StringTokenizer
		// skips empty tokens, so "a..b" behaves like "a.b".
		if (path == null)
			return null;
		StringTokenizer token = new StringTokenizer(path, ".");
		if (token.countTokens() == 0)
			return null;
		BizItem tempItem = this;
		while (token.hasMoreTokens()) {
			String itemName = token.nextToken();
			tempItem = (BizItem) tempItem.findChildItemByName(itemName);
			if (tempItem == null)
				return null;
			int type = tempItem.getItemType().intValue();
			// At a subassembly reference, the walk continues from the referenced root, so the next
			// name is matched among that model's children. If the path ends at a reference, the
			// subassembly root is returned, not the reference. A reference without a subassembly
			// id makes the whole lookup return null.
			if ((type == 6)
					|| (type == 7)
					|| (type == 5)) {
				if (tempItem.getSubassemblyId() == null)
					return null;
				// Items returned by OMWrapper must be BizItem instances, or these casts throw
				// ClassCastException.
				tempItem = (BizItem) getSAItemFromSARefItem(tempItem);
			}
		}
		return tempItem;
	}

	/**
	 * Returns the child BizItem with the given Id
	 * 
	 * @param childId
	 *            The Id of the desired item
	 * @return The desired child item
	 */
	public IPresItem findChildItemById(Long childId) throws ICCException {
		// Only direct children are searched, not the whole subtree.
		if (childId == null) {
			return null;
		}

		ArrayList childItems = getChildren();
		IBizItem item = null;

		for (Iterator itr = childItems.iterator(); itr.hasNext();) {
			item = (IBizItem) itr.next();
			if (childId.equals(item.getId())) {
				return item;
			}
		}

		// if here, the item isnt there
		return null;
	}

	/**
	 * Returns the child BizItem with the given name
	 * 
	 * @param name
	 *            The name of the desired item
	 * @return The desired child item
	 */
	public IPresItem findChildItemByName(String name) throws ICCException {
		if (name == null) {
			return null;
		}

		ArrayList childItems = getChildren();

		Iterator itr = childItems.iterator();
		while (itr.hasNext()) {
			IBizItem item = (IBizItem) itr.next();
			if (name.equals(item.getItemName())) {
				return item;
			}
		}

		// if here, the item isnt there
		return null;
	}

	/**
	 * Returns the BizItem whose name matches the given name among all the
	 * items of the model version of this BizItem
	 * 
	 * @param name
	 *            The item name
	 * @return The matching BizItem
	 */
	public IPresItem findItemByName(String name) throws ICCException {
		// Searches the whole version and returns the first match in query order. Names are
		// compared case-sensitively.
		if (name == null) {
			return null;
		}

		ArrayList childItems = getEntireChildren();

		Iterator itr = childItems.iterator();
		while (itr.hasNext()) {
			IBizItem item = (IBizItem) itr.next();
			if (name.equals(item.getItemName())) {
				return item;
			}
		}

		// if here, the item isnt there
		return null;
	}

	/**
	 * Returns the BizItem whose name and type match the given name and type
	 * among all the items of the model version of this BizItem
	 * 
	 * @param name
	 *            The item name
	 * @param type
	 *            The item type
	 * @return The matching BizItem
	 */
	public IPresItem findItemByName(String name, int type) throws ICCException {
		if (name == null) {
			return null;
		}

		ArrayList childItems = getEntireChildren();

		Iterator itr = childItems.iterator();
		while (itr.hasNext()) {
			IBizItem item = (IBizItem) itr.next();
			if (name.equals(item.getItemName())
					&& (type == item.getItemType().intValue())) {
				return item;
			}
		}

		// if here, the item isnt there
		return null;
	}

	/**
	 * Returns the relative path to this BizItem from the root model.
	 * 
	 * @return The relative path to this BizItem
	 */
	public String getRelativePath() throws ICCException {
		// The root name is taken to end at the first dot. For example, "Model.Hardware.Disk" gives
		// "Hardware.Disk", and the root itself gives "".
		String path = getPath();
		if (path.indexOf(".") == -1) {
			return "";
		}
		return path.substring(path.indexOf(".") + 1);
	}

	/**
	 * Returns the full descriptive path of this BizItem in the model, starting
	 * from the model root node. The path is cached once computed.
	 * 
	 * @return The full path to this BizItem in the model.
	 */
	public String getPath() throws ICCException {
		// Built recursively from the root (parent -1) down, loading each ancestor as a separate
		// object, then cached on this instance.
		if (this.m_path == null) {
			if (getParentId().longValue() == -1) {
				m_path = getItemName();
			} else {
				IBizItem parent = (IBizItem) OMWrapper.getObject(IBizItem.class,
						getParentId());
				m_path = parent.getPath() + "." + getItemName();
			}
		}
		return m_path;
	}

	/**
	 * Returns the path of this model to the desired MG.
	 * 
	 * @return the model groups path
	 */
	public String getMGPath() throws ICCException {
		String mgPath = getRelativePath();
		IBizVersion version = (IBizVersion) OMWrapper.getObject(
				IBizVersion.class, getVersionId());
		IBizModel model = (IBizModel) OMWrapper.getObject(IBizModel.class,
				version.getModelID());
		// For a root item the relative path is empty, so the result ends with a dot, for example
		// "Group.Model.".
		mgPath = model.getPath() + "." + mgPath;
		return mgPath;
	}

	/**
	 * Returns true if this item has the "Allpicked" property, otherwise false
	 * 
	 * @return True if "Allpicked" UI property is found
	 */
	public boolean hasAllPickedProperty() throws ICCException {
		// The value must equal "ALLPICKED" exactly; the comparison is case-sensitive.
		IBizPropValue propVal = (IBizPropValue) getPropValue("UI: CONTROL");
		if (propVal != null) {
			String val = propVal.getValue();
			if ((val != null) && (val.equals("ALLPICKED"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if this item has the "User entered values" control
	 * property, otherwise false
	 * 
	 * @return True if the "User entered values" UI property is found
	 */
	public boolean hasUEVProperty() throws ICCException {
		IBizPropValue propVal = (IBizPropValue) getPropValue("UI: CONTROL");
		if (propVal != null) {
			String val = propVal.getValue();
			if ((val != null) && (val.equals("USERENTEREDVALUES"))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the full id path of this BizItem
	 * 
	 * @return The full id path
	 */
	public String getFullIdPath() {
		return m_fullIdPath;
	}

    /**
     * Drops the last id from the full id path. For example, "10.20.30" gives "10.20". Returns null
     * when no path is set or it has no dot.
     */
    public String getIdPath() {
        if (m_fullIdPath != null) {
            int lastIndex = m_fullIdPath.lastIndexOf(".");
            if (lastIndex > -1) {
                return m_fullIdPath.substring(0, lastIndex);
            }
        }   
        return null;
    }
	
	public String getDisplayPath(String idPath) throws ICCException {
		String displayPath = new String();
		IBizItem i = null;
        String temp = idPath;

        // One leading and one trailing dot are stripped so that every token is an item id.
        if (temp.startsWith(".")) {
            temp = temp.substring(1);
        }

        if (temp.endsWith(".")) {
            temp = temp.substring(0, temp.length()-1);
        }
		StringTokenizer stk = new StringTokenizer(temp, ".");
		String token = null;
		while (stk.hasMoreTokens()) {
			token = stk.nextToken();
			try {
				// A non-numeric token is rethrown as an ICCException. For example, ids 10 and 20
				// with relative paths "Hardware" and "Disk" give "Hardware.Disk", and this item's
				// relative path is appended after them.
				i = (IBizItem) OMWrapper.getObject(IBizItem.class, new Long(
						token));
				if (displayPath.length() > 0) {
					displayPath = displayPath + "." + i.getRelativePath();
				} else {
					displayPath = i.getRelativePath();
				}
			} catch (NumberFormatException n) {
				throw new ICCException(n);
			}
		}
		// An empty id path yields just this item's relative path.
		if (temp.length() == 0) {
			displayPath = this.getRelativePath();
		} else {
			displayPath = displayPath + "." + this.getRelativePath();
		}
		return displayPath;
	}

	/**
	 * Returns a String containing this BizItem's identifer
	 * 
	 * @return The String version of this BizItem
	 */
	public String toString() {
		// The item must have an id; an unsaved item throws NullPointerException here.
		return getId().toString();
	}

	/**
	 * Returns the property values pertaining to UI or CONFIG properties
	 * 
	 * @return An ArrayList of property values
	 */
	public ArrayList getUIPropValues() throws ICCException {
		// Collects property ids whose names start with "UI:" or "CONFIG:". The values are then
		// read fresh from the database, bypassing the propvals cache.
		ArrayList pis = this.getPropertiesInScope();

		int size = pis.size();
		IBizProperty p = null;
		ArrayList propIds = new ArrayList();
		for (int i = size - 1; i >= 0; i--) {
			p = (IBizProperty) pis.get(i);
			Long pId = p.getId();
            String pName = p.getName();
            
			if (pName.startsWith("UI:") || pName.startsWith("CONFIG:")) {
				propIds.add(pId);
			}
		}

		IDsQuery query = QueryHelper.newWhereClause("ItemKey",
				DsQueryOperators.EQUALS, this.getId());
		PropertyValueListBean propValsList = (PropertyValueListBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.PropertyValueListBean");
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		propValsList.restore(dc, query);
		ListIterator li = propValsList.getIterator();
		ArrayList results = new ArrayList();
		while (li.hasNext()) {
			PropertyValueBean pvb = (PropertyValueBean) li.next();
			Long propKey = pvb.getPropertyKey();
			if (propIds.contains(propKey)) {
				IBizPropValue pv = (IBizPropValue) OMWrapper
						.getObject(IBizPropValue.class);
				pv.setPropertyValueBean(pvb);
				results.add(pv);
			}
		}
		return results;
	}

	/**
	 * Removes the item from persistence
	 * 
	 * @return The operation status code
	 * @exception ICCException
	 */
	public int delete() throws ICCException {
		int retval = 0;
		retval = this.remove();
		return retval;
	}

	/**
	 * Sets the locale name of the BizItem
	 * 
	 * @param lang
	 *            The locale name to set
	 */
	public void setLocaleName(String lang) throws ICCException {
		m_itemBean.setLocale(lang);
	}

	public void setId(Long key) throws ICCException {
		m_itemBean.setItemKey(key);
	}

	/**
	 * Sets the name of the BizItem
	 * 
	 * @param name
	 *            The name to set
	 */
	public void setItemName(String name) throws ICCException {
		m_itemBean.setItemName(name);
	}

	/**
	 * Sets the description of the BizItem
	 * 
	 * @param desc
	 *            The description to set
	 */
	public void setItemDescription(String desc) throws ICCException {
		// The description is stored both as a localizable _description value, which is persisted
		// at once, and on the bean, which is persisted only by a later update.
		IBizPropValue pv = (IBizPropValue) getPropValue("_description");
		if (pv != null) {
			pv.setLocalizedValue(desc);
			pv.update();
		} else {
			attachProperty("_description", true, 1, desc);
		}

		m_itemBean.setItemDescription(desc);
	}

	/**
	 * Sets the type of the BizItem
	 * 
	 * @param type
	 *            The item type to set
	 */
	public void setItemType(Long type) throws ICCException {
		m_itemBean.setItemType(type);
	}

	/**
	 * Sets the parent ID of the BizItem
	 * 
	 * @param parentID
	 *            The parent ID to set
	 */
	public void setParentId(Long parentID) throws ICCException {
		m_itemBean.setParentKey(parentID);
	}

	/**
	 * Sets the version ID of the BizItem
	 * 
	 * @param verId
	 *            The version ID to set
	 */
	public void setVersionId(Long verId) throws ICCException {
		m_itemBean.setVersionKey(verId);
	}

	/**
	 * Sets the item ratio of the BizItem
	 * 
	 * @param itemRatio
	 *            The item ratio to set
	 */
	public void setItemRatio(BigDecimal itemRatio) throws ICCException {
		m_itemBean.setRatio(itemRatio);
	}

	/**
	 * Sets the start date of the BizItem
	 * 
	 * @param date
	 *            The start date to set
	 */
	public void setStartDate(Timestamp date) throws ICCException {
		// Before the item has an id, only the bean is set. Once it has one, the date must not be
		// null and is also stored as an epoch-millisecond _startdate value.
		if (getId() != null) {
			Long time = new Long(date.getTime());
			String value = time.toString();
			IBizPropValue pv = (IBizPropValue) getPropValue("_startdate");
			if (pv != null) {
				pv.setValue(value);
				pv.update();
			} else {
				attachProperty("_startdate", false, 3, value);
			}
		}

		m_itemBean.setStartDate(date);
	}

	/**
	 * Sets the end date of the BizItem
	 * 
	 * @param date
	 *            The end date to set
	 */
	public void setEndDate(Timestamp date) throws ICCException {
		if (getId() != null) {
			Long time = new Long(date.getTime());
			String value = time.toString();
			IBizPropValue pv = (IBizPropValue) getPropValue("_enddate");
			if (pv != null) {
				pv.setValue(value);
				pv.update();
			} else {
				attachProperty("_enddate", false, 3, value);
			}
		}

		m_itemBean.setEndDate(date);
	}

	/**
	 * Sets the sequence number of the BizItem
	 * 
	 * @param seqNo
	 *            The sequence number to set
	 */
	public void setSequenceNumber(Long seqNo) throws ICCException {
		m_itemBean.setSequenceNumber(seqNo);
	}

	/**
	 * Sets the SKU of the BizItem
	 * 
	 * @param SKU
	 *            The SKU to set
	 */
	public void setSKU(String SKU) throws ICCException {
		// The SKU is stored as a non-localizable _sku value and on the bean. Only the property
		// value is persisted here.
		IBizPropValue pv = (IBizPropValue) getPropValue("_sku");
		if (pv != null) {
			pv.setValue(SKU);
			pv.update();
		} else {
			attachProperty("_sku", false, 1, SKU);
		}

		m_itemBean.setSKU(SKU);
	}

	/**
	 * Sets the ItemBean of the BizItem
	 * 
	 * @param itemBean
	 *            The ItemBean to set
	 */
	public void setItemBean(IAccItems itemBean) {
		// All list caches are cleared so they are reloaded for the new row. m_path, m_model,
		// m_fullIdPath and the subassembly map keep whatever they held.
		m_itemBean = (ItemsBean) itemBean;
		children = null;
        allChildsFromRoot = null;
		propvals = null;
		itemrules = null;
		children = null;

		propvals = null;

		itemrules = null;
	}

	/**
	 * Sets the subassembly ID of the BizItem
	 * 
	 * @param subassemblyId
	 *            The subassembly ID to set
	 */
	public void setSubassemblyId(Long subassemblyId) throws ICCException {
		m_itemBean.setSubassemblyKey(subassemblyId);
	}

	/**
	 * Emits the Checkpoint rule into the output buffer.
	 * 
	 * @param outBuffer
	 *            The string buffer into which the data is to be appended
	 * @param aIndent
	 *            The indent level of the XML fields
	 * @param num
	 *            The item number
	 * @param priority
	 *            The Rule priority
	 * @exception ICCException
	 */
	public void emitCheckpointRule(StringBuffer outBuffer, int aIndent, int num,
			int priority) throws ICCException {
		// Each indent level is four spaces. For example, aIndent 2, num 3 and priority 50 give "\n
		// <rule name='_checkpoint-3' ... priority='50'>".
		String indentString = null;
		StringBuffer sb = new StringBuffer("\n");

		for (int i = 0; i < aIndent; i++) {
			sb.append("    ");
		}
		indentString = sb.toString();

		outBuffer.append(indentString).append(
				"<rule name='_checkpoint-" + num
						+ "' trigger='true' firingphase=''  "
						+ "classification='' priority='" + priority + "'>");
		outBuffer.append(indentString).append("  <boolop boolop='and'>");
		// The rule stops evaluation once _errorCount is above 0. The comparison is written as &gt;
		// because it sits inside an attribute.
		outBuffer
				.append(indentString)
				.append(
						"     <fragment func1='VALUE' prop1='_errorCount' op='&gt;' func2='LITERAL' prop2='0' nullaction='fragfalse'/>");
		outBuffer.append(indentString).append("  </boolop>");
		outBuffer.append(indentString).append("  <action>");
		outBuffer.append(indentString).append("     <stopaction/>");
		outBuffer.append(indentString).append("  </action>");
		outBuffer.append(indentString).append("</rule>");
	}

	/**
	 * Removes subassembly model references from constraint tables that have this
	 * BizItem as the subassembly reference item.
	 * 
	 * @exception ICCException
	 */
	public void removeSubassemblyReferencesFromConstraintTables()
			throws ICCException {
		// Columns are removed first, then cells; both are matched on this item as the subassembly
		// reference.
		int type = this.getItemType().intValue();
		if ((type == 6)
				|| (type == 7)
				|| (type == 5)) {
			deleteColumns();
			deleteCells();
		}
	}

	/**
	 * Builds the model tree hashtable by resolving the subassemblies
	 * 
	 * @param modelTree
	 *            The hashtable to be populated with the model structure
	 * @param parentId
	 *            The ID of the model tree hashtable parent item 
     * @exception ICCException
	 */
	public void buildModelTreeByResolvingSubassemblies(Hashtable modelTree,
			Long parentId) throws ICCException {
		// Records parent id to child list. Items without children add no entry. parentId must not
		// be null, because Hashtable rejects null keys.
		ArrayList children = this.getChildren();
		ArrayList childSAItems = new ArrayList();
		int len = children.size();
		if (len < 1) {
			return;
		}
		modelTree.put(parentId, children);
		IBizItem saref1 = null;
		IBizItem child = null;
		Long tempId = null;
		for (int i = 0; i < len; i++) {
			child = (IBizItem) children.get(i);
			int type = child.getItemType().intValue();
			if ((type == 6)
					|| (type == 7)
					|| (type == 5)) {
                tempId = child.getId();
                
				// The subassembly root's children are recorded under the reference item's id, so
				// they appear beneath the reference in the tree.
				saref1 = (IBizItem) child.getSAItemFromSARefItem(child);
				saref1.buildModelTreeByResolvingSubassemblies(modelTree,
						tempId);
			}  else {
                child.buildModelTreeByResolvingSubassemblies(modelTree,
						child.getId());
            }
		}
	}

    /**
     * Build the option class children by resolving OCSAs and OISAs
     */
    public void buildOCsChildrenByResolvingOCSAsAndOISAs(Hashtable ocChildren, Long parentId) throws ICCException {
        // Only type 6 and 7 references are followed; ordinary children are recorded but not
        // descended into.
        ArrayList children = this.getChildren();
		int len = children.size();
		if (len < 1) {
			return;
		}
		ocChildren.put(parentId, children);
        
		IBizItem saref1 = null;
		IBizItem child = null;
		Long tempId = null;
		for (int i = 0; i < len; i++) {
			child = (IBizItem) children.get(i);
			int type = child.getItemType().intValue();
			if ((type == 6)
					|| (type == 7)) {
                tempId = child.getId();
				saref1 = (IBizItem) child.getSAItemFromSARefItem(child);                                                              
				saref1.buildOCsChildrenByResolvingOCSAsAndOISAs(ocChildren,
						tempId);
			}
		}
	}        
    
	/**
	 * Sets the full id path for this BizItem.
     * The full ID path is the path to this BizItem expressed in
     * ids as reference through to the root model item under which
     * this BizItem resides.
	 * 
	 * @param idPath
	 */
	public void setFullIdPath(String idPath) {
		m_fullIdPath = idPath;
	}

	/**
	 * cloneModelStructure
	 * 
	 * @param parentId
	 * @exception ICCException
	 */
	public void cloneModelStructure(Long parentId, Hashtable conflicts) throws ICCException {
		// Children are cloned first so that hm holds every original id mapped to its clone id. The
		// tab, constraint table and grid sheet clones below receive that map.
		IBizItem parent = (IBizItem) OMWrapper.getObject(IBizItem.class,
				parentId);
		Long parentVersionId = parent.getVersionId();

		IBizItem child = null;
		ArrayList children = this.getChildren();
		int numOfChildren = children.size();
		HashMap hm = new HashMap();
		for (int i = 0; i < numOfChildren; i++) {
			child = (IBizItem) children.get(i);
			child.clone(parentId, parentVersionId, hm, conflicts);
		}

		// Tabs, constraint tables and grid sheets are cloned only when this item is type 0.
		cloneTabs(parentId, conflicts);
		cloneConstraintTables(parentId, hm, conflicts);
		cloneGridSheets(parentId, hm, conflicts);
		cloneAttachedProperties(parentId, parentVersionId, conflicts);
		cloneAttachedRules(parentId, conflicts);
	}

	/**
	 * Embeds this BizItem within the specified BizItem and renames this BizItem
     * The new name of this BizItem must be specified
	 * 
	 * @param destParent
	 *            The destination parent BizItem
	 * @param destName
	 *            The new name of this BizItem after embedding occurs
	 * @param conflicts
	 *            A hashtable containing all level 1 conflict descriptors
	 * @exception ICCException
	 */
	public void embed(IBizItem destParent, String destName, Hashtable conflicts) throws ICCException {

		// Get the sequence number
		long seqNumber = destParent.getMaxSeqNumberOfChildren();

		// The child items to be copied
		int itemType = this.getItemType().intValue();
		ArrayList srcItems = new ArrayList();
		// A type 0 item dropped onto a type 3 parent becomes a new type 3 item named destName, and
		// its children are copied into it. For types 1 and 2, only the children are copied. Any
		// other item is renamed in memory and copied itself.
		if (itemType == 0 && destParent.getItemType().intValue() == 3) {
			// Need to create a new OC and copy all of same-level children
            srcItems.addAll(this.getChildren());
			destParent = convertModelRootToOCAndClone(destParent, destName,
					++seqNumber, conflicts);
		} else if (itemType == 1 || itemType == 2) {
			// Need to copy all of same-level children
            srcItems.addAll(this.getChildren());
		} else {
			// Need to rename this item and copy
			this.setItemName(destName);
			srcItems.add(this);
		}
		
		// Marks the start of the interval reported by logTime.
		startTime = System.currentTimeMillis();

		// Sequence numbers continue from the destination's highest. For example, with a maximum of
		// 5, a converted item gets 6 and its copied children get 7 and 8.
		Long parentId = destParent.getId();
		Long versionId = destParent.getVersionId();
		ArrayList destPropertiesInScope = destParent.getPropertiesInScope();
		ArrayList destRulesInScope = destParent.getRulesInScope();
		IBizItem child = null;
		int len = srcItems.size();
		// Scope is computed once for the destination and reused for every clone in the subtree.
		for (int i = 0; i < len; i++) {
			child = (IBizItem) srcItems.get(i);
			child.clone(parentId, versionId, ++seqNumber, conflicts,
					destPropertiesInScope, destRulesInScope);
		}

		logTime("Cloning child items");
	}

	/**
	 * Returns the maximum sequence number of the children of this BizItem
	 * 
	 * @return The maximum sequence number
	 * @exception ICCException
	 */
	public long getMaxSeqNumberOfChildren() throws ICCException {
        // Returns 0 when there are no children. Every child must have a sequence number.
        ArrayList children = this.getChildren();
		IBizItem child = null;
		long greatestSeqNumber = 0;
		int len = children.size();
		for (int i = 0; i < len; i++) {
			child = (IBizItem) children.get(i);
			greatestSeqNumber = Math.max(greatestSeqNumber, child.getSequenceNumber().longValue());
		}
		return greatestSeqNumber;
	}

	private boolean isUIProp(String propertyName) {
		boolean found = false;
		for (int i = 0; i < VMConstants.UIPropNames.length && !found; i++) {
			if (VMConstants.UIPropNames[i].equals(propertyName)) {
				found = true;
			}
		}
		return found;
	}

	/**
	 * Name sync flags are not kept; always returns "N".
	 */
	public String getNameSyncFlag() {
		return "N";
	}

	/**
	 * Description sync flags are not kept; always returns "N".
	 */
	public String getDescriptionSyncFlag() {
		return "N";
	}

	/**
	 * Name sync flags are not kept; does nothing.
	 */
	public void setNameSyncFlag(String flg) throws ICCException {
	}

	/**
	 * Description sync flags are not kept; does nothing.
	 */
	public void setDescriptionSyncFlag(String flg) throws ICCException {
	}
    
    public void setGeneratedFlag(String flag) throws ICCException {
        m_itemBean.setGeneratedFlag(flag);
    }
    
    public String getGeneratedFlag() {
        return m_itemBean.getGeneratedFlag();
    }

	/**
	 * Returns all config rules, loaded once and cached.
	 * 
	 * @return The rules arraylist
	 * @exception ICCException
	 */
	public ArrayList getAllItemRules() throws ICCException {
		// Loads every config rule, not only this item's. The cache is not cleared by load or
		// setItemBean.
		if (allitemrules != null)
			return allitemrules;

		ConfigRuleListBean rulesList = (ConfigRuleListBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.ConfigRuleListBean");
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		rulesList.restore(dc, null);
		ListIterator li = rulesList.getIterator();
		allitemrules = new ArrayList();
		while (li.hasNext()) {
			ConfigRuleBean rb = (ConfigRuleBean) li.next();
			IBizRule r = (IBizRule) OMWrapper.getObject(IBizRule.class);
			r.setConfigRuleBean(rb);
			allitemrules.add(r);
		}
		return allitemrules;
	}
    
	/**
	 * Generates the keys of the underlying item bean.
	 * 
	 * @exception ICCException
	 */
	public void generateKeys() throws ICCException {
		
        m_itemBean.generateKeys();
	}		

	/**
	 * Generates keys if the item has none, then creates the value record and reloads it by id.
	 */
	private IBizPropValue attachProperty(IPresProperty propDef, String value) {
		IBizPropValue pv = null;
		try {
			if (getId() == null) {
				generateKeys();
			}

			pv = (IBizPropValue) OMWrapper.getObject(IBizPropValue.class,
					propDef.getId(), getVersionId(), getId(), value, propDef
							.getLocalizable());

			pv.update();
			pv.load(pv.getId());
			// The propvals cache must already be loaded; callers first call getPropValue, which
			// loads it. Failures are logged, not thrown.
			propvals.add(pv);

		} catch (ICCException ex) {
			log.error("Could not create property value record for property "
					+ propDef.getName() + " value = " + value);

		}

		return pv;
	}

	/**
	 * If no property with this name is in scope, a new definition is created under the root model
	 * group before the value is attached. If that creation fails, null is returned.
	 */
	private IBizPropValue attachProperty(String name, boolean bLocalized,
			int type, String value) {
		IBizPropValue pv = null;
		IPresProperty propDef = getPropertyDefinitionFromName(name);

		if (propDef == null) {
			try {
				propDef = createProperty(name, bLocalized, type, value);
			} catch (ICCException ex) {
				log.error("Could not create property definition for " + name);
			}
		}

		if (propDef != null) {
			pv = attachProperty(propDef, value);
		}

		return pv;
	}

	/**
	 * Creates a property definition under the root model group.
	 * 
	 * @param name
	 *            The property name
	 * @param bLocalized
	 *            Whether the property is localizable
	 * @param type
	 *            The property type
	 * @param defaultValue
	 *            The default value, may be null
	 * @return The new property
	 */
	private IBizProperty createProperty(String name, boolean bLocalized,
			int type, String defaultValue) throws ICCException {
		IBizModelGroup root = (IBizModelGroup) OMWrapper
				.getObject(IBizModelGroup.class);

		IBizProperty newProp = null;
		root = (IBizModelGroup) root.getRootModelGroup();
		newProp = (IBizProperty) OMWrapper.getObject(IBizProperty.class);
		newProp.setName(name);
		newProp.setParentId(root.getId());
		newProp.setType(new Long(type));
		newProp.setLocalizable(new Boolean(bLocalized));

		// A null default leaves the new property without a default value.
		if (defaultValue != null) {
			if (!bLocalized) {
				newProp.setDefaultValue(defaultValue);
			} else {
				newProp.setLocalizedDefaultValue(defaultValue);
			}
		}

		newProp.create();

		return newProp;
	}

	/**
	 * Looks up a property in scope by name.
	 * 
	 * @param name
	 *            The property name
	 * @return The property definition, or null if none is found
	 */
	private IPresProperty getPropertyDefinitionFromName(String name) {
		// If the scope lookup fails, null is returned, which makes attachProperty create a new
		// definition.
		try {
			ArrayList propertiesInScope = getPropertiesInScope();

			for (Iterator i = propertiesInScope.iterator(); i.hasNext();) {
				IPresProperty propDef = (IPresProperty) i.next();
				if (propDef.getName().equals(name)) {
					return propDef;
				}
			}
		} catch (ICCException ex) {
			log.error("Could not get properties in scope for item id = "
					+ getId());
		}

		return null;
	}

	/**
	 * Reports the time since the last mark and restarts the clock.
	 */
	private void logTime(String msg) {
		endTime = System.currentTimeMillis() - startTime;
		startTime = System.currentTimeMillis();
		log.info(msg + " took " + endTime + " ms");
	}

	/**
	 * Rebuilt on every call; the field is overwritten rather than used as a cache.
	 */
	public ArrayList getItemsPerModel() throws ICCException {
		itemsPerModel = new ArrayList();
		ItemsListBean items = (ItemsListBean) OMWrapper.getObject(ItemsListBean.class);
		IDsQuery query = QueryHelper.newWhereClause("VersionKey",
				DsQueryOperators.EQUALS, m_itemBean.getVersionKey());
		items.restore(null, query);
		ListIterator li = items.getIterator();
		while (li.hasNext()) {
			ItemsBean itemBean = (ItemsBean) li.next();
			IBizItem child = (IBizItem) OMWrapper.getObject(IBizItem.class);
			child.setItemBean(itemBean);
			itemsPerModel.add(child);
		}
		return itemsPerModel;
	}

	public ArrayList getAllItemRulePerModel() throws ICCException {
		ItemRuleListBean irb = (ItemRuleListBean) OMWrapper.getObject(ItemRuleListBean.class);
		IDsQuery query = QueryHelper.newWhereClause("VersionKey",
				DsQueryOperators.EQUALS, m_itemBean.getVersionKey());
		irb.restore(null, query);
		ListIterator li = irb.getIterator();
		allItemRulesPerModel = new ArrayList();
		while (li.hasNext()) {
			ItemRuleBean itemRuleBean = (ItemRuleBean) li.next();
			IBizItemRule ir = (IBizItemRule) OMWrapper
					.getObject(IBizItemRule.class);
			ir.setItemRuleBean(itemRuleBean);
			allItemRulesPerModel.add(ir);
		}
		return allItemRulesPerModel;
	}

	public void setProductDescription(String desc) throws ICCException {
		try {
			IBizPropValue pv = (IBizPropValue) getPropValue("UI: PRODUCT DESCRIPTION");
			if (pv != null) {
				pv.setValue(desc);
				pv.update();
			} else {
				attachProperty("UI: PRODUCT DESCRIPTION", false, 1, desc);
			}
		} catch (ICCException ex) {
			log.error("Could not set UI: PRODUCT DESCRIPTION property value for "
					+ "item id = " + getItemId());
		}
	}

	public void setProductName(String name) throws ICCException {
		try {
			IBizPropValue pv = (IBizPropValue) getPropValue("UI: PRODUCT NAME");
			if (pv != null) {
				pv.setValue(name);
				pv.update();
			} else {
				attachProperty("UI: PRODUCT NAME", false, 1, name);
			}
		} catch (ICCException ex) {
			log.error("Could not set UI: PRODUCT NAME property value for "
					+ "item id = " + getItemId());
		}
	}

	public void setProductUOM(String uom) throws ICCException {
		try {
			IBizPropValue pv = (IBizPropValue) getPropValue("UI: PRODUCT UOM");
			if (pv != null) {
				pv.setValue(uom);
				pv.update();
			} else {
				attachProperty("UI: PRODUCT UOM", false, 1, uom);
			}
		} catch (ICCException ex) {
			log.error("Could not set UI: PRODUCT UOM property value for "
					+ "item id = " + getItemId());
		}
	}

	public String getProductUOM() throws ICCException {
		String retVal = null;

		try {
			IBizPropValue pv = (IBizPropValue) getPropValue("UI: PRODUCT UOM");
			if (pv != null) {
				retVal = pv.getVal();
			}
		} catch (ICCException ex) {
			log.error("Could not retrieve UI: PRODUCT UOM property value for "
					+ "item id = " + getItemId());
		}

		return retVal;
	}

	public void setProductUOMList(String uomList) throws ICCException {
		try {
			IBizPropValue pv = (IBizPropValue) getPropValue("_uomlist");
			if (pv != null) {
				pv.setValue(uomList);
				pv.update();
			} else {
				attachProperty("_uomlist", false, 1, uomList);
			}
		} catch (ICCException ex) {
			log.error("Could not set _uomlist property value for "
					+ "item id = " + getItemId());
		}
	}

	public String getProductUOMList() throws ICCException {
		String retVal = null;

		try {
			IBizPropValue pv = (IBizPropValue) getPropValue("_uomlist");
			if (pv != null) {
				retVal = pv.getVal();
			}
		} catch (ICCException ex) {
			log.error("Could not retrieve _uomlist property value for "
					+ "item id = " + getItemId());
		}

		return retVal;
	}

	public String getAttributeSelectionProperty() throws ICCException {
		String retVal = null;

		try {
			IBizPropValue pv = (IBizPropValue) getPropValue("Attribute Selections");
			if (pv != null) {
				retVal = pv.getVal();
			}
		} catch (ICCException ex) {
			log.error("Could not retrieve Attribute Selections property value for "
					+ "item id = " + getItemId());
		}

		return retVal;
	}

	public void setUpdateChildren(String updateChildren) throws ICCException {
		try {
			IBizPropValue pv = (IBizPropValue) getPropValue("_updatechildren");
			if (pv != null) {
				pv.setValue(updateChildren);
				pv.update();
			} else {
				attachProperty("_updatechildren", false, 1, updateChildren);
			}
		} catch (ICCException ex) {
			log.error("Could not set _uomlist property value for "
					+ "item id = " + getItemId());
		}
	}

	public String getUpdateChildren() throws ICCException {
		String retVal = null;

		try {
			IBizPropValue pv = (IBizPropValue) getPropValue("_updatechildren");
			if (pv != null) {
				retVal = pv.getVal();
			}
		} catch (ICCException ex) {
			log.error("Could not retrieve _updatechildren property value for "
					+ "item id = " + getItemId());
		}

		return retVal;
	}

	private void deleteColumns() throws ICCException {
		Long itemId = this.getId();
		TableRuleColumnCleanUpListBean trcculb = (TableRuleColumnCleanUpListBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.TableRuleColumnCleanUpListBean");
		IDsQuery query = QueryHelper.newWhereClause("SAReferenceItemKey",
				DsQueryOperators.EQUALS, itemId);
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		trcculb.restore(dc, query);
		Long columnKey = null;
		Iterator itr = trcculb.getIterator();
		TableRuleColumnCleanUpBean trccub = null;
		// One bean is reused for every row, and each row is restored by its key, erased and
		// persisted in turn.
		TableRuleColumnBean trcb = (TableRuleColumnBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.TableRuleColumnBean");
		while (itr.hasNext()) {
			trccub = (TableRuleColumnCleanUpBean) itr.next();
			columnKey = trccub.getColumnKey();
			IDsQuery query2 = QueryHelper.newWhereClause("TableRuleColumnKey",
					DsQueryOperators.EQUALS, columnKey);
			trcb.restore(dc, query2);
			trcb.erase();
			trcb.persist(dc);
		}
	}

	private void deleteCells() throws ICCException {
		Long itemId = this.getId();
		TableRuleCellCleanUpListBean trcculb = (TableRuleCellCleanUpListBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.TableRuleCellCleanUpListBean");
		IDsQuery query = QueryHelper.newWhereClause("SAReferenceItemKey",
				DsQueryOperators.EQUALS, itemId);
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);

		trcculb.restore(dc, query);
		Long cellKey = null;
		Iterator itr = trcculb.getIterator();
		TableRuleCellCleanUpBean trccub = null;
		TableRuleCellBean trcb = (TableRuleCellBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.TableRuleCellBean");
		while (itr.hasNext()) {
			trccub = (TableRuleCellCleanUpBean) itr.next();
			cellKey = trccub.getCellKey();
			IDsQuery query2 = QueryHelper.newWhereClause("TableRuleCellDataKey",
					DsQueryOperators.EQUALS, cellKey);
			trcb.restore(dc, query2);
			trcb.erase();
			trcb.persist(dc);
		}
	}

	/**
	 * Ordinary children are recursed into first. Each subassembly reference then has its
	 * subassembly root's children recorded under the reference id.
	 */
	public void resolveSubassemblies(Hashtable modelTree, IBizItem item,
			Long parentKey) throws ICCException {

		ArrayList childSAItems = new ArrayList();
		ArrayList childItems = new ArrayList();
		ArrayList children = item.getChildren();
		IBizItem child = null;
		int len = children.size();

		for (int i = 0; i < len; i++) {
			child = (IBizItem) children.get(i);
			childItems.add(child);

			int type = child.getItemType().intValue();
			if ((type == 6)
					|| (type == 7)
					|| (type == 5)) {
				childSAItems.add(child);
			}

			if (child.getChildren().size() > 0) {
				this.resolveSubassemblies(modelTree, child, child.getId());
			}
		}

		if (childItems.size() > 0)
			modelTree.put(parentKey, childItems);

		len = childSAItems.size();
		Long saId = null;
		IBizItem saChild = null;
		for (int j = 0; j < len; j++) {
			child = (IBizItem) childSAItems.get(j);
			saId = child.getSubassemblyId();
			saChild = getRootModelItemFromSubassemblyKey(saId);
			child.resolveSubassemblies(modelTree, saChild, child.getId());
		}

	}

	/**
	 * The root is found through the model subgroup row for this model key, not through the latest
	 * version.
	 */
	private IBizItem getRootModelItemFromSubassemblyKey(Long saKey)
			throws ICCException {
		ModelSubGroupBean msgb = (ModelSubGroupBean) OMWrapper
				.getObjectByName("com.selnolia.bean.simple.ModelSubGroupBean");
		IDsQuery query = QueryHelper.newWhereClause("ModelKey",
				DsQueryOperators.EQUALS, saKey);
		DataContext dc = new DataContext();

		msgb.restore(dc, query);
		return (IBizItem) OMWrapper.getObject(IBizItem.class, msgb
				.getItemKey());
	}

    /**
     * convertModelRootToOCAndClone
     */ 
	private IBizItem convertModelRootToOCAndClone(IBizItem destParent, String destName, long seqNumber, Hashtable conflicts) throws ICCException {
		// The new type 3 item copies the bean columns of this model root: ratio, dates,
		// description, SKU and subassembly id. Property values and rules are then copied onto it.
		IBizItem clone = (IBizItem) OMWrapper.getObject(IBizItem.class);
		clone.setItemName(destName);
		clone.setVersionId(destParent.getVersionId());
		clone.setItemRatio(this.getItemRatio());
		clone.setItemType(new Long(3));
		clone.setParentId(destParent.getId());
		clone.setSequenceNumber(new Long(seqNumber));
		clone.setSubassemblyId(this.getSubassemblyId());

		ItemsBean bean = (ItemsBean) clone.getItemBean();
		bean.setStartDate(m_itemBean.getStartDate());
		bean.setEndDate(m_itemBean.getEndDate());
		bean.setItemDescription(m_itemBean.getItemDescription());
		bean.setSKU(m_itemBean.getSKU());
		clone.create();
		cloneAttachedProperties(clone.getId(), clone.getVersionId(), conflicts);
		cloneAttachedRules(clone.getId(), conflicts);
		return clone;
	}

	private void cloneTabs(Long parentId, Hashtable conflicts) throws ICCException {
		if (this.getItemType().intValue() != 0) {
			return;
		}
		IBizModelTabList mtl = (IBizModelTabList) OMWrapper.getObject(
				IBizModelTabList.class, this.getId());
		mtl.clone(parentId, conflicts);
	}

	private void cloneConstraintTables(Long parentId, HashMap hm, Hashtable conflicts) throws ICCException {
		if (this.getItemType().intValue() != 0) {
			return;
		}
		IBizTableRuleList trl = (IBizTableRuleList) OMWrapper.getObject(
				IBizTableRuleList.class, this.getId());
		trl.clone(parentId, hm, conflicts);
	}

	private void cloneGridSheets(Long parentId, HashMap hm, Hashtable conflicts) throws ICCException {
		if (this.getItemType().intValue() != 0) {
			return;
		}
		IBizGridSheetList gsl = (IBizGridSheetList) OMWrapper.getObject(
				IBizGridSheetList.class, this.getId());
		gsl.clone(parentId, hm, conflicts);
	}

	private void cloneAttachedProperties(Long parentId, Long versionId, Hashtable conflicts) throws ICCException {
		ArrayList srcPropValues = getPropVals();
		IBizItem item = (IBizItem) OMWrapper.getObject(IBizItem.class, parentId);
		ArrayList destPropertiesInScope = item.getPropertiesInScope();
		ArrayList destPropVals = item.getPropVals();
		
		IBizPropValue pv = null;
		int numOfPropValues = srcPropValues.size();
		for (int i = 0; i < numOfPropValues; i++) {
			pv = (IBizPropValue) srcPropValues.get(i);
            // A property that the destination already has a value for is skipped, so existing
            // values are kept.
            boolean bAlreadyExists = false;
            Iterator j = destPropVals.iterator();
            while (j.hasNext()) {
                IBizPropValue destpv = (IBizPropValue)j.next();
                if (destpv.getPropertyId().equals(pv.getPropertyId())) {
                    bAlreadyExists = true;
                }
            }
            
            if (!bAlreadyExists) {
			    pv.clone(parentId, versionId, destPropertiesInScope, conflicts);
            }
		}
	}

    private void cloneAttachedProperties(IBizItem parentItem, Long versionId, Hashtable conflicts, ArrayList destPropertiesInScope) throws ICCException {
        ArrayList srcPropValues = getPropVals();
        ArrayList destPropVals = parentItem.getPropVals();

        IBizPropValue pv = null;
        int numOfPropValues = srcPropValues.size();
        for (int i = 0; i < numOfPropValues; i++) {
            pv = (IBizPropValue) srcPropValues.get(i);
            boolean bAlreadyExists = false;
            Iterator j = destPropVals.iterator();
            while (j.hasNext()) {
                IBizPropValue destpv = (IBizPropValue)j.next();
                if (destpv.getPropertyId().equals(pv.getPropertyId())) {
                    bAlreadyExists = true;
                }
            }
            
            if (!bAlreadyExists) {
                pv.clone(parentItem.getId(), versionId, destPropertiesInScope, conflicts);
            }
        }
    }

	/**
	 * Rules are copied without any duplicate check against the destination.
	 */
	private void cloneAttachedRules(Long parentId, Hashtable conflicts) throws ICCException {
		ArrayList srcItemRules = getItemRules();
		ArrayList rulesInScope = getRulesInScope();
		IBizItem item = (IBizItem) OMWrapper.getObject(IBizItem.class, parentId);
		ArrayList destRulesInScope = item.getRulesInScope();
		IBizItemRule ir = null;
		int numOfItemRules = srcItemRules.size();

		for (int i = 0; i < numOfItemRules; i++) {
			ir = (IBizItemRule) srcItemRules.get(i);
			ir.clone(parentId, destRulesInScope, conflicts);
		}
	}

    private void cloneAttachedRules(IBizItem parentItem, Hashtable conflicts, ArrayList destRulesInScope) throws ICCException {
        ArrayList srcItemRules = getItemRules();
        IBizItemRule ir = null;
        int numOfItemRules = srcItemRules.size();

        for (int i = 0; i < numOfItemRules; i++) {
            ir = (IBizItemRule) srcItemRules.get(i);
            ir.clone(parentItem.getId(), destRulesInScope, conflicts);
        }
    }
    
	/**
	 * Searches the whole version. Type 6 and 7 references are searched inside their subassembly,
	 * and the first item whose full path equals itemPath is returned.
	 */
	public IBizItem getItemWithMatchingPath(String itemPath) throws ICCException {
		IBizItem item = null;
		IBizItem child = null;
		IBizItem saref = null;
		IPresItem saref1 = null;
		String path = null;
		Long subAssemblyId = null;
		ArrayList children = this.getEntireChildren();
		int len = children.size();

		for (int i = 0; i < len; ++i) {
			child = (IBizItem) children.get(i);
			if (child.getItemType().intValue() == 6
					|| child.getItemType().intValue() == 7) {
				saref1 = this.getSAItemFromSARefItem(child);
				if (saref1 == null) {
					continue;
				}
				saref = (IBizItem) OMWrapper.getObject(IBizItem.class, saref1
						.getItemId());
				item = saref.getItemWithMatchingPath(itemPath);
				if (item != null) {
					return item;
				}
			} else {
				path = child.getPath();
				if (path.equals(itemPath)) {
					return child;
				}
			}
		}

		return null;
	}

	private void findPropertyConflicts(IBizItem destItem, Hashtable conflicts) throws ICCException {
		ArrayList destPropertiesInScope = destItem.getPropertiesInScope();
		ArrayList destListsInScope = destItem.getListsInScope();
		ArrayList attachedProperties = getPropVals();
		IBizProperty p = null;
		IBizPropValue pv = null;
		int numOfPropValues = attachedProperties.size();
		for (int i = 0; i < numOfPropValues; i++) {
			pv = (IBizPropValue) attachedProperties.get(i);
			p = (IBizProperty) pv.getPropertyDefinition();
			if (p.doesConflictingPropertyExist(destPropertiesInScope)) {
				ConflictResolver cr = new ConflictResolver(this.getId(),
						"PROPERTY_VALUE", p.getId(), "PROPERTY_VALUE", true);
				// All property conflicts collect under the single key "PROPERTY_TYPE_CONFLICT".
				ArrayList propertyConflicts = (ArrayList) conflicts
						.get("PROPERTY_TYPE_CONFLICT");
				if (propertyConflicts == null) {
					propertyConflicts = new ArrayList();
				}
				propertyConflicts.add(cr);
				conflicts.put("PROPERTY_TYPE_CONFLICT", propertyConflicts);
			}

			if (p.getType().intValue() == 2) {
				IBizConfigList cl = (IBizConfigList) OMWrapper
						.getObject(IBizConfigList.class);
				cl.setName(pv.getValue());
				if (!cl.doesListExist(destListsInScope)) {
				}
			}
		}
	}

	private void findPropertyConflicts(IBizModelGroupsAndModels destMGM,
			ArrayList properties, ArrayList lists, Hashtable conflicts)
			throws ICCException {
		ArrayList destPropertiesInScope = destMGM.getPropertiesInScope();
		ArrayList destListsInScope = destMGM.getListsInScope();
		ArrayList attachedProperties = this.getPropVals();
		IBizProperty p = null;
		IBizPropValue pv = null;
		int numOfPropValues = attachedProperties.size();
		for (int i = 0; i < numOfPropValues; i++) {
			pv = (IBizPropValue) attachedProperties.get(i);
			p = (IBizProperty) pv.getPropertyDefinition();
			// A property is reported only if the source model does not supply it and a conflicting
			// one is in the destination scope.
			if (!p.doesPropertyExist(properties)
					&& p.doesConflictingPropertyExist(destPropertiesInScope)) {
				ConflictResolver cr = new ConflictResolver(this.getId(),
						"PROPERTY_VALUE", p.getId(), "PROPERTY_VALUE", true);
				ArrayList propertyConflicts = (ArrayList) conflicts
						.get("PROPERTY_TYPE_CONFLICT");
				if (propertyConflicts == null) {
					propertyConflicts = new ArrayList();
				}
				propertyConflicts.add(cr);
				conflicts.put("PROPERTY_TYPE_CONFLICT", propertyConflicts);
			}

			if (p.getType().intValue() == 2) {
				IBizConfigList cl = (IBizConfigList) OMWrapper
						.getObject(IBizConfigList.class);
				cl.setName(pv.getValue());
				if (!cl.doesListExist(lists)
						&& !cl.doesListExist(destListsInScope)) {
				}
			}
		}
	}

	private void findRuleConflicts(IBizModelGroupsAndModels destMGM, ArrayList rules, Hashtable conflicts) throws ICCException {
		ArrayList destRulesInScope = destMGM.getRulesInScope();
		ArrayList attachedRules = getItemRules();
		IBizRule r = null;
		IBizItemRule ir = null;
		int numOfItemRules = attachedRules.size();

		for (int i = 0; i < numOfItemRules; i++) {
			ir = (IBizItemRule) attachedRules.get(i);
			r = (IBizRule) ir.getRule();
			if (!r.doesRuleExist(rules) && !r.doesRuleExist(destRulesInScope)) {
			}
		}
	}

	/**
	 * Clones this BizItem along with its attached properties, rules and
	 * children.
	 * 
	 * @param parentId
	 *            The id of the parent of the clone.
	 * @param versionId
	 *            The version id of the clone.
	 * @param seqNumber
	 *            The new sequence number of this BizItem
	 * @param conflicts
	 *            A hashtable containing all level 1 conflict descriptors
	 * @exception ICCException
	 */
	public void clone(Long parentId, Long versionId, long seqNumber, Hashtable conflicts) throws ICCException {
		// The bean columns are set before create so they go into the insert; _description and
		// similar values are copied afterwards as property values.
		IBizItem clone = (IBizItem) OMWrapper.getObject(IBizItem.class);
		clone.setItemName(getItemName());
		clone.setVersionId(versionId);
		clone.setItemRatio(getItemRatio());
		clone.setItemType(getItemType());
		clone.setParentId(parentId);
		clone.setSequenceNumber(new Long(seqNumber));
		clone.setSubassemblyId(getSubassemblyId());
        ItemsBean bean = (ItemsBean) clone.getItemBean();
        bean.setStartDate(m_itemBean.getStartDate());
        bean.setEndDate(m_itemBean.getEndDate());
        bean.setItemDescription(m_itemBean.getItemDescription());
        bean.setSKU(m_itemBean.getSKU());
		clone.create();
        // Clone the property values and rules
        ArrayList destPropertiesInScope = clone.getPropertiesInScope();
        // The scope is taken from the new clone and reused for all its descendants.
        ArrayList destRulesInScope = clone.getRulesInScope();            
        this.cloneAttachedProperties(clone, versionId, conflicts, destPropertiesInScope);
        this.cloneAttachedRules(clone, conflicts, destRulesInScope);

		IBizItem child = null;
		ArrayList children = this.getChildren();
		int numOfChildren = children.size();
		// This id map is local and is not returned to the caller.
		HashMap hm = new HashMap();
		for (int i = 0; i < numOfChildren; i++) {
			child = (IBizItem) children.get(i);
			// Children keep their original sequence numbers; only the top clone gets seqNumber.
			child.clone(clone.getId(), versionId, hm, conflicts, destPropertiesInScope, destRulesInScope);
		}
	}

    public void clone(Long parentId, Long versionId, long seqNumber, Hashtable conflicts, ArrayList destPropertiesInScope, ArrayList destRulesInScope) throws ICCException {
        IBizItem clone = (IBizItem) OMWrapper.getObject(IBizItem.class);
        clone.setItemName(getItemName());
        clone.setVersionId(versionId);
        clone.setItemRatio(getItemRatio());
        clone.setItemType(getItemType());
        clone.setParentId(parentId);
        clone.setSequenceNumber(new Long(seqNumber));
        clone.setSubassemblyId(getSubassemblyId());
        ItemsBean bean = (ItemsBean) clone.getItemBean();
        bean.setStartDate(m_itemBean.getStartDate());
        bean.setEndDate(m_itemBean.getEndDate());
        bean.setItemDescription(m_itemBean.getItemDescription());
        bean.setSKU(m_itemBean.getSKU());
        clone.create();
        this.cloneAttachedProperties(clone, versionId, conflicts, destPropertiesInScope);
        this.cloneAttachedRules(clone, conflicts, destRulesInScope);

        IBizItem child = null;
        ArrayList children = this.getChildren();
        int numOfChildren = children.size();
        HashMap hm = new HashMap();
        for (int i = 0; i < numOfChildren; i++) {
            child = (IBizItem) children.get(i);
            child.clone(clone.getId(), versionId, hm, conflicts, destPropertiesInScope, destRulesInScope);
        }
    }
    

	/**
	 * Clones this BizItem along with its attached properties, rules and
	 * children, recording the mapping from each original item id to the id
	 * of its clone.
	 * 
	 * @param parentId
	 *            The id of the parent of the clone.
	 * @param versionId
	 *            The version id of the clone.
	 * @param hm
	 *            A map which is populated with original item ids mapped to
	 *            cloned item ids
	 * @param conflicts
	 *            A hashtable containing all level 1 conflict descriptors
	 * @exception ICCException
	 */

	public void clone(Long parentId, Long versionId, HashMap hm, Hashtable conflicts) throws ICCException {
		IBizItem clone = (IBizItem) OMWrapper.getObject(IBizItem.class);
		clone.setItemName(getItemName());
		clone.setVersionId(versionId);
		clone.setItemRatio(getItemRatio());
		clone.setItemType(getItemType());
		clone.setParentId(parentId);
		// Here the sequence number is copied from the source item.
		clone.setSequenceNumber(getSequenceNumber());
		clone.setSubassemblyId(getSubassemblyId());
        ItemsBean bean = (ItemsBean) clone.getItemBean();
        bean.setStartDate(m_itemBean.getStartDate());
        bean.setEndDate(m_itemBean.getEndDate());
        bean.setItemDescription(m_itemBean.getItemDescription());
        bean.setSKU(m_itemBean.getSKU());
		clone.create();
        
        // The mapping is added before the children are cloned, so parents appear in hm before
        // their descendants.
        hm.put(this.getItemId(), clone.getItemId());
        
        ArrayList destPropertiesInScope = clone.getPropertiesInScope();
        ArrayList destRulesInScope = clone.getRulesInScope();            
        this.cloneAttachedProperties(clone, versionId, conflicts, destPropertiesInScope);
        this.cloneAttachedRules(clone, conflicts, destRulesInScope);

		IBizItem child = null;
		ArrayList children = this.getChildren();
		int numOfChildren = children.size();
		for (int i = 0; i < numOfChildren; i++) {
			child = (IBizItem) children.get(i);
			child.clone(clone.getId(), versionId, hm, conflicts, destPropertiesInScope, destRulesInScope);
		}

	}

    public void clone(Long parentId, Long versionId, HashMap hm, Hashtable conflicts, ArrayList destPropertiesInScope, ArrayList destRulesInScope) throws ICCException {
        IBizItem clone = (IBizItem) OMWrapper.getObject(IBizItem.class);
        clone.setItemName(getItemName());
        clone.setVersionId(versionId);
        clone.setItemRatio(getItemRatio());
        clone.setItemType(getItemType());
        clone.setParentId(parentId);
        clone.setSequenceNumber(getSequenceNumber());
        clone.setSubassemblyId(getSubassemblyId());
        ItemsBean bean = (ItemsBean) clone.getItemBean();
        bean.setStartDate(m_itemBean.getStartDate());
        bean.setEndDate(m_itemBean.getEndDate());
        bean.setItemDescription(m_itemBean.getItemDescription());
        bean.setSKU(m_itemBean.getSKU());
        clone.create();
        
        hm.put(this.getItemId(), clone.getItemId());
        
        this.cloneAttachedProperties(clone, versionId, conflicts, destPropertiesInScope);
        this.cloneAttachedRules(clone, conflicts, destRulesInScope);

        IBizItem child = null;
        ArrayList children = this.getChildren();
        int numOfChildren = children.size();
        for (int i = 0; i < numOfChildren; i++) {
            child = (IBizItem) children.get(i);
            child.clone(clone.getId(), versionId, hm, conflicts, destPropertiesInScope, destRulesInScope);
        }
    }

	/**
	 * Determines if the item with the given Id may be copied below this
	 * BizItem, by walking up from this item to the root and checking that
	 * none of the items along the way has the given Id.
	 * 
	 * @param srcItemId
	 *            The id of the source item
	 * @return False if this item or one of its ancestors has the given Id,
	 *         true otherwise
	 * @exception ICCException
	 */
	public boolean canCopy(Long srcItemId) throws ICCException {
		// Prevents copying an item under itself or under one of its own descendants. For example,
		// source 20 with destination 30, whose parent is 20, returns false.
		if (this.getId().equals(srcItemId)) {
			return false;
		}

		if (this.getParentId().longValue() == -1) {
			return true;
		}

		IBizItem parent = (IBizItem) OMWrapper.getObject(IBizItem.class, this
				.getParentId());
		return parent.canCopy(srcItemId);
	}

	/**
	 * Determines if name conflicts exist between the children of this BizItem
	 * and the given source item.
	 * 
	 * @param srcItem
	 *            The source BizItem
	 * @param destName
	 *            The name the source item will have after copying
	 * @param conflictingItems
	 *            A list which is populated with all name conflict
	 *            descriptors
	 * @return True if name conflicts exist
	 * @exception ICCException
	 */
	public boolean doNameConflictsExist(IBizItem srcItem, String destName, ArrayList conflictingItems) throws ICCException {
        // For types 1 and 2, each child is checked under its own name; any other source is checked
        // under destName.
        int srcItemType = srcItem.getItemType().intValue();
		ArrayList srcChildren = new ArrayList();
        if (srcItemType == 1 || srcItemType == 2) {
            srcChildren.addAll(srcItem.getChildren());            
        } else {
            srcChildren.add(srcItem);
        }

		boolean bNameConflictsExist = false;
		IBizItem srcChild = null;
		IBizItem destChild = null;
		ArrayList destChildren = this.getChildren();
		int destItemLen = destChildren.size();
		int srcItemLen = srcChildren.size();
        String srcType = null;
        String destType = null;
        String srcItemName = null;
		for (int i = 0; i < srcItemLen; i++) {
			srcChild = (IBizItem) srcChildren.get(i);
            srcItemName = srcChild.getItemName();
            // Every clash is recorded, not just the first.
            if (srcItemType != 1 && srcItemType != 2) {
                srcItemName = destName;
            }
			for (int j = 0; j < destItemLen; j++) {
				destChild = (IBizItem) destChildren.get(j);
                
				if (destChild.getItemName().equals(srcItemName)) {
					bNameConflictsExist = true;
                    MessageFormat mf = new MessageFormat(UtilityFunctions.lookupVMResString("ITEM_CHILD_EXISTS"));
                    srcType = CopyUtility.getInstance().getItemType(srcChild.getItemType());
                    destType = CopyUtility.getInstance().getItemType(destChild.getItemType());
                    Object[] arguments = { srcType, srcItemName, destType, destChild.getItemName()};
                    String message = mf.format(arguments);
					ConflictResolver cr = new ConflictResolver(srcChild.getId(), srcType, destChild.getId(), destType, message, false);
					conflictingItems.add(cr);
				}
			}
		}

		return bNameConflictsExist;
	}

	public boolean doConflictsExist(IBizItem destItem, Hashtable conflicts)
			throws ICCException {
		// Returns true whenever the table holds any entry, including entries the caller put there
		// before.
		findPropertyConflicts(destItem, conflicts);
		if (conflicts.size() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Finds the property conflicts for the given destination subtree
	 * (represented as an MGM).
	 * 
	 * @param destMGM
	 *            The destination subtree
	 * @param properties
	 *            A list of properties from the source model
	 * @param lists
	 *            A list of lists from the source model
	 * @param rules
	 *            A list of rules from the source model
	 * @param conflicts
	 *            A hashtable which is populated with all property
	 *            conflict descriptors
	 * @exception ICCException
	 */
	public void findConflicts(IBizModelGroupsAndModels destMGM,
			ArrayList properties, ArrayList lists, ArrayList rules,
			Hashtable conflicts) throws ICCException {
		findPropertyConflicts(destMGM, properties, lists, conflicts);
	}

	private String m_fullIdPath = null;
	private ItemsBean m_itemBean;
	private ArrayList propvals;
	private ArrayList children;
	private ArrayList allChildsFromRoot;
	private ArrayList itemrules;
	private String m_path = null;
	private IBizModel m_model = null;
	private long startTime = 0L;
	private long endTime = 0L;
	/**
	 * Subassembly roots cached per subassembly id for this instance only.
	 */
	private HashMap m_subassemblyMap = new HashMap();
	private ICompilationPlugin customProperties;
	private ArrayList allItemRulesPerModel;
	private ArrayList itemsPerModel;
}
