package com.zentatec.licensing;

import com.zentatec.mailutils.TemplateMailer;
import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.uniconf.UniConfClient;
import com.zentatec.utils.Base64Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * LicenseManager provides hooks into the calling application for license management.
 * It maintains a table of license definitions loaded from LicenseDefinition xml files
 * in a given directory.  It reacts to notifications received from UniConf through a
 * UniConfLicenseChangeListener.<p>
 *
 * The global outputs of the license manager are the lower-level database directly, and the
 * cfg/Application Messages and cfg/Application SoftUpdate Messages sections in UniConf.
 * Other controls must be built into the application itself.<p>
 *
 * Typical usage of LicenseManager by the containing application looks like:<p>
 *
 * licenseManager = new LicenseManager(licenseDirName);<br>
 * licenseManager.setEmailInfo(...);<br>
 * licenseManager.enable(uniConfClient);<p>
 *
 * and periodically:<p>
 *
 * licenseManager.checkLicensing();<p>
 */
public class LicenseManager {
   /** Logger for this class */
   private static Logger logger = Logger.getLogger("com.zentatec.licensing.LicenseManager");

   /** Non-UniConf representation of license data stored and manipulated by this object. */
   private LicenseDatabaseWithDefinitions licenseDatabase = new LicenseDatabaseWithDefinitions(7, 7);

   /** 
    * Local copy of the UniConf group structure.
    * Keys are group names, values are space-separated lists of member names.
    */
   private Hashtable uniConfGroups = new Hashtable();

   /** Properties loaded from the licensing props file */
   private Properties licenseProps = new Properties();

   /** Location of the directory in which LicenseDefinition xml files are to be read from and saved to. */
   private final String licenseDefDir;

   /** The name of the .licensing-properties file used for various persisted licensing flags */
   final static String LicensePropsFilename = ".licensing-properties";

   /** The filesystem path to the .licensing-properties file */
   private final String licensePropsFile;

   /** The filename extension used for all ".arf" files */
   final static String ACLRRecorderFileExtension = ".arf";

   /**
    * These colour names become the level part of each message key, e.g. "red 3".
    */
   private final static String LicenseInfo = "green";
   private final static String LicenseWarning = "yellow";
   private final static String LicenseError = "red";

   /** Main UniConfClient object for all calls to uniconf, including sets and gets */
   private UniConfClient uniConfClient;

   /** Listener receiving licensing, group and server mode changes from UniConf. */
   private UniConfLicenseChangeListener licenseChangeListener;

   /**
    * Both sections are deleted on every initialization and rebuilt by the next check.
    */
   private final static String ApplicationMessagePrefix =    "cfg/Application Messages";
   private final static String SoftUpdateMessagePrefix = "cfg/Application SoftUpdate Messages";
   
   /** License Expiry email information */
   private String licenseExpiryEmailTemplate;
   private String expiryEmailRecipient;
   private String serverNameForEmail;

   /** Counter used to make UniConf message keys unique */
   private int globalMessageId = 0;

   /** 
    * Whether LicenseManager has performed at least one initialization pass.
    * Until an initialization pass has been performed, the license value getters
    * return no data since we contain no license data.
    */
   private boolean initialized = false;

   /** SMTP info required for license expiry email */
   private int SMTPPort = 100000;

   /** When checkLicensing was last executed */
   private long licenseCheckLastRun = 0;

   /** How often to run checkLicensing */
   private static final long LicenseCheckPeriod = 1000l * 60 * 60;

   /** This server has not determined whether it is in trial or production mode yet. */
   public static final int  ServerMode_Unknown = 0;

   /** This server is still in trial mode. */
   public static final int  ServerMode_Trial = 1;

   /** This server's trial period has ended. */
   public static final int  ServerMode_TrialExpired = 2;

   /** This server is in production.  Its entitlement behaviour is determined by installed licenses */
   public static final int  ServerMode_Production = 3;

   private int fakeServerMode = -1;


   //--------------------------------------------------------------------------------------
   // Public API
   //--------------------------------------------------------------------------------------

   /**
    * Instantiates a LicenseManager.
    * @param licenseDefDir the path of the directory which contains all the LicenseDefinition xml files.
    */
   public LicenseManager(String licenseDefDir) {

      this.licenseDefDir = licenseDefDir;
      licensePropsFile = licenseDefDir + "/" + LicensePropsFilename;
   }

   /**
    * A null template makes expiry emails fail with a logged warning. A null server name is sent as
    * the text "null".
    */
   public void setEmailInfo(String licenseExpiryEmailTemplate, String expiryEmailRecipient, String serverNameForEmail) {
      this.licenseExpiryEmailTemplate = licenseExpiryEmailTemplate;
      this.expiryEmailRecipient = expiryEmailRecipient;
      this.serverNameForEmail = serverNameForEmail;
   }

