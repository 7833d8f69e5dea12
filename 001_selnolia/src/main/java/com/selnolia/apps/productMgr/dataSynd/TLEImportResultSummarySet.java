/*
 * Aggregates TLEImportResult objects into per-entity counters and collects the messages of failed
 * elements. addImportResult files each result under its entity name and creates a Summary the
 * first time a name appears. The LinkedHashMap keeps that first-seen order for getSummaries and
 * toXML. Every public method of the outer class is synchronized on the set, so results added from
 * several threads leave the counts consistent.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.xml.XMLUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts of the import results by entity: inserted, updated, deleted, unchanged, warnings and
 * errors.
 */
public class TLEImportResultSummarySet implements Serializable
{
    /** Counts of one entity. */
    public static class Summary implements Serializable
    {
        private String mEntityName;
        /**
         * One slot per ACTION_* value, indexed by the action code itself, from 0 (insert) to 3
         * (none).
         */
        private int[] mActions = new int[4];
        private int mTotal;
        private int mWarnings;
        private int mErrors;

        Summary(String aEntityName)
        {
            mEntityName = aEntityName;
        }

        /**
         * Every call raises the total. A warning is counted both as a warning and under its
         * action. For example, Insert/Success, Update/Warning and one error give total 3, inserted
         * 1, updated 1, warnings 1, errors 1.
         */
        void add(TLEImportResult aResult)
        {
            mTotal++;
            // A null result has no known outcome and is counted as an error.
            if (aResult == null) {
                mErrors++;
                return;
            }
            // Errors return before the action is counted, so a failed insert never shows as
            // inserted.
            if (aResult.getErrorCode() == TLEImportResult.CODE_ERROR) {
                mErrors++;
                return;
            }
            if (aResult.getErrorCode() == TLEImportResult.CODE_WARNING) {
                mWarnings++;
            }
            int a = aResult.getAction();
            // An action outside 0..3 still raises the total but no action count, so the action
            // counts can add up to less than the total.
            if (a >= 0 && a < mActions.length) {
                mActions[a]++;
            }
        }

        public String getEntityName()
        {
            return mEntityName;
        }

        public int getTotalCount()
        {
            return mTotal;
        }

        public int getInsertCount()
        {
            return mActions[TLEImportResult.ACTION_INSERT];
        }

        public int getUpdateCount()
        {
            return mActions[TLEImportResult.ACTION_UPDATE];
        }

        public int getDeleteCount()
        {
            return mActions[TLEImportResult.ACTION_DELETE];
        }

        public int getUnchangedCount()
        {
            return mActions[TLEImportResult.ACTION_NONE];
        }

        public int getWarningCount()
        {
            return mWarnings;
        }

        public int getErrorCount()
        {
            return mErrors;
        }

        void toXML(StringBuffer sb)
        {
            // The entity name is written into an attribute value; a null name becomes an empty
            // one.
            sb.append("<EntitySummary Name=\"").append(XMLUtils.escapeXML(mEntityName == null ? "" : mEntityName, true)).append("\">");
            sb.append("<Total>").append(mTotal).append("</Total>");
            sb.append("<Inserted>").append(getInsertCount()).append("</Inserted>");
            sb.append("<Updated>").append(getUpdateCount()).append("</Updated>");
            sb.append("<Deleted>").append(getDeleteCount()).append("</Deleted>");
            sb.append("<Unchanged>").append(getUnchangedCount()).append("</Unchanged>");
            sb.append("<Warnings>").append(mWarnings).append("</Warnings>");
            sb.append("<Errors>").append(mErrors).append("</Errors>");
            sb.append("</EntitySummary>\n");
        }
    }

    private Map mSummaries = new LinkedHashMap();
    /**
     * Grows for the whole life of the set, with one line "ID: description" per failed result that
     * has a description.
     */
    private StringBuffer mErrorDescription = new StringBuffer();

    public synchronized void addImportResult(String aEntityName, TLEImportResult aResult)
    {
        // Only errors that carry a description add a line here. A null result, or an error without
        // a description, is still counted in its Summary.
        if (aResult != null && aResult.getErrorCode() == TLEImportResult.CODE_ERROR && aResult.getDescription() != null) {
            mErrorDescription.append(aResult.getID()).append(": ").append(aResult.getDescription()).append('\n');
        }
        Summary s = (Summary) mSummaries.get(aEntityName);
        if (s == null) {
            s = new Summary(aEntityName);
            mSummaries.put(aEntityName, s);
        }
        s.add(aResult);
    }

    /** The summaries by entity name, in the order first seen. */
    public synchronized Map getSummaries()
    {
        // The map is copied so callers can iterate without holding the lock. The Summary objects
        // inside are the live ones and can keep changing.
        return new LinkedHashMap(mSummaries);
    }

    /** True when some element failed. */
    public synchronized boolean isError()
    {
        // Returns true at the first summary with an error count above zero.
        for (Iterator it = mSummaries.values().iterator(); it.hasNext();) {
            if (((Summary) it.next()).getErrorCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /** The descriptions of the failed elements, each after its ID; empty when none failed. */
    public synchronized String getErrorDescription()
    {
        return mErrorDescription.toString();
    }

    /** True when some element was imported with a warning. */
    public synchronized boolean isWarning()
    {
        for (Iterator it = mSummaries.values().iterator(); it.hasNext();) {
            if (((Summary) it.next()).getWarningCount() > 0) {
                return true;
            }
        }
        return false;
    }

    public synchronized String toXML()
    {
        StringBuffer sb = new StringBuffer();
        // Summaries are written in first-seen order, one EntitySummary per line, with no enclosing
        // root element.
        for (Iterator it = mSummaries.values().iterator(); it.hasNext();) {
            ((Summary) it.next()).toXML(sb);
        }
        return sb.toString();
    }
}
