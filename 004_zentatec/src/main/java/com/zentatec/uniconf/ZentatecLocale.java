package com.zentatec.uniconf;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Used to set and validate the Zentatec locale, and to provide some common Zentatec
 * locale-specific classes.
 */
public class ZentatecLocale {

  private static Logger logger = Logger.getLogger("com.zentatec.uniconf.ZentatecLocale");

  /**
   * English until setLocale is called; every locale-based helper here reads this value at call
   * time.
   */
  private static Locale zentatecLocale = new Locale("en");

  /**
   * Cached colon for zentatecLocale; it must be recomputed on every locale change, which
   * setAndReportZentatecLocale does.
   */
  private static String zentatecColon = ":";

  private static final Locale logLocale = new Locale("en");

  // keep track of the reported locale so that it is only logged when it changes
  private static String lastReportedZentatecLocale;

  /**
   * Create new ZentatecLocale.
   */
  private ZentatecLocale() {
  }

  /**
   * Set the Zentatec locale from one of the following formats:
   * lg, lg-CO, or lg_CO
   *
   * @param localeStr The locale to set in one of the following formats:
   * lg, lg-CO, or lg_CO
   */
  public static void setLocale(String localeStr) {
    // The dash is looked for before the underscore. Everything after the first separator becomes
    // the country, so "pt-BR" gives Locale("pt", "BR") and no variant is parsed. A null string
    // throws NullPointerException.
    int pos = localeStr.indexOf('-');
    if (pos < 0) {
      pos = localeStr.indexOf('_');
    }
    if (pos >= 0) {
      String country = localeStr.substring(pos + 1);
      String language = localeStr.substring(0, pos);
      setLocale(language, country);
    }
    else {
      setAndReportZentatecLocale(new Locale(localeStr));
    }
  }

  /**
   * Set the Zentatec locale using both a language and country code.
   *
   * @param language The language to set.
   * @param country The country to set.
   */
  public static void setLocale(String language, String country) {
    setAndReportZentatecLocale(new Locale(language, country));
  }

  /**
   * Set the Zentatec locale using a language, country and variant code.
   *
   * @param language The language to set.
   * @param country The country to set.
   * @param variant The variant to set.
   *
   */
  public static void setLocale(String language, String country, String variant) {
    setAndReportZentatecLocale(new Locale(language, country, variant));
  }

  /**
   * Every setter goes through here, so the cached colon always matches the current locale.
   */
  private static void setAndReportZentatecLocale(Locale newZentatecLocale) {
    zentatecLocale = newZentatecLocale;

    zentatecColon = ZentatecLocale.getColon(zentatecLocale);
    // report zentatec locale
    String zentatecLocaleString = "Zentatec locale is: " + zentatecLocale + " / " + zentatecLocale.getDisplayName();
    // report locale only if its value changed
    if (!zentatecLocaleString.equals(lastReportedZentatecLocale)) {
      // The first call always logs, because lastReportedZentatecLocale starts as null.
      logger.info(zentatecLocaleString);
      lastReportedZentatecLocale = zentatecLocaleString;
    }
  }
  /**
   * Return the Locale set in Zentatec. This Locale object can be applied to many
   * functions, such as getString() and getBundle().
   *
   * @return the zentatecLocale.
   */
  public static Locale getLocale() {
    return zentatecLocale;
  }

  /**
   * Get the Zentatec locale set using the standard Zentatec locale code (lg_CO).
   *
   * @return The standard Zentatec locale code (lg_CO) of the current Zentatec
   * locale.
   */
  public static String getZentatecLocaleCode() {
    // Normalises through the mapping table. For example, Locale("fr", "CA") prints as "fr_CA" and
    // becomes "fr_FR", while an unlisted language returns the locale's own code.
    return LanguageCodeMapping.mapAnyToZentatec(zentatecLocale.toString());
  }

  /**
   * Get a ResourceBundle that is appropriate for the Zentatec locale.
   *
   * @param bundleName The name of the desired resource bundle.
   * @return A ResourceBundle that is appropriate for the Zentatec locale.
   */
  public static ResourceBundle getBundle(String bundleName) {
    return ResourceBundle.getBundle(bundleName, zentatecLocale);
  }

  /**
   * Get a ResourceBundle that is appropriate for the Log locale (which will
   * always default to English).
   *
   * @param bundleName The name of the desired resource bundle.
   * @return A ResourceBundle that is appropriate for the Log locale.
   */
  public static ResourceBundle getLogBundle(String bundleName) {
    return ResourceBundle.getBundle(bundleName, logLocale);
  }

