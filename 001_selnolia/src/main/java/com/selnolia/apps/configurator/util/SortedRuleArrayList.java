package com.selnolia.apps.configurator.util;

import com.selnolia.apps.configurator.modelloader.RuleProxy;

/**
 * Rules in firing order: by priority, the lowest number first (50 for a rule that has none).
 */
public class SortedRuleArrayList extends SortedArrayList {

    private static long priority(Object rule) {
        return rule instanceof RuleProxy ? ((RuleProxy) rule).getPriority() : 50L;
    }

    public int keyCompare(Object key, Object element) {
        return Long.compare(priority(element), ((Number) key).longValue());
    }

    public int elementCompare(Object left, Object right) {
        return Long.compare(priority(left), priority(right));
    }
}
