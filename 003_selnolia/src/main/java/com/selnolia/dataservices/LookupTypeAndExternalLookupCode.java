/*
 * Holds a lookup type and an external lookup code as a pair usable as a hash key; two pairs are
 * equal when both strings match, with nulls matching nulls.
 */
package com.selnolia.dataservices;

public class LookupTypeAndExternalLookupCode {
    private String m_exLookUpCode;
    private String m_lookType;

    LookupTypeAndExternalLookupCode(){}

    LookupTypeAndExternalLookupCode(String inLookUpType, String inExLookUpCode) {
      m_lookType = inLookUpType;
      m_exLookUpCode = inExLookUpCode;
    }

    public String getExLookUpCode() {
      return m_exLookUpCode;
    }

    public String getLookUpType() {
      return m_lookType;
    }

    public int hashCode() {
      // A null field is joined as the text "null", and pairs such as ("a","bc") and ("ab","c")
      // share a hash yet stay unequal under equals.
      String hashString = m_lookType + m_exLookUpCode;
      return hashString.hashCode();
    }

    public boolean equals(Object inObj) {
      LookupTypeAndExternalLookupCode obj = (LookupTypeAndExternalLookupCode)inObj;
      if((m_lookType == null ? obj.m_lookType == null : m_lookType.equals(obj.m_lookType))
         && (m_exLookUpCode == null ? obj.m_exLookUpCode == null : m_exLookUpCode.equals(obj.m_exLookUpCode)))
      return true;

      return false;
    }
}
