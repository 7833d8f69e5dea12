package com.selnolia.apps.configurator.util;

import com.selnolia.bean.simple.CartConfigurationLinesBean;

/**
 * Stored configuration lines ordered by parent line key, then by line key, so the lines of one
 * parent lie together; the key of findIndexOf is a parent line key.
 */
public class SortedConfigLineArrayList extends SortedArrayList {

    private static long parentKey(Object line) {
        Long key = ((CartConfigurationLinesBean) line).getConfigParentLineKey();
        return key == null ? -1L : key.longValue();
    }

    private static long lineKey(Object line) {
        Long key = ((CartConfigurationLinesBean) line).getConfigLineKey();
        return key == null ? -1L : key.longValue();
    }

    public int keyCompare(Object key, Object element) {
        return Long.compare(parentKey(element), ((Long) key).longValue());
    }

    public int elementCompare(Object left, Object right) {
        int ret = Long.compare(parentKey(left), parentKey(right));
        return ret != 0 ? ret : Long.compare(lineKey(left), lineKey(right));
    }
}
