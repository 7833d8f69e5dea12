/*
 * Turns AssignedAttributeUpdate elements of an import document into product attribute assignment
 * beans and writes them to storage for one product. parseAttAssignSelnoliaElement builds a pair of
 * maps keyed by attribute definition id, with beans in index 0 and their source elements in index
 * 1. handleAttAssignRelationUpdate then picks insert, full-update or incremental-update logic from
 * the element's Action and AttAssign attributes. Each write path calls updateLocalizedFields,
 * which finds the source element through index 1, so both maps must share keys. Definition lookups
 * by category path are cached per handler instance in categoryMap.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.appservices.productService.helper.PmMvcHelper;
import com.selnolia.api.appservices.productService.util.NameResolutionServiceManager;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.objmgr.ObjMgrException;
import com.selnolia.bean.simple.IDataProdAttDefnList;
import com.selnolia.bean.simple.IDataPropertyList;
import com.selnolia.bean.simple.IRdProdAttDefn;
import com.selnolia.bean.simple.IRdProperty;
import com.selnolia.bean.simple.ProdAttAssignBean;
import com.selnolia.bean.simple.ProdAttDefnListBean;
import com.selnolia.bean.simple.PropertyListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>ImportHandlerAttributeAssignImpl</code> handles attribute assignment.
 */
public class ImportHandlerAttributeAssignImpl extends ImportHandlerAdapter {
	private static final Logger log = LogManager.getLogger(ImportHandlerAttributeAssignImpl.class);

//--------------------------------------------------------------------------------------
//	public methods 
//--------------------------------------------------------------------------------------
	public void deleteAttAssigns(HashMap[] aAttAssignTypes, HashMap aOldAttAssigns) throws Exception {
		ProdAttAssignBean rb;

		// Deletes the stored assignment for every key of the parsed bean map. A key with no stored
		// assignment throws, and any assignments deleted before it stay deleted.
		for (Iterator i = aAttAssignTypes[0].keySet().iterator(); i.hasNext();) {
			Long attrAssignAttrId = (Long) i.next();

			rb = (ProdAttAssignBean) aOldAttAssigns.get(attrAssignAttrId);
			if (rb == null) {
				throw new Exception("AttAssign " + attrAssignAttrId + " does not exist!");
			} 
			rb.delete();
		}
	}

	public void insertAttAssign(String prodKey, HashMap[] aAttAssigns) throws Exception {
		ProdAttAssignBean rb;

		// Every parsed bean is stored as new after being tied to prodKey, without checking for an
		// existing assignment.
		for (Iterator i = aAttAssigns[0].values().iterator(); i.hasNext();) {
			rb = (ProdAttAssignBean) i.next();
			rb.setAttAssignProdId(prodKey);

			rb.persist(new DataContext());
			// Runs after persist, so the localized fields are written for a stored row; the source
			// element is found by the bean's attribute id.
			updateLocalizedFields(aAttAssigns, rb);
		}
	}

	public void fullUpdateAttAssign(String prodKey, HashMap newAttAssignTypes[], HashMap aOldAttAssigns) throws Exception {
		ProdAttAssignBean newRb, oldRb, rb;

		// Matches parsed beans to stored ones by attribute id: unmatched ones are persisted, while
		// matched ones are written over the stored row and dropped from aOldAttAssigns. Example:
		// stored ids {1,2} and parsed {2,3} give 3 inserted, 2 updated, and 1 left in the map.
		for (Iterator i = newAttAssignTypes[0].values().iterator(); i.hasNext();) {
			newRb = (ProdAttAssignBean) i.next();

			oldRb = (ProdAttAssignBean) aOldAttAssigns.get(newRb.getAttAssignAttId());
			newRb.setAttAssignProdId(prodKey);
			if (oldRb == null) { 
				newRb.persist(new DataContext());
			} else {
				newRb.updateWoRestore();
				aOldAttAssigns.remove(newRb.getAttAssignAttId());
			}
			updateLocalizedFields(newAttAssignTypes, newRb);
		}

		// Whatever is still in aOldAttAssigns had no match in the import and is deleted; the
		// caller's map loses its matched entries through this method.
		for (Iterator i = aOldAttAssigns.values().iterator(); i.hasNext();) {
			rb = (ProdAttAssignBean) i.next();
			rb.delete();
		}
	}

