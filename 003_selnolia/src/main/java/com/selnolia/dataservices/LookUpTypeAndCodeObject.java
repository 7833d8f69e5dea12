/*
 * A hash key pairing a lookup type with a numeric code, equal when the codes match and the types
 * are equal or both null; setNewValues lets an instance be reused for a new pair.
 */
package com.selnolia.dataservices;

public class LookUpTypeAndCodeObject
	{
	private long m_lookUpCode;
	private String m_lookType;

	LookUpTypeAndCodeObject()
		{
		}
	LookUpTypeAndCodeObject ( String inLookUpType, long inLookUpCode )
		{
		m_lookType = inLookUpType;
		m_lookUpCode = inLookUpCode;
		}
	public void setNewValues(String inLookUpType, long inLookUpCode)
		{
		m_lookType = inLookUpType;
		m_lookUpCode = inLookUpCode;
		}
	public long getLookUpCode()
		{
		return m_lookUpCode ;
		}
	public String getLookUpType()
		{
		return m_lookType ;
		}
	public int hashCode()
		{
		// The code is appended as decimal text, so type "A" with code 12 hashes as "A12".
		String hashString = m_lookType + m_lookUpCode ;
		return hashString.hashCode();
		}
	public boolean equals( Object inObj)
		{
		LookUpTypeAndCodeObject obj = (LookUpTypeAndCodeObject) inObj;
		if( obj.m_lookUpCode == m_lookUpCode
				&& ( m_lookType == null ? obj.m_lookType == null : m_lookType.equals( obj.m_lookType ) ) )
			{
			return true;
			}
		else
			{
			return false;
			}
		}

	}