   /**
    * Connect to the events and start taking license data in and shipping out license data out.
    */
   public void enable(UniConfClient uniConfClient) {

      this.uniConfClient = uniConfClient;

      licenseChangeListener = new UniConfLicenseChangeListener() {

         /** This call happens when the listener receives an INIT notification */
         public void allKeysAvailable() {

            // perform an initialization, i.e., read in license data for local processing
            initialize();
         }

         /** Called if a license is changed as a result of a uniconf SET to the local server */
         protected void licenseChanged(String key, String value) {

            updateLicense(key, value);

            // Let the next checkLicensing run shortly instead of waiting
            // for the full check period.
            licenseCheckLastRun = System.currentTimeMillis() - LicenseCheckPeriod + 10000;
         }

         /** Called if a group is changed as a result of a uniconf SET to the local server */
         protected void groupChanged(String group, String members) {

            updateUniConfGroup(group, members);
         }

         /** Triggers an immediate license check when the test key changes. */
         protected void testKeyChanged() {

            // Force checkLicensing to run immediately - this will verify all the local data.
            checkLicensingNow();
         }

         /**
          * Triggers an immediate license check.
          * Called when the trial-versus-production server state has changed.
          */
         protected void serverModeChanged() {

            checkLicensingNow();
         }
      };

      // The listener is registered only after licenseChangeListener is assigned, because
      // initialize calls back into it.
      uniConfClient.addUniConfEventListener(licenseChangeListener);
   }

   /** 
    * Loads the license definition xml files and the UniConf license and group data
    * into the local database.
    */
   private void initialize() {

      // initialized becomes true only after a full pass. Until then, the public getters return -1
      // or null.
      logger.log(Level.INFO, "License Manager: " + (initialized ? "Re-initializing..." : "Initializing..."));

      // report on what server mode we've detected
      reportServerMode();

      ensureLicenseDefDirExists();

      // load xml-resident data into the system
      licenseDatabase.readFrom(this, new File(licenseDefDir));

      // load uniconf-resident data into the system, overwriting anything we picked up from xml
      String[] licenses = licenseChangeListener.getAllLicensingKeys();
      // UniConf values are applied after the XML definitions, so they take precedence.
      for (int i=0; i<licenses.length; i++) {
         updateLicense(licenses[i], licenseChangeListener.getLicensingKeyValue(licenses[i]));
      }

      // read the lists in
      readUniConfGroups(licenseChangeListener);

      // clear all messages off to freshen them up.
      clearAllUniConfMessages();

      logger.log(Level.INFO, "License Manager: " + (initialized ? "Re-initialized." : "Initialized."));
      initialized = true;
   }

   /**
    * This must be called before checkLicensing is called, or license expiry
    * emails cannot be sent.
    */
   public void setSMTPPort(int SMTPPort) {
      // Must be a real port for expiry emails; until it is set, the initial 100000 blocks sending.
      this.SMTPPort = SMTPPort;
   }

   public void checkLicensing() {
      // LicenseCheckPeriod is 3,600,000 ms. A listener license change sets the last run to now −
      // period + 10,000, so this test passes about ten seconds later.
      if (licenseCheckLastRun + LicenseCheckPeriod <= System.currentTimeMillis()) {
         checkLicensingNow();
      }
   }

   /**
    * Tests and adjusts UniConf settings to ensure that everything obeys current license definitions.
    * Subclasses can add application-specific checks through subclassCheckLicensing.
    */
   private void checkLicensingNow() {

      logger.log(Level.INFO, "License Manager: Checking licenses...");

      // Reload all license data from the definition files and UniConf.
      initialize();

      loadLicenseProperties();

      // This must run after initialize, which clears both message sections. Otherwise the messages
      // it writes would be wiped. It must also run after loadLicenseProperties, because the expiry
      // email flags are read and set here.
      verifyGroupLicensing();

      try {
         // Allow subclasses to do additional settings testing based on the new license data
         subclassCheckLicensing(
            licenseDatabase.getAppStartLicenseDefinitions(),
            licenseDatabase.getAddonLicenseDefinitions()
         );
      } catch (Throwable t) {
         // Throwable is caught so that a failing subclass still lets the properties be stored and
         // the last-run time advance.
         logger.log(Level.SEVERE, "LicenseManager: Exception thrown by subclass during license check", t);
      }

      // Done
      storeLicenseProperties();

      logger.log(Level.INFO, "License Manager: License checking done.");

      // This is set only at the end. If an exception escapes an earlier step, the time stays old
      // and the next checkLicensing call runs again.
      licenseCheckLastRun = System.currentTimeMillis();
   }

