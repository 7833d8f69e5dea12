package com.selnolia.api.xml;

import java.util.Hashtable;

import org.xml.sax.Attributes;

public class SAXDispatchFactory {

	private Hashtable dispatchMap = new Hashtable();
	private static SAXDispatchFactory theFactory = new SAXDispatchFactory();

	SAXDispatchFactory() {
		init();
	}

	SAXDispatchFactory(String dispatchConfigFile) {
		init();
	}

	/**
	 * Returns the shared factory instance.
	 */
	public static SAXDispatchFactory getTheFactory() {
		return theFactory;
	}

	private void init() {
	}

	private void addDispatchConfig(String elementName, String handlerName) {
		return;
	}

	/**
	 * Returns true if there is one BusinessObject handler or a handler with the
	 * given element name.
	 */
	public boolean isThereAHandler(String uri, String localName, String qName, Attributes atts) {
		boolean found = false;
		if (dispatchMap.containsKey(qName)) {
			found = true;
		} else {
			// Check if the element contains attribute TYPE with value
			// BUSINESSOBJECT
			for (int i = 0; i < atts.getLength(); i++) {
				if (TYPE.equals(atts.getQName(i)) && BUSINESS_OBJECT.equals(atts.getValue(i))) {
					found = dispatchMap.containsKey(BUSINESS_OBJECT);
					break;
				}
			}
		}
		return found;
	}

	public SAXDispatcher getHandler(String uri, String localName, String qName, Attributes atts) {
		DispatchConfig dc = (DispatchConfig) dispatchMap.get(qName);
		if (dc == null) {
			// Check if the element contains attribute TYPE with value
			// BUSINESSOBJECT
			for (int i = 0; i < atts.getLength(); i++) {
				if (TYPE.equals(atts.getQName(i)) && BUSINESS_OBJECT.equals(atts.getValue(i))) {
					dc = (DispatchConfig) dispatchMap.get(BUSINESS_OBJECT);
				}
			}
		}
		if (dc == null) {
			return null;
		} else {
			SAXDispatcher handler = null;
			try {
				Class handlerClass = dc.getHandlerClass();
				handler = (SAXDispatchHandler) handlerClass.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return handler;
		}
	}

	public static final String TYPE = "type";
	public static final String BUSINESS_OBJECT = "BusinessObject";
}
