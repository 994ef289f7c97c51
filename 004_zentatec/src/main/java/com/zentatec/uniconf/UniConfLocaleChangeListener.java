package com.zentatec.uniconf;

import java.util.logging.Logger;

public class UniConfLocaleChangeListener
extends UniConfKeyCacheAdapter
{
  private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UniConfLocaleChangeListener");

  private static final String cfg_global_default_language = "cfg/global/default language";

  private static final String[] requiredKeys = new String[] {
    cfg_global_default_language,
  };

  /**
   * Fetch all the default language data synchronously -- we want our class Locale to be ASAP correct.
   */
  public static boolean getLocaleNow(UniConfClient client, long maxWaitMillis)
  {
    UniConfKeyCacheAdapter kca = client.synchronousFetch(requiredKeys, maxWaitMillis);

    if (!kca.areAllKeysAvailable()) return false;

    ZentatecLocale.setLocale(getDefaultLanguage(kca.getKeyValue(cfg_global_default_language, "en")));

    return true;
  }

  @Override
  public void uniConfConnected(UniConfClient client)
  {
    super.uniConfConnected(client);

    UniConfKeyCacheAdapter kca = client.synchronousFetch(new String[] {cfg_global_default_language}, 5000L);
    if (kca.areAllKeysAvailable())
    {
      ZentatecLocale.setLocale(getDefaultLanguage(kca.getKeyValue(cfg_global_default_language, "en")));
      defaultLanguageChanged();
    }
  }

  @Override
  public String[] getRequiredKeys()
  {
    return requiredKeys;
  }

  @Override
  public void allKeysAvailable()
  {
    ZentatecLocale.setLocale(getDefaultLanguage());
    defaultLanguageChanged();
  }

  @Override
  public void keyChanged(String key, String newval)
  {
    if (key.equalsIgnoreCase(cfg_global_default_language))
    {
      ZentatecLocale.setLocale(getDefaultLanguage());
      defaultLanguageChanged();
    }
  }

  public String getDefaultLanguage()
  {
    return getDefaultLanguage(getKeyValue(cfg_global_default_language, "en"));
  }

  /**
   * Override if you're interested in knowing when the localization has changed.
   */
  protected void defaultLanguageChanged()
  {
    // Default to Do Nothing.
  }

  public String getDefaultLanguageForLANG()
  {
    String lang = getKeyValue(cfg_global_default_language, "C");

    if (lang.equals("en")) lang = "en_US";
    if (lang.equals("ja")) lang = "ja_JP";
    return lang + ".utf8";
  }

  public String getLANGFromEnv()
  {
    String langFromEnv = System.getenv("LANG");
    if (langFromEnv == null)
    {
      // $LANG wasn't set.  Default to C.utf8.
      langFromEnv = "C.utf8";
    }
    return langFromEnv;
  }
  
  /**
   * Convert from a Foundations language key (e.g. "fr" or "en") to a
   * java locale name in the form "ll[_CC[_VV]]", e.g. "en", "en_CA" or
   * "en_GB_EURO"
   */
  private static String getDefaultLanguage(String zentatecLanguageCode)
  {
    // first get the Domino language code
    String dominoLanguageCode = LanguageCodeMapping.mapZentatecToDomino(zentatecLanguageCode);
    if("pt_PT".equals(zentatecLanguageCode))
    {
      dominoLanguageCode = "pt-PT";
    }
    String javaLanguageCode = LanguageCodeMapping.getUnderscoreCode(dominoLanguageCode);

    return javaLanguageCode;
  }
}