	public void incUpdateAttAssign(String prodKey, HashMap newAttAssignTypes[], HashMap aOldAttAssigns, boolean bDeleteOld) throws Exception {
		ProdAttAssignBean newRb, oldRb, rb;

		// Unlike the full update, a matched stored bean is kept and only the fields the parsed
		// bean set (non-null) are copied onto it, so omitted fields keep their stored values.
		for (Iterator i = newAttAssignTypes[0].values().iterator(); i.hasNext();) {
			newRb = (ProdAttAssignBean) i.next();

			oldRb = (ProdAttAssignBean) aOldAttAssigns.get(newRb.getAttAssignAttId());
			newRb.setAttAssignProdId(prodKey);
			if (oldRb == null) { 
				newRb.persist(new DataContext());
				updateLocalizedFields(newAttAssignTypes, newRb);
			} else {
				if (newRb.getAttAssignValue() != null) oldRb.setAttAssignValue(newRb.getAttAssignValue());
				if (newRb.getAttAssignLocalValue() != null) oldRb.setAttAssignLocalValue(newRb.getAttAssignLocalValue());
				if (newRb.getAttAssignAttId() != null) oldRb.setAttAssignAttId(newRb.getAttAssignAttId());
				if (newRb.getAttAssignProdId() != null) oldRb.setAttAssignProdId(newRb.getAttAssignProdId());
				if (newRb.getAttAssignPropId() != null) oldRb.setAttAssignPropId(newRb.getAttAssignPropId());

				oldRb.updateWoRestore();
				// Localized fields come from the element keyed by the same attribute id and are
				// applied to the stored bean.
				updateLocalizedFields(newAttAssignTypes, oldRb);

				// Only when deleting do matched entries leave aOldAttAssigns; otherwise the map is
				// left as passed in and nothing is deleted.
				if (bDeleteOld)
					aOldAttAssigns.remove(newRb.getAttAssignAttId());
			}
		}

		if (bDeleteOld) {
			for (Iterator i = aOldAttAssigns.values().iterator(); i.hasNext();) {
				rb = (ProdAttAssignBean) i.next();
				rb.delete();
			}
		}
	}

	public void fullUpdateOrInsertAttAssign(String prodKey, HashMap[] newAttAssignTypes, HashMap aOldAttAssigns) throws Exception {
		fullUpdateAttAssign(prodKey, newAttAssignTypes, aOldAttAssigns);
	}

	public void incUpdateOrInsertAttAssign(String prodKey, HashMap[] newAttAssignTypes, HashMap aOldAttAssigns) throws Exception {
		incUpdateAttAssign(prodKey, newAttAssignTypes, aOldAttAssigns, false);
	}


	public HashMap[] parseAttAssignSelnoliaElement(Element aSelnoliaElement) throws Exception {
		User user = User.getCurrentUser();
		Long aclkey = PmMvcHelper.getDefaultACLKeyForUserRole(user);
		Long sfKey = StorefrontContext.getStorefrontContext().getCurrentStorefrontKey();

		// Each AssignedAttributeUpdate element anywhere below aSelnoliaElement yields one bean.
		// The bean is stamped with the current user as owner, creator and updater, the user's
		// default ACL key, and the current storefront.
		NodeList nodes = aSelnoliaElement.getElementsByTagName("AssignedAttributeUpdate");
		HashMap beans = new HashMap(nodes.getLength());
		HashMap element = new HashMap(nodes.getLength());
		HashMap[] result = new HashMap[2];
		result[0] = beans;
		result[1] = element;

		for (int jj = 0; jj < nodes.getLength(); jj++) {
			Node assignedAttr = nodes.item(jj);
			Element elem = (Element) assignedAttr;

			ProdAttAssignBean attassignBean = (ProdAttAssignBean) OMWrapper.getObject(ProdAttAssignBean.class);
			attassignBean.setOwnedBy(user.getUserKey());
			attassignBean.setAccessKey(aclkey);
			attassignBean.setUpdatedBy(user.getUserKey());
			attassignBean.setUpdateDate(new Timestamp(System.currentTimeMillis()));
			attassignBean.setCreatedBy(user.getUserKey());
			attassignBean.setCreateDate(new Timestamp(System.currentTimeMillis()));
			attassignBean.setStorefrontKey(sfKey);


			NodeList nodeList = assignedAttr.getChildNodes();
			// Localizable descendants of this element decide whether Value goes to the local value
			// field or the plain value field.
			NodeList node=elem.getElementsByTagName("Localizable");
			boolean isLocalizable=checkIsLocalizable(node);
			String attribPath = null;		
			String attribName = null; 
			String attribValue = null;
			String attribLocalizable = null;
			// Child elements are read in document order. After each one, the definition is looked
			// up again once both Name and AttribPath have been seen, so a Value or Localizable
			// element that comes later still reaches the bean.
			for (int ii = 0; ii < nodeList.getLength(); ii++) {
				Node attributeName = nodeList.item(ii);
				if (attributeName instanceof Element) {
					if (attributeName.getNodeName().equals("Name"))
					{
						attribName = super.getTextValue(attributeName);
					}
					else
						if (attributeName.getNodeName().equals("AttribPath"))
							attribPath = super.getTextValue(attributeName);
					else if (attributeName.getNodeName().equals("Value"))
						attribValue = super.getTextValue(attributeName);
					else if (attributeName.getNodeName().equals("Localizable"))
						attribLocalizable = super.getTextValue(attributeName);
						IRdProdAttDefn defn = null;
						if (attribName != null && attribPath != null)
							defn = getAttributeDefinition(attribName, attribPath);
							if(defn != null){
							attassignBean.setAttAssignAttId(defn.getAttDefnId());
							attassignBean.setAttAssignPropId(defn.getAttDefnPropKey());
							// A missing Localizable text, or any text other than true, gives false
							// here.
							attassignBean.setLocalizable(new Boolean(attribLocalizable));
								if(attribValue!=null){
									if(isLocalizable)
										attassignBean.setAttAssignLocalValue(attribValue);
									else
										attassignBean.setAttAssignValue(attribValue);
							}
						}
				}
			}

			// If the element holds an AttAssignValue for the server default language, that value
			// overwrites the local value.
			String defLocale = super.getImportContext().getServerDefaultLanguage();
			parseForLocale((Element) nodes.item(jj), attassignBean, defLocale);

			// Both maps use the attribute definition id as key, so two updates for the same
			// attribute leave only the later one in each map.
			beans.put(attassignBean.getAttAssignAttId(), attassignBean);
			element.put(attassignBean.getAttAssignAttId(), nodes.item(jj));
		}

		return result;
	}

