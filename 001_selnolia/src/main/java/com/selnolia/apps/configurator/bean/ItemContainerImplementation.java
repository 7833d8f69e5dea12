/*
 * Keeps children in a list in insertion order, with duplicates allowed. Lookups by name and by
 * selection return the first match.
 */
package com.selnolia.apps.configurator.bean;

import com.selnolia.api.apps.configurator.IItemBean;
import com.selnolia.api.apps.configurator.IItemContainerBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The ordered children of a model or option class.
 */
public class ItemContainerImplementation implements IItemContainerBean, Serializable {

    private ArrayList m_children = new ArrayList();

    public ItemContainerImplementation() {
    }

    public ArrayList getChildren() {
        // Returns the live list, so changes a caller makes to it change this container.
        return m_children;
    }

    public void addChild(IItemBean aChild) {
        m_children.add(aChild);
    }

    public void addChildAt(int position, IItemBean aChild) {
        // Positions run from 0 to the current size; any other position makes the list throw
        // IndexOutOfBoundsException.
        m_children.add(position, aChild);
    }

    public boolean removeChild(IItemBean aChild) {
        return m_children.remove(aChild);
    }

    public IItemBean removeChild(int position) {
        return (IItemBean) m_children.remove(position);
    }

    /**
     * Takes the children of the other container, in their order, in place of its own.
     */
    public void setChildren(IItemContainerBean children) {
        // Copies the other container's list, so later changes to either container do not reach the
        // other.
        m_children = new ArrayList(children.getChildren());
    }

    public IItemBean getChild(String name) {
        // A null name returns null without looking; among children with the same name, the first
        // one wins.
        for (int i = 0; name != null && i < m_children.size(); i++) {
            IItemBean child = (IItemBean) m_children.get(i);
            if (name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    public Iterator getIterator() {
        return m_children.iterator();
    }

    public IItemBean getSelectedChild() {
        // Returns the first selected child, or null when none is selected.
        for (int i = 0; i < m_children.size(); i++) {
            IItemBean child = (IItemBean) m_children.get(i);
            if (child.getIsSelected()) {
                return child;
            }
        }
        return null;
    }
}
