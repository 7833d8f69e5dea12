/*
 * Parses one pricing source XML file when run is called. run opens the file and drives a Xerces
 * SAX parser, with a PricingSourceParser as both content handler and error handler, then keeps the
 * header and body that handler built. Errors are logged and not rethrown, so getHeader and getBody
 * return null if parsing failed or if run was never called.
 */
package com.selnolia.apps.configurator.offline;

import java.io.FileReader;
import java.io.Reader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class PSLoader implements Runnable {


    private static final Logger log  = LogManager.getLogger( PSLoader.class );

    private String sourceFile = null;
    private PSHeader sourceHeader = null;
    private PSBody sourceBody = null;

    public PSLoader() {
    }

    public PSLoader(String sourceFile) {
        this.sourceFile = sourceFile;
    }

    /**
     * When run executes on its own thread, call the getters only after it has finished, e.g. after
     * Thread.join, because the result fields are plain instance fields.
     */
    public void run() {
        try {
            Reader psReader = null;

            try {
                psReader =  new FileReader(sourceFile);

                // The Xerces parser is created by class name, so that class must be on the class
                // path or createXMLReader throws.
                XMLReader sourceReader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
                // Do not resolve external entities
                sourceReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                // Both entity features are turned off, so the parser does not load external
                // general or parameter entities named in the document.
                sourceReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                PricingSourceParser sourceParser = new PricingSourceParser(sourceFile);
                sourceReader.setContentHandler(sourceParser);
                sourceReader.setErrorHandler(sourceParser);

                InputSource modelSource = new InputSource(psReader);
                modelSource.getSystemId();

                // This system id is what appears as the uri in the parse error log below.
                modelSource.setSystemId( "psloader" );
                if (modelSource == null) {
                    log.error(" Model Source is NULL ");
                }

                sourceReader.parse(modelSource);

                // The results are taken only after a parse that completed without an exception;
                // otherwise both fields keep their earlier values.
                sourceHeader = sourceParser.getSourceHeader();
                sourceBody = sourceParser.getSourceBody();
            }
            catch (SAXParseException saxE) {
                log.error("** Parsing error" + ", line " +
                    saxE.getLineNumber() + ", column " +
                    saxE.getColumnNumber() + ", uri " +
                    saxE.getSystemId());
                log.error("   " + saxE.getMessage());
            }
            catch (Exception e) {
                log.error(" Exception in parsing model " +
                    e.getMessage());
                e.printStackTrace();
            }
            finally {
                // The reader is closed whatever the outcome; an IOException thrown by close is
                // caught by the outer handler.
                if (psReader != null) {
                    psReader.close();
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    public PSHeader getHeader() {
        return sourceHeader;
    }

    public PSBody getBody() {
        return sourceBody;
    }
}
