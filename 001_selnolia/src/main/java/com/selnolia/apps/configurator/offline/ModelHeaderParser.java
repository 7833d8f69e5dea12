/*
 * SAX handler that turns the attributes of a model element into a ModelMetaData and reports parse
 * problems through the logger. startElement reacts only to elements whose qualified name is model,
 * copying id, name, description, partid, begindate and enddate plus a type that defaults to
 * "None", then stamps the model and base URLs held by this handler. Those URLs must be set before
 * parsing, since they are read when the element is met. Warnings and errors are logged and parsing
 * goes on; fatal errors are logged and rethrown.
 */
package com.selnolia.apps.configurator.offline;

import java.text.ParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class ModelHeaderParser extends DefaultHandler {

    private static final Logger log = LogManager.getLogger(ModelHeaderParser.class);
	private ModelMetaData header = null;
	private String modelURL = null;
	private String baseURL = null;

	public ModelHeaderParser() {

	}

	public ModelHeaderParser(String modelURL) {
		this.modelURL = modelURL;
	}

	@Override
	public void startDocument() {

	}

	public ModelMetaData getModelMetaData() {
		return header;
	}

	public void setModelURL(String modelURL) {
		this.modelURL = modelURL;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attr) throws SAXException {
		// A document with several model elements keeps only the last one's metadata; with none,
		// getModelMetaData returns null.
		if (qName.equals("model")) {
			String type = attr.getValue("type");
			if (null == type) {
				type = "None";
			}
			header = new ModelMetaData(attr.getValue("id"), attr.getValue("name"), attr.getValue("description"), attr.getValue("partid"), attr.getValue("begindate"), attr.getValue("enddate"), type);
			header.setModelURL(modelURL);
			header.setBaseURL(baseURL);
		}
	}

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
	}

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
	 }

    @Override
    public void endDocument() throws SAXException {
	}

	/** Warning. */
    @Override
    public void warning(SAXParseException ex) {

		StringBuffer temp = new StringBuffer("[Warning] ");
		temp.append(getLocationString(ex)).append(": ").append(ex.getMessage());
        log.warn(temp.toString());
	}

    /**
     * Not a SAX callback: an overload for java.text parse failures that logs the error offset with
     * the message.
     */
    public void warning(ParseException ex) {

		StringBuffer temp = new StringBuffer("[Warning] ");
		temp.append("OFFSET=").append(ex.getErrorOffset()).append(ex.getLocalizedMessage());
        log.warn(temp.toString());
	}
    
	/** Error. */
    @Override
    public void error(SAXParseException ex) {
		StringBuffer temp = new StringBuffer("[Error] ");

		temp.append(getLocationString(ex)).append(": ").append(ex.getMessage());
        log.warn(temp.toString());
	}

	/** Fatal error. */
    @Override
    public void fatalError(SAXParseException ex) throws SAXException {

		StringBuffer temp = new StringBuffer("[Fatal Error] ");
		temp.append(getLocationString(ex)).append(": ").append(ex.getMessage());
        log.warn(temp.toString());
		// Rethrowing stops the parse and passes the exception to whoever called parse.
		throw ex;
	}

	private String getLocationString(SAXParseException ex) {
		StringBuffer location = new StringBuffer();

		String systemId = ex.getSystemId();
		if (systemId != null) {
			int index = systemId.lastIndexOf('/');
			if (index != -1)
				systemId = systemId.substring(index + 1);
			location.append(systemId);
		}
		location.append(':').append(ex.getLineNumber());
		location.append(':').append(ex.getColumnNumber());

		return location.toString();

	}

}
