package com.selnolia.reference.apps.attributeMgr.controller;

import com.selnolia.api.apps.appUtils.FormattingUtilities;
import com.selnolia.api.apps.attribute.AttributeHierarchyAPI;
import com.selnolia.api.apps.attribute.AttributeHierarchyAPIException;
import com.selnolia.api.apps.attribute.IAttribute;
import com.selnolia.api.apps.attribute.IAttributeParent;
import com.selnolia.api.apps.attribute.IAttributeParentFactory;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.AttribDefnBean;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows the attributes of one attribute group. It first applies an optional add, delete or save
 * from the OP parameter, then reloads the list, sorts it and forwards it to the JSP along with the
 * in-use and editable lookup maps.
 */
public class AttributeListController extends ForwardController {
	private static final Logger log = LogManager.getLogger(AttributeListController.class);

	private String sorttype = "pname";
	
	/**
	 * The ID of the group we will be working with.
	 */
	public static final String ATTRIB_IN_PARAM_CURRENT_AG = "AMSelectedAG";
	/**
	 * The attribute group object.
	 */
	public static final String ATTRIB_CURRENT_GROUP = "AttributeParent";
	/**
	 * The list of attributes assigned to the group.
	 */
	public static final String ATTRIB_CURRENT_ATTRIBUTES = "AttributeList";
	/**
	 * A convenience map that tells whether or not the attribute in question
	 * is currently in use or not.
	 */
	public static final String ATTRIB_INUSE_MAP = "InUseMap";
	/**
	 * A convenience map that tells whether or not the attribute in question
	 * can be edited. Editable means !isInUse() and !hasAllowedValues()
	 */
	public static final String ATTRIB_EDITABLE_MAP = "EditableMap";
	/**
	 * A parameter telling us what operation to perform. It may be empty.
	 */
	public static final String ATTRIB_IN_PARAM_OPERATION = "OP";
	/**
	 * The user wants to save the existing attributes.
	 */
	public static final String ATTRIB_OP_SAVE = "save";
	/**
	 * The user wants to delete attributes.
	 */
	public static final String ATTRIB_OP_DELETE = "delete";	
	/**
	 * The user wants to add a new attribute
	 */
	public static final String ATTRIB_OP_ADD = "add";
	/**
	 * The user wants to edit an existing attribute name and description
	 */
	public static final String ATTRIB_OP_EDIT = "edit";
	/**
	 * The name of a new attribute
	 */
	public static final String ATTRIB_NEW_ATTRIB_NAME = "newAttributeName";
	/**
	 * The type of a new attribute
	 */
	public static final String ATTRIB_NEW_ATTRIB_TYPE = "newAttributeType";
	/**
	 * The description of a new attribute
	 */
	public static final String ATTRIB_NEW_ATTRIB_DESCR = "newAttributeDescription";
	/**
	 * The key of the attribute to delete.
	 */
	public static final String ATTRIB_DELETE_ATTRIB = "deleteAttribId";
	/**
	 * This attribute is the ID of an attribute that has just been added by the user.
	 * If we can tell which attribute the user just added we can highlight the name
	 * of the attribute.
	 */
	public static final String OUT_PARAM_NEW_ATTRIB = "AMNewAttribute";
	
