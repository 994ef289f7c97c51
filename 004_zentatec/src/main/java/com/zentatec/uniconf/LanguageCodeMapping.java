package com.zentatec.uniconf;

import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Logger;

/**
 * Static lookups between Zentatec locale codes (lg_CO or a bare lg) and Domino codes (lg or lg-CO),
 * plus feature names, language groups and console codepages keyed by Domino code. Every lookup
 * falls back to a fixed default instead of throwing.
 */
public class LanguageCodeMapping {

  private static Logger logger = Logger.getLogger("com.zentatec.uniconf.LanguageCodeMapping");

  /**
   * Each table is built by its lookup method on first use and is not modified afterwards.
   */
  private static HashMap zentatecToDominoMap = null;

  private static HashMap languageCodeToFeatureNameMap = null;

  private static HashMap languageCodeToLanguageGroupMap = null;

  private static HashMap languageCodeToWindowsDOSBoxCodepageMap = null;

  private LanguageCodeMapping() {
  }

  /**
   * <p>
   * Maps a language code between Zentatec and Domino. The mapping is a simple map
   * and expects the <code>zentatecLanguageCode</code> to be clearly defined
   * (that is, with both language and country: <code>lg_CO</code>, not just
   * <code>lg</code>).
   * </p>
   * <p>
   * If no mapping exists for the specified language code, returns
   * <code>"en"</code> as a default.
   * </p>
   *
   * @param zentatecLanguageCode The language code in Zentatec format.
   * @return The corresponding language code in Domino format.
   */
  public static String mapZentatecToDomino(String zentatecLanguageCode) {
    if (zentatecToDominoMap == null) {
      buildZentatecToDominoMap();
    }
    // Keys are case-sensitive and include both Zentatec forms and Domino forms, so a value that is
    // already a Domino code, such as "pt-BR", passes through unchanged. A null code simply misses,
    // since HashMap permits null keys.
    String dominoLanguageCode = (String) zentatecToDominoMap.get(zentatecLanguageCode);
    // Any miss, including a lower-case "pt_br", falls back to English rather than throwing.
    if (dominoLanguageCode == null) {
      logger.warning("No mapping for language code '" + zentatecLanguageCode + "', using 'en'");
      dominoLanguageCode = "en";
    }
    return dominoLanguageCode;
  }