	private IRdProdAttDefn getAttributeDefinition(String name, String path)
	{
		// Resolves an attribute by property name within the category named by path. On a cache
		// miss it loads the category's attribute definitions, then all their properties in one
		// query, maps property key to property name, and finally maps name to definition.
		IRdProdAttDefn result = null;
		
		// check if we have it in our cache 
		HashMap attribDefs = (HashMap)categoryMap.get(path);
		if (attribDefs == null)
		{
			// figure out the categoryId from the path
			NameResolutionServiceManager nsmanager = NameResolutionServiceManager.getInstance();
			Long categoryKey = (Long)nsmanager.getKeyFromName("CategoryName", path);
			
			// we need to search db
			IDataProdAttDefnList attDefns = null;
			try
			{
				attDefns = (IDataProdAttDefnList)OMWrapper.getObject(ProdAttDefnListBean.class);			
				DataContext dc = new DataContext();
				IDsQuery query = QueryHelper.newWhereClause("AttDefnCatId", DsQueryOperators.EQUALS, categoryKey);
				// If restore fails here, attDefns is reset to null, so nothing is mapped or
				// cached below.
				attDefns.restore(dc, query);
			}
			catch(ObjMgrException ex)
			{
				log.error(ex.getMessage(), ex);
			}
			catch(DataServicesException ex)
			{
				log.error(ex.getMessage(), ex);
				attDefns = null;
			}
			
			// If no definitions came back, attribDefs stays null, the lookup returns null and
			// nothing is cached, so the next call for this path queries again. The map is cached
			// only when the property query also produced a list.
			if (attDefns != null)
			{
				// create the property key filter
				ArrayList propIds = new ArrayList();
				Iterator j = attDefns.getIterator();
				while(j.hasNext())
				{
					IRdProdAttDefn defn = (IRdProdAttDefn)j.next();
					propIds.add(defn.getAttDefnPropKey());
				}
				
				// query all those properties in one shot
				IDataPropertyList propList = null;
				try
				{		
					propList = (IDataPropertyList)OMWrapper.getObject(PropertyListBean.class);			
					DataContext dc = new DataContext();
					// propIds is passed as the value of an EQUALS clause, fetching every property
					// the definitions refer to in a single restore.
					IDsQuery query = QueryHelper.newWhereClause("PropertyKey", DsQueryOperators.EQUALS, propIds);
					propList.restore(dc, query);
				}
				catch(ObjMgrException ex)
				{
					log.error(ex.getMessage(), ex);
				}
				catch(DataServicesException ex)
				{
					log.error(ex.getMessage(), ex);
					propList = null;
				}
			
				HashMap propIdToNameMap = new HashMap();			
				if (propList != null)
				{
					// now create the map
					Iterator iter = propList.getIterator();
					while(iter.hasNext())
					{
						IRdProperty prop = (IRdProperty)iter.next();
						propIdToNameMap.put(prop.getPropertyKey(), prop.getName());
					}				
				}
				
				// now just create a map from attribute name to attribute definition
				attribDefs = new HashMap();
				Iterator attIter = attDefns.getIterator();
				while(attIter.hasNext())
				{
					IRdProdAttDefn attrib = (IRdProdAttDefn)attIter.next();
					String attribName = (String)propIdToNameMap.get(attrib.getAttDefnPropKey());
					// A definition whose property key has no loaded name is stored under a null
					// key, and a later definition with the same name replaces an earlier one.
					attribDefs.put(attribName, attrib);
				}
				
				// add the attributes defined for this category to the map of category to attribute definition
				if (propList != null)
					categoryMap.put(path, attribDefs);
			}
		}
		
		if (attribDefs != null)
		{
			// now we have the property definition for this attribute
			result = (IRdProdAttDefn)attribDefs.get(name);
		}
		
		return result;
	}
//this is to check whether the attribute is localizable or not
	private boolean checkIsLocalizable (NodeList node)
	{
		// The last Localizable node's text decides. Only text that Boolean reads as true, ignoring
		// case, gives true, and an empty node list gives false.
		Boolean islocalizable=null;
		for (int ii = 0; ii < node.getLength(); ii++) {
				Node attributeName = node.item(ii);
				islocalizable=new Boolean(super.getTextValue(attributeName));
			}
		return Boolean.TRUE.equals(islocalizable);
	}
//--------------------------------------------------------------------------------------
//	public methods 
//--------------------------------------------------------------------------------------
	public void handleAttAssignRelationUpdate(String prodKey, Element aElement, HashMap aOldAttAssigns) throws Exception {
		// A subAction of IncUpdateAndDelete overrides Action; otherwise Action picks the write
		// path. An unrecognised Action writes nothing, though the element is still parsed.
		String action = aElement.getAttribute("Action");
		String subAction = aElement.getAttribute("AttAssign");
		HashMap[] newAttrAssignments = parseAttAssignSelnoliaElement(aElement);

		if ((subAction != null) && (subAction.equals("IncUpdateAndDelete"))) {		// remove the attrassign which are not in the set of new attrassign
			incUpdateAttAssign(prodKey, newAttrAssignments, aOldAttAssigns, true);
		} else if (action.equals("Insert")) {
			insertAttAssign(prodKey, newAttrAssignments);
		} else if (action.equals("FullUpdate")) {
			fullUpdateAttAssign(prodKey, newAttrAssignments, aOldAttAssigns);
		} else if (action.equals("IncUpdate")) {
			incUpdateAttAssign(prodKey, newAttrAssignments, aOldAttAssigns, false);
		} else if (action.equals("FullUpdateOrInsert")) {
			fullUpdateOrInsertAttAssign(prodKey, newAttrAssignments, aOldAttAssigns);
		} else if (action.equals("IncUpdateOrInsert")) {
			incUpdateOrInsertAttAssign(prodKey, newAttrAssignments, aOldAttAssigns);
		}
	}

