/*
 * Writes DOS batch files from line templates, filling each line with per-user and per-server
 * values. Templates sit in a static table shared by all instances, keyed by name, filled by
 * storeBatchTemplate and read by writeBatchFile(String, ...). An instance holds one user's values.
 * Each written line gets bundle texts first, then caller replacements, then the fixed markers, so
 * texts from the first two may themselves contain markers such as <USERID>.
 */
package com.zentatec.csi;

import com.zentatec.uniconf.LanguageCodeMapping;
import com.zentatec.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.Vector;
import java.util.logging.Logger;

public class SetupBatchFileWriter {

	private static Logger logger = Logger.getLogger("com.zentatec.csi.SetupBatchFileWriter");

	private String userid;
	private String username;
	private String password;
	private String serverIPAddress;
	private String hostname;
	private String serverName;
	private String domainName;
	private String orgName;
	
	private String userLangCode;
	private String userLangFeatureName;
	private String userLangGroup;
	private String windowsDOSBoxCodepage;

	private static final String UserIDMarker				= "<USERID>";
	private static final String UsernameMarker				= "<USERNAME>";
	private static final String PasswordMarker				= "<PASSWORD>";
	private static final String ServerIPAddressMarker		= "<SERVER_IP_ADDRESS>";
	private static final String HostnameMarker				= "<HOSTNAME>";
	private static final String ServerNameMarker			= "<SERVER_NAME>";
	private static final String DomainNameMarker			= "<DOMAIN_NAME>";
	private static final String OrgNameMarker				= "<ORG_NAME>";
	private static final String UserLangCodeMarker			= "<USER_LANG_CODE>";
	private static final String UserLangFeatureNameMarker	= "<USER_LANG_FEATURE_NAME>";
	private static final String UserLangGroupMarker			= "<USER_LANG_GROUP>";
	
	/**
	 * Static and shared by all instances; a later storeBatchTemplate under the same name replaces
	 * the earlier template.
	 */
	private static final HashMap	storedTemplates = new HashMap();

	public SetupBatchFileWriter(String userid, String username, String password, String language, 
								String serverIPAddress, String hostname, String serverName,
								String domainName, String orgName) {
		this.userid				= userid;
		this.username			= username;
		this.password			= password;
		this.serverIPAddress	= serverIPAddress;
		this.hostname			= hostname;
		this.serverName			= serverName;
		this.domainName			= domainName;
		this.orgName			= orgName;

		this.userLangCode	= language;
		this.userLangFeatureName = LanguageCodeMapping.getLanguageFeatureName(language);
		this.userLangGroup	= LanguageCodeMapping.getLanguageGroup(language);
		// Replaced by the text "null" so the <USER_LANG_GROUP> marker is always replaced; a null
		// feature name instead leaves its marker in place and logs a warning.
		if (userLangGroup==null)
			userLangGroup = "null";
		this.windowsDOSBoxCodepage = LanguageCodeMapping.getWindowsDOSBoxCodepage(language);
	}
	
	
	public void writeBatchFile(String[] batchTemplate, PropertyResourceBundle bundle, 
								Properties replacements, File dest) throws IOException {
		FileOutputStream fos = new FileOutputStream(dest);
		PrintStream out = null;
		try {
			// If the charset name is unsupported, the constructor throws and the finally closes
			// the file stream; the destination file has already been created or truncated by then.
			out = new PrintStream(fos, false, windowsDOSBoxCodepage);
		} finally {
			if (out == null)
				fos.close();
		}
		for(int i=0; i<batchTemplate.length; i++) {
			// Skip empty lines and rem lines
			if (batchTemplate[i].length()==0 ||
				batchTemplate[i].startsWith("@rem") ||
				batchTemplate[i].startsWith("rem"))
					continue;
			// Now make the result string
			StringBuilder sb = new StringBuilder(batchTemplate[i]);
			if (bundle!=null) {
				for(Enumeration e = bundle.getKeys(); e.hasMoreElements(); ) {
					String marker		= (String)e.nextElement();
					String replacement	= bundle.getString(marker);
					replaceAll(sb, marker, replacement);
				}
			}
			if (replacements!=null) {
				for(Enumeration e = replacements.keys(); e.hasMoreElements(); ) {
					String marker		= (String)e.nextElement();
					String replacement	= replacements.getProperty(marker, "");
					replaceAll(sb, marker, replacement);
				}
			}
			replaceAll(sb, UserIDMarker,				userid);
			replaceAll(sb, UsernameMarker, 				username);
			replaceAll(sb, PasswordMarker,				password);
			replaceAll(sb, ServerIPAddressMarker,		serverIPAddress);
			replaceAll(sb, HostnameMarker, 				hostname);
			replaceAll(sb, ServerNameMarker,			serverName);
			replaceAll(sb, DomainNameMarker,			domainName);
			replaceAll(sb, OrgNameMarker,				orgName);
			replaceAll(sb, UserLangCodeMarker,			userLangCode);
			replaceAll(sb, UserLangFeatureNameMarker,	userLangFeatureName);
			replaceAll(sb, UserLangGroupMarker,			userLangGroup);
			out.print(sb.toString());
			// DOS batch files like CR/LF style newlines
			out.print("\r\n");
		}
		out.close();
		// PrintStream swallows I/O errors, so checking for errors after close is the only way a
		// failed write reaches the caller.
		if (out.checkError())
			throw new IOException("SetupBatchFileWriter: Error writing batch file: " + dest);
	}

	public void writeBatchFile(String templateName, PropertyResourceBundle bundle, 
								Properties replacements, File dest) throws IOException {
		String[] batchTemplate = (String[])storedTemplates.get(templateName);
		if (batchTemplate==null) {
			logger.warning("SetupBatchFileWriter: Template named '"+templateName+"': Not found, file will be empty ("+dest+")");
			// A missing template still creates an empty destination file rather than failing.
			batchTemplate = new String[0];
		}
		writeBatchFile(batchTemplate, bundle, replacements, dest);
	}

	// Replaces every occurrence of marker. If replacement was null, bail out with a warning
	private void replaceAll(StringBuilder sb, String marker, String replacement) {
		// After each replace, index moves past the inserted text, so text from a replacement is
		// never scanned again; e.g. <USERID> with "user1" in "<USERID>-<USERID>" gives
		// "user1-user1" in two passes.
		for(int index=0; index<sb.length(); index+=replacement.length()) {
			index = sb.indexOf(marker, index);
			if (index<0)
				return;
			// Checked only after the marker is found, so a null value for a marker absent from the
			// line causes no warning; otherwise the line keeps the marker.
			if (replacement==null) {
				logger.warning("SetupBatchFileWriter: Replacement for "+marker+" is null!");
				return;
			}
			sb.replace(index, index+marker.length(), replacement);
		}
	}
	
	
	
	public static void storeBatchTemplate(String templateName, String[] batchTemplate) {
		storedTemplates.put(templateName, batchTemplate);
		logger.info("SetupBatchFileWriter: Template named '"+templateName+"': Stored");
	}
	
	/**
	 * If the file cannot be read, the table is left as it was, so any earlier template stored
	 * under this name stays in use.
	 */
	public static void storeBatchTemplate(String templateName, File templateFile) {
		Vector v = FileUtils.readFileIntoVector(templateFile);
		if (v==null)
			logger.warning("SetupBatchFileWriter: Template named '"+templateName+"': Could not be read from: '"+templateFile+"'");
		else {
			String[] batchTemplate = (String[])v.toArray(new String[v.size()]);
			storeBatchTemplate(templateName, batchTemplate);
		}
	}
}