  /**
   * <p>
   * Maps a 'Zentatec-like' or 'Domino-like' (or just any reasonnably close)
   * language code toward the Zentatec format. This method will be liberal
   * regarding the exact format of the language code.
   * </p>
   *
   * <p>
   * For example:
   * </p>
   * <table>
   * <tr><td>en, EN, en_US, EN_US, en_CA</td><td>&rarr;</td><td>en</td></tr>
   * <tr><td>fr_FR, fr-FR, fr</td><td>&rarr;</td><td>fr_FR</td></tr>
   * <tr><td>Pt-BR, pt_br</td><td>&rarr;</td><td>pt_BR</td></tr>
   * <tr><td>esES, es-ES, es</td><td>&rarr;</td><td>es_ES</td></tr>
   * <tr><td>deDE, de_DE, DE de_de</td><td>&rarr;</td><td>de_DE</td></tr>
   * <tr><td>NL</td><td>&rarr;</td><td>nl_NL</td></tr>
   * <tr><td>null or unknown</td><td>&rarr;</td><td>(takes Zentatec locale)</td></tr>
   * </table>
   *
   * <p>
   * One important thing to note is the special cases of Portuguese to match
   * Domino <code>pt</code>, <code>pt_BR</code> and <code>pt_PT</code>. It
   * might fail in ambiguous cases: if the language code is 'pt' and the Zentatec
   * locale is something like 'en_US'.
   * </p>
   *
   * <p>
   * Currently, the list of handled languages is:
   * </p>
   * <ul>
   * <li>English (en): <code>en_US</code> or <code>en</code></li>
   * <li>Spanish (es): <code>es_ES</code> or <code>es</code></li>
   * <li>French (fr): <code>fr_FR</code> or <code>fr</code></li>
   * <li>German (de): <code>de_DE</code> or <code>de</code></li>
   * <li>Italian (it): <code>it_IT</code> or <code>it</code></li>
   * <li>Brazilian Portuguese (pt_BR): <code>pt_BR</code> or <code>pt-br</code>
   * (by default, only <code>pt_PT</code> or <code>pt-pt</code>)</li>
   * <li>Japanese (ja): <code>ja</code></li>
   * <li>Simplified Chinese (zh_CN): <code>zh_CN</code>,
   * <code>zh-cn</code> or <code>zh</code></li>
   * <li>Traditional Chinese (zh_TW): <code>zh_TW</code>,
   * <code>zh-tw</code> or <code>zh</code> (must be the zentatecLocale
   * value)</li>
   * </ul>
   *
   * @param zentatecLanguageCode The language code to map to the Zentatec
   * format.
   * @return The Zentatec-like language code (lg_CO, or just lg for some
   * languages).
   */
  public static String mapAnyToZentatec(String zentatecLanguageCode) {
    // Null becomes the empty string, which matches no branch below and so ends in the Zentatec-locale
    // fallback.
    if (zentatecLanguageCode == null) {
      zentatecLanguageCode = "";
    }

    // Check specific languages first
    zentatecLanguageCode = zentatecLanguageCode.toLowerCase(Locale.ENGLISH);
    // These tests use startsWith on the lower-cased input, so anything beginning with a listed
    // language maps to it whatever follows. For example, "en_CA" gives "en", "deDE" gives "de_DE"
    // and "NL" gives "nl_NL".
    if (zentatecLanguageCode.startsWith("en")) {
      return "en";
    }
    else if (zentatecLanguageCode.startsWith("es")) {
      return "es_ES";
    }
    else if (zentatecLanguageCode.startsWith("fr")) {
      return "fr_FR";
    }
    else if (zentatecLanguageCode.startsWith("de")) {
      return "de_DE";
    }
    else if (zentatecLanguageCode.startsWith("it")) {
      return "it_IT";
    }
    else if (zentatecLanguageCode.startsWith("ja")) {
      return "ja";
    }
    else if (zentatecLanguageCode.startsWith("ko")) {
      return "ko_KR";
    }
    else if (zentatecLanguageCode.startsWith("cs")) {
      return "cs_CZ";
    }
    else if (zentatecLanguageCode.startsWith("da")) {
      return "da_DK";
    }
    else if (zentatecLanguageCode.startsWith("nl")) {
      return "nl_NL";
    }
    else if (zentatecLanguageCode.startsWith("fi")) {
      return "fi_FI";
    }
    else if (zentatecLanguageCode.startsWith("el")) {
      return "el_GR";
    }
    else if (zentatecLanguageCode.startsWith("hu")) {
      return "hu_HU";
    }
    else if (zentatecLanguageCode.startsWith("no")) {
      // Both "no" and "nb" map to the single Zentatec code nb_NO, which the Domino table maps back to
      // "no".
      return "nb_NO";
    }
    else if (zentatecLanguageCode.startsWith("nb")) {
      return "nb_NO";
    }
    else if (zentatecLanguageCode.startsWith("pl")) {
      return "pl_PL";
    }
    else if (zentatecLanguageCode.startsWith("ru")) {
      return "ru_RU";
    }
    else if (zentatecLanguageCode.startsWith("sv")) {
      return "sv_SE";
    }
    else if (zentatecLanguageCode.startsWith("tr")) {
      return "tr_TR";
    }
    else if (zentatecLanguageCode.startsWith("he")) {
      return "he_IL";
    }
    else if (zentatecLanguageCode.equals("pt-br") || zentatecLanguageCode.equals("pt_br")) {
      // The "Brazilian" special case is explicitly specified
      return "pt_BR";
    }
    else if (zentatecLanguageCode.equals("pt-pt") || zentatecLanguageCode.equals("pt_pt")) {
      // The explicit Portuguese forms are tested with equals before the generic "pt" prefix below.
      // If they were moved after it, "pt_br" would be decided by the Zentatec locale instead of by
      // the input.
      return "pt_PT";
    }
    else if (zentatecLanguageCode.startsWith("pt")) {
      // The "pt" special case could be Brazilian...
      if (ZentatecLocale.getLocale().getLanguage().equals("pt") &&
          ZentatecLocale.getLocale().getCountry().equals("BR")) {
        // Only a pt_BR Zentatec locale makes a bare or unlisted Portuguese code, such as "pt" or
        // "pt-ao", Brazilian. Any other locale gives pt_PT.
        return "pt_BR";
      }
      return "pt_PT";
    }
    else if (zentatecLanguageCode.equals("zh-cn") || zentatecLanguageCode.equals("zh_cn")) {
      // The "Simplified" special case is explicitly specified
      return "zh_CN";
    }
    else if (zentatecLanguageCode.equals("zh-tw") || zentatecLanguageCode.equals("zh_tw")) {
      // The "Traditional" special case is explicitly specified
      return "zh_TW";
    }
    else if (zentatecLanguageCode.equals("zh")) {
      // The generic "zh" as no country code is expecting the locale to tell us if it
      // is Simplified or Traditional Chinese
      if (ZentatecLocale.getLocale().getLanguage().equals("zh") &&
          ZentatecLocale.getLocale().getCountry().equals("TW")) {
        // Only a zh_TW Zentatec locale makes a bare "zh" Traditional. Every other locale gives
        // Simplified.
        return "zh_TW";
      }
      return "zh_CN";
    }

    // Reached for null, empty or unlisted codes, including "zh" forms other than the three above,
    // such as "zh-hk". The result comes from the Zentatec locale, not from the input. For example,
    // input "xx" gives "fr_CA" under locale fr_CA, and "ja" under a bare ja locale.
    String language = ZentatecLocale.getLocale().getLanguage();
    // A locale with no language yields "en"; a locale with no country yields the bare language.
    if (language == null || language.length() == 0) {
      return "en";
    }

    String country = ZentatecLocale.getLocale().getCountry();
    if (country == null || country.length() == 0) {
      return language;
    }

    return language + "_" + country;
  }

