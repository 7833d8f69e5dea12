package com.selnolia.apps.productMgr.dataSynd;

import java.util.HashMap;

/**
 * Gives the localized field values (element name -> value) of an exported entity in one locale.
 */
public interface LocalizeHandler
{
    HashMap getLocalizedFields(Object aKey, String aLocale) throws Exception;
}
