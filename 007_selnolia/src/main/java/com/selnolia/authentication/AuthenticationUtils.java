/*
 * Resolves localized authentication messages by key from one bundle loaded when the class
 * initializes.
 */
package com.selnolia.authentication;

import com.selnolia.api.i18nbase.SelnoliaI18N;

import java.util.ResourceBundle;

public class AuthenticationUtils {

    static ResourceBundle rBundle = SelnoliaI18N.getBundle(
            "com.selnolia.api.authentication.AuthenticationResourceBundle");

    /**
     * An unknown key makes getString throw instead of returning null.
     */
    public static String getRBString(String str) {
        return rBundle.getString(str);
    }

}
