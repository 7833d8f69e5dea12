package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizConfigList;
import com.selnolia.api.apps.visualModeler.IBizConfigListValue;
import com.selnolia.api.apps.visualModeler.IBizModelGroupsAndModels;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IPresConfigList;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.InvalidBizobjException;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.ConfigListBean;
import com.selnolia.bean.simple.ConfigListValueBean;
import com.selnolia.bean.simple.ConfigListValueListBean;
import com.selnolia.bean.simple.IAccConfigList;
import com.selnolia.bean.simple.PropertyBean;
import com.selnolia.bean.simple.PropertyListBean;
import com.selnolia.bean.simple.PropertyValueBean;
import com.selnolia.bean.simple.PropertyValueListBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Business wrapper around one ConfigListBean: a named list of values defined on a model or model
 * group. A list property's value names the list; the list is in scope for the models below its
 * parent.
 */
public class BizConfigList extends BizCmgtElement implements IBizConfigList {

    private static final Logger log = LogManager.getLogger(BizConfigList.class);

    private ConfigListBean m_listBean = (ConfigListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigListBean");

    /**
     * The values in order; loaded on first access, or set to be stored by the next update.
     */
    private ArrayList m_values = null;

    /**
     * True while m_values holds values that update must still store.
     */
    private boolean m_valuesChanged = false;

    public BizConfigList() throws ICCException {
    }

    public BizConfigList(Long id) throws ICCException {
        load(id);
    }

    public int load(Long id) throws ICCException {
        if (id > 0) {
            m_listBean.setConfigListKey(id);
            try {
                m_listBean.restore(new DataContext(), null);
            } catch (InvalidBizobjException e) {
                throw new ICCException(e);
            }
            m_values = null;
            m_valuesChanged = false;
            return 0;
        }
        return -1;
    }

    public int create() throws ICCException {
        return update();
    }

    /**
     * Stores the list, then the values given through setValues, if any.
     */
    public int update() throws ICCException {
        m_listBean.persist(new DataContext());
        if (m_valuesChanged) {
            for (int i = 0; i < m_values.size(); i++) {
                IBizConfigListValue v = (IBizConfigListValue)m_values.get(i);
                v.setListKey(getId());
                v.create();
            }
            m_valuesChanged = false;
        }
        return 0;
    }

    /**
     * Removes the values, then the list.
     */
    public int remove() throws ICCException {
        removeListVals();
        m_listBean.erase();
        m_listBean.persist(new DataContext());
        m_listBean = (ConfigListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigListBean");
        return 0;
    }

    public int delete() throws ICCException {
        return remove();
    }

    public int getElementType() { return 8; }

    public Long getId() { return m_listBean.getConfigListKey(); }
    public String getName() { return m_listBean.getName(); }
    public String getDescription() { return m_listBean.getDescription(); }
    public Long getParentKey() { return m_listBean.getParentKey(); }

    public void setName(String name) throws ICCException { m_listBean.setName(name); }
    public void setDescription(String description) throws ICCException { m_listBean.setDescription(description); }
    public void setParentKey(Long key) throws ICCException { m_listBean.setParentKey(key); }

    public void setListBean(IAccConfigList bean) {
        m_listBean = (ConfigListBean)bean;
        m_values = null;
        m_valuesChanged = false;
    }

    /**
     * The path of the parent model or model group below the root, followed by the list name.
     */
    public String getRelativePath() throws ICCException {
        IBizModelGroupsAndModels parent = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class, getParentKey());
        String path = parent.getRelativePath();
        if (path.length() == 0) {
            return getName();
        }
        return path + "." + getName();
    }

    /**
     * The values (IBizConfigListValue) in the order they were stored.
     */
    public ArrayList getValues() throws ICCException {
        if (m_values != null) return m_values;
        m_values = new ArrayList();
        if (getId() == null) return m_values;
        ConfigListValueListBean values = (ConfigListValueListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigListValueListBean");
        values.addSort("ConfigListValueKey", true);
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        values.restore(dc, QueryHelper.newWhereClause("ListKey", DsQueryOperators.EQUALS, getId()));
        ListIterator li = values.getIterator();
        while (li.hasNext()) {
            ConfigListValueBean bean = (ConfigListValueBean)li.next();
            BizConfigListValue v = new BizConfigListValue();
            v.setListValueBean(bean);
            m_values.add(v);
        }
        return m_values;
    }

    /**
     * The values to store with the next update, replacing nothing: call removeListVals first to
     * replace the list's values.
     */
    public void setValues(ArrayList values) {
        m_values = values;
        m_valuesChanged = true;
    }

    /**
     * Removes all values of the list from the database.
     */
    public void removeListVals() throws ICCException {
        if (getId() != null) {
            ConfigListValueListBean values = (ConfigListValueListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.ConfigListValueListBean");
            DataContext dc = new DataContext();
            dc.setMaxResults(-1);
            values.restore(dc, QueryHelper.newWhereClause("ListKey", DsQueryOperators.EQUALS, getId()));
            values.erase();
            values.persist(dc);
        }
        m_values = null;
        m_valuesChanged = false;
    }

    /**
     * The property values (IBizPropValue) of list properties that name this list.
     */
    public ArrayList getListUsage() throws ICCException {
        ArrayList result = new ArrayList();
        PropertyListBean props = (PropertyListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyListBean");
        DataContext dc = new DataContext();
        dc.setMaxResults(-1);
        props.restore(dc, QueryHelper.newWhereClause("PropertyType", DsQueryOperators.EQUALS, new Long(2)));
        ArrayList listProps = new ArrayList();
        Iterator i = props.getIterator();
        while (i.hasNext()) {
            listProps.add(((PropertyBean)i.next()).getPropertyKey());
        }
        if (listProps.size() == 0) return result;
        PropertyValueListBean values = (PropertyValueListBean)OMWrapper.getObjectByName("com.selnolia.bean.simple.PropertyValueListBean");
        IDsQuery query = QueryHelper.newWhereClause("PropertyKey", DsQueryOperators.EQUALS, listProps);
        query = QueryHelper.addWhereClause(query, DsQueryOperators.AND, "Value", DsQueryOperators.EQUALS, getName());
        values.restore(dc, query);
        ListIterator li = values.getIterator();
        while (li.hasNext()) {
            PropertyValueBean bean = (PropertyValueBean)li.next();
            IBizPropValue pv = (IBizPropValue)OMWrapper.getObject(IBizPropValue.class);
            pv.setPropertyValueBean(bean);
            result.add(pv);
        }
        return result;
    }

    /**
     * The list of this one's name in scope of the model or model group scopeId.
     * @throws ICCException when there is none
     */
    public IPresConfigList getListWithMatchingName(Long scopeId) throws ICCException {
        IBizModelGroupsAndModels scope = (IBizModelGroupsAndModels)OMWrapper.getObject(IBizModelGroupsAndModels.class, scopeId);
        ArrayList lists = scope.getListsInScope();
        for (int i = 0; i < lists.size(); i++) {
            IBizConfigList l = (IBizConfigList)lists.get(i);
            if (l.getName().equals(getName())) return l;
        }
        throw new ICCException("No list " + getName() + " in scope of " + scopeId);
    }

    /**
     * True when a list of this one's name is in the given lists.
     */
    public boolean doesListExist(ArrayList lists) {
        for (int i = 0; i < lists.size(); i++) {
            IBizConfigList l = (IBizConfigList)lists.get(i);
            if (l.getName() != null && l.getName().equals(getName())) return true;
        }
        return false;
    }

    /**
     * Copies the list and its values to the model or model group parentId.
     */
    public IBizConfigList clone(Long parentId) throws ICCException {
        IBizConfigList clone = (IBizConfigList)OMWrapper.getObject(IBizConfigList.class);
        clone.setName(getName());
        clone.setDescription(getDescription());
        clone.setParentKey(parentId);
        ArrayList copies = new ArrayList();
        ArrayList values = getValues();
        for (int i = 0; i < values.size(); i++) {
            IBizConfigListValue v = (IBizConfigListValue)OMWrapper.getObject(IBizConfigListValue.class);
            v.setValue(((IBizConfigListValue)values.get(i)).getValue());
            copies.add(v);
        }
        clone.setValues(copies);
        clone.create();
        return clone;
    }

    /**
     * Writes the list in the configurator's model format: one value per line.
     */
    public void toXML(StringBuffer outBuffer, int aIndent) throws ICCException {
        outBuffer.append("\n").append(getIndentation(aIndent));
        outBuffer.append("<list name=\"").append(escapeXML(getName(), true)).append("\">");
        ArrayList values = getValues();
        for (int i = 0; i < values.size(); i++) {
            outBuffer.append("\n").append(getIndentation(aIndent)).append(INDENT_STRING)
                .append(escapeXML(((IBizConfigListValue)values.get(i)).getValue()));
        }
        outBuffer.append("\n").append(getIndentation(aIndent)).append("</list>");
    }
}
