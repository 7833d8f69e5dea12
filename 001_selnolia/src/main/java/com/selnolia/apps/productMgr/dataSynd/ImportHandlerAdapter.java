package com.selnolia.apps.productMgr.dataSynd;

import org.w3c.dom.Element;

/**
 * Base of the helpers a top-level import handler delegates parts of an element to (assemblies,
 * features, prices ...). They share the run's context and helpers but import no element of their
 * own.
 */
public class ImportHandlerAdapter extends ImportHandlerImpl
{
    public TLEImportResult process(Element aElement)
    {
        return new TLEImportResult(null, TLEImportResult.ACTION_NONE, TLEImportResult.CODE_ERROR,
            getClass().getName() + " imports no element of its own");
    }

    public String getEntityNameHandled()
    {
        return null;
    }
}
