package com.selnolia.apps.productMgr.dataSynd;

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
        mManager.performExport(mContext);
    }
}
