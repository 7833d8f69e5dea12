/*
 * A hash key pairing a locale with a lookup type code; two keys match when both strings match,
 * with null equal only to null.
 */
package com.selnolia.dataservices;

class LocaleAndTypeLookUpObject
	{
	private String m_locale;
	private String m_lookUpType;

	LocaleAndTypeLookUpObject()
		{
		}

	LocaleAndTypeLookUpObject (String inLocale, String inLookUpType )
		{
		m_locale = inLocale;
		m_lookUpType = inLookUpType;
		}

	/**
	 * Lets one instance be reused for a new pair; changing a key already stored in a hash map
	 * changes its hash.
	 */
	void setNewValues (String inLocale, String inLookUpType )
		{
		m_locale = inLocale;
		m_lookUpType = inLookUpType;
		}
	public int hashCode()
		{
		// For example, locale "en" with type "T" hashes as "enT", and a null field is appended as
		// "null".
		String hashString = m_locale + m_lookUpType;
		return hashString.hashCode();
		}

	public boolean equals( Object inObj)
		{
		LocaleAndTypeLookUpObject obj = (LocaleAndTypeLookUpObject) inObj;
		if( equalStrings( obj.m_locale, m_locale ) && equalStrings( obj.m_lookUpType, m_lookUpType ))
			{
			return true;
			}
		else
			{
			return false;
			}
		}

	private static boolean equalStrings( String inA, String inB )
		{
		return inA == null ? inB == null : inA.equals( inB );
		}

	String getLocale()
		{
		return m_locale;
		}

	String getLookUpTypeCode()
		{
		return m_lookUpType;
		}
	}
