/*
 * Declares the same access constants and field description methods as IDsMetaField; here too
 * ERASE_OK combines the UPDATE_OK and DELETE_OK bits into 0x000A.
 */
package com.selnolia.api.dataservices;

import java.util.Locale;

public interface IDsMetadata {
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
