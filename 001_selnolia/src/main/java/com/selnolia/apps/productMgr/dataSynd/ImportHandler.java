package com.selnolia.apps.productMgr.dataSynd;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Imports the top-level elements of a catalog (the children of CatalogItems) whose names it
 * declares. One handler object serves one import run: init is called once, then Import for every
 * element, in document order.
 */
public abstract class ImportHandler
{
    private Set mHandledElementNames = new LinkedHashSet();
    private ImportContext mImportContext;

    public void init(ImportContext aContext)
    {
        mImportContext = aContext;
    }

    public ImportContext getImportContext()
    {
        return mImportContext;
    }

    /** Declares an element name this handler imports. */
    public void addHandledElementName(String aElementName)
    {
        mHandledElementNames.add(aElementName);
    }

    /** The element names this handler imports. */
    public Set getHandledElementNames()
    {
        return Collections.unmodifiableSet(mHandledElementNames);
    }

    /**
     * Imports one element. Never throws: a failure is the result with error code 2.
     */
    public TLEImportResult Import(Element aElement)
    {
        try {
            TLEImportResult result = process(aElement);
            if (result == null) {
                result = new TLEImportResult(null, TLEImportResult.ACTION_NONE, TLEImportResult.CODE_ERROR,
                    "No result for element " + aElement.getNodeName());
            }
            return result;
        } catch (Throwable t) {
            return new TLEImportResult(null, TLEImportResult.ACTION_NONE, TLEImportResult.CODE_ERROR, t.toString());
        }
    }

    /** Imports one element and reports what was done. */
    public abstract TLEImportResult process(Element aElement);

    /** The (display) name of the entity imported, the key of the summary. */
    public abstract String getEntityNameHandled();
}
