/*
 * Wraps one property record held in a PropertyBean: it loads the record by key, stamps audit
 * fields before each persist, and erases the record only when no attached property values are left
 * after filtering. Attached values are loaded on first use and cached in propvals, which is shared
 * by the value getters and by okToDelete. toXML writes the property as a single element and uses
 * the compile context to find the parent's type, which sets the scope. clone copies the property
 * under a new parent and saves it; for type 2 it first copies a referenced list configuration when
 * that list is not already in scope.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModelGroupsAndModels;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.ICompileContext;
import com.selnolia.api.apps.visualModeler.IPresPropValue;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.util.VMConstants;
import com.selnolia.bean.simple.IAccProperty;
import com.selnolia.bean.simple.IRdProperty;
import com.selnolia.bean.simple.PropertyBean;
import com.selnolia.bean.simple.PropertyValueBean;
import com.selnolia.bean.simple.PropertyValueListBean;
import com.selnolia.dcm.authentication.User;
import com.selnolia.dcm.hosting.StorefrontContext;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BizProperty extends BizCmgtElement implements IBizProperty {
	private static final Logger log = LogManager.getLogger(BizProperty.class);
	/**
	 * Assigned by field initialisation before any constructor body runs, so load and the creating
	 * constructor can write into it straight away; remove and setPropertyBean swap it for another
	 * bean.
	 */
	private PropertyBean m_propertyBean = (PropertyBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyBean");
	/**
	 * Cache of IBizPropValue wrappers; null means not loaded yet. The same list object is returned
	 * to callers and is pruned in place by okToDelete, so later readers see the filtered contents.
	 */
	private ArrayList propvals = null;

	public BizProperty() throws ICCException {
		super();
	}

	public BizProperty(Long id) throws ICCException {
		// The result of load is ignored, so an id of zero or less leaves an unloaded bean with no
		// error.
		load(id);
	}

	//Constructor used for creating a new Property.
	public BizProperty(String name, Long type, Long parentId) throws ICCException {
		// Sets the fields that identify the property, then persists it at once, so building an
		// object this way saves a new record.
		m_propertyBean.setName(name);  
		m_propertyBean.setPropertyType(type);
		m_propertyBean.setParentKey(parentId);
		create();
	}

	public int load(Long id)  throws ICCException {
		// Returns 0 after setting the key and restoring the bean from storage, or -1 without
		// touching the bean when the id is not positive; an InvalidBizobjException from restore is
		// rethrown as an ICCException.
		if(id > 0) {
			m_propertyBean.setPropertyKey(id);
			try {
				DataContext dc = new DataContext();
				m_propertyBean.restore(dc, null);
			} catch (InvalidBizobjException e) {
				throw new ICCException(e);
			}
			return 0;
		} else {
			return -1;
		}
	}

	public int update() throws ICCException {
		// Does the same steps as create; the only difference between a new and an existing record
		// comes from the null-key check in updateRequiredFields.
		DataContext dc = new DataContext();
		updateRequiredFields();
		m_propertyBean.persist(dc);
		return 0;
	}

	public int create() throws ICCException {
		DataContext dc = new DataContext();
		updateRequiredFields();
		m_propertyBean.persist(dc);
		return 0;
	}
	/**
	 * Runs before every persist. Creator, owner and create date are set only while the property
	 * has no key yet; the update fields always take the current user and time.
	 */
	public void updateRequiredFields() throws ICCException {
		User curUser = User.getCurrentUser(); 
		GregorianCalendar calendar = new GregorianCalendar();
		Timestamp currTime = new Timestamp(calendar.getTimeInMillis());
			
		m_propertyBean.setAccessKey(new Long(1L));
		if(m_propertyBean.getPropertyKey() == null) {
			m_propertyBean.setCreatedBy(curUser.getUserKey());
			m_propertyBean.setCreateDate(currTime);
			m_propertyBean.setOwnedBy(curUser.getUserKey());
		}
		m_propertyBean.setUpdatedBy(curUser.getUserKey());
		m_propertyBean.setUpdateDate(currTime);
		m_propertyBean.setStorefrontKey(StorefrontContext.getStorefrontContext().getCurrentStorefrontKey());
	}

	public int remove() throws ICCException {
		// Deletes only when okToDelete finds no current values attached; returns 0 on delete and
		// -1 when it refuses, and in that case nothing is written.
		if(okToDelete()) {
			DataContext dc = new DataContext();
			// The erase mark takes effect only through the persist call that follows.
			m_propertyBean.erase();
			m_propertyBean.persist(dc);
			// now reset the property object
			m_propertyBean = (PropertyBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyBean");
			return 0;
		} else {
			return -1;
		}
	}

	private boolean getIsGlobal(ICompileContext cc) {
		// Defaults to local: any exception while looking up the parent, such as a failed lookup,
		// is printed and leaves the result false.
		boolean ret = false;
		getName();
		Long pkey = getParentKey();
		try {
			IBizModelGroupsAndModels model = cc.getParent(pkey);
			long type = model.getType();
			// the property is global when its parent is of type 0
			if(type != 0L) {
				ret = false;
			} else {
				ret = true;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/*
		Writes a property element with the attributes id, name, type,
		scope (local | global) and defaultvalue.
	*/
	public void toXML(StringBuffer outBuffer, int aIndent) throws ICCException {
		ICompileContext cc = (ICompileContext)OMWrapper.getObject(ICompileContext.class);
		toXML(outBuffer, aIndent, cc);
	}

	public void toXML(StringBuffer outBuffer, int aIndent, ICompileContext cc) throws ICCException {
		// Produces output like <property id="7" name="Color" type="..." scope='local'
		// defaultvalue="red"/>, where type is the PROPERTY_TYPE_TEXT entry at the index of the
		// property type.
		outBuffer.append("\n").append(getIndentation(aIndent));
		outBuffer.append("<property id=\"").append(getId()).append("\" ");
		outBuffer.append("name=\"").append(escapeXML(getName(), true)).append("\" ");
		// The property type is used directly as an array index, so a type outside the
		// PROPERTY_TYPE_TEXT range throws instead of writing the element.
		outBuffer.append("type=\"").append(escapeXML(VMConstants.PROPERTY_TYPE_TEXT[getPropertyType().intValue()], true)).append("\" ");
		if(getIsGlobal(cc)) {
			outBuffer.append("scope='global' ");
		} else {
			outBuffer.append("scope='local' ");
		}
		// Close the xml element.
		outBuffer.append("defaultvalue=\"").append(escapeXML(getPropertyBean().getDefaultValue(), true)).append("\"/>");
	}

	public Long getId() {
		return m_propertyBean.getPropertyKey();
	}

	public int getElementType() {
		return 5;
	}

	public IRdProperty getPropertyBean() {
		return m_propertyBean;
	}

	public String getLocaleName() {
		return m_propertyBean.getLocale();
	}

	public Long getParentKey() {
		return m_propertyBean.getParentKey();
	}

	public Boolean getLocalizable() {
		return m_propertyBean.getLocalizable();
	}

	public String getName() {
		return m_propertyBean.getName();
	}

	public Long getType() {
		return m_propertyBean.getPropertyType();
	}

	public Long getParentId() {
		return m_propertyBean.getParentKey();
	}

	public Long getPropertyType() {
		return m_propertyBean.getPropertyType();
	}

	public String getValue() {
		// Needs localizable to be set, because the Boolean is unboxed to choose between the
		// localized and the plain default value.
		if(m_propertyBean.getLocalizable()) {
			return getLocalizedDefaultValue();
		} else {
			return getDefaultValue();
		}
	}

	public String getDefaultValue() {
		return m_propertyBean.getDefaultValue();
	}

	public String getPropertyTypeAsString() {
		String typeStr = new String(VMConstants.PROPERTY_TYPE_TEXT[(int)getPropertyType().longValue()]);
		return typeStr;
	}

	public String getRelativePath() throws ICCException {
		// Builds a dotted path from the parent's path: an empty parent path gives just the name,
		// and a parent path "Cars" with the name "Color" gives "Cars.Color".
		IBizModelGroupsAndModels models = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class, getParentId());
		String path = models.getRelativePath();
		if(path.length() == 0) {
			return getName();
		} else {
			path = path + "." + getName();
		}
		return path;
	}

	public ArrayList getPropValues() throws ICCException {
		// Returns the cached list without querying again, so values added in storage after the
		// first call are not seen by this object.
		if(propvals != null) {
			return propvals; 
		}
		PropertyValueListBean propValsList = (PropertyValueListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyValueListBean");
		DataContext dc = new DataContext();
		dc.setMaxResults(-1);
		// Fetches every property value row whose PropertyKey matches this property's key, and
		// wraps each row in a new IBizPropValue in query order.
		propValsList.restore(dc, QueryHelper.newWhereClause("PropertyKey", DsQueryOperators.EQUALS, m_propertyBean.getPropertyKey()));
		ListIterator li = propValsList.getIterator();
		propvals = new ArrayList();
		while(li.hasNext()) {
			PropertyValueBean pv = (PropertyValueBean)li.next();
			IBizPropValue propVal = (IBizPropValue)OMWrapper.getObject(IBizPropValue.class);
			propVal.setPropertyValueBean(pv);
			propvals.add(propVal);
		}
		return propvals;
	}

	public IPresPropValue getPropValues(int index) throws ICCException {
		// Loads the list on first access; an index outside the list throws
		// IndexOutOfBoundsException.
		if(propvals == null) {
			getPropValues();
		}
		return (IBizPropValue)propvals.get(index);
	}

	public int getPropValuesSize() {
		// Does not trigger loading, so it returns 0 both for an empty list and for a list that was
		// never loaded.
		if(propvals != null) {
			return propvals.size();
		} else { 
			return 0;
		}
	}

	public boolean okToDelete() throws ICCException {
		// Loads if needed, then filters the shared cache in place, so after this call propvals
		// holds only the values tied to their model's latest version.
		if(propvals == null) {
			getPropValues();
		}
		filterPropValues(propvals);
		return propvals.isEmpty();
	}

	public void filterPropValues(ArrayList propVals) {
		int startingSize = propVals.size();
		int endingSize = 0;

		if(log.isDebugEnabled())
			log.debug("Begin filtering attached rules size=" + startingSize);

		// Walks from the end so each removal only shifts entries already checked; with 3 entries
		// it visits 2, 1, 0 and removing index 2 leaves 0 and 1 where they were.
		for(int i=startingSize-1; i>=0; i--) {
			try {
				BizPropValue pv = (BizPropValue)propVals.get(i);
				BizItem anItem = (BizItem)OMWrapper.getObject(IBizItem.class, pv.getItemKey());
				Long curVersionId = pv.getVersionKey();
				BizModel aModel = (BizModel)anItem.getModel();
				// Keeps a value only when its version key equals the latest version id of the
				// model of the item it belongs to.
				if((aModel.getLatestVersionId()).longValue() != curVersionId.longValue()) {
					propVals.remove(i);
				}
			} catch(Exception e) {
				// Any failure, such as a cast error or a missing item or model, drops the entry,
				// so such values do not block deletion.
				propVals.remove(i);
			}
		}
		endingSize = propVals.size();

		if(log.isDebugEnabled())
			log.debug("End filtering attached rules size=" + endingSize);
	}

	public String getLocalizedDefaultValue() {
		return m_propertyBean.getLocalizedDefaultValue();
	}

	public boolean doesPropertyExist(ArrayList properties) throws ICCException {
		String propertyName = getName();
		Long propertyType = getType();
		int len = properties.size(); 
		// Verify if there's a property with same name and of same type already applied to the model.
		IBizProperty p = null;
		for (int i = 0; i < len; i++) {		
			p = (IBizProperty)properties.get(i);
			// Match needs the same name, compared case-sensitively with equals, and the same type;
			// the scan stops at the first match.
			if (p.getName().equals(propertyName) && p.getType().equals(propertyType)) return true;
		}
		return false;
	}
	
	public boolean doesConflictingPropertyExist(ArrayList properties) throws ICCException {
		String propertyName = getName();
		Long propertyType = getType();
		int len = properties.size(); 
		// Verify if there's a conflicting property with same name but of different type already applied to the model.
		IBizProperty p = null;
		for (int i = 0; i < len; i++) {
			p = (IBizProperty)properties.get(i);
			// Same name but a different type counts as a conflict; an entry with the same name and
			// the same type does not.
			if (p.getName().equals(propertyName) && !p.getType().equals(propertyType)) return true;
		}
		return false;
	}
	
	public int delete() throws ICCException {
		// Passes on remove's result: 0 when deleted, -1 when values still attach.
		int retval = 0;
		retval = remove();
		return retval;
	}

	//--------------------Set methods--------
	public void setId(Long id) throws ICCException{
		m_propertyBean.setPropertyKey(id);
	}

	public void setPropertyBean(IAccProperty bean) {
		// Any implementation other than PropertyBean fails here with a ClassCastException.
		m_propertyBean = (PropertyBean)bean;
	}

	public void setLocaleName(String lang) throws ICCException{
		m_propertyBean.setLocale(lang);
	}

	public void setParentKey(Long parentKey) throws ICCException{
		m_propertyBean.setParentKey(parentKey);
	}

	public void setLocalizable(Boolean localizable) throws ICCException{
		m_propertyBean.setLocalizable(localizable);
	}

	public void setName(String name) throws ICCException{
		m_propertyBean.setName(name);
	}

	public void setType(Long type) throws ICCException{
		m_propertyBean.setPropertyType(type);
	}

	public void setParentId(Long parentId) throws ICCException{
		m_propertyBean.setParentKey(parentId);
	}

	public void setPropertyType(Long type) throws ICCException{
		m_propertyBean.setPropertyType(type);
	}

	public void setDefaultValue(String value) throws ICCException{
		m_propertyBean.setDefaultValue(value);
	}

	public void setLocalizedDefaultValue(String LocalizedDefaultValue) throws ICCException{
		m_propertyBean.setLocalizedDefaultValue(LocalizedDefaultValue);
	}
	
	public IBizProperty clone(Long parentId, ArrayList listsInScope) throws ICCException {
		Boolean localizable = getLocalizable();
		Long propType = getType();

		// For type 2 the default value holds a list name, which is why the list configuration may
		// need copying before the property itself.
		if (propType.intValue() == 2) {
			String listValue = getDefaultValue();
			if (listValue != null && !isListNameInScope(listValue, listsInScope)) {
				// Enum's value is a reference to a list configuration.
				IBizConfigList cl = (IBizConfigList)OMWrapper.getObject(IBizConfigList.class);
				cl.setName(listValue);
				try {
					// Looks the list up by name under the original parent and copies it to the new
					// parent; if the lookup or copy throws, the error is only logged and the
					// property clone still goes ahead.
					IBizConfigList srcList = (IBizConfigList)cl.getListWithMatchingName(getParentId());
					srcList.clone(parentId);
				} catch (ICCException ex) {
					log.error("Could not find list definition for list - " + cl.getName());
				}
			}
		}

		IBizProperty clone = (IBizProperty)OMWrapper.getObject(IBizProperty.class);
		clone.setName(getName());
		clone.setType(propType);		
		clone.setLocalizable(localizable);
		clone.setParentId(parentId);
		// Copies only the default that matches the localizable flag; the flag is unboxed here, so
		// it must not be null.
		if (localizable) 
			clone.setLocalizedDefaultValue(getLocalizedDefaultValue());
		else clone.setDefaultValue(getDefaultValue());
		// The copy is persisted right away, with new audit fields, because its key is still unset.
		clone.create();
		return clone;
	}

	private boolean isListNameInScope(String listValue, ArrayList listsInScope) {
		// A list counts as in scope only when a list in the given collection has exactly the same
		// name; an empty collection always gives false.
		int len = listsInScope.size(); 
		IBizConfigList cl = null;
		
		for (int i = 0; i < len; i++) {
			cl = (IBizConfigList) listsInScope.get(i);
			if (cl.getName().equals(listValue)) return true;
		}
		return false;
	}
	
}
