package com.selnolia.dcm.bizlet;

/**
 * Checks the value of one property of a bean.
 */
public interface BeanPropertyConstraintValidator {

    /**
     * The violation, or null when the value is valid.
     */
    public ConstraintViolation validate(String propertyName, Object value);
}