	public void updateForLocale	(Element aElement, Object	aObj, String	aLocale) throws Exception {
		ProdAttAssignBean	oldBean=(ProdAttAssignBean) aObj;
		// Loads the stored assignment in aLocale for the same attribute and product as aObj, then
		// writes it back only if the element carries an AttAssignValue for that locale.
		ProdAttAssignBean	bean=(ProdAttAssignBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.ProdAttAssignBean");
		bean.setLocale(aLocale);
		bean.restore(new DataContext(), QueryHelper.addWhereClause(QueryHelper.newWhereClause("AttAssignAttId", DsQueryOperators.EQUALS, 
			oldBean.getAttAssignAttId()), DsQueryOperators.AND, "AttAssignProdId", DsQueryOperators.EQUALS, oldBean.getAttAssignProdId()));

		if (parseForLocale(aElement, bean, aLocale)) {
			bean.updateWoRestore();
		}
	}

	public boolean parseForLocale(Element aElement, ProdAttAssignBean aBean, String aLocale) throws ICCException {
		// Returns whether a locale value was found, so callers can skip the update when it was
		// not.
		String value = getLocaleValue(aElement, "AttAssignValue", aLocale);
		if (value != null)
			aBean.setAttAssignLocalValue(value);
		return (value != null);
	}

	public void updateLocalizedFields(HashMap[] aAttAssigns, ProdAttAssignBean aBean) throws Exception {
		// The bean's attribute id must match a key of aAttAssigns[1], which holds the source
		// elements from parsing.
		Long aId = aBean.getAttAssignAttId(); 
		Element element = (Element) aAttAssigns[1].get(aId);

		super.updateLocalizedFields(element, aBean);
	}
//--------------------------------------------------------------------------------------
	private HashMap categoryMap = new HashMap();
}
