/*
 * Immutable holder of a message text with its type and name, all set once by the constructor.
 */
package com.selnolia.appservices.configuredItem;

import com.selnolia.api.appservices.configuredItem.IMessage;

import java.io.Serializable;

/**
 * Concrete implementation of IMessage.
 */
public class Message implements IMessage, Serializable {

    private String m_message;
    private String m_type;
    private String m_name;

    public Message(String message, String type, String name) {
        m_message = message;
        m_type = type;
        m_name = name;
    }

    public String getMessage() {
        return m_message;
    }

    public String getType() {
        return m_type;
    }

    public String getName() {
        return m_name;
    }

    /**
     * Example: type ERROR, text 'Out of range', name qty gives 'ERROR: Out of range (qty)'.
     */
    public String toString() {
        return m_type + ": " + m_message + " (" + m_name + ")";
    }
}
