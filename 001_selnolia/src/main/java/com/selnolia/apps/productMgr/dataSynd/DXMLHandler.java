package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.xml.SAXEventRouter;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLWriter;

import javax.xml.parsers.ParserConfigurationException;

/**
 * The first router of a dXML catalog import: the CatalogHeader element is built into a DOM element
 * (kept on the import context) and the CatalogItems element goes to a CatalogItemsImportHandler.
 * Everything else passes through (and is copied to the error records file by the XMLWriter).
 */
public class DXMLHandler extends SAXEventRouter
{
    private XMLWriter mXMLWriter;
    private ImportContext mImportContext;
    private CatalogItemsImportHandler mCatalogItemsHandler;

    public DXMLHandler(XMLWriter aXMLWriter, ImportContext aContext)
        throws ParserConfigurationException, SelnoliaParserException
    {
        super("dXML", null);
        mXMLWriter = aXMLWriter;
        mImportContext = aContext;

        DOMElementBuilder headerBuilder = new DOMElementBuilder(new XMLParser().newDocument(), this);
        aContext.setCatalogHeaderHandler(headerBuilder);
        super.addSubElementHandler("CatalogHeader", headerBuilder);

        mCatalogItemsHandler = new CatalogItemsImportHandler(this, aContext);
        super.addSubElementHandler("CatalogItems", mCatalogItemsHandler);
    }

    /** The writer the events come through. */
    public XMLWriter getXMLWriter()
    {
        return mXMLWriter;
    }

    public ImportContext getImportContext()
    {
        return mImportContext;
    }

    /** The counts of the items imported. */
    public TLEImportResultSummarySet getImportResultSummarySet()
    {
        return mCatalogItemsHandler.getImportResultSummarySet();
    }
}
