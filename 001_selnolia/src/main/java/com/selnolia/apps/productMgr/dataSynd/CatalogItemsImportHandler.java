/*
 * Turns a streamed catalog XML into per-record imports. The constructor initializes every
 * configured import handler and registers one shared DOM builder for each configured element name,
 * so SAX events inside those elements are gathered into a DOM element. When such an element
 * closes, endElement passes the built element to the import handler configured for that name and
 * brackets the call with the import context's record start and end. It then adds the result to a
 * summary set and writes the result's XML to the result status writer. When the router has an XML
 * writer, each routed element opens a transaction on start and ends it with a commit or rollback
 * on close.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.SAXEventRouter;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CatalogItemsImportHandler extends SAXEventRouter {

	private static final Logger log = LogManager.getLogger(CatalogItemsImportHandler.class);
	private ImportContext mImportContext;
    private Document mSelnoliaDocument;
    private DOMElementBuilder mDOMElementBuilder;
    /**
     * Collects one result per imported record, grouped under the entity name the handler reports;
     * callers read it through getImportResultSummarySet after parsing.
     */
    private TLEImportResultSummarySet mImportResultSummarySet;

    public CatalogItemsImportHandler(SAXEventRouter aParent, ImportContext aContext) 
        throws ParserConfigurationException, SelnoliaParserException {
        super("CatalogItems", aParent);
        mImportContext = aContext;
	mImportResultSummarySet = new TLEImportResultSummarySet();
        // One empty document owns every DOM element the builder creates for the records.
        mSelnoliaDocument = (new XMLParser()).newDocument();
        mDOMElementBuilder = new DOMElementBuilder(mSelnoliaDocument, this);

        //Initialize all importhandlers.
        Set handlers = mImportContext.getDataSyndicationConfig().getImportHandlerSet();
	Iterator it = handlers.iterator();
	while (it.hasNext()) {
		// A handler whose init throws is only logged, so the remaining handlers still initialize
		// and the element names below are still registered.
		try {
		    ImportHandler handler = (ImportHandler)it.next();
		    handler.init(mImportContext);
		} catch (Throwable t) {
			StringWriter writer = new StringWriter();
			t.printStackTrace(new PrintWriter(writer));
			log.error(writer.toString());
		}
	}

        // All configured names are routed to the single builder instance created above.
        Set names = mImportContext.getDataSyndicationConfig().getImportElementNameSet();
        Iterator itName = names.iterator();
        while (itName.hasNext()) {
            String name = (String) itName.next();
            super.addSubElementHandler(name, mDOMElementBuilder);
        }
    }

    public TLEImportResultSummarySet getImportResultSummarySet() {
	    return mImportResultSummarySet;
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        XMLWriter xmlWriter = super.getXMLWriter();
        // Only elements with a registered handler open a transaction, matching endElement, which
        // finishes one only when a builder is found for the name.
        if (super.getSubElementHandler(qName) != null && xmlWriter != null) {
            xmlWriter.startTransaction();
        }
        super.startElement(namespaceURI, localName, qName, atts);
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // A non-null builder here means the closing element is one of the configured record names.
        DOMElementBuilder builder = (DOMElementBuilder) super.getSubElementHandler(qName);
        if (builder != null) {
            Element elem = builder.getResultElement();
            ImportHandler handler = mImportContext.getDataSyndicationConfig().getImportHandler(qName);
	    // startRecord runs before Import, while endRecord runs only for a non-null result whose
	    // error code is not 2.
	    mImportContext.startRecord();
            TLEImportResult result = handler.Import(elem);

	    // Error code 2 marks a failed record.
	    try {
        	if (result != null && result.getErrorCode() != 2) {
            		mImportContext.endRecord();
        	}
	   } catch (Exception e){
		//Record has failed.
		result.setErrorCode(2);
		result.setDescription(e.toString());
	   }

	   // Create import result summary object
	   mImportResultSummarySet.addImportResult(handler.getEntityNameHandled(), result);

            try {
                Writer resultWriter = mImportContext.getResultStatusWriter();
                if (resultWriter != null && result != null) {
                    resultWriter.write(result.toXML());
                }
                XMLWriter xmlWriter = super.getXMLWriter();
                if (xmlWriter != null) {
                    if (result != null && result.getErrorCode() != 2) {
                        xmlWriter.rollback();
                    } else {
                        xmlWriter.commit();
                    }
                }
            } catch (IOException e) {
                // A write failure on the status writer surfaces as a SAXException wrapping the
                // IOException, which ends the parse.
                throw new SAXException("CatalogHandler: endElement", e);
            }
        }
        // The parent router's endElement runs last, after the record has been imported and its
        // transaction closed.
        super.endElement(namespaceURI, localName, qName);
    }
}
