package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizModel;

import java.util.ArrayList;

/**
 * The items of the expansion actions of a model version, kept sorted by action key so that the
 * items of one action lie next to each other, in the order they were inserted in.
 */
public class SortedActionItemList extends ArrayList {

    /**
     * The model whose version the entries were loaded for.
     */
    private IBizModel m_model;

    public SortedActionItemList(IBizModel model) {
        m_model = model;
    }

    /**
     * Inserts the item after every item of a lower or the same action key.
     */
    public int insert(BizRuleActionItem item) {
        int i = upperBound(item.getParentId());
        super.add(i, item);
        return i;
    }

    /**
     * The index of the first item of the action, or -1.
     */
    public int findIndexOf(Long actionKey) {
        int i = lowerBound(actionKey);
        return i < size() && actionKey.equals(((BizRuleActionItem)get(i)).getParentId()) ? i : -1;
    }

    /**
     * The index of the last item of the action, or -1.
     */
    public int findLastIndexOf(Long actionKey) {
        int i = upperBound(actionKey) - 1;
        return i >= 0 && actionKey.equals(((BizRuleActionItem)get(i)).getParentId()) ? i : -1;
    }

    private int lowerBound(Long actionKey) {
        int low = 0;
        int high = size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (key(((BizRuleActionItem)get(mid)).getParentId()) < key(actionKey)) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    private int upperBound(Long actionKey) {
        int low = 0;
        int high = size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (key(((BizRuleActionItem)get(mid)).getParentId()) <= key(actionKey)) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    private static long key(Long value) {
        return value == null ? Long.MIN_VALUE : value.longValue();
    }
}
