/*
 * Parses one saved-configuration XML file into a ConfigurationsHeader and is built to run on its
 * own thread. run opens the file, feeds it to a Xerces SAX parser with a
 * ConfigurationsHeaderParser as both content and error handler, and keeps that handler's header.
 * Callers read the result with getHeader once the thread has ended; if parsing failed, or the
 * no-argument constructor left the file null, getHeader returns null.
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

public class ConfigurationsLoader implements Runnable {

    private static final Logger log = LogManager.getLogger(ConfigurationsLoader.class);
	private String configurationsFile = null;
	private ConfigurationsHeader configurationHeader = null;

	public ConfigurationsLoader() {
	}

	public ConfigurationsLoader(String configurationsFile) {
		this.configurationsFile = configurationsFile;
	}

	@Override
	public void run() {
		// The outer try catches what the inner finally can throw, such as an IOException from
		// close, so run never throws.
		try {
            Reader configurationsReader = null;
            ConfigurationsHeader nextConfigHeader = null;
            try {
                configurationsReader = new FileReader(configurationsFile);

                // configure the parser
                XMLReader headerReader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
                // External general and parameter entities are turned off, so the parser does not
                // load files or URLs named by entity declarations in the document.
                headerReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                headerReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                ConfigurationsHeaderParser headerParser = new ConfigurationsHeaderParser(configurationsFile);
                headerReader.setContentHandler(headerParser);
                headerReader.setErrorHandler(headerParser);


                InputSource modelSource = new InputSource(configurationsReader);
                modelSource.getSystemId();
                modelSource.setSystemId("dana");
                if (modelSource == null) {
                    log.error(" modelsource is null");
                }
                headerReader.parse(modelSource);

                // Only reached when parse returns normally; any exception leaves
                // configurationHeader null.
                configurationHeader = headerParser.getConfigurationHeader();

            } catch (SAXParseException saxE) {
                // Parse errors and other exceptions are logged and swallowed so the thread ends
                // quietly.
                log.error("** Parsing error" +
                        ", line " + saxE.getLineNumber() +
                        ", column " + saxE.getColumnNumber() +
                        ", uri " + saxE.getSystemId());
                        log.error("   " + saxE.getMessage());
            } catch (Exception e) {
                log.error(" Exception in parsing model " + e.getMessage());
                e.printStackTrace();
            } finally {
                if (configurationsReader != null) {
                    configurationsReader.close();
                }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


	public ConfigurationsHeader getHeader() {
		return configurationHeader;
	}

	private void printMetaData(ConfigurationsHeader configHeader) {
		System.out.println(" Header\n"+configHeader.unMarshall());
	}
}
