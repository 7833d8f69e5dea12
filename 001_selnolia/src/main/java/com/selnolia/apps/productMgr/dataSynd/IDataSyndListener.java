package com.selnolia.apps.productMgr.dataSynd;

/**
 * Told when an import or export run has ended (the context holds the result by then).
 */
public interface IDataSyndListener
{
    void dataSyndEnded(DataSyndContext aContext);
}
