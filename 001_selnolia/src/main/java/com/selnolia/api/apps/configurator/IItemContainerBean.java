package com.selnolia.api.apps.configurator;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * An item that holds child items in order.
 */
public interface IItemContainerBean {

    ArrayList getChildren();

    void addChild(IItemBean aChild);

    void addChildAt(int position, IItemBean aChild);

    boolean removeChild(IItemBean aChild);

    IItemBean removeChild(int position);

    /**
     * Takes over the children of another container.
     */
    void setChildren(IItemContainerBean children);

    /**
     * The child of that name, or null.
     */
    IItemBean getChild(String name);

    Iterator getIterator();

    /**
     * The first selected child, or null.
     */
    IItemBean getSelectedChild();
}
