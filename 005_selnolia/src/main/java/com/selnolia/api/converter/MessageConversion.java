/*
 * Holds the settings for one conversion step: the incoming and converted message types, and the
 * name of the converter class. It also keeps the stylesheet, its type and a table of named
 * parameters. ConverterFactory reads these settings to build converters, and ConverterImpl.convert
 * reads them to run the transformation.
 */
package com.selnolia.api.converter;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class MessageConversion {

    public String  msgType;
    public String  convMsgType;
    /**
     * ConverterFactory.getConverter loads this class name with Class.forName; when it is null,
     * that step gets no converter and is left out of the chain.
     */
    public String  converter;
    public URL     styleSheet;
    public Hashtable params;
    /**
     * Passed with styleSheet to StylesheetRegistry.getTransformer; it stays 0 unless the
     * five-argument constructor sets it.
     */
    public int styleSheetType = 0;

    public MessageConversion( String msgType,String convMsgType,String converter,URL styleSheet )
    {
        this.msgType     = msgType;
        this.convMsgType = convMsgType;
        this.converter   = converter;
        this.styleSheet  = styleSheet;
        // Both constructors create an empty table here, so a newly built object can take
        // parameters straight away.
        this.params      = new Hashtable();
    }

    public MessageConversion( String msgType,String convMsgType,String converter,URL styleSheet, int styleSheetType )
    {
      this( msgType,convMsgType,converter,styleSheet);
      this.styleSheetType = styleSheetType;
    }

    public void putParameter(String name, String value) {
       params.put(name,value);
    }

    public Enumeration getParamNames() {
           return (params.keys());
    }

    public String getParamValue(String name) {
           return (String) params.get(name);
    }

    public URL getStyleSheet() {
        return styleSheet;
    }
    public int getStyleSheetType() {
        return styleSheetType;
    }
}
