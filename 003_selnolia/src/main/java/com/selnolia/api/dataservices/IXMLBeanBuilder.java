/*
 * Extends SAXDispatcher with SAX start and end element handlers plus getters for the built data
 * bean and a content model object.
 */
package com.selnolia.api.dataservices;

import com.selnolia.api.xml.SAXDispatcher;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public interface IXMLBeanBuilder extends SAXDispatcher {
    public IData getDataBean();

    public void handleStartElement(String namespaceURI, String localName, String rawName, Attributes attrs) throws
      SAXException;

    public void handleEndElement(String namespaceURI, String localName, String rawName) throws
      SAXException;

    public Object getContentModel();
}