   /**
    * This method is called within the body of checkLicensingNow.
    * Retrieve the licenses current values using {@link #getAddonLicenseValue(String, String)} and apply your
    * application specific logic.
    *
    * @param appStartLicenseDefs Array of all AppStartLicenseDefinitions (readonly)
    * @param addonLicenseDefs Array of all AddonLicenseDefinitions (readonly)
    */
   protected void subclassCheckLicensing(AppStartLicenseDefinition[] appStartLicenseDefs, AddonLicenseDefinition[] addonLicenseDefs) {}

   /**
    * Returns the path of the ACLR recorder file for the given file prefix,
    * inside the license definition directory.
    *
    * @param licenseFile An ACLR recorder file prefix (e.g. ".sipsimplemessages") which
    *                    will be appended with the global ACLR recorder file extension, and
    *                    used as a filesystem path specification for loading and saving the file.<p>
    */
   public String getEnforcedACLFilename(String licenseFile) {

      // The directory is created if absent, and the result is ignored. The path is returned either
      // way.
      ensureLicenseDefDirExists();
      // A missing leading dot is added. Example: "foo" becomes "<dir>/.foo.arf", and ".foo" gives
      // the same path.
      return licenseDefDir + "/" + (licenseFile.startsWith(".") ? "" : ".") + licenseFile + ACLRRecorderFileExtension;
   }

   //--------------------------------------------------------------------------------------
   // Internal methods
   //--------------------------------------------------------------------------------------


   private void storeLicenseProperties() {

      FileOutputStream out = null;
      try {
         out = new FileOutputStream(new File(licensePropsFile));
         licenseProps.store(out, null);
      }
      catch (FileNotFoundException eFileNotFound) {
         // LicensesPropsFile could not be created
      }
      catch (Exception e) {
         logger.log(Level.WARNING, "License Manager: Error saving props file: " + e);
      }
      finally {
         // out is still null when opening failed; the resulting exception is swallowed here.
         try { out.close(); } catch (Exception e) { }
      }
   }

   /** Loads all the licensing properties the server has stored into the Properties object licenseProps */

   private void loadLicenseProperties() {

      // licenseProps is cleared before loading, so flags removed from the file do not linger in
      // memory.
      FileInputStream in = null;

      // Clear all existing entries first
      licenseProps.clear();

      try {
         in = new FileInputStream(new File(licensePropsFile));
         licenseProps.load(in);
      }
      catch (FileNotFoundException eFileNotFound) { 
         // LicensesPropsFile doesn't exist until it is first stored
      }
      catch (Exception e) {
         logger.log(Level.WARNING, "License Manager: Error opening props file: " + e);
      }
      finally {
         // in is null when the file was missing; the resulting exception is swallowed here.
         try { in.close(); } catch (Exception e) { }
      }
   }

   /** Empties out the contents of the UniConf message area, so old messages don't clutter the display */

   private void clearAllUniConfMessages() {

      try {
         if (uniConfClient != null) {
            uniConfClient.sendDel(ApplicationMessagePrefix);
            uniConfClient.sendDel(SoftUpdateMessagePrefix);
         }
      } catch (IOException ioe) {
         logger.log(Level.WARNING,
            "License Manager: Error clearing UniConf sections: " + ioe);
      }
   }

   private String setApplicationMessage(String level, String feature, String messageKey, Object[] args) {
      MessageFormat f = ZentatecLocale.getMessageFormat("com.zentatec.licensing.msgs", messageKey);
      String message = f.format(args);
      logger.log(Level.INFO, "License Manager: " + feature + ": setting application message: " + message);
      setUniConfMessage(ApplicationMessagePrefix, level, feature, message);
      return message;
   }

   private String setSoftUpdateMessage(String level, String feature, String messageKey, Object[] args) {
      MessageFormat f = ZentatecLocale.getMessageFormat("com.zentatec.licensing.msgs", messageKey);
      String message = f.format(args);
      logger.log(Level.INFO, "License Manager: " + feature + ": setting SoftUpdate message: " + message);
      setUniConfMessage(SoftUpdateMessagePrefix, level, feature, message);
      return message;
   }
      