	@Override
	public void execute() throws ControllerException, ICCException, IOException {
		// Stays null when the group parameter is missing, empty or not a number, and is then
		// passed to getAttributeParent as null.
		java.lang.Long agID = null;
		String tmp = request.getParameter(ATTRIB_IN_PARAM_CURRENT_AG);
		try {
			if(tmp != null && tmp.length() > 0)
				agID = new java.lang.Long(tmp);
		}
		catch(NumberFormatException e) {
			log.error(e);
			// leave agID null
		}
		IAttributeParentFactory parentFactory = AttributeHierarchyAPI.getFactory(0);
		IAttributeParent currentGroup = parentFactory.getAttributeParent(agID);
		java.util.ArrayList currentAttribs = currentGroup.getAttributes();
	
		// Any other OP value, including edit, changes nothing, and the list is just shown again.
		String op = request.getParameter(ATTRIB_IN_PARAM_OPERATION);
		if(op != null) {
			if(op.equals(ATTRIB_OP_ADD)) {
				processAdd(currentGroup, currentAttribs);
			}
			else if (op.equals(ATTRIB_OP_DELETE)) {
				processDelete(currentAttribs);
			}
			else if (op.equals(ATTRIB_OP_SAVE)) {
				processSave(currentAttribs);
			}
		}	
		// ok, now we re-pull the values in to reflect changes made above
		currentAttribs = currentGroup.getAttributes();
		// now we build lookup tables.
		java.util.HashMap inuseMap = buildInUseMap(currentAttribs);
		java.util.HashMap editableMap = buildEditableMap(currentAttribs);
		//Sort list
				sorttype = request.getParameter("sorttype");
				
				// A missing or empty sorttype falls back to pname. The value is sent back as a
				// request attribute so the JSP can show the current order.
				if (sorttype == null || sorttype.length() == 0)
					sorttype = "pname";
				request.setAttribute("sorttype",(sorttype));		
				
					// A sorttype other than the four known values leaves the list in the order
					// getAttributes returned.
					if (sorttype != null && sorttype != "" && sorttype.equalsIgnoreCase("ptype") ){
						// Collections.sort is stable, so sorting by name first and then by type
						// keeps attributes of the same type in name order.
						java.util.Collections.sort (currentAttribs, new CompareItemsByName(this));
						java.util.Collections.sort (currentAttribs, new CompareItemsByType(this));
					}
					else if (sorttype != null && sorttype != "" && sorttype.equalsIgnoreCase("ptyperev") ){
						java.util.Collections.sort(currentAttribs, new CompareItemsByName(this));	// Sort by name
						java.util.Collections.sort(currentAttribs, new CompareItemsByTypeRev(this));	// Sort by type - reverse
					}
					else if (sorttype != null && sorttype != "" && sorttype.equalsIgnoreCase("pname") ){
						java.util.Collections.sort (currentAttribs, new CompareItemsByName(this));
					}
					else if (sorttype != null && sorttype != "" && sorttype.equalsIgnoreCase("pnamerev") ){
						java.util.Collections.sort(currentAttribs, new CompareItemsByNameRev(this));	// Sort by name - reverse

					}
		request.setAttribute(ATTRIB_CURRENT_GROUP, currentGroup);
		request.setAttribute(ATTRIB_CURRENT_ATTRIBUTES, currentAttribs);
		request.setAttribute(ATTRIB_INUSE_MAP, inuseMap);
		request.setAttribute(ATTRIB_EDITABLE_MAP, editableMap);
		callJSP();
	}
	/**
	 * Adds a new attribute under the given parent.
	 * @param parent The parent object of the new attribute.
	 * @param attribList The current list of attributes. We don't want to add duplicates.
	 */
	protected void processAdd(IAttributeParent parent, java.util.ArrayList attribList) {
		String name = request.getParameter(ATTRIB_NEW_ATTRIB_NAME);
		String type = request.getParameter(ATTRIB_NEW_ATTRIB_TYPE); 
		String descr = request.getParameter(ATTRIB_NEW_ATTRIB_DESCR);
		// The check is an exact, case-sensitive match on the name. On a duplicate nothing is
		// persisted, and the entered name, type and description are handed back so the form can be
		// filled again.
		if(doesAttributeExist(attribList, name)) {
			// don't add duplicated attribute names.
			request.setAttribute("Error","duplicateOnAdd");
			request.setAttribute("ErrorInfo",name);
			request.setAttribute("duplicateName",name);
			request.setAttribute("duplicateType",type);
			request.setAttribute("duplicateDescr",descr);
		}
		else {
			try {
				DataContext dc = new DataContext();
				// A missing or non-numeric type throws here, before any bean exists. The exception
				// is only logged, so no attribute is added and no Error attribute is set.
				Long ltype = new java.lang.Long(type);
	
				AttribDefnBean bean = (AttribDefnBean)OMWrapper.getObject(AttribDefnBean.class);
				bean.setName(name);
				bean.setAttributeType(ltype);
				bean.setDescription(descr);
				bean.setActiveFlag("Y");
				bean.setParentKey(parent.getAttributeParentId());
				bean.setParentType(parent.getAttributeParentType());
				bean.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
				java.lang.Long userKey = SelnoliaSession.getCurrentSession().getUser().getUserKey();
				bean.setUpdatedBy(userKey);
				bean.setCreatedBy(userKey);
				bean.setOwnedBy(userKey);
				bean.persist(dc);
				// The JSP uses this key to highlight the attribute that was just added.
				request.setAttribute(OUT_PARAM_NEW_ATTRIB, bean.getAttributeKey());
			}
			catch(com.selnolia.api.objmgr.ObjMgrException ex) {
				log.error(ex);
			}
			catch(com.selnolia.api.dataservices.DataServicesException ex) {
				log.error(ex);
			}
			catch(NumberFormatException ex) {
				log.error(ex);
			}
		}
	}
	
	/**
	 * A null list or null name counts as no match.
	 */
	protected boolean doesAttributeExist(java.util.ArrayList curList, String name) {
		if(curList != null && name != null) {
			for(int i=0; i<curList.size(); i++) {
				IAttribute att = (IAttribute)curList.get(i);
				if(name.equals(att.getDataBean().getName()))
					return true;
			}
		}
		return false;
	}
	/**
	 * Use this  method to make sure an atribute name is unique across the attributes.
	 */
	protected boolean doesAttributeExist(java.util.ArrayList curList, String name, Long id) {
		if(curList != null && name != null && id != null) {
			for(int i=0; i<curList.size(); i++) {
				IAttribute att = (IAttribute)curList.get(i);
				if(name.equals(att.getDataBean().getName()) &&  !id.equals(att.getDataBean().getAttributeKey()) )
					return true;	
			}
		}
		return false;
	}
	
