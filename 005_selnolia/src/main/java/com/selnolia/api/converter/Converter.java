/*
 * Defines the contract for one link in a chain of message converters. A caller gives a converter
 * its MessageConversion settings, sets one source and one target, and then calls convert. setNext
 * links converters so that the output of one becomes the input of the next, while
 * getConvertedMessageType reports the type the message has at the end of the chain.
 */
package com.selnolia.api.converter;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;

public interface Converter  {


    public     void              setConfig(MessageConversion config);
    public     MessageConversion getConfig() ;

    public     Object      getProperty(String name) ;
    /**
     * ConverterFactory.getConverter builds a chain with this: it links each new converter to the
     * one built just before it, so the converter it returns is the head of the chain.
     */
    public     void        setNext(Converter next);
    public     Converter   getNext();
    public     String      getIncomingMessageType();
    public     String      getConvertedMessageType();

    public void   setSource(Document  doc);
    public void   setSource(InputStream inputStream);
    public void   setSource(Reader    reader);
    public void   setSource(DefaultHandler sh);


    public void   setTarget(Document          doc );
    public void   setTarget(OutputStream      outputStream);
    public void   setTarget(Writer            writer);
    public void   setTarget(DefaultHandler    sh  );
    public void   setTarget(DOMResult result);


    public void   setParameter(String paramName, String paramValue) ;

    public void   convert() throws ConverterException;
}
