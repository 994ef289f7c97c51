package com.zentatec.uniconf;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * One user's attributes as gathered from configuration changes, plus the kind of change and the
 * time any setter last ran. Name fields pass through replaceInvalidCharsInName as they are set.
 */
public class UserChangeInfo {

  private static Logger logger = Logger.getLogger("com.zentatec.uniconf.UserChangeInfo");

  //
  // Tracking information - not part of "user update" functionality
  //
  private long timeOfLastChange;

  /**
   * setUsername calls touch, so timeOfLastChange is set from construction on.
   */
  public UserChangeInfo(String userName, boolean isUserExistenceQuery) {
    setUsername(userName);

    if (isUserExistenceQuery) {
      this.changeType = USER_EXISTS;
    }
  }

  public long getTimeOfLastChange() {
    return timeOfLastChange;
  }

  public void touch() {
    timeOfLastChange = System.currentTimeMillis();
  }

  public static final int USER_CREATED = 0;
  public static final int USER_MODIFIED = 1;
  public static final int USER_DELETED = 2;
  public static final int USER_EXISTS = 3;  // not a real change type in the cfg/auth/users keyspace...Used to query existence of user
  /**
   * Stays USER_MODIFIED until setChangeType is called.
   */
  private int changeType = USER_MODIFIED;

  public void setChangeType(String cfgAuthUsersKeyValue) {
    // USER_EXISTS is set only by the constructor and is never overwritten. Otherwise any non-null
    // value, even an empty one, means created, and null means deleted.
    if(changeType != USER_EXISTS) {
      if (cfgAuthUsersKeyValue != null) {
        changeType = USER_CREATED;
      }
      else {
        changeType = USER_DELETED;
      }
    }
  }

  public int getChangeType() {
    return changeType;
  }

  //
  // The actual user attributes
  //

  private boolean userIsGroup;
  private java.lang.String username;
  private java.lang.String homeDir;
  private java.lang.String primaryGroup;
  private java.lang.String shell;
  private java.lang.String backupPreference;
  private java.lang.String FTPAllow;
  private java.lang.String fullName;
  private java.lang.String fullNameDescription; // used if this user is actually a group
  private java.lang.String mountPoint;
  private java.lang.String PPTPAllow;
  private java.lang.String UID;
  private java.lang.String password;
  private java.lang.String obfuscatedPassword;
  private java.lang.String allowed;
  private java.lang.String firstName;
  private java.lang.String middleInitial;
  private java.lang.String lastName;
  private java.lang.String mailQuotaSizeLimitMegabytes;
  private java.lang.String admin;
  private java.lang.String language;


  public void setUserIsGroup(boolean isGroup) {
    userIsGroup = isGroup;
    this.touch();
  }

  public boolean getUserIsGroup() {
    return userIsGroup;
  }

  public void setUsername(java.lang.String userName) {
    // A name ending in "$" keeps that "$", which the cleanup would otherwise turn into "_":
    // "PC01$" stays "PC01$" instead of becoming "PC01_".
    if(userName != null && userName.endsWith("$")) {
      // Keep machine accounts cleaner - replace invalid chars in name only, not the wholename$
      username = replaceInvalidCharsInName(userName.substring(0, userName.length()-1)) + "$";
    } else {
      username = replaceInvalidCharsInName(userName);
    }
    this.touch();
  }

  public void setHomeDir(java.lang.String dir) {
    homeDir = dir;
    this.touch();
  }

  public void setPrimaryGroup(java.lang.String group) {
    primaryGroup = group;
    this.touch();
  }

  public void setShell(java.lang.String shell) {
    this.shell = shell;
    this.touch();
  }

  public void setBackupPreference(java.lang.String backupPreference) {
    this.backupPreference = backupPreference;
    this.touch();
  }

  public void setFTPAllow(java.lang.String FTPAllow) {
    this.FTPAllow = FTPAllow;
    this.touch();
  }

  public void setFullName(java.lang.String fullName) {
    // Both forms are kept, so getFullName can return the raw text for groups whichever order
    // setUserIsGroup and setFullName are called in.
    this.fullNameDescription = fullName;  // keep it for group names
    this.fullName = replaceInvalidCharsInName(fullName);
    this.touch();
  }

