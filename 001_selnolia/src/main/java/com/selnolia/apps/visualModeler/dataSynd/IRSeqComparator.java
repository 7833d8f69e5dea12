package com.selnolia.apps.visualModeler.dataSynd;

import com.selnolia.api.apps.visualModeler.IBizItemRule;

import java.util.Comparator;

/**
 * Orders item rules (IBizItemRule) by their sequence number; rules without one come last.
 */
public class IRSeqComparator implements Comparator {

    public int compare(Object o1, Object o2) {
        Long s1 = ((IBizItemRule)o1).getSequenceNo();
        Long s2 = ((IBizItemRule)o2).getSequenceNo();
        if (s1 == null) return s2 == null ? 0 : 1;
        if (s2 == null) return -1;
        return s1.compareTo(s2);
    }
}
