package com.selnolia.reference.apps.visualModeler.beans;

/**
 * A property column of a worksheet file: its property name, its type (0 number, 1 string, 2 list,
 * 3 date, 4 localized string) and, once the column is created, the key of its property.
 */
public class ColumnDefinition {

    private String m_name;
    private int m_type;
    private Long m_propertyKey;

    /**
     * @param importBean the import reading the file
     */
    public ColumnDefinition(WorksheetImportBean importBean, String name, int type) {
        m_name = name;
        m_type = type;
    }

    public String getName() {
        return m_name;
    }

    public int getType() {
        return m_type;
    }

    public Long getPropertyKey() {
        return m_propertyKey;
    }

    public void setPropertyKey(Long propertyKey) {
        m_propertyKey = propertyKey;
    }
}
