package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;
import com.selnolia.api.dataservices.DsDataType;
import com.selnolia.api.dataservices.IDsMetaField;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;

/**
 * One value of a DsBean: the value, the value before the first change since the last resetState,
 * and a change state (0 new, 1 unchanged, 2 updated, 3 inserted, 4 deleted, 5 erased). The
 * column, type and key information come from the field's DsMetaField, which all beans of a type
 * share.
 */
public class DsField implements Serializable {

    private DsMetaField m_meta;
    private Object m_value = null;
    private Object m_oldValue = null;
    private short m_state = 0;
    // true while the value is the metadata default rather than one that was set
    private boolean m_isDefaultValue = false;

    public DsField(DsMetaField meta) {
        m_meta = meta;
    }

    /**
     * Compares the element name of this field with the given name.
     */
    public boolean equals(String name) {
        return m_meta.equals(name);
    }

    public String getName() {
        return m_meta.getName();
    }

    public int getType() {
        return m_meta.getDataType();
    }

    public IDsMetaField getMetadata() {
        return m_meta;
    }

    public String getDbColumnName() {
        return m_meta.getDbColumnName();
    }

    public String getQualifiedDbColumn() {
        return m_meta.getQualifiedDbColumn();
    }

    public String getDbTableName() {
        return m_meta.getTableName();
    }

    public int getScale() {
        return m_meta.getScale();
    }

    public int getParameterType() {
        return m_meta.getParameterType();
    }

    public boolean isKeyField() {
        return m_meta.isKeyField();
    }

    public boolean isGeneratedKey() {
        return m_meta.isGeneratedKey();
    }

    String getKeyGenerator() {
        return m_meta.getKeyGenerator();
    }

    public boolean isTransient() {
        return m_meta.isTransient();
    }

    boolean insertOk() {
        return m_meta.insertOk();
    }

    boolean updateOk() {
        return m_meta.updateOk();
    }

    //
    // State
    //

    void setState(short state) {
        m_state = state;
    }

    /**
     * Marks the field unchanged; the current value becomes the old value.
     */
    void resetState() {
        m_state = 1;
        m_oldValue = m_value;
    }

    public boolean isUpdated() {
        return m_state == 2;
    }

    public boolean isInserted() {
        return m_state == 3;
    }

    public boolean isDeleted() {
        return m_state == 4;
    }

    public boolean isErased() {
        return m_state == 5;
    }

    public boolean isDefaultValue() {
        return m_isDefaultValue;
    }

    //
    // Values
    //

    public Object getObjectValue() {
        return m_value;
    }

    /**
     * The value before the first change since the last resetState, or the current value when
     * nothing was kept.
     */
    public Object getOldObjectValue() {
        if (m_oldValue == null) {
            return m_value;
        }
        return m_oldValue;
    }

    public boolean isNull() {
        return m_value == null;
    }

    /**
     * Sets the value after checking it against the field's data type. A value equal to the
     * current one changes nothing; otherwise an unchanged field becomes updated (inserted, deleted
     * and erased are kept).
     */
    public void setObjectValue(Object value) throws DataServicesException {
        if (m_value == null ? value == null : m_value.equals(value)) {
            return;
        }
        if (value != null) {
            m_meta.validate(value);
        }
        if (!isInserted() && !isDeleted() && !isErased()) {
            m_state = 2;
        }
        m_isDefaultValue = false;
        if (m_oldValue == null) {
            m_oldValue = m_value;
        }
        m_value = value;
    }

    /**
     * Sets the value without validation and without changing the state.
     */
    public void setObjectValueDirect(Object value) throws DataServicesException {
        m_isDefaultValue = false;
        if (m_oldValue == null) {
            m_oldValue = m_value;
        }
        m_value = value;
    }

    /**
     * The value as text; a two-way encrypted string is decrypted.
     */
    public String getStringValue() {
        if (m_value == null) {
            return null;
        }
        if (getType() == DsDataType.STRING && m_meta.isTwoWayEncrypted()) {
            return DsManager.getDM().decryptTwoWay((String) m_value);
        }
        return m_value.toString();
    }

    public Timestamp getDateValue() {
        return (Timestamp) m_value;
    }

    public void setDateValue(Timestamp value) throws DataServicesException {
        setObjectValue(value);
    }

    public void setLongValue(Long value) throws DataServicesException {
        setObjectValue(value);
    }

    /**
     * Parses XML text into the value object of the field's type and stores it directly (no
     * validation, no state change). A string field is encrypted here unless the text is marked as
     * already encrypted. A null text leaves the value null. The locale and lookup flag are not used:
     * DsBean fields have no lookups.
     */
    public void setXmlValue(String strValue, String inLocale, boolean isEncrypted, boolean doLookup)
        throws DataServicesException
    {
        if (strValue == null) {
            m_value = null;
            return;
        }
        switch (getType()) {
            case DsDataType.BOOLEAN:
                m_value = Boolean.valueOf(strValue.trim());
                break;
            case DsDataType.DATE:
                m_value = Timestamp.valueOf(strValue.trim());
                break;
            case DsDataType.DECIMAL:
                m_value = new BigDecimal(strValue.trim());
                break;
            case DsDataType.DOUBLE:
                m_value = Double.valueOf(strValue.trim());
                break;
            case DsDataType.LONG:
                m_value = Long.valueOf(strValue.trim());
                break;
            case DsDataType.STRING:
                if (isEncrypted) {
                    m_value = strValue;
                } else if (m_meta.isOneWayEncrypted()) {
                    m_value = DsManager.getDM().encryptOneWay(strValue);
                } else if (m_meta.isTwoWayEncrypted()) {
                    m_value = DsManager.getDM().encryptTwoWay(strValue);
                } else {
                    m_value = strValue.trim();
                }
                break;
            default:
                m_value = strValue;
                break;
        }
    }

    /**
     * The current time; the locale only picks the calendar.
     */
    Timestamp getSYSDATE(Locale loc) {
        Calendar cal = (loc != null) ? Calendar.getInstance(loc) : Calendar.getInstance();
        return new Timestamp(cal.getTime().getTime());
    }
}
