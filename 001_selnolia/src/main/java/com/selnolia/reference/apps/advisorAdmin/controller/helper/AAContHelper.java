/*
 * Looks up localized text by key in the advisor admin resource bundle for the admin controllers. A
 * missing key is logged with its name and reaches the caller as an ICCException that carries no
 * message.
 */
package com.selnolia.reference.apps.advisorAdmin.controller.helper;

import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AAContHelper {
	
	private static final Logger log = LogManager.getLogger(
			AAContHelper.class);
	
	public static String lookupAdvisorResString(String key)
		throws ICCException {
	
		try {
			ResourceBundle bundle = SelnoliaI18N
					.getBundle("com.selnolia.reference.apps.advisorAdmin.AdvisorAdminResourceBundle");
			
			// getString throws MissingResourceException for an absent key, which the catch below
			// converts.
			String text = bundle.getString(key);
			return text;
			
		} catch (MissingResourceException mre) {
			log.error("Cannot find resource for "+key);
			throw new ICCException();
			
		}
		
	}
}
