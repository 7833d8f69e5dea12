package com.selnolia.api.i18nbase;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import com.selnolia.api.preferences.Preferences;
import com.selnolia.api.resourceLocator.ResourceLocator;

/**
 * Locale, encoding and message bundles of the current thread. The default locale is preference
 * I18N.General.defaultLocale (en_US), the encoding I18N.General.charEncoding (UTF-8), the currency
 * I18N.General.currencyCode (a currency lookup code).
 */
public class SelnoliaI18N {

  private static final ThreadLocal s_context = new ThreadLocal() {
    protected Object initialValue() {
      return new I18NContext(getDefaultLocale(), getDefaultCurrencyCode());
    }
  };

  public static I18NContext getI18NContext() {
    return (I18NContext) s_context.get();
  }

  public static ResourceBundle getBundle(String name) {
    return getBundle(name, getSelnoliaLocale());
  }

  public static ResourceBundle getBundle(String name, Locale locale) {
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    return ResourceBundle.getBundle(name, locale, cl != null ? cl : SelnoliaI18N.class.getClassLoader());
  }

  public static Locale getSelnoliaLocale() {
    return getI18NContext().getSelnoliaLocale();
  }

  public static String getSelnoliaLocaleString() {
    return getSelnoliaLocale().toString();
  }

  public static Locale getDefaultLocale() {
    return makeLocale(getDefaultLocaleString());
  }

  public static String getDefaultLocaleString() {
    return Preferences.getPreferences().getString("I18N.General.defaultLocale", "en_US");
  }

  /**
   * @param localeName Such as "en_US" or "fr".
   */
  public static Locale makeLocale(String localeName) {
    String[] parts = localeName.split("_", 3);
    if (parts.length == 1) {
      return new Locale(parts[0]);
    }
    if (parts.length == 2) {
      return new Locale(parts[0], parts[1]);
    }
    return new Locale(parts[0], parts[1], parts[2]);
  }

  /**
   * The locale pages are shown in for a user's locale: the locale itself if it is one of the
   * preference I18N.General.presentationLocales, else one of them with its language, else the default.
   */
  public static Locale findPresentationLocale(Locale locale) {
    String list = Preferences.getPreferences().getString("I18N.General.presentationLocales", getDefaultLocaleString());
    String[] names = list.split("[, ]+");
    if (locale != null) {
      for (int i = 0; i < names.length; i++) {
        if (names[i].equals(locale.toString())) {
          return locale;
        }
      }
      for (int i = 0; i < names.length; i++) {
        if (makeLocale(names[i]).getLanguage().equals(locale.getLanguage())) {
          return makeLocale(names[i]);
        }
      }
    }
    return getDefaultLocale();
  }

  public static String getSelnoliaEncoding() {
    return Preferences.getPreferences().getString("I18N.General.charEncoding", "UTF-8");
  }

  public static String getHTMLEncoding() {
    return getSelnoliaEncoding();
  }

  public static Long getCurrencyCode() {
    return getI18NContext().getCurrencyCode();
  }

  private static Long getDefaultCurrencyCode() {
    long code = Preferences.getPreferences().getLong("I18N.General.currencyCode", -1);
    return code < 0 ? null : Long.valueOf(code);
  }

  /**
   * The short date pattern of the current locale with a four-digit year, such as MM/dd/yyyy.
   */
  public static String getFourDigitYearLocaleDatePattern() {
    DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, getSelnoliaLocale());
    String pattern = ((SimpleDateFormat) df).toPattern();
    if (pattern.indexOf("yyyy") < 0) {
      pattern = pattern.replaceAll("y+", "yyyy");
    }
    return pattern;
  }

  /**
   * The variant of a web resource for the current locale: "dir/en_US/name", else "dir/en/name",
   * when it exists under the deployed directory; else the path itself.
   */
  public static String getLocaleBasedResource(String path) {
    int slash = path.lastIndexOf('/');
    String dir = path.substring(0, slash + 1);
    String name = path.substring(slash + 1);
    Locale locale = getSelnoliaLocale();
    String[] candidates = { dir + locale + "/" + name, dir + locale.getLanguage() + "/" + name };
    for (int i = 0; i < candidates.length; i++) {
      if (new File(ResourceLocator.getDeployedDir(), candidates[i]).exists()) {
        return candidates[i];
      }
    }
    return path;
  }
}
