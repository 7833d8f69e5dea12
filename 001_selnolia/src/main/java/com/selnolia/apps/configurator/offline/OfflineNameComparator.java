/*
 * Sorts ModelMetaData for display. Both arguments are cast, so any other type throws
 * ClassCastException.
 */
package com.selnolia.apps.configurator.offline;

import java.util.Comparator;

/**
 * Orders model metadata by model name (ignoring case), then by model file.
 */
public class OfflineNameComparator implements Comparator {

    public int compare(Object left, Object right) {
        ModelMetaData l = (ModelMetaData) left;
        ModelMetaData r = (ModelMetaData) right;
        int ret = SavedConfigNameComparator.text(l.getModelName()).compareToIgnoreCase(SavedConfigNameComparator.text(r.getModelName()));
        if (ret == 0) {
            // Names equal ignoring case, such as "Pump" and "pump", fall back to a case-sensitive
            // comparison of the model file.
            ret = SavedConfigNameComparator.text(l.getModelURL()).compareTo(SavedConfigNameComparator.text(r.getModelURL()));
        }
        return ret;
    }
}