   /**
    * Stores a message for the administrator in the given UniConf section.
    * @param section UniConf section the message is stored under
    * @param level Colour level marked by the constants ({@link #LicenseInfo}, etc)
    * @param feature Name of feature (not used in the key)
    * @param message Actual message to be displayed, in one line.
    */
   private void setUniConfMessage(String section, String level, String feature, String message) {

      String language = ZentatecLocale.getZentatecLocaleCode();
      // The incrementing suffix keeps keys distinct, so two messages with the same language and
      // level do not overwrite each other, e.g. ".../red 4" and ".../red 5". The counter is not
      // reset when the sections are cleared.
      String key = section + "/" + language + "/" + level + " " + (globalMessageId++);
      // The message is stored Base64-encoded, so readers of these sections must decode the value.
      String value = Base64Utils.encodeToString(message);

      try {
         if (uniConfClient != null) {
            uniConfClient.sendSet(key, value);
         }
      } catch (IOException ioe) {
         logger.log(Level.WARNING,
            "License Manager: Error setting UniConf value " + key + ": " + ioe);
      }
   }

   /**
    * Recursively flattens a group into individual names, stored as lowercase keys in members. A
    * name with no group entry counts as a member. Each group is expanded at most once per seen
    * table, which stops membership cycles. Lookups use the lowercased name.
    */
   private void expandGroupList(String group, Hashtable members, Hashtable seen) {

      group = group.toLowerCase();

      if (group.equals("")) {
         // Nothing to do for blanks
         return;
      }

      String groupVal = (String)uniConfGroups.get(group);

      if (groupVal == null) {
         // If the group doesn't exist, then add its name to the members list.
         members.put(group, group);
         return;
      } else if (seen.get(group) != null) {
         // Break loops - descended into a group we've already expanded
         return;
      }

      seen.put(group, group);

      // Adjacent or leading spaces produce empty entries, and the blank check above skips them.
      String[] mlist = groupVal.split(" ");

      for (int i=0; i<mlist.length; i++) {
         expandGroupList(mlist[i], members, seen);
      }
   }

   /**
    * At initialization time, the local hashtable is updated with the entire set of UniConf-based
    * group names and membership structure.  This is done so the groups can be used to check
    * quantity-license values against group sizes.
    */
   private void readUniConfGroups(UniConfLicenseChangeListener licenseChangeListener) {

      // Clearing first makes groups deleted from UniConf disappear locally.
      uniConfGroups.clear();

      String[] groups = licenseChangeListener.getAllGroups();

      for (int i = 0; i < groups.length; i++) {
         updateUniConfGroup(groups[i], licenseChangeListener.getGroupMembers(groups[i]));
      }
   }

   private void updateUniConfGroup(String group, String members) {

      if (group == null) {
         // Invalid group name received by uniconf
         return;
      }

      group = group.toLowerCase();

      // A null member list means the group was deleted in UniConf.
      if (members == null) { 
         logger.info("LicenseManager: Removing group '" + group + "'");
         uniConfGroups.remove(group);
      } else {
         logger.info("LicenseManager: Updating group '" + group + "' with members: " + members);
         uniConfGroups.put(group, members);
      }
   }

   /** 
    * Called on every license check to ensure that the group hierarchies and
    * group sizes of all AppStart license definitions are valid.
    */

   private void verifyGroupLicensing() {

      Iterator i = licenseDatabase.getAppStartDefinitionsIterator();

      while (i.hasNext()) {
         verifyGroupLicensing((AppStartLicenseDefinition)i.next());
      }
   }

   private void verifyGroupLicensing(AppStartLicenseDefinition def) {

      // Unique set of all individual group names
      Hashtable currentGroups = new Hashtable();

      // Make sure that all groups named by the license definition are members of their parents
      Iterator it = def.getGroupsIterator();

      while (it.hasNext()) {

         String group = (String)it.next();
         // For a path such as "staff/sales", "sales" must be listed in the members of "staff". A
         // broken link anywhere in the path disables the whole definition. Every segment is still
         // size-checked below.
         String[] gParts = group.split("/");

         for (int x=0; x < gParts.length; x++) {
            String current = gParts[x];
            currentGroups.put(current, current);
            if (x > 0) {
               String parent  = gParts[x-1];
               if (!isUniConfMember(current, parent)) {
                  Object[] args = {current, parent, def.getFeature()};
                  setApplicationMessage(LicenseError, def.getFeature(), "lm_msg01", args);
                  // Once disabled, verifyAndUpdateGroup reports any non-empty group of this
                  // definition as a violation.
                  def.setDisabled(true);
               }
            }
         }
      }

      // Validate the size and expiry of every individual group.

      Enumeration groupEnum = currentGroups.keys();

      while (groupEnum.hasMoreElements()) {

         String current = (String)groupEnum.nextElement();

         // Actually do group quantity validation
         String licensedUsers = verifyAndUpdateGroup(def, current, null);

         // Do this after quantity validation so as not to write over any new messages
         flagUpcomingGroupExpiry(def, current);

         // With null members, verifyAndUpdateGroup returns either null or "", never a member list.
         // Any non-null result here means the group violates its license.
         if (licensedUsers != null) {
            // group violates the license, need additional app-specific processing
            this.fixGroupViolation(current);
         }
      }
   }

