package com.zentatec.fcs;

import com.zentatec.uniconf.UniConfPasswordDecoder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

/**
* Class to encapsulate user information.
* <p>
* User information is associated with a user name. A user entry may also
* describe a group, in which case a space separated member list is set.
* Extra attributes can be stored as lowercased key/value pairs.
*/
public class LFUserInfo
	implements Serializable
{
	private static Logger logger = Logger.getLogger("com.zentatec.fcs.LFUserInfo");

	private String username;
	private String password;
	private String fullName;
	private String homeDir;
	private String primaryGroup;
	private String shell;
	private String backupPreference;
	private String FTPAllow;
	private String mountPoint;
	private String PPTPAllow;
	private String UID;
	private String diskQuotaSizeLimitMegabytes;
	private String mailQuotaSizeLimitMegabytes;
	private String admin;
	private String language;	// Maybe null
	private String members;		// Space separated member list, null if not a group

	public boolean equals(Object o)
	{
		if(!(o instanceof LFUserInfo))
			return false;
		LFUserInfo other = (LFUserInfo)o;

		return
			equals(this.username, other.username) &&
			equals(this.password, other.password) &&
			equals(this.fullName, other.fullName) &&
			equals(this.homeDir, other.homeDir) &&
			equals(this.primaryGroup, other.primaryGroup) &&
			equals(this.shell, other.shell) &&
			equals(this.backupPreference, other.backupPreference) &&
			equals(this.FTPAllow, other.FTPAllow) &&
			equals(this.mountPoint, other.mountPoint) &&
			equals(this.PPTPAllow, other.PPTPAllow) &&
			equals(this.UID, other.UID) &&
			equals(this.diskQuotaSizeLimitMegabytes, other.diskQuotaSizeLimitMegabytes) &&
			equals(this.mailQuotaSizeLimitMegabytes, other.mailQuotaSizeLimitMegabytes) &&
			equals(this.admin, other.admin) &&
			equals(this.language, other.language) &&
			equals(this.members, other.members);
	}
	private boolean equals(String s1, String s2)
	{
		// Two nulls are equal, so unset fields compare as equal.
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	public int hashCode()
	{
		String[] fields = { username, password, fullName, homeDir, primaryGroup, shell,
			backupPreference, FTPAllow, mountPoint, PPTPAllow, UID,
			diskQuotaSizeLimitMegabytes, mailQuotaSizeLimitMegabytes, admin, language, members };
		int h = 17;
		for(int i = 0; i < fields.length; i++)
			h = 31 * h + (fields[i] == null ? 0 : fields[i].hashCode());
		return h;
	}

	public void setUsername(String username) { this.username = username; }
	
	public void setPassword(String password) { this.password = password; }
	
	/**
	* Same as calling setPassword(UniConfPasswordDecoder.encodePassword(password)) if
	* encrypt is true, otherwise same as calling setPassword(password).
	*/
	public void setPassword(String password, boolean encrypt)
	{
		if(encrypt)
			this.password = UniConfPasswordDecoder.encodePassword(password);
		else
			this.password = password;
	}
	
    public void setFullName(String fullName) { this.fullName = fullName; }
	
	public void setHomeDir(String homeDir) { this.homeDir = homeDir; }
	
	public void setPrimaryGroup(String primaryGroup) { this.primaryGroup = primaryGroup; }
	
	public void setShell(String shell) { this.shell = shell; }

	public void setBackupPreference(String backupPreference) { this.backupPreference = backupPreference; }

	public void setFTPAllow(String FTPAllow) { this.FTPAllow = FTPAllow; }

	public void setMountPoint(String mountPoint) { this.mountPoint = mountPoint; }
	
	public void setPPTPAllow(String PPTPAllow) { this.PPTPAllow = PPTPAllow; }

	public void setUID(String UID) { this.UID = UID; }
	
	public void setDiskQuotaSizeLimitMegabytes(String diskQuotaSizeLimitMegabytes)
		{ this.diskQuotaSizeLimitMegabytes = diskQuotaSizeLimitMegabytes; }
	
	public void setMailQuotaSizeLimitMegabytes(String mailQuotaSizeLimitMegabytes)
		{ this.mailQuotaSizeLimitMegabytes = mailQuotaSizeLimitMegabytes; }
	
	public void setAdmin(String admin) { this.admin = admin; }
	/**
	 * The boolean form stores "1" or "0". isAdmin() treats only "1" as administrator.
	 */
	public void setAdmin(boolean admin) { this.admin = admin ? "1" : "0"; }
	
	public void setLanguage(String language) { this.language = language; }
	
    public String getUsername() { return username; }
	
	/**
	* Returns the password.
	*
	* @param obfuscated if true the stored (encoded) value is returned, otherwise it is decoded.
	*/
	public String getPassword(boolean obfuscated)
	{
		if(obfuscated)
			return password;
		else
			return UniConfPasswordDecoder.decodePassword(password);
	}
	
	public String getFullName() { return fullName; }
	
	public String getHomeDir() { return homeDir; }

	public String getPrimaryGroup() { return primaryGroup; }
	
	public String getShell() { return shell; }
	
	public String getBackupPreference() { return backupPreference; }

	public String getFTPAllow() { return FTPAllow; }

	public String getMountPoint() { return mountPoint; }
	
	public String getPPTPAllow() { return PPTPAllow; }
	
	public String getUID() { return UID; }

	public String getDiskQuotaSizeLimitMegabytes() { return diskQuotaSizeLimitMegabytes; }

    public String getMailQuotaSizeLimitMegabytes() { return mailQuotaSizeLimitMegabytes; }
	
    /** Returns the raw admin value; "1" means administrator. */
	public String getAdmin() { return admin; }
    public boolean isAdmin() { return "1".equals(admin); }
	
	public String getLanguage() { return language; }

	/** True if a member list is set */
	public boolean isGroup() { return members != null; }

	public void setMembers(String members) { this.members = members; }

	public void setMembers(HashSet members)
	{
		// A null or empty set clears the list, so isGroup() returns false.
		if(members == null || members.size() == 0)
		{
			this.members = null;
		}
		else
		{
			StringBuilder sb = new StringBuilder();
			// The member order follows the set's iteration order, which is not defined.
			for(Iterator i = members.iterator(); i.hasNext();)
			{
				Object o = i.next();
				// Null elements are skipped. If every element is null, members becomes "" rather
				// than null, so the entry still counts as a group.
				if(o == null) continue;
				if(sb.length() > 0) sb.append(' ');
				sb.append(o.toString());
			}
			this.members = sb.toString();
		}
	}
	public String getMembers() { return members; }
	public HashSet getMemberSet()
	{
		HashSet m = new HashSet();
		if(members != null)
		{
			// Consecutive or leading spaces produce an empty string, which is added as a member.
			// An unset list yields an empty set.
			String[] t = members.split(" ");
			for(int i = 0; i < t.length; i++)
				m.add(t[i].trim());
		}
		return m;
	}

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
	* The key template is either a simple key or a template template.<br>
	* Example keys: {@link #EUA_Company} or {@link #EUA_Address}<br>
	* Example keytemplate template: {@link #ExtendedUserAttributes_Template}<br>
	* This function internally lowercases the key.
	*/
	public void setExtraUserAttribute(String keyTemplate, String value)
	{
		extraUserAttributes.put(keyTemplate.toLowerCase(), value);
	}
	/**
	* The key template is either a simple key ( {@link #EUA_Company} or {@link #EUA_Address})
	* or a template template ( {@link #ExtendedUserAttributes_Template} ).
	* A trailing "*" is dropped from the template and the subkey is appended,
	* separated by "/" if the template does not already end with one.
	* This function internally lowercases the key.
	*/
    public void setExtraUserAttribute(String keyTemplate, String subkey, String value)
	{
		if( keyTemplate.endsWith("*") )
		{
			keyTemplate = keyTemplate.substring(0, keyTemplate.length() -1 );
		}
		if( keyTemplate.endsWith("/") )
        {
			setExtraUserAttribute( keyTemplate + subkey, value );
        }
        else
        {
			setExtraUserAttribute( keyTemplate + "/" + subkey, value );
        }
	}

	/**
	* The key template is either a simple key or a template template.<br>
	* Example keys: {@link #EUA_Company} or {@link #EUA_Address}<br>
	* Example keytemplate template: {@link #ExtendedUserAttributes_Template}
	*/
	public String getExtraUserAttribute(String keyTemplate)
	{
		return (String)extraUserAttributes.get(keyTemplate.toLowerCase());
	}
	/**
	* The key template is either a simple key ( {@link #EUA_Company} or {@link #EUA_Address})
	* or a template template ( {@link #ExtendedUserAttributes_Template} ).
	* The key is built from the template and subkey the same way as in
	* {@link #setExtraUserAttribute(String, String, String)}.
	*/
    public String getExtraUserAttribute(String keyTemplate, String subkey)
	{
		// The key must be built the same way as in the three-argument setter, or stored values
		// will not be found.
		if( keyTemplate.endsWith("*") )
			keyTemplate = keyTemplate.substring(0, keyTemplate.length() -1 );
		if( keyTemplate.endsWith("/") )
			return getExtraUserAttribute( keyTemplate + subkey );
		else
			return getExtraUserAttribute( keyTemplate + "/" + subkey );
	}
	
	/**
	* Adds each extra user attribute to args as a "key=value" string.
	*/
	public void addExtraUserAttributesAsKeyValuePairs(Vector args)
	{
		Iterator it = extraUserAttributes.entrySet().iterator();
		while( it.hasNext() )
        {
			Map.Entry entry = (Map.Entry)it.next();
			// Pairs come out in HashMap iteration order. A null value is written as "null".
			args.add( "" + entry.getKey() + "=" + entry.getValue() );
        }
	}
	
	/**
	* The key template is either a simple key or a template template.<br>
	* Example keys: {@link #EUA_Company} or {@link #EUA_Address}<br>
	* Example keytemplate template: {@link #ExtendedUserAttributes_Template}<br>
	* Without a trailing "*" only the entry whose key equals the template is returned,
	* under its full key. With a trailing "*" all entries whose key starts with the
	* template are returned, keyed by the rest of the key after the template.
	*/
	public HashMap getExtraUserAttributes( String keyTemplate )
	{
		boolean exactMatch = true;
		if( keyTemplate.endsWith("*") )
		{
			exactMatch = false;			// caller is asking for everything with "keyTemplate"
			keyTemplate = keyTemplate.substring(0, keyTemplate.length() -1 );
		}

		// Lowercasing happens after the "*" is stripped, to match the lowercased stored keys.
		keyTemplate = keyTemplate.toLowerCase();
		HashMap map = new HashMap();
		for(Iterator it = extraUserAttributes.entrySet().iterator();
			it.hasNext(); )
        {
			Map.Entry entry = (Map.Entry)it.next();
			String key = (String)entry.getKey();
			
			// An exact match keeps the full key as the map key.
			if( exactMatch && key.equals(keyTemplate) )
			{
				map.put(key, entry.getValue());
			}
			else if(!exactMatch && key.startsWith(keyTemplate) )
            {
				map.put(key.substring(keyTemplate.length()), entry.getValue() );
            }
        }
		return map;
	}

	//! Quote text if it contains a space; null becomes "null".
	protected String quote(String s) {
		if (s==null) return "null";
		// Only a space triggers quoting, which keeps toString output splittable on spaces.
		if (s.indexOf(' ')<0) return s;
		return "'"+s+"'";
	}

	/** Returns space separated attributes.
	 */
	public String toString() {
		return
			"username="+quote(username)+
			" password="+(password==null?"null":"non-null")+
			" fullName="+quote(fullName)+
			" homeDir="+quote(homeDir)+
			" primaryGroup="+quote(primaryGroup)+
			" shell="+quote(shell)+
			" backupPreference="+quote(backupPreference)+
			" FTPAllow="+quote(FTPAllow)+
			" mountPoint="+quote(mountPoint)+
			" PPTPAllow="+quote(PPTPAllow)+
			" UID="+quote(UID)+
			" diskQuotaSizeLimitMegabytes="+quote(diskQuotaSizeLimitMegabytes)+
			" mailQuotaSizeLimitMegabytes="+quote(mailQuotaSizeLimitMegabytes)+
			" admin="+isAdmin()+
			" language="+quote(language)+
			(members==null?"":(" members="+quote(members)))+
			(extraUserAttributes.size()==0?"":(" extra attrs= "+extraUserAttributes));
	}

	private static final int MAX_USERNAME_LEN=64;
    
	/**
	* This is the simplest name fixup function to handle user name restrictions.
	* It prefixes an invalid first character with "x", truncates the name to
	* {@link #MAX_USERNAME_LEN} characters, turns illegal chars into underscores
	* and lowercases the rest.
	*/
    public static String fixupUsername(String username)
    {
        // Null and empty names are returned unchanged, because the first-character check would
        // fail on them.
        if( username == null || username.length() == 0 )
            return username;
        String newUserName = username;
        // A name starting with anything but a letter or digit gets an "x" prefix, so "-Bob Smith"
        // ends up as "x-bob_smith".
        if (!Character.isLetterOrDigit(newUserName.charAt(0))) newUserName = "x"+newUserName;
		// Truncation comes after the prefix, so the result never exceeds MAX_USERNAME_LEN. The
		// replacement below keeps the length unchanged.
		if (newUserName.length() > MAX_USERNAME_LEN) {
			newUserName = newUserName.substring(0, MAX_USERNAME_LEN);
		}
        newUserName = replaceInvalidUserNameChars(newUserName, ".-_");
        return newUserName;
    }

	/** Replaces characters that are neither letters, digits nor in extraValidChars
	* with underscores, and lowercases the rest.
	*/
	public static String replaceInvalidUserNameChars(String name, String extraValidChars)
	{
		boolean changed = false;
		StringBuilder sb = new StringBuilder(name.length());
		for(int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Only valid characters are lowercased. Each input character yields exactly one output
			// character, so the length is preserved.
			if(!Character.isLetterOrDigit(c) && extraValidChars.indexOf(c) < 0 )
			{
				c = '_';
				changed = true;
			}
            else
            {
				char lower = Character.toLowerCase(c);
				if(lower != c)
				{
					c = lower;
					changed = true;
				}
			}
			sb.append(c);
		}
		String newName = sb.toString();
		return newName;
	}
}
