package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizModel;

import java.util.ArrayList;

/**
 * The rule actions of a model version, kept sorted by rule key so that the actions of one rule lie
 * next to each other. Actions of the same rule keep the order they were inserted in.
 */
public class SortedActionList extends ArrayList {

    /**
     * The model whose version the entries were loaded for.
     */
    private IBizModel m_model;

    public SortedActionList(IBizModel model) {
        m_model = model;
    }

    /**
     * Inserts the action after every action of a lower or the same rule key.
     */
    public int insert(BizRuleAction action) {
        int i = upperBound(action.getParentKey());
        super.add(i, action);
        return i;
    }

    /**
     * The index of the first action of the rule, or -1.
     */
    public int findIndexOf(Long ruleKey) {
        int i = lowerBound(ruleKey);
        return i < size() && ruleKey.equals(((BizRuleAction)get(i)).getParentKey()) ? i : -1;
    }

    /**
     * The index of the last action of the rule, or -1.
     */
    public int findLastIndexOf(Long ruleKey) {
        int i = upperBound(ruleKey) - 1;
        return i >= 0 && ruleKey.equals(((BizRuleAction)get(i)).getParentKey()) ? i : -1;
    }

    private int lowerBound(Long ruleKey) {
        int low = 0;
        int high = size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (key(((BizRuleAction)get(mid)).getParentKey()) < key(ruleKey)) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    private int upperBound(Long ruleKey) {
        int low = 0;
        int high = size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (key(((BizRuleAction)get(mid)).getParentKey()) <= key(ruleKey)) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    private static long key(Long value) {
        return value == null ? Long.MIN_VALUE : value.longValue();
    }
}