   /**
    * Called when a group violates its license.
    * This needs to be supplied by the subclass, since this is application-specific.
    */
   protected void fixGroupViolation(String group) {}
   
   /**
    * Validates a proposed list of group members against the group's license.
    * Returns a non-null list of members if the group required adjustment based on existing licenses.
    */
   public String validateGroupMembership(String groupname, String proposedMembers) {

      // Before the first initialization there is no license data, and null means "no adjustment
      // required".
      if (!initialized) return null;

      AppStartLicenseDefinition def = licenseDatabase.getDefinitionFromGroup(groupname.toLowerCase());
      if (def == null) {
         return null;
      }

      return verifyAndUpdateGroup(def, groupname, proposedMembers);
   }

   private void flagUpcomingGroupExpiry(AppStartLicenseDefinition def, String group) {

      if (!def.isGroupLicensed(group)) {
         return;
      }

      String feature = def.getFeature();
      Date now = new Date();
      LicenseInstance[] licenses = licenseDatabase.getCurrentAndNextLicensesForGroup(feature, group, now);

      LicenseInstance currentLicense = licenses[0];
      LicenseInstance nextLicense    = licenses[1];

      String expiry = "";
      String graceExpiryString = "";

      // For a perpetual license or no license, both date strings stay "".
      if (currentLicense != null && !currentLicense.isPerpetual()) {
         SimpleDateFormat expFormat = new SimpleDateFormat("yyyy/MM/dd");
         expiry = expFormat.format(currentLicense.getExpiryDate());
         graceExpiryString = expFormat.format(currentLicense.getEffectiveExpiryDate());
      }

      String level = null;
      String messageKey = null;
      Object[] messageArgs = null;

      // Order matters: grace period first, then a shrinking next license, then plain info. An
      // expired or missing current license falls to the no-license warning.
      if (currentLicense != null && !currentLicense.isExpired(now)) {
         if (currentLicense.isGracePeriod(now)) {
            level = LicenseWarning;
            messageKey = "lm_msg03";
            messageArgs = new Object[] { feature, group, graceExpiryString };
         } else if (nextLicense != null && currentLicense.getValue() > nextLicense.getValue()) {
            StringBuilder licensedUsers = new StringBuilder();
            StringBuilder disabledUsers = new StringBuilder();
            Hashtable memberHash = new Hashtable();
            expandGroupList(group, memberHash, new Hashtable());
            chooseUsersToDisable(memberHash, nextLicense.getValue(), licensedUsers, disabledUsers);
            String disabledUsersList = disabledUsers.toString().trim();
            if (!disabledUsersList.equals("")) {
               MessageFormat f = ZentatecLocale.getMessageFormat("com.zentatec.licensing.msgs", "lm_msg04_user_list");
               disabledUsersList = f.format(new Object[] { disabledUsersList });
            }
            level = LicenseWarning;
            messageKey = "lm_msg04";
            messageArgs = new Object[] { feature, group, 
                                         new Integer(currentLicense.getValue()), new Integer(nextLicense.getValue()), 
                                         expiry, disabledUsersList };
         } else {
            // valid license, not grace period, sufficient licensing
            level = LicenseInfo;
            if (currentLicense.isPerpetual()) {
               messageKey = "lm_msg05";
               messageArgs = new Object[] { feature, group };
            } else {
               messageKey = "lm_msg06";
               messageArgs = new Object[] { feature, group, expiry };
            }
         }
      } else {
         // no current license
         level = LicenseWarning;
         messageKey = "lm_msg02";
         messageArgs = new Object[] { feature, group };
      }

      // During the warning or grace period, the message goes to Application Messages and may
      // trigger an email. Otherwise it goes to the SoftUpdate section.
      if (currentLicense != null && (currentLicense.isWarningPeriod(now) || currentLicense.isGracePeriod(now))) {

         String message = setApplicationMessage(level, feature, messageKey, messageArgs);
         String subjectKey = null;     
         // Flag keys include the license's expiry time in milliseconds, for example
         // "expiry/sales/<ms>". Each group and expiry therefore emails at most once in the warning
         // phase and once in the grace phase. The flags persist through .licensing-properties
         // across checks and restarts.
         String expiredProp = "expiry" + "/" + group + "/" + currentLicense.getExpiryDate().getTime();
         // The flag is recorded before the send is tried, so a send that fails is not retried for
         // the same expiry. If both periods hold at once, the grace subject below wins.
         if (currentLicense.isWarningPeriod(now) && licenseProps.getProperty(expiredProp) == null) {
            licenseProps.setProperty(expiredProp, now.toString()); 
            subjectKey = "lm_subj01";    // we are in the warning period
         }
         String graceProp = "grace" + "/" + group + "/" + currentLicense.getExpiryDate().getTime();
         if (currentLicense.isGracePeriod(now) && licenseProps.getProperty(graceProp) == null) {
            licenseProps.setProperty(graceProp, now.toString());
            subjectKey = "lm_subj02";    // we are in the grace period
         }

         if (subjectKey != null) {
            MessageFormat f = ZentatecLocale.getMessageFormat("com.zentatec.licensing.msgs", subjectKey);
            String subject = f.format(new Object[] { feature, serverNameForEmail });

            Properties replace = new Properties();
            // Concatenating with "" turns a null server name into the text "null", because
            // Properties does not accept null values.
            replace.setProperty("@SERVERNAME@", "" + serverNameForEmail); // avoid NullPointerException
            replace.setProperty("@FEATURENAME@", feature);
            replace.setProperty("@GROUPNAME@", group);
            replace.setProperty("@EXPMESSAGE@", message);
            replace.setProperty("@SUBJECT@", subject);

            String failureReason = null;
            // 100000 is the initial value and lies outside the TCP port range 0–65535. It means
            // setSMTPPort was never called, so the email is skipped and a warning is logged.
            if (SMTPPort == 100000) {
               failureReason = "SMTPPort is unknown";
            } else if (licenseExpiryEmailTemplate == null) {
               failureReason = "licenseExpiryEmailTemplate is null";
            } else if (!TemplateMailer.sendTemplateEmail(replace,
                                                         serverNameForEmail, expiryEmailRecipient, null,
                                                         new File(ZentatecLocale.getLocalizedFile(licenseExpiryEmailTemplate)),
                                                         null, null, SMTPPort)) {
               failureReason = "error sending email";
            }

            if (failureReason != null) {
               logger.log(Level.WARNING,
                          "License Manager: Failed to send expiry notification email for " + feature + "/" + group + ".  (" + failureReason + ")");
            }
         } // if subjectKey != null
      } else {
         // not in warning or grace period
         setSoftUpdateMessage(level, feature, messageKey, messageArgs);
      }
   }