	/**
	 * A missing id does nothing. A non-numeric id, or one not in this group's list, is logged or
	 * ignored, so only attributes of the current group can be deleted.
	 */
	protected void processDelete(java.util.ArrayList attribList) {
		String strId = request.getParameter(ATTRIB_DELETE_ATTRIB);
		if(strId != null) {
			try {
				Long deleteId = new Long(strId);
				IAttribute att = findAttribute(attribList, deleteId);
				if(att != null) {
					try {
						att.delete();
						// reset the OUT_PARAM_NEW_ATTRIB param
						request.setAttribute(OUT_PARAM_NEW_ATTRIB, "");
					}
					catch(AttributeHierarchyAPIException ex) {
						log.error(ex);
					}
				}
			}
			catch(NumberFormatException e) {
				log.error(e);
			}
		}
	}
	
	/**
	 * Returns the first attribute whose key equals id, or null when list or id is null or nothing
	 * matches.
	 */
	protected IAttribute findAttribute(java.util.ArrayList list, Long id) {
		if(list != null && id != null) {
			for(int i=0; i<list.size(); i++) {
				IAttribute att = (IAttribute)list.get(i);
				if(att.getDataBean().getAttributeKey().equals(id))
					return att;
			}
		}
		return null;
	}
	
	protected void processSave(java.util.ArrayList attribList) {
		String editSequence = request.getParameter("editSequence");		
		// editSequence holds the keys of the edited rows. Each row's fields come from parameters
		// suffixed with its key: key 42 reads type42, descr42 and attributeName42.
		java.util.ArrayList attrIds = FormattingUtilities.cvtToLongArrayList(editSequence);
		int size = attrIds.size();
		Long attrId = null;
		String attributeName = null;
		String attributeType = null;
		String attributeDescr = null;
		for(int i=0; i<size; i++) {
			attrId = (Long)attrIds.get(i);
			IAttribute attrib = findAttribute(attribList, attrId);
			if(attrib == null)
				continue;
			try {
				// the type may only change while the attribute is editable
				if(!attrib.hasAllowedValues() && !attrib.isInUse()) {
					attributeType = request.getParameter("type"+attrId.toString());
					attrib.getDataBean().setAttributeType(new Long(attributeType));
				}
			
				attributeDescr = request.getParameter("descr"+attrId.toString());
				attrib.getDataBean().setDescription(attributeDescr);
	
				attributeName = request.getParameter("attributeName"+attrId.toString());
				String oldName = attrib.getDataBean().getName();
				// An empty or unchanged name keeps the old name.
				if(attributeName != null && attributeName.length() > 0  && !attributeName.equals(oldName))	{
					if(!doesAttributeExist(attribList,attributeName,attrib.getDataBean().getAttributeKey())) // Only Check Duplicates Against Other Attrib Ids
						 attrib.getDataBean().setName(attributeName);
					else {
						// A rejected rename still persists the type and description changes made
						// above.
						request.setAttribute("Error","duplicateOnSave");
						request.setAttribute("ErrorInfo",attributeName);
					}	
				}
				attrib.persist();
			}
			catch(java.lang.NumberFormatException ex) {
				log.error(ex);
			}
			catch(com.selnolia.api.dataservices.DataServicesException ex) {
				log.error(ex);
				request.setAttribute("Error","persistOnSave");
				request.setAttribute("ErrorInfo",attrib.getDataBean().getName());
			}
			catch(AttributeHierarchyAPIException ex) {
					log.error(ex);
					request.setAttribute("Error","persistOnSave");
					request.setAttribute("ErrorInfo",attrib.getDataBean().getName());
			}
		}
		// let's just make sure nothing ever gets highlighted.
		request.setAttribute(OUT_PARAM_NEW_ATTRIB, "");
	}	
	/**
	 * Builds the following table <kbd>Map(Attribute ID => Boolean)</kbd>
	 * A map linking an attribute defition id to a boolean value that indicates
	 * whether that id is in use or not.
	 */
	private java.util.HashMap buildInUseMap(java.util.ArrayList attribs) {
		// A null list gives an empty map.
		java.util.HashMap map = new java.util.HashMap();
		if(attribs !=null) {
			for(int i=0; i<attribs.size(); i++) {
				IAttribute attrib = (IAttribute)attribs.get(i);
				map.put(attrib.getDataBean().getAttributeKey(), new java.lang.Boolean(attrib.isInUse()));
			}
		}
	
		return map;
	}
	
	/**
	 * Maps each attribute key to Boolean false when it has allowed values or is in use, and true
	 * otherwise. This is the same rule processSave uses for allowing a type change. A null list
	 * gives an empty map.
	 */
	private java.util.HashMap buildEditableMap(java.util.ArrayList attribs) {
		java.util.HashMap map = new java.util.HashMap();
		if(attribs !=null) {
			for(int i=0; i<attribs.size(); i++) {
				IAttribute attrib = (IAttribute)attribs.get(i);
				// if there are allowed values the attribute is not editable by definition
				// if it's in use it's not editable, by definition
				if(attrib.hasAllowedValues() || attrib.isInUse()) {
					map.put(attrib.getDataBean().getAttributeKey(), new java.lang.Boolean("false"));
				}
				else {
					// it's editable.
					map.put(attrib.getDataBean().getAttributeKey(), new java.lang.Boolean("true"));
				}
			}
		}
		return map;
	}
}
