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
	 * Changing values changes hashCode, so an instance already used as a hash key must not be
	 * changed.
	 */
	void setNewValues (String inLocale, String inLookUpType )
		{
		m_locale = inLocale;
		m_lookUpType = inLookUpType;
		}
	public int hashCode()
		{
		// Example: locale "en" and type "X" hash the string "enX". A null field becomes "null".
		String hashString = m_locale + m_lookUpType;
		return hashString.hashCode();
		}

	public boolean equals( Object inObj)
		{
		LocaleAndTypeLookUpObject obj = (LocaleAndTypeLookUpObject) inObj;
		if( obj.hashCode()  == this.hashCode())
			{
			return true;
			}
		else
			{
			return false;
			}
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