  /**
   * Returns the other language code that can be used for the same language.
   * That is, '_' instead of '-' and vice-versa, depending on what was
   * originally used.
   *
   * For example, if <code>languageCode</code> is 'en_US', returns
   * 'en-US'. If <code>languageCode</code> is 'fr-BE', returns 'fr_BE'.
   *
   * If both '-' and '_' are used, only the first one encountered will
   * be replaced.
   *
   * @param languageCode The language code toward which to return the
   * other form. You could use 'en_US' or 'en-US'.
   * @return If <code>languageCode</code> contains a '-', returns the
   * same language code but with the '-' replaced by '_'. If
   * <code>languageCode</code> contains a '_', returns the
   * same language code but with the '_' replaced by '-'.
   */
  public static String getOtherCode(String languageCode) {
    // The dash is checked first regardless of position, so only the first dash is swapped in a
    // mixed code: "a_b-c" gives "a_b_c". A null code throws NullPointerException.
    int pos = languageCode.indexOf('-');
    if (pos >= 0) {
      return languageCode.substring(0, pos) + '_' + languageCode.substring(pos + 1);
    }
    pos = languageCode.indexOf('_');
    if (pos >= 0) {
      return languageCode.substring(0, pos) + '-' + languageCode.substring(pos + 1);
    }
    // A code with no separator, such as "en", is returned as is; findFileWithCode relies on that
    // equality to skip duplicate lookups.
    return languageCode;
  }

  /**
   * Returns the language code, replacing '_' by '-'.
   */
  public static String getDashCode(String languageCode) {
    // Only the first underscore is replaced: "a_b_c" gives "a-b_c".
    int pos = languageCode.indexOf('_');
    if (pos >= 0) {
      return languageCode.substring(0, pos) + '-' + languageCode.substring(pos + 1);
    }
    return languageCode;
  }

  /**
   * Returns the language code, replacing '-' by '_'.
   */
  public static String getUnderscoreCode(String languageCode) {
    // Only the first dash is replaced: "a-b-c" gives "a_b-c".
    int pos = languageCode.indexOf('-');
    if (pos >= 0) {
      return languageCode.substring(0, pos) + '_' + languageCode.substring(pos + 1);
    }
    return languageCode;
  }

  /**
   * <p>
   * Maps a language code from Domino to the internal Feature name
   * representing that language.
   * </p>
   * <p>
   * If no mapping exists for the specified language code, returns
   * <code>"English"</code> as a default.
   * </p>
   *
   * @param dominoLanguageCode The language code in Domino format.
   * @return The internal Domino Feature name for the corresponding
   * language.
   */
  public static String getLanguageFeatureName(String dominoLanguageCode) {
    if (languageCodeToFeatureNameMap == null) {
      buildLanguageCodeToFeatureNameMap();
    }
    // Keys are Domino codes as returned by mapZentatecToDomino. A Zentatec form such as "fr_FR" misses
    // and yields "English".
    String featureName = (String) languageCodeToFeatureNameMap.get(dominoLanguageCode);
    if (featureName == null) {
      logger.warning("No mapping for language code '" + dominoLanguageCode + "', using 'English'");
      featureName = "English";
    }
    return featureName;
  }

