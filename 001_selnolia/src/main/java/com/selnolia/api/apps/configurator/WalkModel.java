package com.selnolia.api.apps.configurator;

import com.selnolia.api.exception.SelnoliaException;

import java.util.ArrayList;

/**
 * Depth-first walk over a model's items, calling the hooks below. For each item onItemEntry is
 * called, then onOptionClass or onOptionItem for those types; a non-zero result of onItemEntry
 * skips the item's children. onItemExit follows the children. m_itemStack holds the items from
 * the root down to the current one.
 */
public abstract class WalkModel {

    protected IItemBean m_root = null;
    protected ArrayList m_itemStack = new ArrayList();

    public WalkModel(IItemBean root) {
        m_root = root;
    }

    /**
     * Walks from the root.
     * @return the result of onStartTraversal; a non-zero result stops before the walk
     */
    public int doWalk() throws SelnoliaException {
        m_itemStack.clear();
        int ret = onStartTraversal(m_root);
        if (ret == 0 && m_root != null) {
            walk(m_root);
        }
        onFinishTraversal();
        return ret;
    }

    private void walk(IItemBean item) throws SelnoliaException {
        m_itemStack.add(item);
        try {
            int ret = onItemEntry(item);
            if (ret == 0) {
                if (item.getType() == 1 && item instanceof IOptionClassBean) {
                    onOptionClass((IOptionClassBean) item);
                } else if (item.getType() == 2 && item instanceof IOptionItemBean) {
                    onOptionItem((IOptionItemBean) item);
                }
                if (item instanceof IItemContainerBean) {
                    // a copy, so hooks may change the children while they are walked
                    ArrayList children = ((IItemContainerBean) item).getChildren();
                    if (children != null) {
                        children = new ArrayList(children);
                        for (int i = 0; i < children.size(); i++) {
                            walk((IItemBean) children.get(i));
                        }
                    }
                }
            }
            onItemExit(item);
        } finally {
            m_itemStack.remove(m_itemStack.size() - 1);
        }
    }

    public IItemBean getRoot() {
        return m_root;
    }

    /**
     * The item being visited, or null outside a walk.
     */
    public IItemBean getCurrentItem() {
        return m_itemStack.size() == 0 ? null : (IItemBean) m_itemStack.get(m_itemStack.size() - 1);
    }

    /**
     * The parent of the item being visited; for the root, the root itself.
     */
    public IItemBean getParent() {
        int size = m_itemStack.size();
        if (size == 0) {
            return null;
        }
        return (IItemBean) m_itemStack.get(size > 1 ? size - 2 : 0);
    }

    public String getCurrentPath() {
        IItemBean current = getCurrentItem();
        return current == null ? null : current.getFullName();
    }

    /**
     * Depth of the item being visited: 0 for the root, 1 for its children and so on.
     */
    public int getModelDepth() {
        return m_itemStack.size() - 1;
    }

    public int onStartTraversal(IItemBean root) throws SelnoliaException {
        return 0;
    }

    public void onFinishTraversal() throws SelnoliaException {
    }

    public int onItemEntry(IItemBean item) throws SelnoliaException {
        return 0;
    }

    public int onItemExit(IItemBean item) throws SelnoliaException {
        return 0;
    }

    public int onOptionClass(IOptionClassBean oc) throws SelnoliaException {
        return 0;
    }

    public int onOptionItem(IOptionItemBean oi) throws SelnoliaException {
        return 0;
    }
}