   /**
    * Checks the membership of a group against its license and publishes the
    * group's maximum size to UniConf.<p>
    *
    * @param def    The license definition covering the group.
    * @param group  The name of the group we are working on.
    * @param members An (optional) override for the members of the group in the
    *                case that the received value has not yet been published to UniConf.
    *                A null value here causes the current local group membership to be used.<p>
    *
    * @return Null if the group is valid against the license size, or a new value
    *         for the group that fits within it, if it requires changes.
    *         A return of "" means the group violates its license but no reduced
    *         member list was produced.
    */       


   private String verifyAndUpdateGroup(AppStartLicenseDefinition def, String group, String members) {

      String feature = def.getFeature();

      group = group.toLowerCase();

      String groupVal = (String)uniConfGroups.get(group);

      // A licensed group that has no UniConf entry gets an error message. It returns null, so no
      // fixGroupViolation call follows for it.
      if (groupVal == null) {
         setApplicationMessage(LicenseError, feature, "lm_msg07", new Object[] { feature, group });
         return null;
      }

      if (!def.isGroupLicensed(group)) {
         return null;
      }

      // Update uniconf's group size key.
      int maxSize = licenseDatabase.getCurrentLicenseValueForGroup(feature, group);
      // The group's maximum size is published before membership is checked. This happens even when
      // the group turns out to be over its limit.
      String groupSizeKey = "cfg/auth/users/" + group + "/maxsize";

      try {
         if (uniConfClient != null) {
            uniConfClient.sendSet(groupSizeKey, new Integer(maxSize).toString());
         }
      } catch (IOException ioe) {
         logger.log(Level.WARNING,
            "License Manager: Error setting UniConf key " + groupSizeKey + ": " + ioe);
      }

      Hashtable memberHash = new Hashtable();

      // With a proposed list, each entry is expanded on its own seen table. A user reached through
      // two entries is still counted once, because memberHash is keyed by name.
      if (members==null) {
         // Expand the uniconf group fully..
         expandGroupList(group, memberHash, new Hashtable());
      } else {
         // Expand a derived group list
         String[] memberList = members.split(" ");
         for (int i=0; i<memberList.length; i++) {
            expandGroupList(memberList[i], memberHash, new Hashtable());
         }
      }

      if (def.isDisabled()) {
         // The license for this group's feature is invalid; any non-empty group violates it.
         return (memberHash.size() < 1) ? null : "";
      }

      // A stored group cannot be rewritten here, so only "" is returned. A proposed list is cut to
      // the first maxSize names in sorted order. Example: maxSize 2 and "c a b" returns "a b", and
      // the warning names "c".
      if (memberHash.size() > maxSize) {
         if (members == null) {
            return ""; // Signifies group is too large
         } else {
            StringBuilder licensedUsers = new StringBuilder();
            StringBuilder disabledUsers = new StringBuilder();
            chooseUsersToDisable(memberHash, maxSize, licensedUsers, disabledUsers);
            setApplicationMessage(LicenseWarning, feature, "lm_msg08", new Object[] { 
               group, new Integer(maxSize), new Integer(memberHash.size()), disabledUsers.toString().trim() 
            });
            return licensedUsers.toString().trim();
         }
      }
      return null;
   }

