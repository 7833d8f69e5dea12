/*
 * Carries one typed value for a segment line input. It has a slot for each kind of value (long,
 * double, string, date, boolean), plus an int type code and two key fields. It is a plain getter
 * and setter holder with no checks, so any mix of slots may be set at once.
 */
package com.selnolia.segmentation;

import java.sql.Date;

public class SegmentLineAttribute {

    private Long inputId;
    /**
     * Type code kept as a bare int; nothing in this class ties it to which value slot is filled.
     */
    private int dataType;
    private Long longvalue;
    private Double doublevalue;
    private String stringvalue;
    /**
     * Uses java.sql.Date, the JDBC date type, not java.util.Date.
     */
    private Date dateValue;
    private Long attrKey;
    private Boolean booleanValue;

    public int getDataType() {
        return this.dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    public Double getDoublevalue() {
        return doublevalue;
    }

    public void setDoublevalue(Double doublevalue) {
        this.doublevalue = doublevalue;
    }

    public Long getInputId() {
        return inputId;
    }

    public void setInputId(Long inputId) {
        this.inputId = inputId;
    }

    public Long getLongvalue() {
        return longvalue;
    }

    public void setLongvalue(Long longvalue) {
        this.longvalue = longvalue;
    }

    public String getStringvalue() {
        return stringvalue;
    }

    public void setStringvalue(String stringvalue) {
        this.stringvalue = stringvalue;
    }

    public void setAttrKey(Long attrKey) {
        this.attrKey = attrKey;
    }

    public Long getAttrKey() {
        return this.attrKey;
    }

    public Boolean getBooleanValue() {
        return this.booleanValue;
    }

    public void setBooleanValue(Boolean booleanValue) {
        this.booleanValue = booleanValue;
    }
}
