/*
 * Describes a field's data type, database column names, length limits, encryption and key flags.
 * The access constants are single bits, so ERASE_OK is 0x0002 | 0x0008, which equals 0x000A.
 */
package com.selnolia.api.dataservices;

import java.util.Locale;

public interface IDsMetaField {
    static final int READ_OK = 0x0001;

    static final int UPDATE_OK = 0x0002;
    static final int INSERT_OK = 0x0004;
    static final int DELETE_OK = 0x0008;
    static final int ERASE_OK = UPDATE_OK | DELETE_OK;

    public int getDataType();

    public String getDbColumnName();

    public String getQualifiedDbColumn();

    public long getMaxLength();

    public long getMaxCharLength(Locale locale);

    public boolean isOneWayEncrypted();

    public boolean isTwoWayEncrypted();

    public boolean isKeyField();
}
