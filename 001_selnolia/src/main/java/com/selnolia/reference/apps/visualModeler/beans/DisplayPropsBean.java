package com.selnolia.reference.apps.visualModeler.beans;

import com.selnolia.api.apps.visualModeler.IBizItem;
import com.selnolia.api.apps.visualModeler.IBizModelGroup;
import com.selnolia.api.apps.visualModeler.IBizPropValue;
import com.selnolia.api.apps.visualModeler.IBizProperty;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.objmgr.OMWrapper;

/**
 * Reads and writes the values of the UI properties (display properties) of an item. The UI
 * properties are defined on the root model group, and are created there on first use.
 */
public class DisplayPropsBean {

    private IBizModelGroup m_rootModelGroup;

    /**
     * The id of the UI property name of the type (0 number, 1 string, 3 date); a missing one is
     * created with the localizable flag given.
     */
    public Long getUIPropertyId(String name, boolean bLocalized, int type) throws ICCException {
        IBizModelGroup root = getRootModelGroup();
        IBizProperty uiProp = null;
        switch (type) {
        case 0:
            uiProp = (IBizProperty) root.findProperty(name, "number");
            break;
        case 1:
            uiProp = (IBizProperty) root.findProperty(name, "string");
            break;
        case 3:
            uiProp = (IBizProperty) root.findProperty(name, "date");
            break;
        default:
            break;
        }
        if (uiProp == null) {
            uiProp = (IBizProperty) OMWrapper.getObject(IBizProperty.class);
            uiProp.setName(name);
            uiProp.setParentId(root.getId());
            uiProp.setType(new Long(type));
            uiProp.setLocalizable(new Boolean(bLocalized));
            uiProp.create();
        }
        return uiProp.getId();
    }

    /**
     * The item's value of the property, "" when it has none.
     */
    public String getUIPropValue(Long propId, Long itemId) throws ICCException {
        String result = null;
        IBizPropValue pv = getPropValRec(propId, itemId);
        if (pv != null) {
            result = pv.getLocalizable() ? pv.getLocalizedValue() : pv.getValue();
        }
        return result == null ? "" : result;
    }

    /**
     * Stores the item's value of the property, creating the value when the item has none. A value
     * starting with "=" is stored as a formula, without the "=".
     */
    public void setUIPropValue(Long propId, Long itemId, String value) throws ICCException {
        IBizPropValue pv = getPropValRec(propId, itemId);
        IBizProperty p = (IBizProperty) OMWrapper.getObject(IBizProperty.class, propId);
        Boolean localize = p.getLocalizable();
        if (pv == null) {
            IBizItem i = (IBizItem) OMWrapper.getObject(IBizItem.class, itemId);
            pv = (IBizPropValue) OMWrapper.getObject(IBizPropValue.class);
            pv.setItemKey(itemId);
            pv.setVersionKey(i.getVersionId());
            pv.setPropertyKey(propId);
            pv.setLocalizable(localize);
        }
        if (value.startsWith("=")) {
            value = value.substring(1);
            pv.setIsFormula("Y");
        } else {
            pv.setIsFormula("N");
        }
        if (localize) {
            pv.setLocalizedValue(value);
        } else {
            pv.setValue(value);
        }
        pv.update();
    }

    /**
     * Removes the item's value of the property, if any.
     */
    public void removeUIPropValue(Long propId, Long itemId, String value) throws ICCException {
        IBizPropValue pv = getPropValRec(propId, itemId);
        if (pv != null) {
            pv.remove();
        }
    }

    private IBizPropValue getPropValRec(Long propId, Long itemId) throws ICCException {
        IBizPropValue pv = (IBizPropValue) OMWrapper.getObject(IBizPropValue.class);
        return (IBizPropValue) pv.findPropValue(itemId, propId);
    }

    private IBizModelGroup getRootModelGroup() throws ICCException {
        if (m_rootModelGroup == null) {
            m_rootModelGroup = (IBizModelGroup) OMWrapper.getObject(IBizModelGroup.class);
            m_rootModelGroup = (IBizModelGroup) m_rootModelGroup.getRootModelGroup();
        }
        return m_rootModelGroup;
    }
}
