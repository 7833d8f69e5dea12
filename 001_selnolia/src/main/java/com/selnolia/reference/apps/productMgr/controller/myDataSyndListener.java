/*
 * Records the end of an export run (result, description and a done flag) for a page to poll. The
 * export set name has to be set before the run ends, because the log line reads it then; otherwise
 * the log shows null.
 */
package com.selnolia.reference.apps.productMgr.controller;

import com.selnolia.apps.productMgr.dataSynd.DataSyndContext;
import com.selnolia.apps.productMgr.dataSynd.ExportContext;
import com.selnolia.apps.productMgr.dataSynd.IDataSyndListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Told when an export started from the product manager (ProdMgrRunDataSyndController) has ended:
 * logs its result with the export set and file names, and keeps the result for the page that
 * shows it (getResult, getDescription, isDone).
 */
public class myDataSyndListener implements IDataSyndListener
{
    private static final Logger log = LogManager.getLogger(myDataSyndListener.class);

    private ProdMgrRunDataSyndController mController;
    private String mExportSetName;
    /**
     * These fields are volatile so that a thread reading them sees the values the end callback
     * wrote.
     */
    private volatile boolean mDone = false;
    private volatile String mResult;
    private volatile String mDescription;

    public myDataSyndListener(ProdMgrRunDataSyndController aController)
    {
        mController = aController;
    }

    public void setExportSetName(String aName)
    {
        mExportSetName = aName;
    }

    public String getExportSetName()
    {
        return mExportSetName;
    }

    public void dataSyndEnded(DataSyndContext aContext)
    {
        mResult = aContext.getResult();
        mDescription = aContext.getDescription();
        // mDone is written after the result and description, so a reader that sees isDone true
        // also sees both.
        mDone = true;
        // Only an ExportContext has a file name; any other context logs null as the file.
        String file = (aContext instanceof ExportContext) ? ((ExportContext) aContext).getExportFileName() : null;
        // Only the exact result "Success" is logged as info; any other result, null included, is
        // logged as a warning.
        if ("Success".equals(mResult)) {
            log.info("Export set " + mExportSetName + " written to " + file);
        } else {
            log.warn("Export set " + mExportSetName + " ended with " + mResult + (mDescription == null ? "" : ": " + mDescription));
        }
    }

    public boolean isDone()
    {
        return mDone;
    }

    public String getResult()
    {
        return mResult;
    }

    public String getDescription()
    {
        return mDescription;
    }
}
