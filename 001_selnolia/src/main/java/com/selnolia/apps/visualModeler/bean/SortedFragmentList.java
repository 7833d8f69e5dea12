package com.selnolia.apps.visualModeler.bean;

import com.selnolia.api.apps.visualModeler.IBizModel;

import java.util.ArrayList;

/**
 * The rule fragments of a model version, kept sorted by rule key so that the fragments of one rule
 * lie next to each other. Within a rule the root fragment (parent key -1) comes first and the
 * others keep their sequence order.
 */
public class SortedFragmentList extends ArrayList {

    /**
     * The model whose version the entries were loaded for.
     */
    private IBizModel m_model;

    public SortedFragmentList(IBizModel model) {
        m_model = model;
    }

    /**
     * Inserts the fragment after every fragment that sorts before or with it.
     */
    public int insert(BizRuleFragment frag) {
        int low = 0;
        int high = size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (compare((BizRuleFragment)get(mid), frag) <= 0) low = mid + 1;
            else high = mid;
        }
        super.add(low, frag);
        return low;
    }

    /**
     * The index of the first fragment of the rule, or -1.
     */
    public int findIndexOf(Long ruleKey) {
        int i = lowerBound(ruleKey);
        return i < size() && ruleKey.equals(((BizRuleFragment)get(i)).getRuleKey()) ? i : -1;
    }

    /**
     * The index of the last fragment of the rule, or -1.
     */
    public int findLastIndexOf(Long ruleKey) {
        int i = findIndexOf(ruleKey);
        if (i < 0) return -1;
        while (i + 1 < size() && ruleKey.equals(((BizRuleFragment)get(i + 1)).getRuleKey())) i++;
        return i;
    }

    private int lowerBound(Long ruleKey) {
        int low = 0;
        int high = size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (key(((BizRuleFragment)get(mid)).getRuleKey()) < key(ruleKey)) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    private static int compare(BizRuleFragment a, BizRuleFragment b) {
        int c = Long.compare(key(a.getRuleKey()), key(b.getRuleKey()));
        if (c != 0) return c;
        boolean aRoot = a.getParentKey() != null && a.getParentKey().longValue() == -1;
        boolean bRoot = b.getParentKey() != null && b.getParentKey().longValue() == -1;
        if (aRoot != bRoot) return aRoot ? -1 : 1;
        return Long.compare(key(a.getSequenceNumber()), key(b.getSequenceNumber()));
    }

    private static long key(Long value) {
        return value == null ? Long.MIN_VALUE : value.longValue();
    }
}
