package com.selnolia.apps.productMgr.dataSynd;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.w3c.dom.Element;

/**
 * Base of the import handlers of the catalog's reference entities (categories, feature types ...):
 * &lt;XUpdate Action="..."&gt; inserts or updates an X (actions Insert, FullUpdate, IncUpdate,
 * FullUpdateOrInsert, IncUpdateOrInsert; full updates also clear the fields the element leaves
 * out) and &lt;XDelete&gt; removes it.
 */
public abstract class EntityImportHandler extends ImportHandlerImpl
{
    private String mEntityName;

    protected EntityImportHandler(String aEntityName)
    {
        mEntityName = aEntityName;
        addHandledElementName(aEntityName + "Update");
        addHandledElementName(aEntityName + "Delete");
    }

    public String getEntityNameHandled()
    {
        return mEntityName;
    }

    public TLEImportResult process(Element aElement)
    {
        String id = null;
        try {
            id = getID(aElement);
            if (id == null || id.length() == 0) {
                throw new Exception(mEntityName + " without name");
            }
            Object old = find(aElement);
            int action;
            if (aElement.getNodeName().endsWith("Delete")) {
                if (old == null) {
                    throw new Exception(mEntityName + " " + id + " does not exist");
                }
                delete(old);
                action = TLEImportResult.ACTION_DELETE;
            } else {
                String a = aElement.getAttribute("Action");
                boolean full = a.startsWith("Full");
                if ("Insert".equals(a)) {
                    if (old != null) {
                        throw new Exception(mEntityName + " " + id + " already exists");
                    }
                    create(aElement);
                    action = TLEImportResult.ACTION_INSERT;
                } else if ("FullUpdate".equals(a) || "IncUpdate".equals(a)) {
                    if (old == null) {
                        throw new Exception(mEntityName + " " + id + " does not exist");
                    }
                    update(old, aElement, full);
                    action = TLEImportResult.ACTION_UPDATE;
                } else if ("FullUpdateOrInsert".equals(a) || "IncUpdateOrInsert".equals(a)) {
                    if (old == null) {
                        create(aElement);
                        action = TLEImportResult.ACTION_INSERT;
                    } else {
                        update(old, aElement, full);
                        action = TLEImportResult.ACTION_UPDATE;
                    }
                } else {
                    throw new Exception("Unknown Action " + a);
                }
            }
            return new TLEImportResult(id, action, TLEImportResult.CODE_SUCCESS, "");
        } catch (Throwable t) {
            StringWriter w = new StringWriter();
            t.printStackTrace(new PrintWriter(w));
            return new TLEImportResult(id, TLEImportResult.ACTION_NONE, TLEImportResult.CODE_ERROR, w.toString());
        }
    }

    /** The name (or path) of the entity of the element. */
    protected abstract String getID(Element aElement) throws Exception;

    /** The stored entity of the element, or null. */
    protected abstract Object find(Element aElement) throws Exception;

    protected abstract void create(Element aElement) throws Exception;

    protected abstract void update(Object aOld, Element aElement, boolean bFull) throws Exception;

    protected abstract void delete(Object aOld) throws Exception;

    /** The text of a child; null when absent (a full update then clears the field). */
    protected String value(Element aElement, String aTag)
    {
        return getElementValue(aElement, aTag);
    }

    /** True when the field is to be written: present, or a full update. */
    protected boolean has(Element aElement, String aTag, boolean bFull)
    {
        return bFull || getChildElement(aElement, aTag) != null;
    }
}