  /**
   * <p>
   * Gets the language group for a specified Domino language code.
   * </p>
   * <p>
   * The current list of languages and groups is:
   * </p>
   * <p>
   * G1: pt-BR, fr, de, it, ja, ko, zh-CN, es, zh-TW
   * G2a: da, nl, fi, no, sv
   * G2b: ar, cs, el, he, hu, pt, pt-PT, pl, ru, tr
   * G3: sk, sl, th
   * </p>
   *
   * @param dominoLanguageCode The language code in Domino format.
   * @return the language group as specified by Domino.
   */
  public static String getLanguageGroup(String dominoLanguageCode) {
    if (languageCodeToLanguageGroupMap == null) {
      buildLanguageCodeToLanguageGroupMap();
    }
    // Any unmapped code returns null. "en" has no group in the table, so it also returns null, but
    // without a warning.
    String languageGroup = (String) languageCodeToLanguageGroupMap.get(dominoLanguageCode);
    if (languageGroup == null) {
      if (!("en".equals(dominoLanguageCode))) {
        logger.warning("No mapping for language code '" + dominoLanguageCode + "', using 'English' group (" + null + ")");
      }
      languageGroup = null; // Not specified by Domino
    }
    return languageGroup;
  }

  /**
   * <p>
   * Encoding to be used when generating the Windows/DOSBox
   * commands/batches. Those need to be in a simple encoding which
   * doesn't vary from language to language. Better yet, if we can
   * achieve to use UTF-8 encoding.
   * </p>
   * <p>
   * Having cp850 as default, since file server tends to be read
   * corectly using cp850, as long as the path to execute is
   * a simple string (only ASCII characters).
   * </p>
   *
   * @param dominoLanguageCode The language code in Domino format.
   * @return The encoding to be used to store the Windows/DOSBox
   * command. Default: cp850.
   */
  public static String getWindowsDOSBoxCodepage(String dominoLanguageCode) {
    if (languageCodeToWindowsDOSBoxCodepageMap == null) {
      buildLanguageCodeToWindowsDOSBoxCodepageMap();
    }
    // Keys are Domino codes; a Zentatec form such as "ja" happens to match, but "ko_KR" misses and
    // gets Cp850.
    String cp = (String) languageCodeToWindowsDOSBoxCodepageMap.get(dominoLanguageCode);
    if (cp == null) {
      logger.warning("No mapping for language code '" + dominoLanguageCode + "', using 'Cp850'");
      cp = "Cp850";
    }
    return cp;
  }

  /**
   * Keys cover both the Zentatec codes and the Domino codes themselves. Values are Domino codes, the
   * keys used by the feature-name, language-group and codepage tables below.
   */
  private static void buildZentatecToDominoMap() {
    zentatecToDominoMap = new HashMap();
    zentatecToDominoMap.put("en", "en");
    zentatecToDominoMap.put("es_ES", "es");
    zentatecToDominoMap.put("fr_FR", "fr");
    zentatecToDominoMap.put("de_DE", "de");
    zentatecToDominoMap.put("it_IT", "it");
    zentatecToDominoMap.put("pt_BR", "pt-BR");
    zentatecToDominoMap.put("ja", "ja");
    zentatecToDominoMap.put("zh_CN", "zh-CN");
    zentatecToDominoMap.put("zh_TW", "zh-TW");
    zentatecToDominoMap.put("ko_KR", "ko");
    zentatecToDominoMap.put("cs_CZ", "cs");
    zentatecToDominoMap.put("da_DK", "da");
    zentatecToDominoMap.put("nl_NL", "nl");
    zentatecToDominoMap.put("fi_FI", "fi");
    zentatecToDominoMap.put("el_GR", "el");
    zentatecToDominoMap.put("hu_HU", "hu");
    // Norwegian is "no" on the Domino side even though the Zentatec code is nb_NO.
    zentatecToDominoMap.put("nb_NO", "no");
    zentatecToDominoMap.put("pl_PL", "pl");
    zentatecToDominoMap.put("pt_PT", "pt");
    zentatecToDominoMap.put("ru_RU", "ru");
    zentatecToDominoMap.put("sv_SE", "sv");
    zentatecToDominoMap.put("tr_TR", "tr");
    zentatecToDominoMap.put("he_IL", "he");
    zentatecToDominoMap.put("pt-BR", "pt-BR");
    zentatecToDominoMap.put("fr", "fr");
    zentatecToDominoMap.put("de", "de");
    zentatecToDominoMap.put("it", "it");
    zentatecToDominoMap.put("ja", "ja");
    zentatecToDominoMap.put("ko", "ko");
    zentatecToDominoMap.put("zh-CN", "zh-CN");
    zentatecToDominoMap.put("es", "es");
    zentatecToDominoMap.put("zh-TW", "zh-TW");
    zentatecToDominoMap.put("da", "da");
    zentatecToDominoMap.put("nl", "nl");
    zentatecToDominoMap.put("fi", "fi");
    zentatecToDominoMap.put("no", "no");
    zentatecToDominoMap.put("sv", "sv");
    zentatecToDominoMap.put("ar", "ar");
    zentatecToDominoMap.put("cs", "cs");
    zentatecToDominoMap.put("el", "el");
    zentatecToDominoMap.put("he", "he");
    zentatecToDominoMap.put("hu", "hu");
    zentatecToDominoMap.put("pt-PT", "pt");
    zentatecToDominoMap.put("pt", "pt");
    zentatecToDominoMap.put("pl", "pl");
    zentatecToDominoMap.put("ru", "ru");
    zentatecToDominoMap.put("tr", "tr");
    zentatecToDominoMap.put("sk", "sk");
    zentatecToDominoMap.put("sl", "sl");
    zentatecToDominoMap.put("th", "th");
  }

