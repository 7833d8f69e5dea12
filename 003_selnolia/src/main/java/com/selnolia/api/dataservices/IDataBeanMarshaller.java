/*
 * Converts XML to a data bean, from a DOM element or from a stream whose parsing may fail, and a
 * bean back to XML as an output stream.
 */
package com.selnolia.api.dataservices;

import com.selnolia.api.xml.SelnoliaParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.w3c.dom.Element;

public interface IDataBeanMarshaller {
    public IData xmlToBean(Element beanElement) throws DataServicesException;

    public IData xmlToBean(InputStream xmlStream) throws
      SelnoliaParserException, DataServicesException;

    public OutputStream beanToXml(IData dataBean, boolean depth) throws
      IOException;
}
