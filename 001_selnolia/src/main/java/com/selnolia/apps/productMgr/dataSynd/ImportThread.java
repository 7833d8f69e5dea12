/*
 * Thread named CatalogImport that runs ImportManager.Import for one context after registering the
 * inherited request on itself.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.dcm.core.SelnoliaRequest;

/**
 * Runs an import in the background (ImportManager.Import with bAsynchronous).
 */
public class ImportThread extends DataSyndThread
{
    private ImportManager mManager;
    private ImportContext mContext;

    public ImportThread(ImportManager aManager, ImportContext aContext)
    {
        super("CatalogImport");
        mManager = aManager;
        mContext = aContext;
    }

    public void run()
    {
        // Registers the inherited request on this thread before the import runs.
        SelnoliaRequest.registerRequest(mRequest);
        // Passes false as the asynchronous flag, so the import runs in this thread rather than
        // starting another.
        mManager.Import(mContext, false);
    }
}
