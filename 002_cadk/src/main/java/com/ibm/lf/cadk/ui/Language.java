/*
 * Converts between CADK language constants and locale strings in both directions. languageValue
 * takes a locale name, with or without a ".UTF-8" suffix, and returns the matching constant,
 * falling back to ENGLISH for anything it does not recognise. toString produces the short locale
 * form without the suffix, which TranslatedString stores as its language. Every constant's
 * toString value maps back to that same constant through languageValue, so the two methods must be
 * edited together when a language is added.
 */
package com.ibm.lf.cadk.ui;

/**
 * This enumeration defines all the languages supported by CADK.
 */
public enum Language {
  ENGLISH,
  FRENCH,
  GERMAN,
  SPANISH,
  ITALIAN,
  CZECH,
  DANISH_DENMARK,
  GREEK,
  FINNISH,
  HUNGARIAN,
  JAPANESE,
  KOREAN,
  NORWEGIAN,
  DUTCH,
  POLISH,
  PORTUGESE_BRAZIL,
  PORTUGESE_PORTUGAL,
  RUSSIAN,
  SWEDISH,
  TURKISH,
  CHINESE_SIMPLIFIED,
  CHINESE_TRADITIONAL;
  
  /**
   * Get the language enumeration value that corresponds 
   * with the translation into its internal string representation.
   * 
   * @param localeName string representation to translate to the language enumeration
   * @return the result of translation to enumeration value or if it cannot be matched it will return ENGLISH
   */
  public static Language languageValue(String localeName){
    // Each test uses compareTo(...)==0, which is an exact, case-sensitive match. For example,
    // "de_DE.UTF-8" gives GERMAN, while "de", "de_de" or "de_DE.utf8" all fall through to ENGLISH.
    // The empty string is mapped to ENGLISH explicitly. A null localeName throws
    // NullPointerException on this first compareTo call.
    if (localeName.compareTo("en")==0 || localeName.compareTo("")==0 || localeName.compareTo("en.UTF-8")==0)
           return Language.ENGLISH;
    else if (localeName.compareTo("de_DE")==0 || localeName.compareTo("de_DE.UTF-8")==0)
            return Language.GERMAN;
    else if (localeName.compareTo("es_ES")==0 || localeName.compareTo("es_ES.UTF-8")==0)
            return Language.SPANISH;
    else if (localeName.compareTo("it_IT")==0 || localeName.compareTo("it_IT.UTF-8")==0)
            return Language.ITALIAN;
    else if (localeName.compareTo("fr_FR")==0 || localeName.compareTo("fr_FR.UTF-8")==0)
            return Language.FRENCH;
    else if (localeName.compareTo("cs_CZ")==0 || localeName.compareTo("cs_CZ.UTF-8")==0)
            return Language.CZECH;
    else if (localeName.compareTo("da_DK")==0 || localeName.compareTo("da_DK.UTF-8")==0)
            return Language.DANISH_DENMARK;
    else if (localeName.compareTo("el_GR")==0 || localeName.compareTo("el_GR.UTF-8")==0)
            return Language.GREEK;
    else if (localeName.compareTo("fi_FI")==0 || localeName.compareTo("fi_FI.UTF-8")==0)
            return Language.FINNISH;
    else if (localeName.compareTo("hu_HU")==0 || localeName.compareTo("hu_HU.UTF-8")==0)
            return Language.HUNGARIAN;
    else if (localeName.compareTo("ja")==0 || localeName.compareTo("ja_JP")==0 ||
             localeName.compareTo("ja.UTF-8")==0 || localeName.compareTo("ja_JP.UTF-8")==0)
            return Language.JAPANESE;
    else if (localeName.compareTo("ko_KR")==0 || localeName.compareTo("ko_KR.UTF-8")==0)
            return Language.KOREAN;
    else if (localeName.compareTo("nb_NO")==0 || localeName.compareTo("nb_NO.UTF-8")==0)
            return Language.NORWEGIAN;
    else if (localeName.compareTo("nl_NL")==0 || localeName.compareTo("nl_NL.UTF-8")==0)
            return Language.DUTCH;
    else if (localeName.compareTo("pl_PL")==0 || localeName.compareTo("pl_PL.UTF-8")==0)
            return Language.POLISH;
    else if (localeName.compareTo("pt_BR")==0 || localeName.compareTo("pt_BR.UTF-8")==0)
            return Language.PORTUGESE_BRAZIL;
    else if (localeName.compareTo("pt_PT")==0 || localeName.compareTo("pt_PT.UTF-8")==0)
            return Language.PORTUGESE_PORTUGAL;
    else if (localeName.compareTo("ru_RU")==0 || localeName.compareTo("ru_RU.UTF-8")==0)
            return Language.RUSSIAN;
    else if (localeName.compareTo("sv_SE")==0 || localeName.compareTo("sv_SE.UTF-8")==0)
            return Language.SWEDISH;
    else if (localeName.compareTo("tr_TR")==0 || localeName.compareTo("tr_TR.UTF-8")==0)
            return Language.TURKISH;
    else if (localeName.compareTo("zh_CN")==0 || localeName.compareTo("zh_CN.UTF-8")==0)
            return Language.CHINESE_SIMPLIFIED;
    else if (localeName.compareTo("zh_TW")==0 || localeName.compareTo("zh_TW.UTF-8")==0)
            return Language.CHINESE_TRADITIONAL;
    
    // Unmatched names land here, so an unknown locale is indistinguishable from a real English one
    // to the caller.
    return Language.ENGLISH;
  }
  
  /**
   * Overriding toString means string concatenation and logging show the locale code, such as
   * "pt_BR", rather than the constant name; name() still returns "PORTUGESE_BRAZIL".
   */
  public String toString(){
    // The empty default is returned only for a constant without a case below; currently every
    // constant has one.
    String name = "";
    
    switch (this){
      case ENGLISH:
        name = "en";
        break;
      case GERMAN:
        name = "de_DE";
        break;
      case SPANISH:
        name = "es_ES";
        break;
      case ITALIAN:
        name = "it_IT";
        break;
      case FRENCH:
        name = "fr_FR";
        break;
      case CZECH:
        name = "cs_CZ";
        break;
      case DANISH_DENMARK:
        name = "da_DK";
        break;
      case GREEK:
        name = "el_GR";
        break;
      case FINNISH:
        name = "fi_FI";
        break;
      case HUNGARIAN:
        name = "hu_HU";
        break;
      case JAPANESE:
        name = "ja";
        break;
      case KOREAN:
        name = "ko_KR";
        break;
      case NORWEGIAN:
        name = "nb_NO";
        break;
      case DUTCH:
        name = "nl_NL";
        break;
      case POLISH:
        name = "pl_PL";
        break;
      case PORTUGESE_BRAZIL:
        name = "pt_BR";
        break;
      case PORTUGESE_PORTUGAL:
        name = "pt_PT";
        break;
      case RUSSIAN:
        name = "ru_RU";
        break;
      case SWEDISH:
        name = "sv_SE";
        break;
      case TURKISH:
        name = "tr_TR";
        break;
      case CHINESE_SIMPLIFIED:
        name = "zh_CN";
        break;
      case CHINESE_TRADITIONAL:
        name = "zh_TW";
        break;
    }
  
    return name;  
  }
  
}
