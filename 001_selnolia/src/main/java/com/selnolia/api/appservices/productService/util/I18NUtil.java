package com.selnolia.api.appservices.productService.util;

import com.selnolia.api.i18nbase.SelnoliaI18N;

import java.text.Collator;
import java.util.Locale;

/**
 * Locale-aware comparison of names for sorting catalog items.
 */
public class I18NUtil
{
    /**
     * Compares in the order of the current locale; null sorts first.
     */
    public static int compare(String s1, String s2)
    {
        if (s1 == null)
        {
            return (s2 == null) ? 0 : -1;
        }
        if (s2 == null)
        {
            return 1;
        }
        Locale locale = SelnoliaI18N.getSelnoliaLocale();
        Collator collator = Collator.getInstance((locale == null) ? Locale.getDefault() : locale);
        return collator.compare(s1, s2);
    }
}