  public void setMountPoint(java.lang.String mountPoint) {
    this.mountPoint = mountPoint;
    this.touch();
  }

  public void setPPTPAllow(java.lang.String PPTPAllow) {
    this.PPTPAllow = PPTPAllow;
    this.touch();
  }

  public void setUID(java.lang.String UID) {
    this.UID = UID;
    this.touch();
  }

  public void setPassword(java.lang.String password) {
    // Both the decoded password and the encoded input are kept; a null input leaves both null.
    this.password = password == null ? null : UniConfPasswordDecoder.decodePassword(password);
    this.obfuscatedPassword = password;
    this.touch();
  }

  public void setAllowed(java.lang.String allowed) {
    this.allowed = allowed;
    this.touch();
  }

  public void setFirstName(java.lang.String firstName) {
    this.firstName = replaceInvalidCharsInName(firstName);
    this.touch();
  }

  public void setMiddleInitial(java.lang.String middleInitial) {
    this.middleInitial = replaceInvalidCharsInName(middleInitial);
    this.touch();
  }

  public void setLastName(java.lang.String lastName) {
    this.lastName = replaceInvalidCharsInName(lastName);
    this.touch();
  }

  public void setMailQuotaSizeLimitMegabytes(java.lang.String mailQuotaSizeLimitMegabytes) {
    this.mailQuotaSizeLimitMegabytes = mailQuotaSizeLimitMegabytes;
    this.touch();
  }

  public void setAdmin(java.lang.String isAdmin) {
    // Only presence counts. Any non-null value, including "0" or "", stores "1", and null stores
    // "0". isAdmin tests for "1".
    this.admin = isAdmin == null ? "0" : "1";
    this.touch();
  }

  public void setLanguage(java.lang.String language) {
    if (language == null )
      this.language = null;
    else
      this.language = LanguageCodeMapping.mapZentatecToDomino(language);

    this.touch();
  }

  public void setExtendedUserAttribute(String extUserAttr, String value) {
    // The template's ~username~ placeholder is not filled in here. The stored key is e.g.
    // "cfg/extended user attributes/~username~/company", so reads must use the same template.
    setExtraUserAttribute(UserChangeInfo.ExtendedUserAttributes_Template, extUserAttr, value);
    this.touch();
  }

  public java.lang.String getUsername() { return username; }

  public java.lang.String getHomeDir() { return homeDir; }

  public java.lang.String getPrimaryGroup() { return primaryGroup; }

  public java.lang.String getShell() { return shell; }

  public java.lang.String getBackupPreference() { return backupPreference; }

  public java.lang.String getFTPAllow() { return FTPAllow; }

  public java.lang.String getFullName() {
    String nameStr = fullName;
    if(this.getUserIsGroup()) {
      nameStr = this.fullNameDescription;
    }
    return nameStr;
  }

  public java.lang.String getMountPoint() { return mountPoint; }

  public java.lang.String getPPTPAllow() { return PPTPAllow; }

  public java.lang.String getUID() { return UID; }

  public java.lang.String getPassword() { return password; }

  public java.lang.String getObfuscatedPassword() { return obfuscatedPassword; }

  public java.lang.String getAllowed() { return allowed; }

  public java.lang.String getFirstName() { return firstName; }

  public java.lang.String getMiddleInitial() { return middleInitial; }

  public java.lang.String getLastName() { return lastName; }

  public java.lang.String getMailQuotaSizeLimitMegabytes() { return mailQuotaSizeLimitMegabytes; }

  public java.lang.String getAdmin() { return admin; }

  public boolean isAdmin() { return "1".equals(admin); }

  public java.lang.String getLanguage() { return language; }

  public String getExtendedUserAttribute(String extUserAttr) {
    return getExtraUserAttribute(UserChangeInfo.ExtendedUserAttributes_Template, extUserAttr);
  }

  public HashMap getExtendedUserAttributes() {
    return getExtraUserAttributes(UserChangeInfo.ExtendedUserAttributes_Template);
  }

