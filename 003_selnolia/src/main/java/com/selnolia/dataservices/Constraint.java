/*
 * Range and allowed-value rules for one data attribute. validate checks a value first against the
 * minimum, then the maximum, then the set of allowed values, and throws DataServicesException on
 * the first rule broken. The getters expose the bounds and the allowed-value list, but validate
 * tests membership only against the map's keys. Bounds are compared only when the value is a Long,
 * Double, BigDecimal or Timestamp; a value of any other type passes both bound checks.
 */
package com.selnolia.dataservices;

import com.selnolia.api.dataservices.DataServicesException;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;

/**
 * Stores constraints for a data attribute
 */

class Constraint implements Serializable { 
    /**
     * When above zero, validate requires the value to be a key of m_allowedValuesHash; zero or
     * less turns the membership check off.
     */
    private int m_numAllowedValues;
    private ArrayList m_allowedValues;
    /**
     * Keys are the allowed values; only containsKey is used, so the mapped values play no part in
     * validation.
     */
    private HashMap m_allowedValuesHash;
    /**
     * Null means no lower bound; otherwise it must be of the same class as the values validated,
     * or the casts in validate throw ClassCastException.
     */
    private Object m_minValue = null;
    private Object m_maxValue = null;
    
    /**
     * The list and map are stored as given; both are null when the constraint has no list of
     * allowed values.
     */
    Constraint(Object minValue, Object maxValue, int numAllowed, ArrayList allowedValues, HashMap allowedValuesHash) {
        m_minValue = minValue;
        m_maxValue = maxValue;
        m_numAllowedValues = numAllowed;
        m_allowedValues = allowedValues;
        m_allowedValuesHash = allowedValuesHash;
    }
    
    Object getMinValue() {
        return m_minValue;
    }
    
    Object getMaxValue() {
        return m_maxValue;
    }
    
    int getCountAllowedValues() {
        return m_numAllowedValues;
    }
    
    /**
     * Throws NullPointerException when no allowed-value list was given, and
     * IndexOutOfBoundsException for an index outside the list.
     */
    Object getAllowedValueAt(int index) {
        return m_allowedValues.get(index);
    }
    
    ListIterator getAllowedValueIterator() {
        return m_allowedValues.listIterator();
    }
    
    /**
     * validates a value against the constraint
     */
    void validate(String elementName, Object value) throws DataServicesException {
        boolean rangeErr = false;
        boolean foundMatch = false;
        if (m_minValue != null) {
            if(value instanceof Long) {
                // Example: a minimum of 5L and a value of 3L gives 5 > 3, so rangeErr is set and
                // the exception below is thrown; a value equal to the minimum passes.
                if((Long)m_minValue > (Long)value)
                    rangeErr = true;
            }
            else if(value instanceof Double) {
                if((Double)m_minValue > (Double)value)
                    rangeErr = true;
            }
            else if(value instanceof BigDecimal) {
                if(((BigDecimal)m_minValue).compareTo(( BigDecimal )value) > 0 )
                    rangeErr = true;
            } 
            else if(value instanceof Timestamp) {
                // after is strict, so a timestamp equal to the minimum passes.
                if(((Timestamp)m_minValue).after((Timestamp)value) )
                    rangeErr = true;
            }
           
            if(rangeErr) {
                String[] args = new String[3];
                args[0] = elementName;
                args[1] = value.toString();
                args[2] = (m_minValue).toString();
                
                throw new DataServicesException( "Attribute: " + elementName + " Value: " + value.toString() +
                    " is less than the minimum allowed value of: " + m_minValue.toString() );
            }
            
        }
        
        if (m_maxValue != null) {
            rangeErr = false;
            if(value instanceof Long) {
                if((Long)m_maxValue < (Long)value)
                    rangeErr = true;
            }
            else if(value instanceof Double) {
                if((Double)m_maxValue < (Double)value)
                    rangeErr = true;
            }
            else if(value instanceof BigDecimal) {
                if(((BigDecimal)m_maxValue).compareTo( ((BigDecimal )value))  < 0)
                    rangeErr = true;
            }
            else if(value instanceof Timestamp) {
                // A value later than the maximum fails, while one equal to it passes.
                if(((Timestamp)m_maxValue).before((Timestamp)value) )
                    rangeErr = true;
            }
            
            if(rangeErr) {
                String[] args = new String[3];
                args[0] = elementName;
                args[1] = value.toString();
                args[2] = (m_maxValue).toString();
                
                throw new DataServicesException( "Attribute: "+ elementName+" Value: " + value.toString() +
                    " is greater than the maximum allowed value of: " + m_maxValue.toString());
            }
        }
        
        // containsKey relies on the value's equals and hashCode, so a Long 5 does not match an
        // Integer key 5.
        if (m_allowedValuesHash != null && m_allowedValuesHash.containsKey(value)) {
            foundMatch = true;
        }
        // With a positive count but a null map, foundMatch stays false and every value is
        // rejected; a null value is reported as the text null.
        if ((m_numAllowedValues > 0)&& !foundMatch) {
            String[] args = new String[2];
            args[0] = elementName;
            args[1] = String.valueOf(value);
            throw new DataServicesException( "Atribute: " + elementName + " Value: " + String.valueOf(value)+
                " is not in the list of allowed values.");
        }
    }
    
}