  /**
   * "pt" and "pt-PT" share one feature, while "pt-BR" has its own.
   */
  private static void buildLanguageCodeToFeatureNameMap() {
    languageCodeToFeatureNameMap = new HashMap();
    languageCodeToFeatureNameMap.put("en", "English");
    languageCodeToFeatureNameMap.put("pt-BR", "BrazilianPortuguese");
    languageCodeToFeatureNameMap.put("fr", "French");
    languageCodeToFeatureNameMap.put("de", "German");
    languageCodeToFeatureNameMap.put("it", "Italian");
    languageCodeToFeatureNameMap.put("ja", "Japanese");
    languageCodeToFeatureNameMap.put("ko", "Korean");
    languageCodeToFeatureNameMap.put("zh-CN", "SimplifiedChinese");
    languageCodeToFeatureNameMap.put("es", "Spanish");
    languageCodeToFeatureNameMap.put("zh-TW", "TraditionalChinese");
    languageCodeToFeatureNameMap.put("da", "Danish");
    languageCodeToFeatureNameMap.put("nl", "Dutch");
    languageCodeToFeatureNameMap.put("fi", "Finnish");
    languageCodeToFeatureNameMap.put("no", "Norwegian");
    languageCodeToFeatureNameMap.put("sv", "Swedish");
    languageCodeToFeatureNameMap.put("ar", "Arabic");
    languageCodeToFeatureNameMap.put("cs", "Czech");
    languageCodeToFeatureNameMap.put("el", "Greek");
    languageCodeToFeatureNameMap.put("he", "Hebrew");
    languageCodeToFeatureNameMap.put("hu", "Hungarian");
    languageCodeToFeatureNameMap.put("pt", "IBPortuguese");
    languageCodeToFeatureNameMap.put("pt-PT", "IBPortuguese");
    languageCodeToFeatureNameMap.put("pt", "IBPortuguese");
    languageCodeToFeatureNameMap.put("pl", "Polish");
    languageCodeToFeatureNameMap.put("ru", "Russian");
    languageCodeToFeatureNameMap.put("tr", "Turkish");
    languageCodeToFeatureNameMap.put("sk", "Slovakian");
    languageCodeToFeatureNameMap.put("sl", "Slovenian");
    languageCodeToFeatureNameMap.put("th", "Thai");
  }

