/*
 * SAXException subclass that handler callbacks can throw wherever SAXException is declared. The
 * no-argument form supplies an empty message rather than null.
 */
package com.selnolia.api.xml;

import org.xml.sax.SAXException;

public class SelnoliaSAXException extends SAXException {

    public SelnoliaSAXException() {
        super("");
    }

    public SelnoliaSAXException(String message) {
        super(message);
    }

    public SelnoliaSAXException(Exception exception) {
        super(exception);
    }

    public SelnoliaSAXException(String message, Exception exception) {
        super(message, exception);
    }
}
