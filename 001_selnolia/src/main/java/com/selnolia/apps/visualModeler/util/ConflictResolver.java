package com.selnolia.apps.visualModeler.util;

/**
 * One entry of the conflicts table a copy fills: the source object and the object of the
 * destination it clashes with or that was created for it, with their types ("PROPERTY", "LIST",
 * "PROPERTY_VALUE", "RULE_CREATED" or an item type name) and, for a type clash the user must
 * resolve, the typeConflict flag.
 */
public class ConflictResolver {

    private Long m_srcId;
    private String m_srcType;
    private Long m_destId;
    private String m_destType;
    private String m_message;
    private boolean m_typeConflict;

    public ConflictResolver(Long srcId, String srcType, Long destId, String destType, boolean typeConflict) {
        this(srcId, srcType, destId, destType, null, typeConflict);
    }

    public ConflictResolver(Long srcId, String srcType, Long destId, String destType, String message,
            boolean typeConflict) {
        m_srcId = srcId;
        m_srcType = srcType;
        m_destId = destId;
        m_destType = destType;
        m_message = message;
        m_typeConflict = typeConflict;
    }

    public Long getSourceId() {
        return m_srcId;
    }

    public String getSourceType() {
        return m_srcType;
    }

    public Long getDestinationId() {
        return m_destId;
    }

    public String getDestinationType() {
        return m_destType;
    }

    public String getMessage() {
        return m_message;
    }

    public boolean isTypeConflict() {
        return m_typeConflict;
    }

    public String toString() {
        return m_srcType + " " + m_srcId + " -> " + m_destType + " " + m_destId + (m_message == null ? "" : ": " + m_message);
    }
}