   /**
    * Splits a set of usernames into licensed and disabled users.
    *
    * @param members Hashtable of usernames, sorted by their natural string order
    * @param maxSize Number of users that should be listed as licensed.
    * @param licensedUsers Buffer into which all the licensed users will be placed
    * @param disabledUsers Buffer into which all the disabled users will be placed
    */


   private void chooseUsersToDisable(Hashtable members, int maxSize, StringBuilder licensedUsers, StringBuilder disabledUsers) {

      // sort the members using arraylist
      ArrayList sortedList = new ArrayList(members.values());
      // Values are the lowercased names from expandGroupList, so this case-sensitive String order
      // is stable across runs.
      Collections.sort(sortedList); // uses Comparable's compareTo on String elements, which is what we want

      // extract maxlist values into the return list
      for (int i=0; i<maxSize && !sortedList.isEmpty(); i++) {
         licensedUsers.append((String)sortedList.remove(0) + " ");
      }

      // extract remainder list into the rejected users list
      for (int i=0; i<sortedList.size(); i++) {
         disabledUsers.append((String)sortedList.get(i) + " ");
      }
   }

   private boolean isUniConfMember(String child, String parent) {

      String members = (String)uniConfGroups.get(parent.toLowerCase());

      if (members == null) {
         return false;
      }

      String[] mlist = members.split(" ");

      for (int i=0; i<mlist.length; i++) {
         // Membership is compared case-insensitively on both sides.
         if (mlist[i].toLowerCase().equals(child.toLowerCase())) {
            return true;
         }
      }
      return false;
   }

   /** Updates the database based on a received license instance packet */

   private void updateLicense(String key, String value) {
      licenseDatabase.updateLicense(key,value);
   }

   /**
    * Ensures that the directory holding LicenseDefinition xml files exists.
    */
   private boolean ensureLicenseDefDirExists() {
      File dir = new File(licenseDefDir);
      if (!dir.exists()) {
         logger.info("License Manager: Creating license definition directory (" + dir + ")...");
         try {
            if (dir.mkdirs()) {
               return true;
            } else {
               logger.severe("License Manager: mkdirs(" + dir + ") failed");
               return false;
            }
         } catch (Exception e) {
            logger.log(Level.SEVERE, "License Manager: mkdirs(" + dir + ")", e);
            return false;
         }
      }
      return true;
   }


   /**
    * Writes a new version of the xml license definition file to the given file destination.
    */

   public boolean saveLicenseDefinition(LicenseDefinition def, String filename) {

      ensureLicenseDefDirExists();
      boolean success = false;

      // AppStart definitions are written under both the dotted and the undotted name. success is
      // true only if both writes succeed.
      if (def instanceof AppStartLicenseDefinition) {
         // Version out with and without a leading dot...
         File defFile0 = new File(licenseDefDir, filename.startsWith(".") ? filename.substring(1) : filename);
         File defFileX = new File(licenseDefDir, filename.startsWith(".") ? filename : "."+filename);

         success  = def.writeTo(defFile0, true, true);
         success &= def.writeTo(defFileX, true, false);

      } else {
         // straight copy
         success = def.writeTo(new File(licenseDefDir, filename), true, false);
      }
      return success;
   }

   /**
    * Returns one of the constant integers ServerMode_Unknown, ServerMode_Trial, etc.
    *
    * @return The server mode reported by the license change listener, or ServerMode_Unknown if not enabled.
    */
   public int getServerMode() {

      // Any value other than -1 overrides the mode reported by the listener.
      if (fakeServerMode != -1) {
         return fakeServerMode;
      } else {
         // 0 is ServerMode_Unknown, which is returned while enable has not been called.
         int serverMode = 0;

         if (licenseChangeListener != null) {
            serverMode = licenseChangeListener.getServerMode();
         }
         return serverMode;
      }
   }

