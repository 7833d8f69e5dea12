/*
 * Holds a locale's sort name and language name, both given to the constructor and read back
 * through getters.
 */
package com.selnolia.dataservices;

class LocaleDescriptor
	{
	String sort_locale_name;
	String locale_lang_name;

	LocaleDescriptor( String inSort_locale_name, String inLocale_lang_name )
		{
		sort_locale_name = inSort_locale_name;
		locale_lang_name = inLocale_lang_name;
		}
	String getSortLocaleName ()
		{
		return sort_locale_name;
		}
	String getLocaleLangName ()
		{
		return locale_lang_name;
		}
	}
