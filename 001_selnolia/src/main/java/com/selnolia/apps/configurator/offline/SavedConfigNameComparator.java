package com.selnolia.apps.configurator.offline;

import java.util.Comparator;

/**
 * Orders saved configuration headers by the name the user gave them (ignoring case), then by
 * saved file; the reverse flag turns the order around.
 */
public class SavedConfigNameComparator implements Comparator {

    private boolean m_reverse = false;

    public void setRevFlag(boolean reverse) {
        m_reverse = reverse;
    }

    public int compare(Object left, Object right) {
        ConfigurationsHeader l = (ConfigurationsHeader) left;
        ConfigurationsHeader r = (ConfigurationsHeader) right;
        int ret = text(l.getUserGivenName()).compareToIgnoreCase(text(r.getUserGivenName()));
        if (ret == 0) {
            ret = text(l.getSavedFile()).compareTo(text(r.getSavedFile()));
        }
        return m_reverse ? -ret : ret;
    }

    static String text(String s) {
        return s == null ? "" : s;
    }
}