   private void reportServerMode() {

      // Modes outside the three known constants are logged as "Unknown".
      String mode = "Unknown";
      switch (getServerMode()) {
         case ServerMode_Trial:
            mode = "Trial";
            break;
         case ServerMode_TrialExpired:
            mode = "Trial Expired";
            break;
         case ServerMode_Production:
            mode = "Production";
            break;
      }
      logger.info("LicenseManager: Server mode is: " + mode);
   }

   /** 
    * Returns the current license value of an addon feature, taking trial state
    * and trial expiry into account.  Returns -1 if not yet known.
    * @param feature the feature to check
    * @param subfeature the subfeature to check
    */
   public int getAddonLicenseValue(String feature, String subfeature) {
      if (!initialized) {
         return -1;
      }

      AddonLicenseDefinition def = licenseDatabase.getAddonLicenseDefinition(feature, subfeature);
      if (def == null) {
         // no definition, no access.
         return 0;
      }

      int value = licenseDatabase.getCurrentLicenseValue(feature, subfeature);

      // A positive license value takes priority over the server mode. The trial rules below apply
      // only when there is no current license.
      if (value > 0) {
         return value; // Valid feature - let the caller worry about what *level* of use this gets.
      }

      int daysInTrial  = 0;
      int valueInTrial = 0;

      // Production mode without a license can still get a limited unlicensed period from the
      // definition. An expired trial never does.
      switch (getServerMode()) {
         case ServerMode_Unknown:
            return -1;
         case ServerMode_Trial:
            daysInTrial  = def.getDaysInTrialMode();
            valueInTrial = def.getValueInTrialMode();
            break;
         case ServerMode_TrialExpired:
            return 0;
         case ServerMode_Production:
            daysInTrial  = def.getUnlicensedDaysInProductionMode();
            valueInTrial = def.getUnlicensedValueInProductionMode();
            break;
      }

      // Zero days means this mode grants no unlicensed use.
      if (daysInTrial == 0) {
         // No trial period in this mode, still no access, since no current valid license.
         logger.info("DEBUG: no trial period in this mode, no entitlement");
         return 0;
      }

      // Evaluate trial mode end date.
      long millisInTrial = (daysInTrial * 24l * 60 * 60 * 1000);

      // The trial ends at the installation date plus daysInTrial × 86,400,000 ms. The 24l literal
      // makes the product a long: 30 days is 2,592,000,000 ms, which is above the int maximum of
      // 2,147,483,647.
      if (def.getInstallationDate() + millisInTrial < System.currentTimeMillis()) {
         // trial mode expired
         return 0;
      } else {
         // still in trial - let user proceed
         return valueInTrial;
      }
   }

   public AddonLicenseInfo getAddonLicenseInfo(String feature, String subfeature) {
      if (!initialized) {
         return null;
      }

      AddonLicenseDefinition addonLicenseDefinition = licenseDatabase.getAddonLicenseDefinition(feature, subfeature);
      if (addonLicenseDefinition == null) {
         // no definition -> we know nothing.
         return null; 
      }

      LicenseInstance temp[] = licenseDatabase.getCurrentAndNextLicenses(feature, subfeature, new Date());

      LicenseInstance currentLicenseInstance = temp[0];
      LicenseInstance nextLicenseInstance    = temp[1];

      int serverMode = getServerMode();
      // This repeats the initialized and definition checks, so the value follows the same trial
      // rules as direct callers see.
      int currentLicenseValue = getAddonLicenseValue(feature, subfeature);

      return new AddonLicenseInfo(
         addonLicenseDefinition, currentLicenseInstance, nextLicenseInstance, serverMode, currentLicenseValue
      );
   }

   /**
    * Adds a new license instance.
    * This makes the next checkLicensing call run a full license check.
    */

   public void addLicenseInstance(LicenseInstance license) {

      licenseDatabase.addLicenseInstance(license);
      // Moving the last-run time back by one full period makes the condition in checkLicensing
      // true on its next call, so the new license is applied on the next call rather than up to an
      // hour later.
      licenseCheckLastRun = System.currentTimeMillis() - LicenseCheckPeriod;
   }

   public void removeLicenseInstance(LicenseInstance instance) {
      removeLicenseInstance(instance.getID());
   }

   public void removeLicenseInstance(String licenseID) {

      licenseDatabase.removeLicenseInstance(licenseID);
      licenseCheckLastRun = System.currentTimeMillis() - LicenseCheckPeriod;
   }

   /**
    * Returns all licenses for a given feature and subfeature, sorted.
    */
   public java.util.TreeSet getLicenseInstances(String feature, String subFeature) {
      return licenseDatabase.findLicensesByFeatureSorted(feature, subFeature);
   }
}
