/*
 * Runs ExportManager.performExport for one export context on its own thread, named CatalogExport.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.dcm.core.SelnoliaRequest;

/**
 * Runs an export in the background (ExportManager.Export with bAsynchronous).
 */
public class ExportThread extends DataSyndThread
{
    private ExportManager mManager;
    private ExportContext mContext;

    public ExportThread(ExportManager aManager, ExportContext aContext)
    {
        super("CatalogExport");
        mManager = aManager;
        mContext = aContext;
    }

    public void run()
    {
        // mRequest, held by DataSyndThread, is registered on this thread before the export runs.
        SelnoliaRequest.registerRequest(mRequest);
        mManager.performExport(mContext);
    }
}
