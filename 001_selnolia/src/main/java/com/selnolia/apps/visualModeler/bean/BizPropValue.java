/*
 * Wraps one property-value record, held in a PropertyValueBean obtained from OMWrapper, as a
 * modeler property value. Constructors either load a record by key or fill in keys and a value and
 * store it at once. load, create, update and remove each open a new DataContext and call restore
 * or persist on the wrapped bean. A localizable value lives in the bean's localized default field
 * and any other value in its plain value field; getVal, toXML and clone all make that same choice.
 * clone copies the value onto another item, creating a missing property or list definition in the
 * target scope and recording each creation or type mismatch in the caller's conflicts table.
 */
package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModel;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.apps.visualModeler.IPresPropValue;
import com.selnolia.api.apps.visualModeler.IPresProperty;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.apps.visualModeler.util.ConflictResolver;
import com.selnolia.bean.simple.IAccPropertyValue;
import com.selnolia.bean.simple.IRdPropertyValue;
import com.selnolia.bean.simple.PropertyValueBean;
import com.selnolia.bean.simple.PropertyValueListBean;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public  class BizPropValue 
    extends BizCmgtElement
    implements IBizPropValue {

   private static final Logger log = LogManager.getLogger(BizPropValue.class);

    /**
     * Each instance owns its own bean, and every getter and setter below delegates to it. remove
     * and setPropertyValueBean replace it, so a caller's reference from getPropertyValueBean can
     * end up pointing at a different bean.
     */
    private PropertyValueBean m_propvalBean = (PropertyValueBean) OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyValueBean");

    /**
     * Leaves the bean empty; the caller sets keys and a value through the setters and then calls
     * create.
     */
    public BizPropValue() 
        throws ICCException
    {
    }

    public BizPropValue(Long id) 
        throws ICCException
    {
        // The return code of load is ignored here, so an id of zero or less leaves an empty bean
        // and no error; a null id throws NullPointerException when it is unboxed for the
        // comparison.
        load(id);
    }


    public BizPropValue(Long propertyId, 
                        Long versionId,
                        Long itemId,
                        String value,
                        Boolean localizable)
        throws ICCException
    {
       m_propvalBean.setPropertyKey(propertyId);
       m_propvalBean.setVersionKey(versionId);
       m_propvalBean.setItemKey(itemId);
       m_propvalBean.setLocalizable(localizable);
       // localizable is unboxed, so null throws before anything is stored. The text goes into
       // exactly one field: with localizable true and value "Red", "Red" becomes the localized
       // default and the plain value is left unset.
       if(localizable) 
            m_propvalBean.setLocalizedDefaultValue(value);
       else 
            m_propvalBean.setValue(value);
       // The record is persisted during construction, so the new object already refers to a stored
       // row.
       create();
    }
  
    public int load(Long id) 
    throws com.selnolia.api.exception.ICCException {

        // Returns 0 after restoring and -1 without touching the bean when the id is not positive;
        // InvalidBizobjException is rethrown wrapped in ICCException.
        if (id >0) {
            m_propvalBean.setPropertyValueKey(id);
            try {
                DataContext dc = new DataContext();
                // Restores with no query, so the key set just above is what selects the record.
                m_propvalBean.restore(dc,null);
            } catch(InvalidBizobjException e) {
                throw new ICCException(e);
            }
            return 0;
        } else {
            return -1;
        }
    } 
    
   public int update() throws com.selnolia.api.exception.ICCException {
       DataContext dc = new DataContext();
       // update and create make the same persist call and always return 0; whether a row is
       // inserted or changed is left to the bean.
       m_propvalBean.persist(dc);
       return 0;
   }

   public int create() throws com.selnolia.api.exception.ICCException {
       DataContext dc = new DataContext();
       m_propvalBean.persist(dc);
       return 0;
   }


   public int remove() throws com.selnolia.api.exception.ICCException {
       // erase is followed by persist to write the removal; the field then gets a fresh empty
       // bean, so later getters on this object no longer return the removed record's values.
       m_propvalBean.erase();
       DataContext dc = new DataContext();
       m_propvalBean.persist(dc);
       m_propvalBean = (PropertyValueBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyValueBean");
       return 0;
   }

   public void toXML(final StringBuffer outBuffer, final int aIndent) 
        throws ICCException {
         
        // The formula flag is compared ignoring case, so "y" and "Y" both count; a null flag
        // throws NullPointerException.
        String isFormula = m_propvalBean.getIsFormula();
        if(isFormula.equalsIgnoreCase("Y")) {
          outBuffer.append("\n").append(getIndentation(aIndent));
          // A formula is written by property name, while an ordinary value is written by property
          // key in the id attribute; both values pass through escapeXML and the element is
          // self-closed.
          outBuffer.append("<formula name=\"").append(escapeXML(getPropertyName(),true)).append("\" ");
          if(getLocalizable()) 
            outBuffer.append("value=\"").append(escapeXML(getLocalizedValue(),true)).append("\" />");
          else 
            outBuffer.append("value=\"").append(escapeXML(getValue(),true)).append("\" />");
        
        } else {
          outBuffer.append("\n").append(getIndentation(aIndent));
          // For key 42 this produces a newline, the indentation, then <propval id="42" value="..."
          // />.
          outBuffer.append("<propval id=\"").append(getPropertyKey()).append("\" ");
          if(getLocalizable()) 
            outBuffer.append("value=\"").append(escapeXML(getLocalizedValue(),true)).append("\" />");
          else 
            outBuffer.append("value=\"").append(escapeXML(getValue(),true)).append("\" />");
        }
    }

    public Long getId() { return m_propvalBean.getPropertyValueKey(); }
    // element type code for property values
    public int getElementType() { return 9; }

    public Long getPropertyId() { return m_propvalBean.getPropertyKey(); }
    public String getPropertyName() { return m_propvalBean.getName(); }
    public String getValue() { return m_propvalBean.getValue(); }
    
    /**
     * Picks the field by the localizable flag, so callers need not check it themselves.
     */
    public String getVal() { 
      if(getLocalizable()) return getLocalizedValue();
      else return getValue(); 
    }

    public String getLocaleName() { return m_propvalBean.getLocale(); }
    public Long getItemKey() { return m_propvalBean.getItemKey(); }
    public Long getVersionKey() { return m_propvalBean.getVersionKey(); }

    
    public Long getPropertyType() throws ICCException {
        Long propertyKey = m_propvalBean.getPropertyKey();
        // Looks up the property definition through OMWrapper on every call rather than caching it.
        IBizProperty p = (IBizProperty)OMWrapper.getObject(IBizProperty.class,propertyKey);
        return p.getType();
    }

    public Long getPropertyKey() {
        return m_propvalBean.getPropertyKey();
    }
    public Boolean getLocalizable() {  return m_propvalBean.getLocalizable(); }
    public String getLocalizedValue() { return  m_propvalBean.getLocalizedDefaultValue(); }

    public IPresProperty getPropertyDefinition() throws com.selnolia.api.exception.ICCException
    {
        // The definition is returned as IPresProperty; null comes back only when the bean field
        // itself is null.
        if (m_propvalBean != null) {
            IBizProperty aProp = (IBizProperty) OMWrapper.getObject(IBizProperty.class, m_propvalBean.getPropertyKey());
            return aProp;
        }
        return null;
    }

    public int delete() 
    throws ICCException
    {
       // delete is just remove and always reports 0.
       remove();
        return 0;
    }

    public void setLocaleName(String lang) throws ICCException { m_propvalBean.setLocale(lang);}
    public void setValue(String val) throws ICCException { m_propvalBean.setValue(val);}
    public void setItemKey(Long key) throws ICCException { m_propvalBean.setItemKey(key);}
    public void setVersionKey(Long key) throws ICCException { m_propvalBean.setVersionKey(key);}
    public void setPropertyKey(Long key) throws ICCException { m_propvalBean.setPropertyKey(key);}
    public void setLocalizedValue(String val) throws ICCException { m_propvalBean.setLocalizedDefaultValue(val);}
    public void setLocalizable(Boolean localizable) throws ICCException {m_propvalBean.setLocalizable(localizable);}
    
    public void clone(Long parentId, Long versionId, ArrayList destPropertiesInScope, Hashtable conflicts) throws ICCException {
        // Starts as an empty value; it is filled and stored only when the property types match.
        IBizPropValue clone = (IBizPropValue)OMWrapper.getObject(IBizPropValue.class);
        IBizProperty srcProperty = (IBizProperty)getPropertyDefinition();
        // Matching is by name only; the type check comes afterwards.
        IBizProperty destProperty = getMatchingPropertyFromList(destPropertiesInScope,
                                            srcProperty);
        IBizItem item = (IBizItem)OMWrapper.getObject(IBizItem.class,parentId);
        // No property of that name exists in the destination scope, so the source property is
        // cloned into the destination item's model, or into its parent model group when the model
        // type is not 1, together with that scope's lists.
        if(destProperty == null) {
            IBizModel m = (IBizModel)item.getModel();
            ArrayList listsInScope = null; 
            Long id  = null;
            // model type 1 is a single model, otherwise the scope is the model group
            if(m.getType().intValue() != 1) {
                IBizModelGroup mg = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class,m.
                    getParentId());
                id = mg.getId();
                listsInScope = mg.getListsInScope();
            } else {
                id  = m.getId();
                listsInScope = m.getListsInScope();
            }
            destProperty = srcProperty.clone(id,listsInScope);
            ConflictResolver cr = new ConflictResolver(srcProperty.getId(),
                                                       "PROPERTY",
                                                       destProperty.getParentId(),
                                                       "PROPERTY",
                                                       false);
            // PROPERTY_CREATED holds one resolver, so a later creation using the same conflicts
            // table replaces the earlier entry.
            conflicts.put("PROPERTY_CREATED",cr);

            // Adding the new property to the caller's list lets later values in the same copy find
            // it by name instead of creating it again.
            destPropertiesInScope.add(destProperty);
            
        }

        if(destProperty != null &&  destProperty.getType().equals(srcProperty.getType())) {
            clone.setItemKey(parentId);
            clone.setPropertyKey(destProperty.getId());
            clone.setVersionKey(versionId);
            clone.setIsFormula(getIsFormula());
            clone.setLocalizable(getLocalizable());
            // The value is copied into the same field the source uses, keeping the localized/plain
            // split intact.
            if(getLocalizable()) {
                clone.setLocalizable(getLocalizable());
                clone.setLocalizedValue(getLocalizedValue());
            } else 
                clone.setValue(getValue());
            
            clone.create();

            // property type 2 is a list property
            if(destProperty != null && destProperty.getType().intValue()  ==  2) {
              //we have a list property - we need to check if the list is defined in scope or not
             /*If the list is not defined in scope then we need to copy it over as well*/
              String listName = clone.getValue(); //get list name
              // Null or empty list names skip the list copy entirely.
              if(listName != null && listName.length() > 0) {
                // Checks the lists in scope of the destination item, because the clone's item key
                // is parentId.
                if(!clone.isListNameInScope(listName)) {
                    IBizConfigList cl = (IBizConfigList) OMWrapper.getObject(IBizConfigList.class);
                    cl.setName(listName); 
                    // The source list is looked up in the scope of this value's own item: its
                    // model, or the parent model group when the model type is not 1.
                    IBizItem i = (IBizItem)OMWrapper.getObject(IBizItem.class,getItemKey());
                    IBizModel m = (IBizModel)i.getModel(); 
                    Long id = m.getId();
                    if(m.getType().intValue() != 1) {
                        IBizModelGroup mg = (IBizModelGroup)OMWrapper.getObject(IBizModelGroup.class,m.
                            getParentId());
                        id = mg.getId();
                    }
                    try {
                     IBizConfigList srcList = (IBizConfigList)cl.getListWithMatchingName(id);
                     // The list copy goes into the destination item's model, and its new parent
                     // key is recorded under LIST_CREATED, which, like PROPERTY_CREATED, holds a
                     // single resolver.
                     IBizConfigList newCl = srcList.clone(item.getModel().getId());
                     ConflictResolver cr = new ConflictResolver(srcList.getId(),
                                                                "LIST",
                                                                newCl.getParentKey(),
                                                                "LIST",
                                                                false);
                     conflicts.put("LIST_CREATED",cr);
                    } catch(ICCException ex) {
                        // A failed lookup or copy is only logged; the cloned value stays stored
                        // without its list.
                        log.error("Could not find list definition for list - " + cl.getName());
                   }
                 } 
               }
              }
        } else {
            // The property types did not match, so no value is created; the
            // conflict is logged and it is up to the user to resolve it.
            // First get the handle to all type conflict objects we already have so far
            ConflictResolver cr = new ConflictResolver(getId(),
                                                       "PROPERTY_VALUE",
                                                       parentId,
                                                       "PROPERTY_VALUE",
                                                       true);
            // Mismatches build up in one list: the first creates it with one entry, the second
            // appends to make two, and the put stores the list when it was just created.
            ArrayList propertyConflicts = (ArrayList)conflicts.get("PROPERTY_TYPE_CONFLICT");
            if(propertyConflicts == null) 
                propertyConflicts = new ArrayList();
            propertyConflicts.add(cr);
            conflicts.put("PROPERTY_TYPE_CONFLICT",propertyConflicts);
        }
          
    }

    public IRdPropertyValue getPropertyValueBean()
    {
        return (IRdPropertyValue) m_propvalBean;
    }

    public void setPropertyValueBean(IAccPropertyValue bean)
    {
        // The incoming bean is cast, so anything that is not a PropertyValueBean throws
        // ClassCastException.
        m_propvalBean = (PropertyValueBean) bean;
    }
    
    private IBizProperty getMatchingPropertyFromList(ArrayList list, 
                        IBizProperty prop) 
    {
        String propName = prop.getName();
        prop.getType();
        int len = list.size();
        IBizProperty p = null;
        // Linear search with an exact, case-sensitive name match; the first match wins and an
        // empty list gives null.
        for(int i =0;i<len;i++) {
            p = (IBizProperty) list.get(i);
            if(p.getName().equals(propName)) {
                return p;
            }
        }
        return null;
    }

    public boolean isListNameInScope(String listName) 
    throws ICCException
    {
        // The scope comes from this value's item key, so that key must be set before calling.
        IBizItem item = (IBizItem)OMWrapper.getObject(IBizItem.class,getItemKey());
        ArrayList listsInScope = item.getListsInScope();
        int len = listsInScope.size();
        IBizConfigList cl = null;
        for(int i = 0;i<len;i++) {
            cl = (IBizConfigList)listsInScope.get(i);
            // Name comparison is exact and case-sensitive; there is no match when the item has no
            // lists in scope.
            if(cl.getName().equals(listName)) return true;
        }
        return false;
    }

    public IPresPropValue findPropValue(Long itemId, Long propId) throws ICCException {
        PropertyValueListBean bean = (PropertyValueListBean)OMWrapper.
            getObjectByName("com.selnolia.bean.simple.PropertyValueListBean");
        // EQUALS compares for equality, AND joins the clauses
        IDsQuery query = QueryHelper.newWhereClause("PropertyKey", DsQueryOperators.EQUALS, propId);
        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "ItemKey", DsQueryOperators.EQUALS, itemId);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        bean.restore(null,query);
        // Only the first matching row is wrapped, in a new IBizPropValue that shares that bean;
        // null is returned when nothing matches.
        if(bean.getCount() > 0) {
           ListIterator i  = bean.getIterator();
           PropertyValueBean pvb = (PropertyValueBean) i.next();
           IBizPropValue pv = (IBizPropValue)OMWrapper.getObject(IBizPropValue.class);
           pv.setPropertyValueBean(pvb);
           return pv;
        }
        return null;
    }           

    /**
     * Formula and generated flags are plain strings passed straight through to the bean; toXML
     * reads the formula flag.
     */
    public String getIsFormula() { return  m_propvalBean.getIsFormula(); }
    public void setIsFormula(String formula) throws ICCException { m_propvalBean.setIsFormula(formula);}

    public String getGeneratedFlag() { return  m_propvalBean.getGeneratedFlag(); }
    public void setGeneratedFlag(String flag) throws ICCException { m_propvalBean.setGeneratedFlag(flag);}
}
