package com.selnolia.apps.configurator.offline;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;

/**
 * Orders saved configuration headers by the date they were saved (the format ConfigWriter
 * writes), then by saved file; the reverse flag turns the order around. A date that does not
 * parse sorts first.
 */
public class SavedConfigDateComparator implements Comparator {

    private boolean m_reverse = false;

    public void setRevFlag(boolean reverse) {
        m_reverse = reverse;
    }

    private static long time(String date) {
        if (date == null) {
            return Long.MIN_VALUE;
        }
        try {
            return new SimpleDateFormat("MM/dd/yyyy a 'at' hh:mm:ss").parse(date).getTime();
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    public int compare(Object left, Object right) {
        ConfigurationsHeader l = (ConfigurationsHeader) left;
        ConfigurationsHeader r = (ConfigurationsHeader) right;
        int ret = Long.compare(time(l.getDateSaved()), time(r.getDateSaved()));
        if (ret == 0) {
            ret = SavedConfigNameComparator.text(l.getSavedFile()).compareTo(SavedConfigNameComparator.text(r.getSavedFile()));
        }
        return m_reverse ? -ret : ret;
    }
}
