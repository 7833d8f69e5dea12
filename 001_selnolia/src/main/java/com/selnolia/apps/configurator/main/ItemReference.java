/*
 * Holds one message or hint that a constraint table gives about one item: the item's full name,
 * the table's name, a message type code and the text.
 */
package com.selnolia.apps.configurator.main;

/**
 * A message or hint of a constraint table about one item (by full name).
 */
public class ItemReference {

    private String m_pickName;
    private String m_tableName;
    private int m_messageType;
    private String m_message;

    public ItemReference(String pickName, String tableName, int messageType, String message) {
        m_pickName = pickName;
        m_tableName = tableName;
        m_messageType = messageType;
        m_message = message;
    }

    public String getPickName() {
        return m_pickName;
    }

    public String getTableName() {
        return m_tableName;
    }

    public int getMessageType() {
        return m_messageType;
    }

    public String getMessage() {
        return m_message;
    }

    /**
     * Example: pick "A.B", table "T", type 2, message "m" give "A.B [T/2] m".
     */
    public String toString() {
        return m_pickName + " [" + m_tableName + "/" + m_messageType + "] " + m_message;
    }
}
