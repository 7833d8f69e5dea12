/*
 * Looks up a string by key in the catalog resource bundle obtained through SelnoliaI18N. A missing
 * key is logged with its name and becomes an ICCException with no message or cause, so callers
 * learn only that the lookup failed.
 */
package com.selnolia.reference.apps.catalog.controller;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HelperFunctions {
	private static final Logger log = LogManager.getLogger(HelperFunctions.class);

	public HelperFunctions() {
	} // end of constructor

	public static String lookupResString(String resName) throws ICCException {
		try {
			ResourceBundle resourcebundle = SelnoliaI18N
					.getBundle("com.selnolia.reference.apps.catalog.CatalogResourceBundle");
			String s = resourcebundle.getString(resName);

			return s;
		} catch (MissingResourceException mre) {
			log.error("Cannot find resource for " + resName);
			throw new ICCException();
		}
	}
} // end of class