  /**
   * Extra user attributes, used for extended user attributes (loosely typed for extensibility).
   * Keys are stored in lowercase.
   */
  private HashMap extraUserAttributes = new HashMap();
  public static final String ExtendedUserAttributes_Template = "cfg/extended user attributes/~username~/*";

  public static final String EUA_Company = "company";
  public static final String EUA_Title = "title";
  public static final String EUA_PhoneNumber = "phone number";
  public static final String EUA_Address = "address";
  public static final String EUA_Photo = "photo";
  public static final String EUA_MobileNumber = "mobile number";
  public static final String EUA_PhoneExtension = "phone extension";


  /**
   * Sets an extra user attribute under the given full key, overwriting any existing value.
   */
  public void setExtraUserAttribute(String keyTemplate, String value) {
    // Keys are lowercased on store and on lookup, so lookups ignore case; values keep their case.
    // A second put under the same key replaces the first.
    extraUserAttributes.put(keyTemplate.toLowerCase(), value);
    this.touch();
  }

  /**
   * Sets an extra user attribute. key is the part of the key appended to keyTemplate
   * (with any trailing "*" removed).
   */
  public void setExtraUserAttribute(String keyTemplate, String key, String value) {
    if(keyTemplate.endsWith("*")) {
      keyTemplate = keyTemplate.substring(0, keyTemplate.length() - 1);
    }
    if(keyTemplate.endsWith("/")) {
      setExtraUserAttribute(keyTemplate + key, value);
    }
    else {
      setExtraUserAttribute(keyTemplate + "/" + key, value);
    }
    this.touch();
  }

  /** Fetch the value of an extra user attribute. */
  public String getExtraUserAttribute(String key) {
    return (String) extraUserAttributes.get(key.toLowerCase());
  }

  /** Fetch the value of an extra user attribute. */
  public String getExtraUserAttribute(String keyTemplate, String key) {
    if(keyTemplate.endsWith("*")) {
      keyTemplate = keyTemplate.substring(0, keyTemplate.length() - 1);
    }
    if(keyTemplate.endsWith("/")) {
      return getExtraUserAttribute(keyTemplate + key);
    }
    else {
      return getExtraUserAttribute(keyTemplate + "/" + key);
    }
  }


  /** Iterate over the extra attributes, and dump them all out to the provided argument
   *  vector, as key=value parameters. */
  public void addExtraUserAttributesAsKeyValuePairs(Vector args) {
    Iterator it = extraUserAttributes.entrySet().iterator();
    while(it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      // A null value prints as "key=null".
      args.add("" + entry.getKey() + "=" + entry.getValue());
    }
  }


  /**
   * Return keys that match this keyTemplate, where a * at the end means partial matches permitted.
   * The "*" is not a valid part of the extra attribute name when storing, but it can be used here
   * to get a group of keys, emulating a UniConf tree of attributes.
   * With a trailing "*", the returned keys have the template prefix removed; otherwise only an exact
   * match is returned, under its full key.
   */
  public HashMap getExtraUserAttributes(String keyTemplate) {
    // With "*", a template "x/" matches every stored key starting with "x/", and each is returned
    // as the rest of its key: stored "x/company" comes back as "company". Without "*", only a key
    // equal to the lowercased template is returned, unchanged.
    boolean exactMatch = true;
    if(keyTemplate.endsWith("*")) {
      keyTemplate = keyTemplate.substring(0, keyTemplate.length() - 1);
      exactMatch = false;
    }
    keyTemplate = keyTemplate.toLowerCase();
    HashMap map = new HashMap();

    Iterator it = extraUserAttributes.entrySet().iterator();
    while(it.hasNext()) {
      Map.Entry entry = (Map.Entry) it.next();
      String key = (String) entry.getKey();
      if(exactMatch && key.equals(keyTemplate)) {
        map.put(key, entry.getValue());
      }
      else if(!exactMatch && key.startsWith(keyTemplate)) {
        map.put(key.substring(keyTemplate.length()), entry.getValue());
      }
    }
    return map;
  }