  /**
   * Get a ResourceBundle that is appropriate either for the Zentatec locale or
   * the Log locale, depending on reqLocale.
   *
   * @param bundleName The name of the desired resource bundle.
   * @param reqLocale A boolean indicating which user's locale will be used
   * (true to use the Log locale, false to use the Zentatec locale).
   * @return A ResourceBundle that is appropriate for the requested locale.
   */
  public static ResourceBundle getBundle(String bundleName, boolean reqLocale) {
    // true selects the English log locale, false the Zentatec locale.
    return ResourceBundle.getBundle(
      bundleName,
      reqLocale ? logLocale : zentatecLocale
    );
  }

  /**
   * Get a ResourceBundle using the file name supplied.
   *
   * @param bundleFile The file name of the desired resource bundle.
   * @return A ResourceBundle loaded from the file specified.
   */
  public static PropertyResourceBundle getBundleFromFile(String bundleFile)
      throws FileNotFoundException, IOException {
    File file = new File(bundleFile);
    InputStream reader = new BufferedInputStream(new FileInputStream(file));
    try {
      return new PropertyResourceBundle(reader);
    }
    finally {
      reader.close();
    }
  }

  /**
   * Returns a localized file, if one exists, for the current Zentatec locale. If
   * localized file cannot be found, this method will return the base file name
   * and it is assumed that a calling method will load a resource bundle on the
   * proper file.
   *
   * @param filename The base file name to localized using the device locale.
   * @return The localized file for the current Zentatec Locale. This may be the
   * base file name.
   */
  public static String getLocalizedFile(String filename) {
    return getLocalizedFile(filename, null);
  }

  /**
   * Returns a localized file, if one exists, for the current Zentatec Locale
   * unless another language code is specified via <code>languageCode</code>.
   * If localized file cannot be found, this method will return the base file
   * name and it is assumed that a calling method will load a resource bundle
   * on the proper file.
   *
   * @param filename The base file name to localized using the device locale.
   * @param languageCode The language code to use to find a localized file
   * (i.e., en, fr, pt_BR, etc.). If null, the Zentatec Locale will be
   * used to calculate the language code.
   * @return The localized file for the current Zentatec Locale or the language
   * code submitted. This may be the base file name.
   */
  public static String getLocalizedFile(String filename, String languageCode) {
    // If languageCode was null, then we use the Zentatec Locale to
    // calculate it. It cannot be null...
    if (languageCode == null) {
      String language = zentatecLocale.getLanguage();
      String country = zentatecLocale.getCountry();
      // If language and country are both 0-length, return English. If only
      // language is 0-length, return country. If country is 0-length,
      // then act as if it doesn't exist.
      if (language.length() == 0 && country.length() == 0) {
        languageCode = "en";
      }
      else if (language.length() == 0) {
        languageCode = country;
      }
      else if (country.length() == 0) {
        languageCode = language;
      }
      else {
        languageCode = language + '_' + country;
      }
    }
    // First try with the full language code (e.g.: lang_COUNTRY)
    String locFile = findFileWithCode(filename, languageCode);
    if (locFile != null) {
      return locFile;
    }
    // Second try using only the first 2 letters (e.g.: lang)
    languageCode = languageCode.substring(0, 2);
    locFile = findFileWithCode(filename, languageCode);
    if (locFile != null) {
      return locFile;
    }
    // Third try using 'en'
    languageCode = "en";
    locFile = findFileWithCode(filename, languageCode);
    if (locFile != null) {
      return locFile;
    }
    // As a worse-case scenario, return filename as is
    return filename;
  }

  /**
   * Returns the first candidate path that exists, or null. For "msgs.properties" and "pt_BR" it
   * checks msgs_pt_BR.properties, then msgs.properties_pt_BR, then msgs_pt-BR.properties, then
   * msgs.properties_pt-BR. The extension is taken from the last dot.
   */
  private static String findFileWithCode(String filename, String languageCode) {
    // Localized files are named either 'filename'_'lg'.'extension' or
    // 'filename'.'extension'_'lg', with '_' or '-' inside the language code.
    int pos = filename.lastIndexOf('.');
    String str1 = filename;
    String str2 = "";
    // Without a dot the extension is empty, so the before and after placements give the same name,
    // for example "msgs_fr".
    if (pos >= 0) {
      str1 = filename.substring(0, pos);
      str2 = filename.substring(pos);
    }
    String lc1 = "_" + languageCode;
    String lc2 = "_" + LanguageCodeMapping.getOtherCode(languageCode);
    // Try with "_lc" before extension
    String locfile = str1 + lc1 + str2;
    if (new File(locfile).exists()) {
      return locfile;
    }
    // Try with "_lc" after extension
    locfile = str1 + str2 + lc1;
    if (new File(locfile).exists()) {
      return locfile;
    }
    // For a code with no separator, such as "en", getOtherCode returns it unchanged, so the two
    // alternative spellings are skipped.
    if (!lc2.equals(lc1)) {
      // Try with "_lc2" before extension
      locfile = str1 + lc2 + str2;
      if (new File(locfile).exists()) {
        return locfile;
      }
      // Try with "_lc2" after extension
      locfile = str1 +  str2 + lc2;
      if (new File(locfile).exists()) {
        return locfile;
      }
    }
    return null;
  }

