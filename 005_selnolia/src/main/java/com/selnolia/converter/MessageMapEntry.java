/*
 * Holds one message type's converted type, converter name and stylesheet as public fields,
 * together with a table of string parameters.
 */
package com.selnolia.converter;

import java.util.Enumeration;
import java.util.Hashtable;

public class MessageMapEntry {
    public String msgType;
    public String convMsgType;
    public String converter;
    public String styleSheet;
    public Hashtable params;

    MessageMapEntry(String msgType, String convMsgType, String converter, String styleSheet) {
        this.msgType = msgType;
        this.convMsgType = convMsgType;
        this.converter = converter;
        this.styleSheet = styleSheet;
        // The table starts empty, so getParamValue returns null for any name not yet stored.
        this.params = new Hashtable();
    }

    void putParameter(String name, String value) {
        // Hashtable rejects a null name or value with NullPointerException; a repeated name
        // replaces the earlier value.
        params.put(name, value);
    }

    Enumeration getParamsNames() {
        return params.keys();
    }

    String getParamValue(String name) {
        return (String) params.get(name);
    }

}
