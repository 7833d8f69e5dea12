/*
 * Matches only the exact, case-sensitive names "Name" and "Key". Every path returns null, so no
 * value is ever flagged. A "Key" value that is not a Long throws ClassCastException.
 */
package com.selnolia.dcm.bizlet;

public class DummyBeanValidator implements BeanPropertyConstraintValidator
{
    public ConstraintViolation validate(String propertyName, Object value)
    {
        if (propertyName.equals("Name"))
            return validateName((String)value);
        if (propertyName.equals("Key"))
            return validateKey((Long)value);
        return null;
    }

    public ConstraintViolation validateName(String value)
    {
        return null;
    }

    public ConstraintViolation validateKey(Long value)
    {
        return null;
    }
}