  /**
   * Get a message format based on the Zentatec locale and a key into one of the
   * existing Zentatec locales.
   *
   * @param bundleName The name of the desired resource bundle.
   * @param key The key corresponding to the MessageFormat in the resource
   * bundle.
   * @return The MessageFormat object corresponding to the key string in the
   * Zentatec locale.
   */
  public static MessageFormat getMessageFormat(String bundleName, String key) {
    return getMessageFormat(getBundle(bundleName), key);
  }

  /**
   * Get a message format based on the Zentatec locale and a key into the ResourceBundle
   * supplied.
   *
   * @param bundle The ResourceBundle containing all the messages where reference.
   * @param key The key corresponding to the MessageFormat in the resource
   * bundle.
   * @return The MessageFormat object corresponding to the key string in the
   * Zentatec locale.
   */
  public static MessageFormat getMessageFormat(ResourceBundle bundle,
      String key) {
    // getString throws MissingResourceException for an absent key. The locale controls how numbers
    // and dates in the arguments are formatted.
    MessageFormat messageFormat = new MessageFormat(
      bundle.getString(key),
      zentatecLocale);
    return messageFormat;
  }

  /**
   * Get a DateFormat object that is appropriate for the
   * current Zentatec locale.
   *
   * @param dateStyle The DateFormat date style.
   * @param timeStyle The DateFormat time style.
   * @return The DateFormat object corresponding to the date/time and style
   * specified.
   */
  public static DateFormat getDateTimeInstance(int dateStyle, int timeStyle) {
    // A new formatter is created on every call, so it reflects the locale in force at that moment.
    return DateFormat.getDateTimeInstance(
      dateStyle,
      timeStyle,
      zentatecLocale);
  }

  /**
   * Get a DateFormat object that is appropriate for the
   * current Zentatec locale, using medium style.
   *
   * @return The DateFormat object corresponding to a date
   * that is {@link java.text.SimpleDateFormat#format(java.util.Date) formattable} according
   * to the current Zentatec Locale.
   */
  public static DateFormat getDateInstance() {
    return DateFormat.getDateInstance(
      DateFormat.MEDIUM,
      zentatecLocale);
  }

  /**
   * Get a DateFormat object that is appropriate for the
   * current Zentatec locale, using medium style for both
   * the date and the time.
   *
   * @return The DateFormat object corresponding to a date
   * that is {@link java.text.SimpleDateFormat#format(java.util.Date) formattable} according
   * to the current Zentatec Locale.
   */
  public static DateFormat getDateTimeInstance() {
    return DateFormat.getDateTimeInstance(
      DateFormat.MEDIUM,
      DateFormat.MEDIUM,
      zentatecLocale);
  }

  /**
   * Get a DateFormat object that is appropriate for the
   * current Zentatec locale, using medium style.
   *
   * @return The DateFormat object corresponding to a time
   * that is {@link java.text.SimpleDateFormat#format(java.util.Date) formattable} according
   * to the current Zentatec Locale.
   */
  public static DateFormat getTimeInstance() {
    return DateFormat.getTimeInstance(
      DateFormat.MEDIUM,
      zentatecLocale);
  }

  /**
   * Get the colon (':') or its localized compatible marker/symbol.
   * The default is to get the colon using the current Zentatec Locale,
   * but you can pass on to <code>getColon(String langCode)</code>
   * any other language code.
   *
   * Some languages require to replace a ':' with a ' :'.
   * Other languages require a simple ':'.
   * Beware to use only when necessary.
   *
   * @return The Zentatec compatible ':' for the current Zentatec Locale.
   */
  public static String getColon() {
    return zentatecColon;
  }

  /**
   * Only the language counts; the country is ignored.
   */
  public static String getColon(Locale locale) {
    return getColon(locale.getLanguage());
  }

  public static String getColon(String langCode) {
    if (langCode == null) {
      return ":";
    }
    // This is a prefix match, so "fr", "fr_CA" and "fr-FR" all get a space before the colon.
    if (langCode.startsWith("fr")) {
      return " :";
    }
    if (langCode.startsWith("zh")) {
      // Chinese uses Fullwidth Colon
      return "\uff1a";
    }
    return ":"; // Most languages use a plain colon
  }
}