  /**
   * "en" has no entry, so getLanguageGroup returns null for it.
   */
  private static void buildLanguageCodeToLanguageGroupMap() {
    languageCodeToLanguageGroupMap = new HashMap();
    languageCodeToLanguageGroupMap.put("pt-BR", "G1");
    languageCodeToLanguageGroupMap.put("fr", "G1");
    languageCodeToLanguageGroupMap.put("de", "G1");
    languageCodeToLanguageGroupMap.put("it", "G1");
    languageCodeToLanguageGroupMap.put("ja", "G1");
    languageCodeToLanguageGroupMap.put("ko", "G1");
    languageCodeToLanguageGroupMap.put("zh-CN", "G1");
    languageCodeToLanguageGroupMap.put("es", "G1");
    languageCodeToLanguageGroupMap.put("zh-TW", "G1");
    languageCodeToLanguageGroupMap.put("da", "G2a");
    languageCodeToLanguageGroupMap.put("nl", "G2a");
    languageCodeToLanguageGroupMap.put("fi", "G2a");
    languageCodeToLanguageGroupMap.put("no", "G2a");
    languageCodeToLanguageGroupMap.put("sv", "G2a");
    languageCodeToLanguageGroupMap.put("ar", "G2b");
    languageCodeToLanguageGroupMap.put("cs", "G2b");
    languageCodeToLanguageGroupMap.put("el", "G2b");
    languageCodeToLanguageGroupMap.put("he", "G2b");
    languageCodeToLanguageGroupMap.put("hu", "G2b");
    languageCodeToLanguageGroupMap.put("pt", "G2b");
    languageCodeToLanguageGroupMap.put("pt-PT", "G2b");
    languageCodeToLanguageGroupMap.put("pt", "G2b");
    languageCodeToLanguageGroupMap.put("pl", "G2b");
    languageCodeToLanguageGroupMap.put("ru", "G2b");
    languageCodeToLanguageGroupMap.put("tr", "G2b");
    languageCodeToLanguageGroupMap.put("sk", "G3");
    languageCodeToLanguageGroupMap.put("sl", "G3");
    languageCodeToLanguageGroupMap.put("th", "G3");
  }

  /**
   * Values are Java charset names. Western Latin-alphabet languages share Cp850, which is also the
   * fallback, while others get their own; for example, cs, hu, pl, sk and sl all use Cp852.
   */
  private static void buildLanguageCodeToWindowsDOSBoxCodepageMap() {
    languageCodeToWindowsDOSBoxCodepageMap = new HashMap();
    languageCodeToWindowsDOSBoxCodepageMap.put("en", "Cp850");
    languageCodeToWindowsDOSBoxCodepageMap.put("pt-BR", "Cp850");
    languageCodeToWindowsDOSBoxCodepageMap.put("fr", "Cp850");
    languageCodeToWindowsDOSBoxCodepageMap.put("de", "Cp850");
    languageCodeToWindowsDOSBoxCodepageMap.put("it", "Cp850");
    languageCodeToWindowsDOSBoxCodepageMap.put("ja", "SJIS");
    languageCodeToWindowsDOSBoxCodepageMap.put("ko", "EUC-KR");
    languageCodeToWindowsDOSBoxCodepageMap.put("zh-CN", "Cp1381");
    languageCodeToWindowsDOSBoxCodepageMap.put("es", "Cp850");
    languageCodeToWindowsDOSBoxCodepageMap.put("zh-TW", "Cp950");
    languageCodeToWindowsDOSBoxCodepageMap.put("da", "Cp850");
    languageCodeToWindowsDOSBoxCodepageMap.put("nl", "Cp850");
    languageCodeToWindowsDOSBoxCodepageMap.put("fi", "Cp850");
    languageCodeToWindowsDOSBoxCodepageMap.put("no", "Cp850");
    languageCodeToWindowsDOSBoxCodepageMap.put("sv", "Cp850");
    languageCodeToWindowsDOSBoxCodepageMap.put("ar", "Cp864");
    languageCodeToWindowsDOSBoxCodepageMap.put("cs", "Cp852");
    languageCodeToWindowsDOSBoxCodepageMap.put("el", "Cp737");
    languageCodeToWindowsDOSBoxCodepageMap.put("he", "Cp862");
    languageCodeToWindowsDOSBoxCodepageMap.put("hu", "Cp852");
    languageCodeToWindowsDOSBoxCodepageMap.put("pt-PT", "Cp850");
    languageCodeToWindowsDOSBoxCodepageMap.put("pt", "Cp850");
    languageCodeToWindowsDOSBoxCodepageMap.put("pl", "Cp852");
    languageCodeToWindowsDOSBoxCodepageMap.put("ru", "Cp866");
    languageCodeToWindowsDOSBoxCodepageMap.put("tr", "Cp857");
    languageCodeToWindowsDOSBoxCodepageMap.put("sk", "Cp852");
    languageCodeToWindowsDOSBoxCodepageMap.put("sl", "Cp852");
    languageCodeToWindowsDOSBoxCodepageMap.put("th", "Cp874");
  }

}