  /**
   * A string containing a space is wrapped in single quotes, and quotes inside it are not escaped.
   * null prints as the word null.
   */
  protected String quote(String s) {
    if(s == null) {
      return "null";
    }
    else if(s.indexOf(' ') < 0) {
      return s;
    }
    else {
      return "'" + s + "'";
    }
  }

  /**
   * Only whether a password is set is printed, never its value. The encoded password and the raw
   * group description are left out as well.
   */
  public String toString() {
    return new StringBuilder().
    append("username=").append(quote(username)).append(" ").
    append(userIsGroup ? "*GROUP* " : " ").
    append("homeDir=").append(quote(homeDir)).append(" ").
    append("primaryGroup=").append(quote(primaryGroup)).append(" ").
    append("shell=").append(quote(shell)).append(" ").
    append("backupPreference=").append(quote(backupPreference)).append(" ").
    append("FTPAllow=").append(quote(FTPAllow)).append(" ").
    append("fullName=").append(quote(fullName)).append(" ").
    append("mountPoint=").append(quote(mountPoint)).append(" ").
    append("PPTPAllow=").append(quote(PPTPAllow)).append(" ").
    append("UID=").append(quote(UID)).append(" ").
    append("password=").append(password == null ? "null" : "non-null").append(" ").
    append("allowed=").append(quote(allowed)).append(" ").
    append("firstName=").append(quote(firstName)).append(" ").
    append("middleInitial=").append(quote(middleInitial)).append(" ").
    append("lastName=").append(quote(lastName)).append(" ").
    append("mailQuotaSizeLimitMegabytes=").append(quote(mailQuotaSizeLimitMegabytes)).append(" ").
    append("admin=").append(quote(admin)).append(" ").
    append("language=").append(quote(language)).append(" ").
    append(extraUserAttributes.size() == 0 ? "" : "extra attrs= " + extraUserAttributes + " ").
    toString();
  }


  /** Return the zero-based index of the user with the given name in the array,
    * or -1 if no such user is in the list.
    **/
  public static int userIndex(String username, UserChangeInfo[] list) {
    for(int i=0; i<list.length; ++i) {
      // The match is exact and case-sensitive against names already cleaned by setUsername, so a
      // raw name whose characters were replaced won't be found. A null username in the list throws
      // NullPointerException.
      if(list[i].getUsername().equals(username)) {
        return i;
      }
    }
    return -1; // not in list!
  }

  public static boolean isUserInList(String username, UserChangeInfo[] list) {
    return userIndex(username, list) >= 0;
  }

  /**
   * Maps each char to exactly one char, so the length is kept. Letters and digits of any script,
   * space chars and ' & . - _ stay; anything else becomes "_". "o'neil@x" gives "o'neil_x", ""
   * gives "" and null gives null. Each half of a surrogate pair is tested on its own and becomes
   * "_".
   */
  protected String replaceInvalidCharsInName(String name){
    if (name == null) {
      return null;
    }

    String theFinalStr = "";
    StringCharacterIterator iterator = new StringCharacterIterator(name);
    char character =  iterator.current();
    Character uscore = new Character('_');
    while (character != CharacterIterator.DONE ){

      //We need ascii accentuated letters - that is Extended ASCII printable chars in range 128-255. Java has a unicode letter concept
      //which is supposedly more complete - but in reality it's too lax as all accentuated form unicode.
      boolean testIsValidExtAsciiLetter = (Character.isLetter(character) && character >= 128 && character < 255);

      //Test valid chars like apostrophe, ampersand, dot, space, dash, underscore, etc
      boolean testIsValidChar = Character.isSpaceChar(character) || character=='\'' || character=='&' || character=='.' || character=='-' || character=='_';
      boolean testIsLetterOrDigit = Character.isLetterOrDigit(character); //Valid unicode letters (mixes extended ASCII chars and other unicode chars), digits

      if (!testIsLetterOrDigit &&  !testIsValidChar && !testIsValidExtAsciiLetter) {
        theFinalStr = theFinalStr + uscore;
      }
      else{
        theFinalStr = theFinalStr + character;
      }
      character = iterator.next();
    }
    return theFinalStr;
  }
}
