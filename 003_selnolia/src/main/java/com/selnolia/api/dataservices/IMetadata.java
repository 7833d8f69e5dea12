/*
 * Describes a field's data type, length limits, minimum and maximum values, allowed values with
 * their count, default value, encryption flags, external name and whether it is a database column.
 */
package com.selnolia.api.dataservices;

import java.util.ListIterator;
import java.util.Locale;

public interface IMetadata {
    public int getDataType();

    public long getMaxLength();

    public long getMaxCharLength(Locale locale);

    public Object getMinValue();

    public Object getMaxValue();

    public int getCountAllowedValues();

    public ListIterator getAllowedValueIterator();

    public Object getDefaultValue();

    public boolean isOneWayEncrypted();

    public boolean isTwoWayEncrypted();

    public String getExternalName();

    public boolean isDBColumn();
}
