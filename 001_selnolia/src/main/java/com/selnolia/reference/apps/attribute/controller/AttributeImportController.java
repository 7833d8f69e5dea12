/*
 * When OP is "import", reads the uploaded file named by UploadedFileID from FileUploadCache and
 * parses it with SAX. The reader is wrapped in an XMLWriter whose content handler is an
 * AttributesImportHandler. The handler's import result is placed on the request for the JSP. Any
 * failure is logged and flagged as FormatError instead of being thrown. Either way FinishImport is
 * set, and the request always ends in callJSP.
 */
package com.selnolia.reference.apps.attribute.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.xml.XMLWriter;
import com.selnolia.apps.attribute.synd.AttributesImportHandler;
import com.selnolia.dcm.caf.controller.ForwardController;
import com.selnolia.dcm.core.ControllerException;
import com.selnolia.dcm.core.FileUploadCache;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * This class is responsible for Import Attributes
 */
public class AttributeImportController extends ForwardController {
	private final static Logger log = LogManager.getLogger(AttributeImportController.class);

    /**
     * execute
     */
    public void execute()
    throws ControllerException, IOException, ICCException {
        String OP = request.getParameter("OP");
        if ((OP != null) && (OP.equalsIgnoreCase("import"))) {
            try{
                InputStream is = FileUploadCache.getInputStream(request.getParameter("UploadedFileID"));
                
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setValidating(false); // not for now.
                // do not resolve external entities or DTDs from uploaded files
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                SAXParser saxParser = spf.newSAXParser();
                XMLReader xmlReader = saxParser.getXMLReader();
                // The handler must be set as the XMLWriter's content handler before parse, so the
                // parse events reach it.
                XMLWriter xmlWriter = new XMLWriter(xmlReader, null);
				AttributesImportHandler attributesHandler = new AttributesImportHandler(xmlWriter, null);
				xmlWriter.setContentHandler(attributesHandler);
				InputSource inputSource = new InputSource(is);
				xmlWriter.parse(inputSource);
                // The result is read only after parse has finished with the whole file.
                request.setAttribute("ImportResult", attributesHandler.getAttributeImportResult());
            }catch(Exception e){
                // Any exception lands here, including a failed upload lookup or a parser setting
                // the factory does not support. In that case ImportResult is never set.
                request.setAttribute("FormatError", "error");
                log.error(e);
            }
            // This is set whether or not the import succeeded, so the JSP can tell a finished
            // import from the first visit.
            request.setAttribute("FinishImport", "true");
        }
        callJSP();
    }
}
