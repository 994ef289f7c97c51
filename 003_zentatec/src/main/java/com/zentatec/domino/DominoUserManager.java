/*
 * Manages people and groups in a Domino directory on top of DominoSession. It registers, renames,
 * disables and deletes users, saves group documents, and keeps the state tied to them in step:
 * mail files, roaming data, teamroom databases and LocalDomainAdmins membership. Along the way it
 * mails users templated notices. Person lookups walk the names database's 'People' view held in
 * peopleView, which the init methods load and term releases. The main write methods refuse to act
 * when dominoReadOnly is set. Deletions and renames are queued as Administration Process requests
 * followed by a nudge, so they take effect later. synchUsersAndGroups reconciles Domino with
 * supplied user and group lists.
 */
package com.zentatec.domino;

import com.zentatec.fcs.LFUserInfo;
import com.zentatec.logging.FX;
import com.zentatec.mailutils.TemplateMailer;
import com.zentatec.uniconf.GroupChangeInfo;
import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.uniconf.UniConfUserChangeListener;
import com.zentatec.uniconf.UserChangeInfo;
import com.zentatec.utils.Convert;
import com.zentatec.utils.DelimitedList;
import com.zentatec.utils.ExternalProcess;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.ObjectFilter;
import com.zentatec.utils.TemplateFileReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.ACL;
import lotus.domino.ACLEntry;
import lotus.domino.AdministrationProcess;
import lotus.domino.Database;
import lotus.domino.Directory;
import lotus.domino.DirectoryNavigator;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.EmbeddedObject;
import lotus.domino.Form;
import lotus.domino.Item;
import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.View;
import lotus.domino.ViewEntry;
import lotus.domino.ViewEntryCollection;

/**
 *<p>Manages Domino users and groups, on top of
 * {@link com.zentatec.domino.DominoSession}.
 *<p>New users are sent an e-mail with their Notes ID file attached.
 *<p>User and group deletion and user renames are submitted as requests to
 * the Domino Administration Process.
 */
public class DominoUserManager extends DominoSession
{
    /**
     * Shared by all instances. recertifyUser takes a Logger parameter of the same name, so inside
     * that method messages go to the caller's logger instead of this one.
     */
    private static Logger logger
        = Logger.getLogger("com.zentatec.domino.DominoUserManager");

    /**
     * Supplies canonical names, the mail domain, the server name handed to the mailer and the
     * registrar's server argument. init(dsi, registrar) takes it from the caller; init() takes it
     * from the session, falling back to the Domino environment. Many methods dereference it
     * without a null check, so an init call must come first.
     */
    private DominoServerInfo dsi;
    /**
     * Optional hook that createGroup consults before saving; a non-null answer replaces the
     * proposed member string. The no-argument constructor and the read-only constructor leave it
     * null.
     */
    private GroupValidator groupValidator;
    /**
     * Cached 'People' view of the names database. findUserByShortName, findUserByFullName,
     * getUsers and the other scans walk it from the first document and refresh it before each
     * walk, so documents saved since the last call are seen.
     */
    private View peopleView;
    /**
     * Creates Domino users in createUser. It stays null in read-only mode when init() is used,
     * which is safe only because createUser returns before reaching it in that mode.
     */
    private DominoRegistrar registrar;
    /**
     * True only when init() built the registrar itself. term terminates the registrar only in that
     * case; a registrar handed to init(dsi, registrar) belongs to its caller and is left running.
     */
    private boolean ownRegistrar;
    /**
     * Only the (int, boolean) constructor sets it. When true, init() creates no registrar,
     * completeInit skips creating the Disabled group, and the write methods log a warning and
     * return false or return early.
     */
    private boolean dominoReadOnly;         //read-only: Domino is not modified

    /** Name of group which contains disabled users. */
    public final static String ZentatecDisabledGroup = "Disabled";

    /**
     * Template paths are fixed when the class loads, under the backup team's home directory.
     * sendEmailToUser passes each through ZentatecLocale.getLocalizedFile with the user's stored
     * language before mailing.
     */
    private static final String NewUserEmailTemplate
        = "/home/" + DominoTeamNames.getBackupTeam() + "/emails/NewUserEmail.html";
    private static final String PasswordChangeEmailTemplate
        = "/home/" + DominoTeamNames.getBackupTeam()
            + "/emails/PasswordChangeEmail.html";
    private static final String PasswordChangeNoNewIDFileEmailTemplate
        = "/home/" + DominoTeamNames.getBackupTeam()
            + "/emails/PasswordChangeNoNewIDFileEmail.html";
    private static final String MailLoggingChangeEmailTemplate
        = "/home/" + DominoTeamNames.getBackupTeam()
            + "/emails/MailLoggingChangedEmail.html";
    private static final String NewTeamroomMemberEmailTemplate
        = "/home/" + DominoTeamNames.getBackupTeam()
            + "/emails/NewTeamroomMemberEmail.html";

    /**
     * Filled by setupMailer and read only by getEmailTemplateProperties, which turns a null into
     * an empty placeholder value. The host passed to the mailer itself comes from dsi, not from
     * serverName.
     */
    private String webMailURL;
    private String webConfigURL;
    private String serverName;

    /** Newly created names, pending 'busy time group' resolution. */
    private Vector pendingCreations = new Vector();

    /** Last resort timeout for pending creations. */
    private static final long MaxWaitForCreation = 600000L;    // 10 minutes

    /**
     * Only passed through to PendingBusytimeEntry.checkPendingBusytimeEntries; nothing else here
     * reads it.
     */
    private boolean newWebConfigGUI;
    /**
     * When false, getUserMailDatabaseFilename returns null for every user except root. That null
     * switches off, per user, mail-file creation, the LocalDomainAdmins grant, design replacement,
     * quota changes and every user e-mail, because sendEmailToUser skips users without a mail file
     * name.
     */
    private boolean createUserMailDatabases = true;
    /**
     * createUser reads it to grant LocalDomainAdmins access to a new mail file.
     * ensureAdminMailAccess reads it to choose between granting and revoking that access on all
     * existing mail files.
     */
    private boolean adminMailAccess = true;
    /**
     * Chooses which side of the MailLogging conditional block is kept in the new-user and
     * mail-logging-change templates.
     */
    private boolean mailLoggingActive;
    /**
     * Gates only sendMailLoggingChangeEmailToAllUsers; the other e-mails ignore it.
     */
    private boolean sendMailLoggingChangeEmails = true;
    /**
     * Name of the group whose membership drives users' roaming state in postGroupChange.
     * isNonTeamroomGroup also excludes this group from teamrooms. Null turns off both checks.
     */
    private String roamingUsersGroup;
    /**
     * When false, ensureTeamRoomExists returns at once, so no teamroom databases are created or
     * synced on group saves.
     */
    private boolean autoCreateTeamRooms;
    /**
     * Group names that never get a teamroom. setAutoCreateTeamRooms replaces the whole set.
     */
    private HashSet nonTeamroomGroups = new HashSet(); //no teamroom for these groups

    /**
     * Result codes of createUser. On a failed registration the registrar's own result is returned
     * unchanged, so DominoRegistrar reports with the same values. synchUsersByCreation files each
     * user under succeeded, retryable or failed by these codes.
     */
    public static final int CreateUserSucceeded = 0;
    public static final int CreateUserFailed = 1;
    public static final int CreateUserFailedButRetryPossible = 2;

    /**
     * Create a new <tt>DominoUserManager</tt> with supplied
     * {@link DominoUserInfo}.
     *
     * @param dui A previously created, authenticated {@link DominoUserInfo}.
     */
    public DominoUserManager(DominoUserInfo dui, GroupValidator groupValidator)
    {
        // Passes a fixed value where the read-only constructor passes its caller's commonActions.
        // dominoReadOnly keeps its default of false, so this instance can write.
        super(dui, 19);
        this.groupValidator = groupValidator;
    }

    /**
     * Create a new <tt>DominoUserManager</tt> with a default
     * {@link DominoUserInfo}.
     */
    public DominoUserManager(GroupValidator groupValidator)
    {
        // Delegates with a fresh default DominoUserInfo; the validator may be null.
        this(new DominoUserInfo(), groupValidator);
    }

    /**
     * Create a new <tt>DominoUserManager</tt> with a default
     * {@link DominoUserInfo}.
     */
    public DominoUserManager()
    {
        // No group validator, so createGroup saves member lists exactly as given.
        this(new DominoUserInfo(), null);
    }

    /** Create a new <tt>DominoUserManager</tt> with a default
     *  {@link DominoUserInfo};
     * set read-only status and option names to open.
     */
    public DominoUserManager (int commonActions, boolean dominoReadOnly) {
        // The only constructor that can enable read-only mode. It also leaves groupValidator null
        // and takes the super-class option value from the caller.
        super (new DominoUserInfo(), commonActions);
        this.dominoReadOnly = dominoReadOnly;
    }

    public String toString()
    {
        return "DominoUserManager:" + dsi;
    }

    /**
     * Get the <tt>DominoServerInfo</tt> of this user manager.
     *
     * @return The <tt>DominoServerInfo</tt> of this user manager.
     */
    public DominoServerInfo getDominoServerInfo()
    {
        // Null until one of the init methods has run.
        return dsi;
    }

    /**
     *<p>Enable/disable new web config GUI handling.
     */
    public void setNewWebConfigGUI(boolean newWebConfigGUI)
    {
        this.newWebConfigGUI = newWebConfigGUI;
    }

    /**
     *<p>Enable/disable creation of individual Notes mail databases for each
     * user.
     */
    public void setCreateUserMailDatabases(boolean createUserMailDatabases)
    {
        // Affects only users handled after the call. Existing mail files are left as they are, but
        // later lookups of their names return null while this is false.
        this.createUserMailDatabases = createUserMailDatabases;
    }

   /**
    *<p>Enable/disable the granting of manager access to user mail files
    * to LocalDomainAdmins.
    */
   public void setAdminMailAccess(boolean adminMailAccess) {
       // Takes effect for later user creations and for the next ensureAdminMailAccess run;
       // existing ACLs are not touched here.
       this.adminMailAccess = adminMailAccess;
   }

   /**
    * <p>Set whether mail logging is active (selects the mail logging
    * block in user e-mails).
    */
    public void setMailLoggingActive(boolean mailLoggingActive) {
        this.mailLoggingActive = mailLoggingActive;
    }

    public void setSendMailLoggingChangeEmails(boolean sendMailLoggingChangeEmails)
    {
        this.sendMailLoggingChangeEmails = sendMailLoggingChangeEmails;
    }

    public void setRoamingUsersGroup(String roamingUsersGroup)
    {
        this.roamingUsersGroup = roamingUsersGroup;
    }

    public void setAutoCreateTeamRooms(boolean autoCreateTeamRooms, Vector nonTeamroomGroups)
    {
        this.autoCreateTeamRooms = autoCreateTeamRooms;
        // Copies the vector into a new set, so later changes to the caller's Vector are not seen.
        // A null vector makes the HashSet constructor throw NullPointerException after
        // autoCreateTeamRooms has already been assigned.
        this.nonTeamroomGroups = new HashSet(nonTeamroomGroups);
    }

    /** Helper method constructs names of individual mail databases ("mail/[username].nsf").
      * @return null if createUserMailDatabases == false, else name of mail database
      */
    private String getUserMailDatabaseFilename (String username) {
        // Example: 'jdoe' gives 'mail/jdoe.nsf'. With createUserMailDatabases off, 'jdoe' gives
        // null but 'root' still gives 'mail/root.nsf'. A null username gives null. Callers read
        // null as 'this user has no mail file'.
        if (username == null) return (null);
        // Root user mail file is pre-existing:
        if (!"root".equals(username) && (!createUserMailDatabases)) return (null);
        return ("mail/" + username + ".nsf");
    }

    private boolean userMailFileExists(String username)
    {
        // True only when openDatabase hands back a database object. A null file name, a null
        // result or a Notes error all give false; the error is also logged.
        String userMailFile = getUserMailDatabaseFilename(username);
        if (userMailFile == null) return(false);
        Database mailDB = null;
        try {
            mailDB = getDbDirectory().openDatabase(userMailFile);
            return mailDB != null;
        }
        catch (NotesException e) {
            logger.log(Level.SEVERE, "Exception opening mail database for "+ username, e);
        } finally {
            DominoUtils.safeRecycle(mailDB);
        }
        return(false);
    }

    /**
     * Initialise and authenticate this <tt>DominoUserManager</tt>.
     *
     * @param dsi <tt>DominoServerInfo</tt> to use
     * @param registrar to use
     *
     * @return true for success, false for failure
     */
    public boolean init(DominoServerInfo dsi, DominoRegistrar registrar)
    {
        // dsi and the registrar are stored before super.init, so they are set even if that call
        // fails. ownRegistrar false keeps term from terminating the caller's registrar.
        this.dsi = dsi;
        this.registrar = registrar;
        ownRegistrar = false;

        if (!super.init()) {
            return false;
        }
        return(completeInit());
    }

    /**
     * Initialise and authenticate this <tt>DominoUserManager</tt>.
     *
     * @return true for success, false for failure
     */
    public boolean init()
    {
        // The session must be initialised before getServerInfo can be asked. Only a writable
        // instance builds and owns a registrar; if the registrar fails to initialise, init fails
        // and completeInit is not reached.
        if (!super.init()) {
            return false;
        }
        dsi = getServerInfo();
        if (dsi == null) {
            dsi = DominoUtils.getServerInfoFromDominoEnv();
        }
        if (!dominoReadOnly) {
            ownRegistrar = true;
            registrar = new DominoRegistrar (null);
            if (!registrar.init()) {
                return (false);
            }
        }
        return(completeInit());
    }

    private boolean completeInit()
    {
        // A missing names database is tolerated here and peopleView stays null, but a names
        // database without a 'People' view fails initialisation.
        if (getNamesDatabase() != null) {
            try {
                logger.info(logPrefix + "init, getting 'People' view");
                peopleView = getNamesDatabase().getView("People");
                if (peopleView == null) {
                    logger.severe(logPrefix + "init, cannot get 'People' view");
                    return (false);
                }
            } catch (NotesException e) {
                logger.log(Level.SEVERE, logPrefix + "init, getting 'People' view", e);
                return (false);
            }
        }

        // Ensure the group holding disabled users exists.
        if (!dominoReadOnly && !groupExists(ZentatecDisabledGroup)) {
            // Group type "3" and a scratch member-count array are passed; the counts are
            // discarded. If the group cannot be created, init returns false.
            if (!createGroup(ZentatecDisabledGroup, null,
                             ZentatecLocale.getBundle("com.zentatec.domino.msgs")
                             .getString("Disabled_desc"),
                             "3",
                             new int[2])) {
                logger.severe(logPrefix + "init, createGroup(" + ZentatecDisabledGroup + ")");
                return (false);
            }
        }

        // Failures inside are only logged, so initialisation still succeeds without the roles.
        enableLocalDomainAdminRoles();

        return true;
    }

    /**
     * Terminate this <tt>DominoUserManager</tt> and reclaim resources.
     */
    public void term()
    {
        // Only a registrar built by init() is terminated. The People view is recycled before
        // super.term and the field nulled, so a later lookup cannot use the released handle.
        if (ownRegistrar && registrar != null) {
            registrar.term();
            registrar = null;
        }

        DominoUtils.safeRecycle(peopleView);
        peopleView = null;

        super.term();
    }

    /**
     * Get the "Groups" view.
     */
    private View getGroupsView()
        throws NotesException
    {
        // Returns a handle to the ($VIMGroups) view, refreshed so groups saved moments earlier are
        // listed. getGroupNames reads the first column of its entries; getGroupDocument compares
        // the ListName item of its documents.
        View view = getNamesDatabase().getView("($VIMGroups)");
        view.refresh();
        return(view);
    }

    /**
     * This method sets information needed for the user's e-mail
     */
    public void setupMailer(String webMailURL, String webConfigURL,
                            String serverName)
    {
        // Any argument may be null; each is rendered as an empty string in the e-mail
        // placeholders.
        this.webMailURL = webMailURL;
        this.webConfigURL = webConfigURL;
        this.serverName = serverName;
    }

    /**
     * Send e-mail to this user.
     */
    private void sendNewUserEmail(String username, boolean dupFullNameSituation)
    {
        // When createUser found a full-name clash it registered the Notes name with the username
        // as last name. In that case the ~Notes~ placeholder, empty by default, gets a localized
        // notice formatted with the username. The user's ID file from PasswordAndIDManager is
        // attached as a regular attachment.
        Properties p = getEmailTemplateProperties(username);
        if (dupFullNameSituation) {
            MessageFormat f = ZentatecLocale.getMessageFormat("com.zentatec.domino.msgs", "Name_conflict_notes");
            Object o[] = new Object[1];
            o[0] = username;
            p.setProperty("~Notes~", f.format(o));
        }
        // Select the mail logging conditional block of the template:
        TemplateFileReader.addConditionalReplacementProps
            (p, "MailLogging", mailLoggingActive);
        sendEmailToUser(username,
                        p,
                        "New User Email",
                        NewUserEmailTemplate,
                        PasswordAndIDManager.getUserIDFile(username),
                        false);
    }

    /**
     * Send e-mail to this user.
     */
    private void sendPasswordChangeEmail(String username)
    {
        // Sent when saveUserPassword reported a new ID file, which goes out as an attachment.
        sendEmailToUser(username,
                        getEmailTemplateProperties(username),
                        "Password Change Email",
                        PasswordChangeEmailTemplate,
                        PasswordAndIDManager.getUserIDFile(username),
                        false);
    }

    /**
     * Send e-mail to this user.
     */
    private void sendPasswordChangeNoNewIDFileEmail(String username)
    {
        // Same template properties, no attachment; used when no new ID file was produced.
        sendEmailToUser(username,
                        getEmailTemplateProperties(username),
                        "Password Change [No New ID File] Email",
                        PasswordChangeNoNewIDFileEmailTemplate,
                        null,
                        false);
    }

    private void sendEmailToUser(String username,
                                 Properties props,
                                 String emailType,
                                 String emailTemplate,
                                 File attachment,
                                 boolean inline)
    {
        // Only send if the user has a mail database:
        if (getUserMailDatabaseFilename(username) == null) return;
        // Users without a mail file name have been skipped by the check above. The template is
        // localized to the language in the Person document (default 'en'). The inline flag picks
        // the attachment disposition passed to TemplateMailer. A failed send is only logged; no
        // caller learns of it.
        boolean sentOK;
        logger.info(logPrefix + "Sending email (" + emailType + ") to " + username + "...");
        sentOK = TemplateMailer.sendTemplateEmail(
                     props,
                     dsi.getServerName(),
                     userEmailAddress(username),
                     null,
                     new File(ZentatecLocale.getLocalizedFile(
                                  emailTemplate, getUserLanguage(username))),
                     attachment,
                     (inline ? "inline" : "attachment"),
                     -1);
        logger.info(logPrefix + "Mail " + (sentOK ? "was" : "was NOT") + " sent successfully.");
    }

    /**
     * Get the email template properties.
     */
    private Properties getEmailTemplateProperties(String username)
    {
        // Placeholder map shared by all templates. Example for user 'jdoe' and mail domain D:
        // ~Username~ is jdoe, ~UserEmail~ is jdoe@D and ~UserNotesIDFilename~ is jdoe.id. Null
        // URLs and server name become empty strings so that every placeholder has a value. Callers
        // add template-specific keys afterwards.
        Properties rep = new Properties();
        rep.setProperty("~Username~", username);
        rep.setProperty("~UserEmail~", userEmailAddress(username));
        rep.setProperty("~WebMailURL~", webMailURL == null ? "" : webMailURL);
        rep.setProperty("~WebConfigURL~",
                        webConfigURL == null ? "" : webConfigURL);
        rep.setProperty("~UserNotesIDFilename~", username + ".id");
        rep.setProperty("~ServerName~", serverName == null ? "" : serverName);
        rep.setProperty("~Notes~", "");     //  (optional in new-user e-mail)
        return rep;
    }

    /**
     * Send mail logging change e-mail to all users.
     */
    public void sendMailLoggingChangeEmailToAllUsers()
    {
        // Mails every short name listed in the People view. Users without a mail file name are
        // dropped inside sendEmailToUser, and a failed send for one user does not stop the rest.
        if (!sendMailLoggingChangeEmails) {
            return;
        }
        Iterator it = getUsers().iterator();
        while (it.hasNext()) {
            String username = (String) it.next();
            Properties p = getEmailTemplateProperties(username);
            // Select the mail logging conditional block of the template:
            TemplateFileReader.addConditionalReplacementProps
                (p, "MailLogging", mailLoggingActive);
            sendEmailToUser(username, p,
                            "Mail Logging Change Email",
                            MailLoggingChangeEmailTemplate,
                            null,
                            false);
        }
    }

    private void sendNewTeamroomMemberEmail(String username,
                                            String teamroomName,
                                            String teamroomNSF)
    {
        // The URL is https, the host's fully qualified name, port 4443 and the teamroom file name,
        // e.g. 'sales_teamroom.nsf'. Without dsi the placeholder stays empty.
        String teamroomURL = "";
        if (dsi != null) {
            teamroomURL = "https://" + dsi.getFullyQualifiedHostname() + ":4443/" + teamroomNSF;
        }

        Properties p = getEmailTemplateProperties(username);
        p.setProperty("~TeamroomName~", teamroomName);
        p.setProperty("~TeamroomNSF~", teamroomNSF);
        p.setProperty("~TeamroomURL~", teamroomURL);
        // A fixed image from the backup team's e-mail folder, sent inline so the HTML template can
        // show it.
        File attachment = new File("/home/" + DominoTeamNames.getBackupTeam()
                                   + "/emails/AppExpressECLEmail.gif");
        sendEmailToUser(username,
                        p,
                        "New Teamroom Member Email",
                        NewTeamroomMemberEmailTemplate,
                        attachment,
                        true);
    }

    /**
     * Create e-mail address for this user.
     */
    public String userEmailAddress(String username)
    {
        // Built the same way as constructUsersFullEmail: short name, '@', then the Domino mail
        // domain from dsi.
        return username + "@" + dsi.getDominoMailDomainName();
    }

    /**
     * Create a new Domino user with the details supplied.
     *<p>If a Domino user already exists with this user name, no action occurs.
     * @param username user name to assign, not null
     * @param password password to assign, not null
     * @param firstName first name
     * @param middleInitial middle initial(s)
     * @param lastName last name, not null
     * @param mailQuotaSizeLimitMegabytes String representing size in Mb
     *    (if parseable as an int)
     * @param language String representing the user's language
     * @return CreateUserSucceeded|CreateUserFailed|CreateUserFailedButRetryPossible
     */
    public int createUser(
        String username,
        String password,
        String firstName,
        String middleInitial,
        String lastName,
        String mailQuotaSizeLimitMegabytes,
        String language)
    {
        // Returns CreateUserFailed for read-only mode or an existing user. It returns the
        // registrar's code when registration fails, and CreateUserFailed when postCreateUserSetup
        // fails. Every other follow-up step that fails is only logged.
        String label = logPrefix + "createUser(" + username + "): ";
        if (dominoReadOnly) {
            logger.warning (label + "Read-only: Can't create user.");
            return (CreateUserFailed);
        }

        //  Fail if the user already exists
        Document personDoc = null;
        // Only a short-name match counts as 'already exists'. A Notes error during the lookup is
        // logged and creation goes ahead anyway.
        try {
            personDoc = findUserByShortName(username);
            if (personDoc != null) {
                logger.info (label + "User exists!");
                return (CreateUserFailed);
            }
        } catch (NotesException e) {
            logger.log (Level.SEVERE, label + "Exception", e);
        }
        finally {
            DominoUtils.safeRecycle(personDoc);
        }

        String serverName = dsi.getCanonicalServerName();
        String idFilename = PasswordAndIDManager.getUserIDFile(username).getAbsolutePath();
        String userMailFile = getUserMailDatabaseFilename(username);

        // A lone name part ends up as the last name. Example: first 'Ann', middle '', last ''
        // gives first '' and last 'Ann'. If first is also empty, the middle initial moves into the
        // last name instead.
        if (lastName.length() == 0) {
            lastName = firstName;
            firstName = "";
        }
        if (lastName.length() == 0) {
            lastName = middleInitial;
            middleInitial = "";
        }

        boolean dupFullNameSituation = false;

        // Only element 0, the canonical form of the new name, is checked against existing Person
        // documents.
        Vector newNames = new Vector();
        generateNameVariants(firstName, middleInitial, lastName, newNames);
        String firstFullName = (String) newNames.elementAt(0);
        // Check for dupe fullnames:
        Document existingUser = null;
        try {
            // On a clash the Notes name is reduced to the username as last name, so the new user
            // does not repeat an existing full name. The flag later adds the explanatory note to
            // the new-user e-mail.
            existingUser = findUserByFullName(firstFullName);
            if (existingUser != null) {
                dupFullNameSituation = true;
                // Use the username as the last name for the Notes name.
                lastName = username;
                middleInitial = "";
                firstName = "";
                logger.info(label + "Duplicate full name (" + firstFullName + ")");
            }
        } catch (NotesException e) {
        } finally {
            DominoUtils.safeRecycle(existingUser);
        }

        // Megabytes as text. Null or unparseable input leaves 0, which is passed to the registrar
        // as is.
        int mailQuota = 0;
        try {
            mailQuota = Integer.parseInt(mailQuotaSizeLimitMegabytes);
        }
        catch (Exception e) {}
        // The generated address is short name plus '@' plus the mail domain. userMailFile is null
        // when no mail database is to be made for this user.
        int result =
            registrar.registerNewUser(
                username,
                password,
                firstName,
                middleInitial,
                lastName,
                constructUsersFullEmail (username),
                mailQuota,
                userMailFile,
                dsi.getDominoServerName());

        // A failed registration may leave a Person document behind. If one is found by short name
        // it is removed through deleteUser, which only queues an adminp request. The registrar's
        // code is returned unchanged so the caller can tell whether a retry may succeed.
        if (result != CreateUserSucceeded) {
            logger.severe(label + "registerNewUser failed");

            // Now let's look and see if a partial record was created in the user registry:
            personDoc = null;
            try {
                personDoc = findUserByShortName(username);
                if (personDoc != null) {
                    logger.info (label + "User was partially created - deleting the user!");
                    deleteUser(username);
                }
            } catch (NotesException e) {
                logger.log (Level.SEVERE, label + "Exception", e);
            } finally {
                DominoUtils.safeRecycle(personDoc);
            }

            return (result);
        }
        logger.info(label + "registerNewUser succeeded");

        // The password is saved locally first, then Disabled-group membership is matched to it, so
        // a NOLOGIN password leaves the new user disabled from the start. Rebuilding ($Users)
        // follows, and only then do the per-user steps that look the new user up again.
        PasswordAndIDManager.saveUserPassword(username, password, true);
        checkUserDisabledState(username, password);
        updateUsersView();
        if (!setUserLanguage(username, language)) {
            logger.severe(label + "failed to set user's language!");
        }
        // A failure here returns CreateUserFailed, but the registered user is not removed, so
        // Domino keeps a user that this call reports as failed.
        if (!postCreateUserSetup(username)) {
            logger.severe(label + "postCreateUserSetup failed");
            return CreateUserFailed;
        }
        // Mail-file steps run in this order: automatic view updates off, the DominoDAOSManager
        // call on the file, and the LocalDomainAdmins grant. Each is skipped when there is no mail
        // file name.
        disableAutoViewUpdatesOnMailFile(username);
        if (userMailFile != null) {
            DominoDAOSManager.invoke (new String [] {userMailFile});
        }
        if (adminMailAccess) {
            if (userMailFile != null
                && !grantAccessToDatabase(userMailFile, "LocalDomainAdmins", 4, ACL.LEVEL_MANAGER, null)) {
                logger.severe(label + "Failed to grant LocalDomainAdmins access to user's mail file!");
            }
        }
        // The calendar profile, the welcome e-mail and pending tracking follow even when earlier
        // optional steps only logged an error.
        if (!modifyUserCalendarProfile(username)) {
            logger.severe(label + "modifyUserCalendarProfile failed");
        }

        sendNewUserEmail(username, dupFullNameSituation);

        //  Track the new user until its busytime entry appears.
        if (userMailFile != null) {
            // Only users with a mail file are tracked; each entry holds the short name and the
            // Domino full name. deleteUser removes entries by that full name, and
            // checkPendingBusytimeEntries works through the rest.
            pendingCreations.add(new PendingBusytimeEntry (username,
                                        getDominoUsername(username),
                                        0));
        }
        logger.info(label + "succeeded");
        return (CreateUserSucceeded);
    }

    /**
     * Create a user from a full name, which is split into its parts.
     */
    public int createUser(String username, String password, String fullName)
    {
        // Splits the full name with the same routine UniConfUserChangeListener uses, then creates
        // the user with quota "0" (parsed as 0) and language 'en'.
        UserChangeInfo uci = new UserChangeInfo(username, false);
        uci.setFullName(fullName);
        UniConfUserChangeListener.decodeFullNameIntoParts(uci);
        return(createUser(username, password,
                   uci.getFirstName(), uci.getMiddleInitial(),
                   uci.getLastName(), "0", "en"));
    }

    /**
     *<p>
     * Disable automatic view updates on a user's mail file.
     */
    private void disableAutoViewUpdatesOnMailFile(String username)
    {
        // Users without a mail file name are skipped silently. A null database from openDatabase
        // is ignored. Both a Notes error and DominoUtils reporting false end in a single logged
        // warning.
        String userMailFile = getUserMailDatabaseFilename(username);
        if (userMailFile == null) return;

        Database db = null;
        try {
            db = getDbDirectory().openDatabase(userMailFile);
            if ((db != null) && (!DominoUtils.setAutoViewUpdates(db, false))) {
                throw new Exception ("setAutoViewUpdates failed");
            }
        }
        catch (Exception e) {
            logger.log(Level.WARNING,
                "DominoUserManager: Failed to disable auto-updates "
                    + "in mail file (" + userMailFile + ")", e);
        }
        finally {
            DominoUtils.safeRecycle(db);
        }
    }

    /**
     * Synch the contents of this HashMap with a user's extended user attributes.
     *@param username
     *@param extAttrs - extended user attributes (String -> String HashMap)
     *@return true if synch succeeded, false otherwise.
     */
    public boolean synchExtendedAttributes(String username, HashMap extAttrs)
    {
        // Null username, null map and empty map all return false without touching Domino.
        // synchUsersByCreation calls this for every user and ignores the result, so an empty map
        // is a normal case.
        if (username == null || extAttrs == null || extAttrs.size() == 0) {
            return(false);
        }

        String label = logPrefix + "synchExtendedAttributes(" + username + "): ";

        Document personDoc = null;
        try {
            personDoc = findUserByShortName(username);
            if (personDoc == null) {
                logger.warning (label + "No such user!");
                return (false);
            }

            // Keys that map to no Domino field are skipped: address, photo, phone extension and
            // anything unknown. A 'phone number' value written here may be replaced just below
            // when an extension is present.
            Iterator it = extAttrs.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (key == null) continue;
                String value = (String) extAttrs.get(key);
                String dominoField = mapExtAttrToDominoField(key);
                if (dominoField == null) continue;
                logger.info (label + dominoField + " -> " + value);
                personDoc.replaceItemValue(dominoField, value);
            }

            // Handle the phone extension:
            String phoneNumber = (String) extAttrs.get("phone number");
            // Example: number '555 1234' with extension '12' becomes '555 1234 / 12', and an
            // extension alone is stored as the number. These two lookups use the exact lowercase
            // keys, while mapExtAttrToDominoField ignores case, so 'Phone Number' is mapped above
            // but not combined here.
            String phoneExtension = (String) extAttrs.get("phone extension");
            if ((phoneNumber != null) && (phoneExtension != null)) {
                phoneNumber += " / " + phoneExtension;
            } else if ((phoneNumber == null) && (phoneExtension != null)) {
                phoneNumber = phoneExtension;
            }
            if (phoneNumber != null) {
                String dominoField = "OfficePhoneNumber";
                logger.info(label + dominoField + " -> " + phoneNumber);
                personDoc.replaceItemValue(dominoField, phoneNumber);
            }

            // All items are written first and saved once. A Notes error at any point returns
            // false, and items already replaced in memory are not saved.
            personDoc.save();

        } catch (NotesException e) {
            logger.log(Level.SEVERE, label+ "Exception", e);
            return(false);
        }
        finally {
            DominoUtils.safeRecycle(personDoc);
        }

        return(true);
    }

    /**
     * Map user attributes to Domino user fields.
     *@return the Domino user field key equivalent to the extAddrKey passed in. If
     * the extAddrKey has no mapping equivalent, <tt>null</tt> is returned.
     */
    private String mapExtAttrToDominoField(String extAddrKey)
    {
        // Case-insensitive mapping. Null is returned both for known keys that are stored elsewhere
        // or not at all and for unknown keys, so callers cannot tell these apart.
        if ("company".equalsIgnoreCase(extAddrKey)) {
            return("CompanyName");
        } else if ("title".equalsIgnoreCase(extAddrKey)) {
            return("JobTitle");
        } else if ("phone number".equalsIgnoreCase(extAddrKey)) {
            return("OfficePhoneNumber");
        } else if ("address".equalsIgnoreCase(extAddrKey)) {
            return(null);
        } else if ("photo".equalsIgnoreCase(extAddrKey)) {
            return(null);
        } else if ("mobile number".equalsIgnoreCase(extAddrKey)) {
            return("CellPhoneNumber");
        } else if ("phone extension".equalsIgnoreCase(extAddrKey)) {
            return (null);
        }

        return(null);
    }

    /**
     * Array order sets priority: the office number wins over the cell number when both are set.
     */
    private static final String possiblePhoneNumberFields [] = {
        "OfficePhoneNumber", "CellPhoneNumber"
    };

    /**
     * Returns the first non-empty value in that order, or null when both are empty.
     * synchParticipantProfile uses the result to fill a blank teamroom Phone item.
     */
    public String getUserPhoneNumber (Document personDoc) {
        for (int i = 0; i < possiblePhoneNumberFields.length; i++) {
            String phoneNumber = DominoUtils.getItemValueString (personDoc, possiblePhoneNumberFields [i]);
            if (phoneNumber.length() > 0) {
                return (phoneNumber);
            }
        }
        return (null);
    }

    /**
     * Person-document item written by setUserLanguage. getUserLanguage reads it, and so
     * sendEmailToUser uses it to choose the template language.
     */
    private static final String UserLanguageItemName = "FoundationsLanguage";

    /**
     * Check the pending busytime entries, nudging the schedule task while
     * some are still awaited.
     */
    public String checkPendingBusytimeEntries() {
        // PendingBusytimeEntry fills awaitingTypes. When its first flag is set and Domino is
        // writable, the schedule task is nudged. The returned string is whatever
        // PendingBusytimeEntry reports.
        boolean [] awaitingTypes = new boolean [2];
        String result = PendingBusytimeEntry.checkPendingBusytimeEntries (
             pendingCreations,
             getAllBusyTimeNames(),
             MaxWaitForCreation,
             newWebConfigGUI,
             awaitingTypes);
        if (awaitingTypes [0] && !dominoReadOnly) {
            nudgeScheduleTask();
        }
        return (result);

    }

    /**
     * Delete the specified user, in a transactionally
     * consistent manner, via Domino AdministrationProcess.
     *<p>Request is submitted - result is not guaranteed.
     *@param username
     *@return true if user was successfully deleted, false otherwise
     */
    public boolean deleteUser(String username)
    {
        // True means the adminp request was queued and local cleanup ran, not that the Person
        // document is already gone.
        String label = logPrefix + "deleteUser: '" + username + "': ";
        if (dominoReadOnly) {
            logger.warning (label + "Read-only: Can't delete user.");
            return (false);
        }

        // The adminp request is addressed by the Domino full name (first FullName value), so a
        // user without a Person document cannot be deleted here.
        String dominoUsername = getDominoUsername(username);
        if (dominoUsername == null) {
            logger.warning(label + "Domino user not found, cannot delete user.");
            return(false);
        }
        label += "(Domino username: '"+ dominoUsername +"'): ";
        AdministrationProcess adminp = getDominoAdminProcess().getAdminProc();
        if (adminp == null) {
            logger.warning(label + "Cannot delete user: no AdministrationProcess");
            return(false);
        }

        try {
            logger.info(label + "begins...");

            // Remove user from pendingCreations cache:
            Iterator it = pendingCreations.iterator();
            // Drops busy-time tracking for this user, matching each entry's stored full name, so
            // checkPendingBusytimeEntries no longer waits for an entry that will never appear.
            while (it.hasNext()) {
                 PendingBusytimeEntry pending = (PendingBusytimeEntry) it.next();
                 if (dominoUsername.equals (pending.getFullName())) {
                        it.remove();
                 }
            }

            // The mail file is not deleted by adminp (deleted below):
            int mailFileAction = 0;

            // Queues the deletion, then nudges adminp and processes pending approvals so the
            // request is picked up promptly. The outcome still depends on adminp.
            adminp.deleteUser(dominoUsername, true, mailFileAction, "");

            getDominoAdminProcess().nudgeAdminP();
            getDominoAdminProcess().processAllPendingApprovals(false);

            // The local password, the mail database and the roaming databases are removed right
            // away, without waiting for adminp.
            PasswordAndIDManager.removeUserPassword(username);
            deleteDatabase(getUserMailDatabaseFilename(username));

            //  Remove the user's roaming data:
            deleteRoamingData (username);

            logger.info(label + "succeeded");

        } catch (NotesException e) {
            logger.log(Level.SEVERE, label + "failed", e);
            return(false);
        }
        return(true);
    }

    /**
     * Rename the specified user to be the specified name, in a transactionally
     * consistent manner via Domino AdministrationProcess.
     *<p>If another user already has the new name, false is returned.
     *@param username
     *@param firstName (null allowed)
     *@param middleInitial (null allowed)
     *@param lastName (null allowed)
     *@return true if the rename request was submitted, false otherwise
     */
    public boolean renameUser(String username, String firstName, String middleInitial, String lastName)
    {
        // Null name parts become empty strings, so generateNameVariants, which trims them, and the
        // adminp request get non-null values.
        if (firstName == null)
            firstName = "";
        if (middleInitial == null)
            middleInitial = "";
        if (lastName == null)
            lastName = "";
        String label = logPrefix + "renameUser(" + username + "): ";
        if (dominoReadOnly) {
            logger.warning (label + "Read-only: Can't rename user.");
            return (false);
        }

        // The adminp rename is addressed by the current Domino full name, so an unknown short name
        // stops here.
        String dominoUsername = getDominoUsername(username);
        if (dominoUsername == null) {
            logger.warning(label + "Domino user not found, cannot rename user.");
            return(false);
        }

        AdministrationProcess adminp = getDominoAdminProcess().getAdminProc();
        if (adminp == null) {
            logger.warning(label + "Cannot rename user: no AdministrationProcess");
            return(false);
        }
        label += "(Domino username: '"+ dominoUsername +"'): ";

        String toName = "'" + firstName + "' '" + middleInitial + "' '" + lastName + "'";
        logger.info(label + "to " + toName + " begins...");

        // Only the canonical form of the new name is checked. If a Person document already holds
        // it, the rename is refused unless that document's ShortName also contains this username;
        // renaming a user to its own current name is therefore allowed.
        Vector newNames = new Vector();
        generateNameVariants(firstName, middleInitial, lastName, newNames);
        String firstFullName = (String) newNames.elementAt(0);
        Document existingUser = null;
        Item existingUserShortName = null;
        try {
            existingUser = findUserByFullName(firstFullName);
            if (existingUser != null) {
                existingUserShortName = existingUser.getFirstItem ("ShortName");
                if ((existingUserShortName == null) || (!existingUserShortName.containsValue (username))) {
                    logger.warning (label + "Cannot rename to '" + firstFullName + "' because a user with that name already exists!");
                    return (false);
                }
                else {
                    logger.info (label + "Attempting rename of the SAME user.");
                }
            }
        } catch (NotesException e) {
            // A lookup error does not stop the rename; adminp has the final say.
            logger.warning (label + "Error looking up existing user, rename _may_ fail but proceeding anyway.");
        } finally {
            DominoUtils.safeRecycle (existingUserShortName);
            DominoUtils.safeRecycle (existingUser);
        }

        // The new canonical name is given access to the mail file and written as the calendar
        // profile owner before the adminp request is queued. Failures there are logged and do not
        // stop the rename.
        doMailDatabaseChangesForRename (label, username, firstFullName);

        logger.info(label + "Submitting adminp request to rename user to " + toName);

        try {
            // Arguments go in the order adminp expects: current name, then last, first and middle.
            adminp.renameNotesUser(dominoUsername, lastName, firstName, middleInitial, "*");
        } catch (NotesException e) {
            logger.log (Level.SEVERE, label + "Failed to issue adminp request", e);
            return(false);
        }

        // Nudging and approval processing push the request along; true only means it was queued.
        getDominoAdminProcess().nudgeAdminP();
        getDominoAdminProcess().processAllPendingApprovals(false);

        try {  //  look up the person doc again and recycle it
            // Looks the Person document up again and recycles it at once, so the lookup runs
            // against a refreshed People view after the request.
            DominoUtils.safeRecycle (findUserByShortName(username));
        } catch (NotesException e) {
            logger.log (Level.INFO, label + "Trying to recycle person doc", e);
        }
        updateUsersView();
        logger.info(label + "to " + toName + " succeeded");

        return (true);
    }

    /**
     * Update the ($Users) view of the names database.
     */
    private void updateUsersView() {
        // Runs an updall of names.nsf restricted to the ($Users) view through DominoUtils,
        // labelled with this class name. Nothing is run in read-only mode.
        if (dominoReadOnly) return;
        Vector args = new Vector();
        args.add("-T");
        args.add("($Users)");
        DominoUtils.updallDatabase (getSession(), "names.nsf", args, "DominoUserManager");
    }

    /**
     *<p>Service method for renameUser()
     * applies all necessary changes to user's mail file.
     */
    private void doMailDatabaseChangesForRename(String label, String username, String firstFullName) {
        // Users without a mail file name have nothing to change. A failed access grant is logged,
        // and the owner change is still attempted.
        String userMailFile = getUserMailDatabaseFilename (username);
        if (userMailFile == null) return;
        Database mailDB = null;
        try {
            mailDB = getDbDirectory().openDatabase(userMailFile);
            if (mailDB != null) {
                try {
                    logger.info(label + "Granting access to mail file (" + userMailFile + ") as '" + firstFullName + "'");
                    mailDB.grantAccess(firstFullName, ACL.LEVEL_MANAGER);
                }
                catch (NotesException e) {
                    logger.log (Level.SEVERE, label + "Failed to grant access to mail file", e);
                }
                changeMailDatabaseOwner (mailDB, username, firstFullName);
            }
            else {
                logger.warning (label + "Cannot open " + userMailFile);
            }
        }
        catch (NotesException e) {
            logger.log(Level.SEVERE, label + "Error opening mail database (" + userMailFile + ")", e);
        }
        finally {
            DominoUtils.safeRecycle(mailDB);
        }
    }

    /**
     * Writes the new name to the Owner item of the mail file's calendarprofile profile document,
     * opened with an empty key. A Notes error is logged without the exception and without a result
     * for the caller.
     */
    private void changeMailDatabaseOwner(Database mailDB, String username, String firstFullName) {
        Document calprof = null;
        try
        {
            calprof = mailDB.getProfileDocument("calendarprofile", "");
            calprof.replaceItemValue("Owner", firstFullName);
            calprof.save();
            logger.info (logPrefix + "changeMailDatabaseOwner: "
                + username + " to '" + firstFullName + "' succeeded");
        }
        catch (NotesException e) {
            logger.log (Level.SEVERE, logPrefix + "changeMailDatabaseOwner: "
                 + username + " to '" + firstFullName + "'");
        }
        finally {
            DominoUtils.safeRecycle(calprof);
        }
    }


    /**
     * Change the password of the Domino user specified: the saved user
     * password and the Internet (HTTP) password. The user is informed by e-mail,
     * with the new Notes ID file attached if one was created.
     *<p>If the new password disables the user, only the disabled state is updated.
     * @param username
     * @param newPassword
     * @return true if the HTTP password is changed, false otherwise.
     */
    public boolean changeUserPassword(String username, String newPassword)
    {
        // True only when the HTTP password hash was saved, or when the password disables the user.
        // Any of the following gives false: read-only mode, a missing user, a hashing error or a
        // refused save.
        String label = logPrefix + "changeUserPassword: '" + username + "'";
        if (dominoReadOnly) {
            logger.warning (label + "Read-only: Can't change password.");
            return (false);
        }

        Document personDoc = null;
        try {
            boolean passwordChangeSucceeded = false;

            try {
                // This first lookup only proves that the user exists; the document is released and
                // fetched again before the HTTP password is written.
                personDoc = findUserByShortName(username);
            } catch (NotesException e) {
                logger.log (Level.WARNING, label  +
                    ": Error looking up Domino user, cannot change password.", e);
                return (false);
            }
            if (personDoc == null) {
                logger.warning (label + ": Domino user not found, cannot change password.");
                return (false);
            }

            // Don't update the password if user is disabled:
            if (checkUserDisabledState (username, newPassword)) return (true);

            // Reaching here means the new password has no NOLOGIN marker. The check just above has
            // already removed the user from the Disabled group if they were in it, so an ordinary
            // password re-enables them.
            logger.info(label);

            // Hash the new Internet password:
            String newPasswordHashed = null;
            try {
                // The hash is computed before anything is saved, so a hashing failure leaves the
                // stored password and the ID file untouched.
                newPasswordHashed = getSession().hashPassword (newPassword);
            } catch (NotesException e) {
                logger.log(Level.SEVERE, label, e);
                return(false);
            }

            // Returns whether a new ID file was produced. That decides which e-mail the user
            // receives: with the ID attached or without it.
            boolean newIDFileCreated = PasswordAndIDManager.saveUserPassword (username, newPassword);

            // Internet (HTTP) password:
            try {
                logger.info(label + ": changing Internet password");
                // The earlier document is released and looked up again by short name. If this
                // second lookup fails, the HTTP password stays unchanged but the user is still
                // e-mailed, and the method returns false.
                DominoUtils.safeRecycle(personDoc);
                personDoc = null;
                try {
                    personDoc = findUserByShortName(username);
                } catch (NotesException e) {
                    logger.log (Level.WARNING, label  +
                        ": Error looking up Domino user, cannot change Internet password.", e);
                }
                if (personDoc == null) {
                    logger.warning (label + ": Domino user not found, cannot change Internet password.");
                }
                else {
                    personDoc.replaceItemValue("HTTPPassword", newPasswordHashed);
                    logger.info(label + ": successfully changed Internet password");
                    // save(true) forces the save even if the document changed elsewhere. A refused
                    // save returns false before any e-mail is sent.
                    if (!personDoc.save(true)) {
                        logger.severe (label + ": person doc not saved!");
                        return(false);
                    }
                    passwordChangeSucceeded = true;
                    logger.info(label + ": successfully changed password");
                }
            } catch (NotesException e) {
                logger.log(Level.SEVERE, label, e);
            }

            // Notify user:
            if (newIDFileCreated)
                sendPasswordChangeEmail(username);
            else
                sendPasswordChangeNoNewIDFileEmail(username);
            // The e-mail goes out even when the HTTP password could not be changed.
            return(passwordChangeSucceeded);

        } finally {
            DominoUtils.safeRecycle(personDoc);
        }
    }

    private boolean checkUserDisabledState (String username, String password)
    {
        // Keep user disabled if crippled password (NOLOGIN prefix) is set.
        DominoGroup disabledGroup = null;
        // Example: 'NOLOGIN' and 'NOLOGIN:d:xyz' disable the user; 'NOLOGINx' and 'nologin' do
        // not. Membership is set to match in both directions, so this also takes users out of the
        // Disabled group. A null password throws NullPointerException before the group is touched.
        try {
            boolean password_disabled =
                (password.equals ("NOLOGIN")) || password.startsWith ("NOLOGIN:d:");
            disabledGroup = getDominoGroup (ZentatecDisabledGroup, false);
            disabledGroup.ensureGroupMembership (getCanonicalName (username), password_disabled);
            return (password_disabled);
        }
        finally {
            DominoUtils.safeRecycle (disabledGroup);
        }
    }

    /**
     * Change the size limit on the mail file for the Domino user specified.
     * @param username
     * @param mailQuotaSizeLimitMegabytes Size limit in Mb (if parseable as an integer)
     * @return true if mail quota is changed, false otherwise.
     */
    public boolean adjustEmailQuota(String username,
                                    String mailQuotaSizeLimitMegabytes)
    {
        if (dominoReadOnly) {
            logger.warning (logPrefix + "adjustEmailQuota(" + username +
                "): Read-only: Can't adjust email quota.");
            return (false);
        }

        String userMailFile = getUserMailDatabaseFilename(username);
        // No mail file name, or no quota string, counts as success with nothing changed.
        if (userMailFile == null) return(true);     // No mail database
        if (mailQuotaSizeLimitMegabytes == null) return (true);

        String label = logPrefix + "adjustEmailQuota: '" + username + "'";

        // Input is in megabytes and Domino takes kilobytes. Example: '50' becomes 51200.
        // Unparseable input leaves 0, which is still applied and is reported as 'unlimited'.
        int newQuota = 0;
        try {
            newQuota = Integer.parseInt(mailQuotaSizeLimitMegabytes);
        }
        catch (Exception e) {}

        // Quota is set in KB:
        newQuota *= 1024;

        Database mailDB = null;
        try {
            // Opened through the session rather than getDbDirectory. The quota is written only
            // when it differs, so an unchanged value produces neither a write nor a log line.
            mailDB = getSession().getDatabase(null, userMailFile);
            int oldQuota = mailDB.getSizeQuota();
            if (oldQuota != newQuota) {
                mailDB.setSizeQuota(newQuota);
                logger.info(label + ": successfully changed mail quota from "
                            + mailQuotaToString(oldQuota) + " to "
                            + mailQuotaToString(newQuota));
            }
        }
        catch (NotesException e) {
            logger.log(Level.SEVERE, label, e);
            return(false);
        }
        finally
        {
            DominoUtils.safeRecycle(mailDB);
        }
        return(true);
    }

    private String mailQuotaToString(int quotaKB)
    {
        // Example: 51200 gives '51200KB', and 0 gives 'unlimited'.
        if (quotaKB == 0) {
            return("unlimited");
        }
        else {
            return("" + quotaKB + "KB");
        }
    }

    /**
     * Set the given user's language. Pass en as default.
     */
    public boolean setUserLanguage(String username, String language)
    {
        if (dominoReadOnly) {
            logger.warning (logPrefix + "setUserLanguage(" + username +
                "): Read-only: Can't set user language.");
            return (false);
        }

        boolean result = true;
        boolean userLanguageChanged = false;

        // Null falls back to 'en', the same default getUserLanguage returns.
        if (language == null) {
            language = "en";
        }

        Document personDoc = null;
        try
        {
            // Person-document errors, including a missing user, are logged and the method moves
            // on. The return value therefore reflects only the mail-file design replacement. The
            // item is saved only when the language actually differs.
            try {
                personDoc = findUserByShortName(username);
                if (personDoc == null) {
                    throw new Exception ("Can't find Person document");
                }
                String oldLanguage = personDoc.getItemValueString(UserLanguageItemName);
                if ((oldLanguage == null) || (!oldLanguage.equals(language))) {
                    personDoc.replaceItemValue(UserLanguageItemName, language);
                    userLanguageChanged = true;
                    personDoc.save();
                }
            }
            catch (Exception e) {
                logger.log(Level.WARNING,
                    "Error saving user's language in the Person document "
                        + "(" + username + ", " + language + ").", e);

                // Log the problem and continue with the mail file design.
            }
        }
        finally
        {
            DominoUtils.safeRecycle(personDoc);
            personDoc = null;
        }

        // The mail file's design is replaced for the language even when the stored value did not
        // change. With no mail file name the result stays true.
        String userMailFile = getUserMailDatabaseFilename(username);
        if (userMailFile != null) {
            result = DominoUtils.replaceDesignForLanguage(getDbDirectory(), userMailFile, language);
        }
        return(result);
    }

    /*
     * Return the user's language.  If no language is set, returns "en".
     */
    public String getUserLanguage(String username)
    {
        // A lookup error, a missing Person document or a null item value all give 'en'. An item
        // that exists but is empty comes back as the empty string, because only null is replaced.
        Document personDoc = null;
        try
        {
            try {
                personDoc = findUserByShortName(username);
                if (personDoc != null) {
                    String language = personDoc.getItemValueString(UserLanguageItemName);
                    if (language != null) {
                        return (language);
                    }
                }
            }
            catch (Exception e) {
                 return ("en");
            }
        }
        finally
        {
            DominoUtils.safeRecycle(personDoc);
            personDoc = null;
        }
        return ("en");
    }

    private void refresh(View view)
    {
        // Ignores any failure, including a null view, so callers go on with the view contents as
        // they were.
        try
        {
            view.refresh();
        }
        catch (Exception e) {}
    }

    /**
     * Get the names of all users as a <tt>HashSet</tt>.
     *
     * @return the names of all users as a <tt>HashSet</tt>.
     */
    public HashSet getUsers()
    {
        // Collects the ShortName of every Person document in the view as a set. If fetching the
        // entries fails, an empty set is returned. An error mid-walk returns the names gathered so
        // far.
        HashSet users = new HashSet();

        ViewEntryCollection entries = null;
        try
        {
            refresh(peopleView);
            entries = peopleView.getAllEntries();
        }
        catch (NotesException e)
        {
            logger.log(Level.SEVERE, logPrefix + "getAllEntries", e);
        }
        if (entries == null)
        {
            logger.warning(logPrefix + "getUsers: getAllEntries => null");
            return (users);
        }
        try
        {
            ViewEntry entry = entries.getFirstEntry();
            while (entry != null)
            {
                Document doc = entry.getDocument();
                if (doc != null)
                {
                    users.add(doc.getItemValueString("ShortName"));
                    DominoUtils.safeRecycle(doc);
                }
                // The next entry is fetched before the current one is recycled; the collection
                // steps forward from the current entry.
                ViewEntry temp = entries.getNextEntry();
                DominoUtils.safeRecycle(entry);
                entry = temp;
            }
        }
        catch (NotesException e)
        {
            logger.log(Level.SEVERE, logPrefix + "getUsers, adding names", e);
        }
        finally
        {
            DominoUtils.safeRecycle(entries);
        }
        return (users);
    }



    /**
     * Find the Person document corresponding to the given fully qualified
     * domino name.
     *
     * @param fullName The fully qualified Domino name of the person.
     * @return The Person <tt>Document</tt>.
     */
    public Document findUserByFullName(String fullName)
        throws NotesException
    {
        // A linear scan matching any value of the multi-valued FullName item. Because
        // postCreateUserSetup appends the short name and updateZentatecNicknames adds nicknames
        // there, those also match. The document is returned unrecycled and the caller must recycle
        // it.
        if (fullName == null) return (null);
        refresh(peopleView);
        Document doc = peopleView.getFirstDocument();
        while (doc != null)
        {
            Item item = doc.getFirstItem("FullName");
            if (item != null)
            {
                if (item.containsValue(fullName))
                {
                    return (doc);
                }
            }
            Document temp = peopleView.getNextDocument(doc);
            DominoUtils.safeRecycle(doc);
            doc = temp;
        }
        return(null);
    }

    /**
     * Find the Person document corresponding to the given short name.
     *<p>Also checks short name but not full name.
     *
     * @param shortName The short name of the person.
     * @return The Person <tt>Document</tt>.
     */
    public Document findUserByShortName (String shortName)
    throws NotesException {
        // The same linear scan over ShortName, and the first match wins. The match is moved to
        // temp and doc set to null, so the finally block does not recycle the returned document.
        // On an exception, the document being examined is recycled.
        if (shortName == null) return (null);
        refresh(peopleView);
        Document doc = null;
        try {
            doc = peopleView.getFirstDocument();
            while (doc != null)
            {
                Item item = doc.getFirstItem("ShortName");
                if (item != null) {
                    if (item.containsValue(shortName)) {
                        Document temp = doc;
                        doc = null;
                        return (temp);
                    }
                }
                Document temp = peopleView.getNextDocument(doc);
                DominoUtils.safeRecycle(doc);
                doc = temp;
            }
            return(null);
        }
        finally {
            DominoUtils.safeRecycle(doc);
        }
    }

    /**
     * Find the Person documents with the given short name.
     *
     * @param shortName The short name of the person.
     * @return A vector of UNIDs (strings) for this username
     */
    public Vector findUNIDsByShortName (String shortName)
    throws NotesException {
        // Unlike findUserByShortName, this collects the UNID of every Person document whose
        // ShortName contains the name, so duplicates show up. Null gives an empty vector.
        Vector results = new Vector();
        if (shortName == null) return (results);
        refresh(peopleView);
        Document doc = null;
        try {
            doc = peopleView.getFirstDocument();
            while (doc != null) {
                Item item = doc.getFirstItem("ShortName");
                if (item != null) {
                    if (item.containsValue(shortName)) {
                        results.add (doc.getUniversalID());
                    }
                }
                Document temp = peopleView.getNextDocument(doc);
                DominoUtils.safeRecycle(doc);
                doc = temp;
            }
            return(results);
        }
        finally {
            DominoUtils.safeRecycle(doc);
        }
    }

    /**
     * Find the Person document corresponding to the given internet address.
     *
     * @param internetAddress The internet address of the person.
     * @return The Person <tt>Document</tt>.
     */
    public Document findUserByInternetAddress(String internetAddress)
        throws NotesException
    {
        // Two tests per document. The first is an exact InternetAddress match. Failing that, when
        // the searched address contains '@', a document matches if its own address has the same
        // domain and the searched local part is one of its FullName values. Example: 'jdoe@D'
        // matches a document addressed 'j.doe@D' whose FullName includes 'jdoe'.
        if (internetAddress == null) return (null);

        String[] emailSplit = splitEmailAddress(internetAddress);

        refresh(peopleView);
        Document doc = peopleView.getFirstDocument();
        while (doc != null)
        {
            Item item = doc.getFirstItem("InternetAddress");
            if (item != null)
            {
                // Check exact match of names:
                if (item.containsValue(internetAddress)) {
                    return(doc);
                }

                // Otherwise match the domain and the full name:
                if (emailSplit.length == 2) {
                    // Any document failing one of the domain or name conditions is skipped with
                    // continue, after the view has moved to the next document.
                    String thisEmailAddress = item.getValueString();
                    if (thisEmailAddress == null) {
                        doc = peopleView.getNextDocument(doc);
                        continue;
                    }
                    String[] thisEmailSplit = splitEmailAddress(thisEmailAddress);
                    if (thisEmailSplit.length != 2) {
                        doc = peopleView.getNextDocument(doc);
                        continue;
                    }
                    if (!thisEmailSplit[1].equals(emailSplit[1])) {
                        doc = peopleView.getNextDocument(doc);
                        continue;
                    }
                    item = doc.getFirstItem("FullName");
                    if (item == null) {
                        doc = peopleView.getNextDocument(doc);
                        continue;
                    }
                    if (item.containsValue(emailSplit[0])) {
                        return (doc);
                    }
                }
            }
            doc = peopleView.getNextDocument(doc);
        }
        return(null);
    }

    /**
     * Splits at the first '@'. Example: 'a@b@c' gives ['a', 'b@c']. Input without '@', or null,
     * gives a one-element array holding the input, which findUserByInternetAddress reads as 'no
     * domain to compare'.
     */
    private String[] splitEmailAddress(String email) {
        int index = -1;
        if (email != null) {
            index = email.indexOf('@');
        }
        if (index < 0) {
            return (new String [] {email});
        }
        return (new String [] {
          email.substring (0, index), email.substring (index+1, email.length())
        });
    }

    /**
     * Cache from the local-domain address to the canonical name. Hashtable cannot hold null
     * values, so an empty string records a failed lookup and misses are cached too. Entries are
     * never removed.
     */
    private Hashtable emailToUsernameMap = new Hashtable();

    /**
     * Find the canonical name (CN string) for this user
     * (returns null if not found).
     * @param internetAddress of user e-mail, pass useCache true to look up/fill cache.
     */
    public String findUserCanonicalNameFromInternetAddress (String internetAddress, boolean useCache) {

        // Convert e-addr to local domain if known alias
        internetAddress = convertEmailAddressToLocalDomain (internetAddress);

        // The address has already been rewritten through the domain aliases, so aliases share one
        // cache entry with the local form. The result is the first FullName value of the matching
        // Person document, or null.
        String canonicalName = null;
        if (useCache) {
            canonicalName = (String) emailToUsernameMap.get(internetAddress);
            if (canonicalName != null) {
                if (canonicalName.length() == 0) return (null);
                return (canonicalName);
            }
        }
        try
        {
            canonicalName = getFirstFullName(findUserByInternetAddress(internetAddress));
        }
        catch (NotesException e)
        {
        }
        if (useCache) {
            if (canonicalName == null) {
                emailToUsernameMap.put(internetAddress, "");
            }
            else {
                emailToUsernameMap.put(internetAddress, canonicalName);
            }
        }
        return (canonicalName);
    }

    /**
     * Used as a set: each alias maps to itself and only the presence of the key is checked.
     * Hashtable matching uses String.equals, so alias domains are case-sensitive.
     */
    private Hashtable knownDomainAliases = new Hashtable();

    /** Add list of known domain aliases; user e-mail addresses in these domains will be converted to
      * the local mail domain. */
    public void addDomainAliases (Vector names) {
        // Null entries in the list are skipped; adding an existing alias again changes nothing.
        logger.info (logPrefix + "addDomainAliases: " + names);
        if (names == null) return;
        for (int i = 0; i < names.size(); i++){
            String name = (String) names.elementAt(i);
            if (name != null) {
                knownDomainAliases.put (name, name);
            }
        }
    }

    /** Remove list of domain aliases. */
    public void removeDomainAliases (Vector names) {
        if (names == null) return;
        for (int i = 0; i < names.size(); i++){
            String name = (String) names.elementAt(i);
            if (name != null) {
                knownDomainAliases.remove (name);
            }
        }
    }

    /** Remove all domain aliases */
    public void removeAllDomainAliases () {
        // A fresh table replaces the old one instead of clearing it.
        knownDomainAliases = new Hashtable();
    }

    /** Check if this is a known domain alias */
    public boolean isKnownDomainAlias (String domain) {
        return (knownDomainAliases.get (domain) != null);
    }

    /** Convert this e-mail address using domain aliases */
    public String convertEmailAddressToLocalDomain (String email) {
        // Example: with alias A known and mail domain D, 'ann@A' becomes 'ann@D'. An address in
        // any other domain, or without '@', is returned unchanged. The split is at the first '@'.
        if (email == null) {
            return (null);
        }
        int index = email.indexOf('@');
        if (index < 0) {
            return (email); //(ignore: no @ found)
        }
        String left = email.substring (0, index);
        String right = email.substring (index+1, email.length());
        if (!isKnownDomainAlias (right)) {
            return (email); //(return email as passed: right not a known domain alias)
        }
        return (left + "@" + dsi.getDominoMailDomainName());
    }


    /**
     * getItemValueString yields the first FullName value, which comes ahead of the canonical and
     * short names that postCreateUserSetup appends.
     */
    private String getFirstFullName(Document personDoc)
        throws NotesException
    {
        if (personDoc == null) return (null);
        return(personDoc.getItemValueString("FullName"));
    }

    /**
     * Get the first full name of the given user as an <tt>String</tt>.
     *
     * @param shortName The short name of the person.
     * @return The first full name of the person or <tt>null</tt> if the
     *      user isn't found.
     */
    public String getDominoUsername(String shortName)
    {
        // Null when the short name has no Person document or a Notes error occurs; both cases are
        // logged. The Person document is recycled before returning.
        Document personDoc = null;
        try
        {
            personDoc = findUserByShortName(shortName);
            String dominoUsername = getFirstFullName(personDoc);
            if (dominoUsername == null) {
                logger.warning(logPrefix + "getDominoUsername(" + shortName + ") -> user not found");
            }
            return(dominoUsername);
        }
        catch (NotesException e)
        {
            logger.log(Level.SEVERE, logPrefix + "getDominoUsername(" + shortName + ")", e);
            return(null);
        }
        finally {
            DominoUtils.safeRecycle(personDoc);
        }
    }

    /**
     * Get the full name(s) of the given user.
     *
     * @param shortName The short name of the person.
     * @return The full name(s) of the person or an empty <tt>Vector</tt> if
     *      the user isn't found.
     */
    public Vector getDominoUsernames(String shortName)
    {
        // Returns every FullName value, including the appended short name and any nicknames. The
        // Vector is taken out before the document is recycled in finally. A missing user or an
        // error gives an empty Vector.
        Document personDoc = null;
        try
        {
            personDoc = findUserByShortName(shortName);
            if (personDoc != null)
            {
                return(personDoc.getItemValue("FullName"));
            }
        }
        catch (NotesException e)
        {
            logger.log(Level.SEVERE, logPrefix + "getDominoUsernames(" + shortName + ")", e);
        }
        finally {
            DominoUtils.safeRecycle(personDoc);
        }
        return(new Vector());
    }

    /**
     * Convert a <tt>Collection</tt> of fully qualified Domino names into
     * a <tt>Vector</tt> of usernames aka short names.
     *
     * @param fullNames A <tt>Collection</tt> of fully qualified Domino names.
     * @return A <tt>Vector</tt> of usernames aka short names.
     */
    public Vector getShortNames(Collection fullNames)
    {
        // Each full name resolves to a person's ShortName. Otherwise its common part is kept if it
        // names a group (the group list is read once per call) or equals this server's name.
        // Example: 'CN=sales/O=Org' yields 'sales' when that group exists. Unresolved names are
        // dropped, so the result may be shorter than the input.
        Document personDoc = null;
        HashSet allGroupNames = null;
        try
        {
            Vector shortNames = new Vector();
            Iterator it = fullNames.iterator();
            while (it.hasNext())
            {
                String fullName = (String) it.next();
                personDoc = findUserByFullName(fullName);
                if (personDoc != null)
                {
                    shortNames.add(personDoc.getItemValueString("ShortName"));
                    DominoUtils.safeRecycle(personDoc);
                    personDoc = null;
                }
                else
                {
                    // Ok, not a user, is it a group?
                    Name n = getSession().createName(fullName);
                    // Only the common part is compared, so a group or server name matches
                    // regardless of the organization given in the full name.
                    String commonName = n.getCommon();
                    if (allGroupNames == null)
                    {

                        allGroupNames = getGroupNames();
                    }
                    if (allGroupNames.contains(commonName))
                    {
                        shortNames.add(commonName);
                    }
                    else if (dsi != null && commonName.equals(dsi.getServerName()))
                    {
                        // Lastly, test for server name
                        // (CN=<servername>/O=<org>):
                        shortNames.add(commonName);
                    }
                    else
                    {
                        logger.warning(logPrefix + fullName + " is not a user, group or "
                                      + "server...ignoring");
                    }
                }
            }
            // A Notes error at any point returns an empty Vector, discarding names already
            // resolved.
            return(shortNames);
        }
        catch (NotesException e)
        {
            logger.log(Level.SEVERE, logPrefix + "getShortNames failed", e);
            return(new Vector());
        }
    }

    /**
     * Add the canonical and short names to the FullName field of the given user,
     * and set up the rest of the new Person document.
     */
    private boolean postCreateUserSetup(String shortName)
    {
        // Runs right after registration. It appends the canonical username and the short name to
        // FullName, so lookups by either name hit. It also sets MessageStorage and handles an
        // empty HTTPPassword, then force-saves. A missing document, an error or a refused save
        // returns false, and createUser then reports failure.
        Document doc = null;
        try
        {
            doc = findUserByShortName(shortName);
            if (doc == null) {
                logger.severe(logPrefix + "postCreateUserSetup: "
                              + "findUserByShortName(" + shortName + ") => null");
                return(false);
            }
            if (!doc.hasItem("FullName")) {
                doc.appendItemValue("FullName", new Vector());
            }
            Vector v = doc.getItemValue("FullName");
            v.add(dsi.getCanonicalUsername(shortName));
            v.add(shortName);
            doc.replaceItemValue("FullName", v);

            // Set message storage:
            doc.replaceItemValue("MessageStorage", "1");

            // Add initial Internet password if necessary:
            String httpPassword = doc.getItemValueString("HTTPPassword");
            if (httpPassword == null  || httpPassword.length() == 0) {
                try {
                    httpPassword = getSession().hashPassword(httpPassword);
                    doc.replaceItemValue("HTTPPassword", httpPassword);
                } catch (NotesException e) {
                    logger.severe(logPrefix + "postCreateUserSetup(" + shortName +
                                  "): Internet Password NOT set!");
                }
            }

            if (doc.save(true))
                return(true);

            logger.severe(logPrefix + "postCreateUserSetup(" + shortName + "): doc not saved");
            return(false);
        }
        catch (NotesException e)
        {
            logger.log(Level.SEVERE, logPrefix + "postCreateUserSetup(" + shortName + ")", e);
            return(false);
        }
        finally
        {
            DominoUtils.safeRecycle(doc);
        }
    }

    /**
     * Generate name variants for a Domino user, the canonical name first.
     * Used for detecting duplicate full names.
     */
    private void generateNameVariants(String firstName,
                                      String middleInitial,
                                      String lastName,
                                      Vector v)
    {
        // Writes up to three distinct names into v from index 0. First comes the canonical form of
        // 'First M Last' (or 'First Last' without a middle initial), then 'First M Last' when a
        // middle initial exists, then 'First Last'. Example: 'Ann', 'B', 'Lee' gives [canonical of
        // 'Ann B Lee', 'Ann B Lee', 'Ann Lee'].
        int insertIndex = 0;
        String temp = null;

        firstName = firstName.trim();
        middleInitial = middleInitial.trim();
        lastName = lastName.trim();

        String firstMiddleLast = concatNames(firstName, middleInitial, lastName);
        String firstLast = concatNames(firstName, null, lastName);

        // Canonical name first:
        if (middleInitial.length() > 0) {
            temp = dsi.getCanonicalName(firstMiddleLast);
        } else {
            temp = dsi.getCanonicalName(firstLast);
        }
        // Empty names and names already in v are skipped. Callers read element 0 as the canonical
        // form, so it must be added first.
        if ((temp.length() > 0) && (!v.contains(temp))) {
            v.add(insertIndex++, temp);
        }

        if (middleInitial.length() > 0) {
            temp = firstMiddleLast;
            if ((temp.length() > 0) && (!v.contains(temp))) {
                v.add(insertIndex++, temp);
            }
        }

        temp = firstLast;
        if ((temp.length() > 0) && (!v.contains(temp))) {
            v.add(insertIndex++, temp);
        }
    }

    /**
     * Make a full Domino name from component parts.
     */
    private String concatNames(String first, String middle, String last)
    {
        // Joins the non-null, non-empty parts with single spaces. Example: ('Ann', null, 'Lee')
        // gives 'Ann Lee'. No trimming happens here; generateNameVariants trims beforehand.
        StringBuilder sb = new StringBuilder(100);
        if ((first != null) && (first.length() > 0)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(first);
        }
        if ((middle != null) && (middle.length() > 0)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(middle);
        }
        if ((last != null) && (last.length() > 0)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(last);
        }
        return(sb.toString());
    }

    /**
     * Get all (deletable) Domino group names as a <tt>HashSet</tt>.
     * @param includeNonDeletableGroups if true, include non-deletable (write-protected)
     *  groups as well as deletable groups
     *
     * @return all group names as a <tt>HashSet</tt>.
     */
    public HashSet getGroupNames (boolean includeNonDeletableGroups)
    {
        // Reads the first column of every ($VIMGroups) entry. With false, the built-in groups in
        // nonDeletableGroups are left out, which is how synchGroupsByDeletion avoids deleting
        // them. A Notes error ends the walk and returns the names gathered so far.
        HashSet groups = new HashSet();
        ViewEntryCollectionIterator veci = null;
        try {
            veci = new ViewEntryCollectionIterator(getGroupsView().getAllEntries());
            ViewEntry ve = null;
            while ((ve = veci.nextViewEntry()) != null) {
                String groupName = (String) ve.getColumnValues().elementAt(0);
                // Exclude our (builtin) groups that can't be removed:
                if ((!includeNonDeletableGroups) && isNonDeletable(groupName)){
                    continue;
                }
                groups.add(groupName);
            }
        }
        catch (NotesException e) {
            logger.log(Level.SEVERE, logPrefix + "getGroupNames failed", e);
        }
        finally {
            DominoUtils.safeRecycle(veci);
        }
        return(groups);
    }

    /**
     * *** Use getGroupNames (boolean includeNonDeletableGroups) **
     * Get all Domino group names as a <tt>HashSet</tt>, reading the
     * group list 100 times.
     * @return all group names as a <tt>HashSet</tt>.
     */
    public HashSet getGroupNamesOLD()
    {
        // Reads the whole group list 100 times, starting each pass with a new set, and returns the
        // set from the last pass. A failing pass leaves that pass's partial set.
        // includeNonDeletableGroups is fixed at true, so nothing is filtered.
        boolean includeNonDeletableGroups = true;
        HashSet groups = null;
        int tries = 100;
        View groupsView = null;
        for (int i = 0; i < tries; i++)
        {
            groups = new HashSet();
            ViewEntryCollection entries = null;
            try
            {
                if (groupsView == null) {
                    groupsView = getGroupsView();
                }
                refresh(groupsView);
                entries = groupsView.getAllEntries();
                ViewEntry entry = entries.getFirstEntry();
                while (entry != null)
                {
                    String groupName = (String) entry.getColumnValues().elementAt(0);
                    // Exclude our (builtin) groups that can't be removed:
                    if (includeNonDeletableGroups || !isNonDeletable(groupName)){
                        groups.add(groupName);
                    }
                    ViewEntry temp = entries.getNextEntry();
                    DominoUtils.safeRecycle(entry);
                    entry = temp;
                }
            }
            catch (NotesException e)
            {
                logger.log(Level.SEVERE, logPrefix + "getGroupNames failed", e);
            } finally {
                DominoUtils.safeRecycle(entries);
            }
        }
        // The view is fetched once, reused across passes and recycled after the last one.
        DominoUtils.safeRecycle(groupsView);
        return(groups);
    }

    /**
     * Get all Domino group names as a <tt>HashSet</tt>.
     * @return all group names as a <tt>HashSet</tt>.
     */
    public HashSet getGroupNames()
    {
        // Includes the non-deletable groups. getShortNames and getGroupMap use this form.
        return (getGroupNames (true));
    }

    /**
     * Get a Map of all groups.
     * @param loadAllValues load the member lists of each group
     * @return HashMap(groupName -> DominoGroup)
     */
    public HashMap getGroupMap (boolean loadAllValues) {
        // One DominoGroup per group name, including the built-in groups. With loadAllValues each
        // group's member lists are read up front. None of the groups is recycled here.
        HashMap map = new HashMap();
        Iterator it = getGroupNames().iterator();
        while (it.hasNext()) {
            String groupName = (String) it.next();
            DominoGroup dg = new DominoGroup (groupName, this);
            if (loadAllValues) {
                dg.loadAllValues ();
            }
            map.put (groupName, dg);
        }
        return (map);
    }


    /**
     * Get a DominoGroup Object for the group specified.
     * @param loadAllValues load the member lists of the group
     * @return the DominoGroup
     */
    public DominoGroup getDominoGroup (String groupName, boolean loadAllValues) {
        // Callers in this class release the result with DominoUtils.safeRecycle when done.
        // createGroup passes false for the group it is building and true for the stored group it
        // compares against.
        DominoGroup dg = new DominoGroup (groupName, this);
        if (loadAllValues) {
            dg.loadAllValues ();
        }
        return (dg);
    }

    /**
     * Get the Domino group document for the given group name.  The caller of
     * this method MUST recyle the returned document when done!
     */
    public Document getGroupDocument(String groupName)
    {
        // A linear scan comparing each ListName value with String.equals, so the name must match
        // exactly, case included. Null is returned when no group matches or a Notes error occurs.
        // The iterator is recycled in finally.
        String label = logPrefix + "getGroupDocument(" + groupName + "): ";
        ViewEntryCollectionIterator veci = null;
        try {
            veci = new ViewEntryCollectionIterator(getGroupsView().getAllEntries());
            Document doc = null;
            while (true) {
                doc = veci.nextDocument();
                if (doc == null) {
                    return (null);
                }
                if (groupName.equals(doc.getItemValueString("ListName"))) {
                    // Keep the document from being recycled with the iterator:
                    veci.keepDocument();
                    return (doc);
                }
            }
        }
        catch (NotesException e) {
            logger.log(Level.SEVERE, label + "failed", e);
            return(null);
        } finally {
            DominoUtils.safeRecycle(veci);
        }
    }

    /**
     * Decide whether a group given by the 'groupname' exists.
     *
     * @param groupName The group to test for
     * @return true if the group exists, false otherwise
     */
    public boolean groupExists(String groupName)
    {
        // The document is fetched only to test for it and is recycled at once.
        Document doc = getGroupDocument(groupName);
        boolean exists = (doc != null);
        DominoUtils.safeRecycle(doc);
        return (exists);
    }


    /**
     * Canonicalise the supplied short name relative to the users/groups
     * which exist in this Domino environment.
     *
     * @param shortName The short name to canonicalise
     * @return The canonicalised name or <tt>null</tt> if the user/group isn't
     *      found.
     */
    public String getCanonicalName(String shortName)
    {
        // Persons take precedence: the first FullName value is converted through the session's
        // Name, e.g. 'Ann Lee/O=Org' to 'CN=Ann Lee/O=Org'. A group is tried only when no Person
        // document has this short name, and its canonical form comes from dsi. Null, empty,
        // unknown or failing names give null.
        if (shortName == null || shortName.length() == 0)
        {
            logger.warning(logPrefix + "getCanonicalName(" + shortName + ") (invalid name)");
            return(null);
        }
        try
        {
            Document personDoc = findUserByShortName(shortName);
            String dominoUsername = null;
            try {
                dominoUsername = getFirstFullName(personDoc);
            } finally {
                DominoUtils.safeRecycle(personDoc);
            }
            if (dominoUsername == null)
            {
                // Try as group?
                if (groupExists(shortName)) {
                    // Group names do not go through the session's Name object; dsi builds their
                    // canonical form.
                    return(dsi.getCanonicalName(shortName));
                } else {
                    logger.warning(logPrefix + "getCanonicalName(" + shortName + ") -> user/group not found");
                    return(null);
                }
            }
            Name n = getSession().createName(dominoUsername);
            String canonicalName = n.getCanonical();
            DominoUtils.safeRecycle(n);
            return(canonicalName);
        }
        catch (NotesException e)
        {
            logger.log(Level.SEVERE, logPrefix + "getCanonicalName failed", e);
            return(null);
        }
    }

    /**
     * Convert a list of short (Foundations) names into a canonical list (list of
     * canonicalised names).
     *
     * @param shortNames The <tt>Collection</tt> of short names to canonicalise
     * @return The <tt>Vector</tt> of  canonicalised names
     */
    public Vector namesToCanonicalForm(Collection shortNames)
    {
        // Nulls and names that do not resolve are skipped, so the output may be shorter than the
        // input and its positions need not line up with it.
        Vector canonicalNames = new Vector();
        Iterator it = shortNames.iterator();
        while (it.hasNext())
        {
            String shortName = (String) it.next();
            if (shortName == null) continue;
            String canonicalName = getCanonicalName(shortName);
            if (canonicalName != null)
            {
                canonicalNames.add(canonicalName);
            }
        }
        return(canonicalNames);
    }

    /**
     * Create a list of users in a Domino group.
     *
     * @param groupName The group to be created
     * @param members The group members as one big space-delimited <tt>String</tt>
     * @param description The group's description
     * @return <tt>true</tt> if the group was created successfully. <tt>false</tt>
     *      otherwise.
     */
    public boolean createGroup(String groupName, String members,
                               String description)
    {
        // Uses group type "0", the only type isNonTeamroomGroup lets a teamroom be created for,
        // and discards the member counts.
        return(createGroup(groupName,
                           members,
                           description,
                           "0",
                           new int[2]));
    }

    /**
     * Create a list of users in a Domino group.
     *
     * @param groupName The group to be created
     * @param members The group members as a <tt>Collection</tt> of names
     * @param description The group's description
     * @return <tt>true</tt> if the group was created successfully. <tt>false</tt>
     *      otherwise.
     */
    public boolean createGroup(String groupName, Collection members,
                               String description)
    {
        // Joins trimmed, non-empty names with single spaces. Example: [' ann ', '', 'bob'] gives
        // 'ann bob'. A null collection is passed on as null, which the private overload treats as
        // no members.
        StringBuilder memberString = new StringBuilder("");
        if (members != null) {
           Iterator it = members.iterator();
           while (it.hasNext()) {
               String name = (String) it.next();
               if (name == null) continue;
               name = name.trim();
               if (name.length() == 0) continue;
               if (memberString.length() > 0) {
                   memberString.append(' ');
               }
               memberString.append(name);
            }
        }
        return(createGroup(groupName, members == null ? null : memberString.toString(), description, "0", new int[2]));
    }

    /** Private createGroup() implementation. */
    private boolean createGroup (String groupName, String members,
                                 String description, String dominoGroupType,
                                 int [] memberCounts) {

        // Builds the requested group in a new DominoGroup and compares it with the stored one. It
        // saves only for a new group, or when the description, type or member set differ.
        // memberCounts[0] and [1] receive the sizes of the short and full member lists, which
        // synchGroupsByCreation compares.
        if (dominoReadOnly) {
            logger.warning (logPrefix + "createGroup(" + groupName +
                "): Read-only: Can't create group.");
            return (false);
        }

        DominoGroup newGroup = null;
        DominoGroup oldGroup = null;
        try {
            if (members == null) {
                members = "";
            }

            // Reset first, so a caller's array reads zero if the group cannot be built or an
            // exception escapes.
            memberCounts [0] = 0;
            memberCounts [1] = 0;

            // Let the validator adjust the proposed members:
            if (groupValidator != null) {
                // A non-null answer replaces the member string and is logged; null keeps the
                // proposal.
                String allowedMembers =
                    groupValidator.validateGroupMembership (groupName, members);
                if (allowedMembers != null) {
                    logger.info (logPrefix + "Proposed user list (" + members + ") has been changed to ("
                         + allowedMembers + ").");
                    members = allowedMembers;
                }
            }

            newGroup = new DominoGroup(groupName, this);

            newGroup.setGroupMembers(members);
            if (description != null) {
                newGroup.setGroupDescription(description);
            }
            if (dominoGroupType != null) {
                newGroup.setGroupType(dominoGroupType);
            }

            // Members are compared by full name, and both lists become HashSets. Order and
            // duplicates therefore do not count as a difference.
            Vector desiredMembers = newGroup.getGroupMembersFull();
            memberCounts [0] = newGroup.getGroupMembersShort().size();
            memberCounts [1] = newGroup.getGroupMembersFull().size();

            // The stored group is loaded with all values before anything is saved, so it still
            // describes the state before the change when passed to postGroupChange.
            oldGroup = getDominoGroup(groupName, true);
            Vector existingMembers = oldGroup.getGroupMembersFull();
            boolean justCreated = !oldGroup.groupExists();

            // Short-circuit final save if requested group == existing group:
            if (!justCreated) {
                // Description and type are compared only when supplied; a null leaves that
                // attribute out of the comparison and unchanged on save.
                boolean attrsSame = true;
                if (description != null) {
                    if (!description.equals(oldGroup.getGroupDescription())) {
                        attrsSame = false;
                    }
                }
                if (attrsSame && (dominoGroupType != null)) {
                    if (!dominoGroupType.equals (oldGroup.getGroupType())) {
                        attrsSame = false;
                    }
                }
                if (attrsSame &&
                    (!(new HashSet(existingMembers).equals(new HashSet(desiredMembers))))) {
                    attrsSame = false;
                }
                // An unchanged group still has its teamroom refreshed, inside the FX color push
                // that ensureTeamRoomExists expects. The roaming handling in postGroupChange is
                // skipped.
                if (attrsSame) {
                    FX.pushColor();
                    ensureTeamRoomExists(newGroup);
                    FX.popColor();
                    return (true); // Group with requested attributes already exists.
                }
            }
            // postGroupChange runs only after a successful save. oldGroup still holds the state
            // from before the save.
            boolean savedOK = newGroup.saveGroupDocument();
            if (savedOK) {
                postGroupChange(justCreated, oldGroup, newGroup);
            } else {
                logger.severe(logPrefix + "createGroup: '" + groupName + "', failed to modify group after creation");
            }
            return(savedOK);
        }
        finally {
            DominoUtils.safeRecycle (oldGroup);
            DominoUtils.safeRecycle (newGroup);
        }
    }

    /** Do post-create or modify work (roaming or teamroom
      * activation).
      * @param justCreated true for group creation
      * @param oldGroup must be previous group state, prior to save of new state
      * @param newGroup containing new group state
      */
    protected void postGroupChange (boolean justCreated, DominoGroup oldGroup,
            DominoGroup newGroup) {
        // Apply roaming state changes for the roaming users group:
        if ((roamingUsersGroup != null) &&
            (newGroup.getGroupName().equals (roamingUsersGroup))) {
            // Example: old members 'a b c' and new 'b c d'. b, c and d are asked to become
            // roaming, and those already roaming are skipped later. a, present only in the old
            // list, is set non-roaming.
            DelimitedList oldRoamingUsers = new DelimitedList (' ', "");
            oldRoamingUsers.addAll (oldGroup.getGroupMembersShort());

            DelimitedList roamingUsers = new DelimitedList (' ', "");
            roamingUsers.addAll (newGroup.getGroupMembersShort());
            DelimitedList nonRoamingUsers = oldRoamingUsers.difference (roamingUsers);

            // Ensure new group members are given roaming state:
            setUsersRoamingState (roamingUsers, true);

            // Members removed from the group become non-roaming:
            setUsersRoamingState (nonRoamingUsers, false);
        }

        // Every saved group, not only the roaming group, gets its teamroom created or synced.
        FX.pushColor();
        ensureTeamRoomExists (newGroup);
        FX.popColor();
    }

    /**
     * Reads each user's current roaming state and skips those already in the requested state; an
     * upgrade in progress counts as roaming. The rest get an adminp request with the roaming path
     * 'roaming/<shortname>', e.g. 'roaming/ann', the same layout deleteRoamingData clears.
     */
    private void setUsersRoamingState (List userShortnames, boolean roaming) {
        logger.info (logPrefix + "Setting " + Convert.numberOf ("user", userShortnames.size())
                    + " -> " + (roaming ? "roaming" : "non-roaming"));
        Iterator it = userShortnames.iterator();
        while (it.hasNext()) {
            String shortname = (String) it.next();
            // Skip users already in the requested state:
            switch (getUserRoamingState (shortname)) {
                // A state value outside these three leaves the switch and the request is
                // submitted.
                case NON_ROAMING_USER:
                    if (!roaming) {
                        continue;
                    }
                    break;
                case ROAMING_USER:
                case ROAMING_UPGRADE_IN_PROGRESS:
                    if (roaming) {
                        continue;
                    }
                    break;
            }
            String what = "adminp request to change roaming state of user '"
                + shortname  + "' to " +
                        (roaming ? "roaming" : "non-roaming");
            if (getDominoAdminProcess().changeUserRoamingState (shortname,
                    "roaming/" + shortname, roaming)) {
                logger.info (logPrefix + "Submitted " + what);
            }
            else {
                logger.warning (logPrefix + "Failed to submit " + what);
            }
        }
    }

    /**
     * Values returned by getUserRoamingState, read from the RoamingUser item of the Person
     * document.
     */
    public static final int NON_ROAMING_USER = 0;
    public static final int ROAMING_USER = 1;
    public static final int ROAMING_UPGRADE_IN_PROGRESS = 2;

    /**
     * '1' gives ROAMING_USER and '2' gives ROAMING_UPGRADE_IN_PROGRESS. Any other value, including
     * an empty item or an unknown user, gives NON_ROAMING_USER, as does a Notes error.
     */
    public int getUserRoamingState (String shortname) {
        Document doc = null;
        try {
            doc = findUserByShortName (shortname);
            String temp = DominoUtils.getItemValueString (doc, "RoamingUser");
            if ("1".equals (temp)) {
                return (ROAMING_USER);
            }
            if (!"2".equals (temp)) {
                return (NON_ROAMING_USER);
            }
            return (ROAMING_UPGRADE_IN_PROGRESS);
        }
        catch (NotesException e) {
            logger.log (Level.SEVERE, logPrefix + "Failed to get user roaming state, assuming non-roaming", e);
        }
        finally {
            DominoUtils.safeRecycle (doc);
        }
        return (NON_ROAMING_USER);
    }

    private void deleteRoamingData (String username) {
        File roamingDir =  new File ("/local/notesdata/roaming", username);
        if (!roamingDir.exists()) {
            return;
        }
        FX.pushColor();
        logger.info (logPrefix + "Deleting roaming data for " + username);
        String [] files = roamingDir.list();
        for (int i = 0; i < files.length; i++) {
            String database = "roaming/" + username + "/" + files [i];
            logger.info (logPrefix + "Deleting database " + database);
            deleteDatabase (database);
        }
        if (roamingDir.delete()) {
            logger.info (logPrefix + "Deleted roaming data dir for " + username);
        }
        else {
            logger.warning (logPrefix + "Failed to delete roaming data dir for " + username);
        }
        FX.popColor();
    }

    /**
     * True excludes the group. Example: a type "0" group 'sales' gets a teamroom as long as it is
     * not the roaming group, not in nonTeamroomGroups and not one of the three team names. A group
     * without a name is excluded.
     */
    private boolean isNonTeamroomGroup (DominoGroup group) {
        String groupName = group.getGroupName();
        if (groupName == null) {
            return (true);
        }
        if (!"0".equals(group.getGroupType())) {
            return (true); // Only groups of type "0" get teamrooms
        }
        // Certain groups are excluded from teamroom functionality:
        if (groupName.equals (roamingUsersGroup)) {
            return (true);
        }
        if (nonTeamroomGroups.contains (groupName)) {
            return (true);
        }
        if (groupName.equals (DominoTeamNames.getCodeTeam())) {
            return (true);
        }
        if (groupName.equals (DominoTeamNames.getDataTeam())) {
            return (true);
        }
        if (groupName.equals (DominoTeamNames.getBackupTeam())) {
            return (true);
        }
        return (false);
    }
    /**
     * *** This must be executed with FX pushed color ***
     */
    private void ensureTeamRoomExists (DominoGroup group) {
        // Creates '<group>_teamroom.nsf' from teamrm7.ntf when it is absent, then reconciles the
        // database with the group: title from the description, ACL entries added for members and
        // removed for non-members, participant profiles synced or deleted, and -Default- access
        // dropped on a fresh database. A database with another design template is left alone.
        if (!autoCreateTeamRooms) {
            return;
        }
        if (isNonTeamroomGroup (group)) {
            return;
        }
        String teamroomDbName = group.getGroupName() + "_teamroom.nsf";
        logger.info (logPrefix + "Refreshing teamroom for " + group.getGroupName());
        // createResult separates failure (DB_NOT_CREATED), a newly made database (DB_CREATED) and
        // any other value, which the code below treats as an already existing database.
        int createResult = createDbFromTemplate ("teamrm7.ntf", teamroomDbName,
                group.getGroupName() + " teamroom", false);
        if (createResult == DB_NOT_CREATED) {
            logger.warning (logPrefix + "Failed to auto-create " + group.getGroupName()
                    + " teamroom database (" + teamroomDbName + ")");
            return;
        }
        //  Refresh group membership:
        Database db = null;
        // LocalDomainAdmins is loaded with all values so that each new member's ACL level can be
        // picked from it: 6 for its members, 3 for everyone else.
        ACL acl = null;
        ACLEntry aclEntry = null;
        DominoGroup admins = getDominoGroup ("LocalDomainAdmins", true);
        try {
            db = getDbDirectory().openDatabase (teamroomDbName);
            if (!"StdR7TeamRoom".equals (db.getDesignTemplateName())) {
                logger.warning (logPrefix + "Database exists for teamroom for " + group.getGroupName()
                    + " (" + teamroomDbName + "), but it is not a StdR7TeamRoom!");
                return;
            }
            // Title the teamroom with the group description:
            String teamroomName = group.getGroupDescription() == null ? "" : group.getGroupDescription();
            db.setTitle (teamroomName);
            DominoName teamFacilitator = getTeamroomFacilitator (db);
            Vector groupMembersFull = group.getGroupMembersFull();
            boolean canSynchParticipantProfiles = canSynchParticipantProfiles (db);
            acl = db.getACL();
            Iterator it = groupMembersFull.iterator();
            while (it.hasNext()) {
                String username = (String) it.next();
                // Only members without an ACL entry get one, plus the welcome e-mail; existing
                // entries keep their level. The full name is turned back into a short name for the
                // e-mail, and a member that does not resolve gets none.
                aclEntry = acl.getEntry (username);
                if (aclEntry == null) {
                    int level = admins.isMember (username) ? 6 : 3;
                    aclEntry = acl.createACLEntry (username, level);
                    aclEntry.setPerson (true);
                    logger.info (logPrefix + "Added " + username + " to ACL of teamroom for " +
                            group.getGroupName() + " as " + DominoUtils.getACLAccessLevelString (level));
                    //  Send notification email to new member:
                    Vector temp = new Vector();
                    temp.add (username);
                    temp = getShortNames (temp);
                    if (temp.size() > 0) {
                        sendNewTeamroomMemberEmail ((String) temp.elementAt (0), teamroomName, teamroomDbName);
                    }
                }
                DominoUtils.safeRecycle (aclEntry);
                // Profiles are synced for every member, new or existing, but only when the
                // database has both the lookup view and the profile form.
                if (canSynchParticipantProfiles) {
                    synchParticipantProfile (db, username, teamFacilitator);
                }
            }
            // Removals are collected first and applied after the walk, so the ACL is not changed
            // while it is being iterated. Only person entries are removed; group and server
            // entries stay.
            Vector namesToRemove = new Vector();
            aclEntry = acl.getFirstEntry();
            while (aclEntry != null) {
                if (aclEntry.isPerson() && !groupMembersFull.contains (aclEntry.getName())) {
                    namesToRemove.add (aclEntry.getName());
                }
                // Revoke -Default- access when createDbFromTemplate returned 1:
                if ((createResult == DB_CREATED) && "-Default-".equals (aclEntry.getName())) {
                    aclEntry.setLevel (0);
                }
                ACLEntry temp = acl.getNextEntry();
                DominoUtils.safeRecycle (aclEntry);
                aclEntry = temp;
            }
            // Each removed member also loses their participant profile, so the teamroom's member
            // list follows the ACL.
            it = namesToRemove.iterator();
            while (it.hasNext()) {
                String username = (String) it.next();
                acl.removeACLEntry (username);
                logger.info (logPrefix + "Removed " + username + " from ACL of teamroom for " + group.getGroupName());
                Document doc = null;
                try {
                    doc = findParticipantProfile (db, username);
                    if (doc != null) {
                        doc.removePermanently (true);
                        logger.info (logPrefix + "Removed " + username + " from members list of teamroom for " + group.getGroupName());
                    }
                }
                catch (Exception e) {
                    logger.log (Level.SEVERE, logPrefix + "Exception while removing " +
                            username + " from members list of teamroom for " + group.getGroupName());
                }
                finally {
                    DominoUtils.safeRecycle (doc);
                }
            }
            // The ACL is saved once at the end. An exception earlier skips this save, so that
            // call's ACL changes are lost, while profiles and e-mails already done remain.
            acl.save();
        }
        catch (Exception e) {
            logger.log (Level.SEVERE, logPrefix + "Exception while "
                    + "setting up teamroom for " + group.getGroupName(), e);
        }
        finally {
            DominoUtils.safeRecycle (admins);
            DominoUtils.safeRecycle (aclEntry);
            DominoUtils.safeRecycle (acl);
            DominoUtils.safeRecycle (db);
        }
    }

    /**
     * Finds or creates the member's ParticipantProfile document. It makes sure the member and the
     * facilitator are among the ';'-separated Authors, fills the name, e-mail and phone items only
     * where they are blank, appends the abbreviated name to Subject if missing, and saves. Errors
     * are logged.
     */
    private void synchParticipantProfile (Database teamroomDB, String username, DominoName teamFacilitator) {
        Document doc = null;
        Document personDoc = null;
        try {
            doc = findParticipantProfile (teamroomDB, username);
            boolean profileExisted = (doc != null);
            if (doc == null) {
                doc = teamroomDB.createDocument();
                doc.replaceItemValue ("Form", "ParticipantProfile");
                // computeWithForm(false, false) applies the form's defaults to the new document
                // without raising validation errors.
                doc.computeWithForm (false, false);
            }
            DominoName dname = new DominoName (username);
            String abbrevUsername = dname.getAbbreviated();
            String canonUsername = dname.getCanonical();
            personDoc = findUserByFullName (username);
            DelimitedList dl = new DelimitedList (';', DominoUtils.getItemValueString (doc, "Authors"));
            String oldAuthors = dl.getList();
            // Ensure the user and the facilitator are authors:
            dl.ensureListContains (canonUsername);
            // A teamroom without a facilitator adds only the member to Authors.
            if (teamFacilitator != null) {
                dl.ensureListContains (teamFacilitator.getCanonical());
            }
            String newAuthors = dl.getList();
            // Authors is rewritten only when the list actually gained a name, so repeated syncs
            // leave it alone.
            if (!newAuthors.equals (oldAuthors)) {
                doc.replaceItemValue ("Authors", dl.getList());
                logger.info (logPrefix + "Set Authors of " + username + " -> " + DominoUtils.getItemValueString (doc, "Authors"));
            }
            //  Only change values that are blank:
            maybePutItemValue (doc, "Email", abbrevUsername);
            // maybePutItemValue writes only blank items, so values already entered in the teamroom
            // are kept.
            maybePutItemValue (doc, "enterWho", abbrevUsername);
            maybePutItemValue (doc, "GetAlternateName", canonUsername);
            maybePutItemValue (doc, "Phone", getUserPhoneNumber (personDoc));
            maybePutItemValue (doc, "Who", canonUsername);
            String subject = doc.getItemValueString ("Subject");
            if (subject == null) {
                subject = "";
            }
            // Append monicker if necessary:
            if (subject.indexOf (abbrevUsername) < 0) {
                // Example: Subject '' becomes 'Ann Lee/Org'. Subject 'Team: Ann Lee/Org' stays as
                // it is because it already contains the name.
                subject += abbrevUsername;
            }
            doc.replaceItemValue ("Subject", subject);
            // save(true, false, true) forces the save, does not turn the document into a response
            // and marks it read.
            doc.save (true, false, true);
            if (!profileExisted) {
                logger.info (logPrefix + "Added " + username + " to members list of teamroom " + teamroomDB);
            }
            else {
                logger.info (logPrefix + "Refreshed " + username + " in members list of teamroom "
                        + teamroomDB);
            }
        }
        catch (Exception e) {
            logger.log (Level.SEVERE, logPrefix + "Exception while synching member profile of " +
                    username + " in teamroom " + teamroomDB, e);
        }
        finally {
            DominoUtils.safeRecycle (personDoc);
            DominoUtils.safeRecycle (doc);
        }
    }

    /**
     * Tests the current text value, so an item that exists but is empty is filled as well.
     */
    private void maybePutItemValue (Document doc, String name, Object value) throws NotesException {
        if (DominoUtils.getItemValueString (doc, name).length() == 0) {
            doc.replaceItemValue (name, value);
        }
    }

    /**
     * Both the (People Lookup) view and the ParticipantProfile form must exist. A missing one is
     * logged and disables profile syncing for that teamroom.
     */
    private boolean canSynchParticipantProfiles (Database teamroomDB) {
        View view = null;
        Form form = null;
        boolean canSynch = true;
        try {
            view = teamroomDB.getView ("(People Lookup)");
            if (view == null) {
                logger.warning (logPrefix + "Teamroom database does not have a '(People Lookup)' view.");
                canSynch = false;
            }
            form = teamroomDB.getForm ("ParticipantProfile");
            if (form == null) {
                logger.warning (logPrefix + "Teamroom database does not have a 'ParticipantProfile' form.");
                canSynch = false;
            }
        }
        catch (Exception e) {
            logger.log (Level.SEVERE, logPrefix + "Exception while testing " + teamroomDB, e);
        }
        finally {
            DominoUtils.safeRecycle (form);
            DominoUtils.safeRecycle (view);
        }
        return (canSynch);
    }

    /**
     * Walks (People Lookup) and compares each document's Who item with the member's name through
     * DominoName.equals rather than as plain strings. The match is returned unrecycled. A missing
     * view, no match or an error gives null.
     */
    private Document findParticipantProfile (Database teamroomDB, String username) {
        DominoName dname = new DominoName (username);
        View view = null;
        Document doc = null;
        try {
            view = teamroomDB.getView ("(People Lookup)");
            if (view == null) {
                logger.warning (logPrefix + "Teamroom database has no (People Lookup) view!");
                return (null);
            }
            doc = view.getFirstDocument();
            while (doc != null) {
                //  Match on the Who item:
                DominoName thisName = new DominoName (doc.getItemValueString ("Who"));
                // The match is moved to temp and doc set to null, so the finally block recycles
                // only the view.
                if (thisName.equals (dname)) {
                    Document temp = doc;
                    doc = null;
                    return (temp);
                }
                Document temp = view.getNextDocument (doc);
                DominoUtils.safeRecycle (doc);
                doc = temp;
            }
            return (null);
        }
        catch (Exception e) {
            logger.log (Level.SEVERE, logPrefix + "Exception while locating member profile of " +
                    username + " in teamroom " + teamroomDB, e);
        }
        finally {
            DominoUtils.safeRecycle (doc);
            DominoUtils.safeRecycle (view);
        }
        return (null);
    }

    /**
     * Returns the first document of (MissionLookup) for the caller to recycle. A missing view, an
     * empty view or an error gives null.
     */
    private Document findMissionDocument (Database teamroomDB) {
        View view = null;
        try {
            view = teamroomDB.getView ("(MissionLookup)");
            if (view == null) {
                logger.warning (logPrefix + "Teamroom database has no (MissionLookup) view!");
                return (null);
            }
            return (view.getFirstDocument());
        }
        catch (Exception e) {
            logger.log (Level.SEVERE, logPrefix + "Exception while locating mission document in teamroom " + teamroomDB, e);
        }
        finally {
            DominoUtils.safeRecycle (view);
        }
        return (null);
    }

    /**
     * Reads dbFacilitator from the mission document. A missing document or an empty value gives
     * null, and synchParticipantProfile then adds no facilitator to Authors.
     */
    private DominoName getTeamroomFacilitator (Database teamroomDB) {
        Document missionDoc = null;
        try {
            missionDoc = findMissionDocument (teamroomDB);
            if (missionDoc != null) {
                String temp = DominoUtils.getItemValueString (missionDoc, "dbFacilitator");
                if (temp.length() > 0) {
                    logger.info (logPrefix + "Team Facilitator of : " + teamroomDB + " is: " + temp);
                    return (new DominoName (temp));
                }
                else {
                    logger.info (logPrefix + "No Team Facilitator in: " + teamroomDB);
                }
            }
            else {
                logger.info (logPrefix + "No mission document in: " + teamroomDB + " (Team Facilitator unknown)");
            }
        }
        finally {
            DominoUtils.safeRecycle (missionDoc);
        }
        return (null);
    }


    /**
     * Delete the Domino group specified.
     *@param groupName the name of the group to delete
     *@return true if the group was deleted OR if the group doesn't exist, false otherwise.
     */
    public boolean deleteGroup(String groupName)
    {
        // A group that does not exist counts as deleted. Otherwise an adminp deletion is queued
        // and nudged, so true means the request went in, not that the group is already gone.
        if (dominoReadOnly) {
            logger.warning (logPrefix + "deleteGroup(" + groupName + "): Read-only: Can't delete group.");
            return (false);
        }

        if (!groupExists(groupName)) return (true);

        AdministrationProcess adminp = getDominoAdminProcess().getAdminProc();
        if (adminp == null)
        {
            logger.warning(logPrefix + "Cannot delete group (" + groupName + "): no AdministrationProcess");
            return(false);
        }
        try
        {
            logger.info(logPrefix + "deleteGroup: '" + groupName + "'");
            adminp.deleteGroup(groupName, true);
            getDominoAdminProcess().nudgeAdminP();
            getDominoAdminProcess().processAllPendingApprovals(false);
            return(true);
        }
        catch (NotesException e)
        {
            logger.log(Level.SEVERE, logPrefix + "deleteGroup: '" + groupName + "'", e);
            return(false);
        }
    }

    private boolean namesMatch(UserChangeInfo uci, Document personDoc)
    {
        // Compares first name, middle initial and last name with the UserChangeInfo values. A
        // Notes error leaves the Domino values null. A false result leads synchUsersByCreation to
        // rename the user.
        String dominoFirstName = null;
        String dominoMiddleInitial = null;
        String dominoLastName = null;

        try
        {
            dominoFirstName = personDoc.getItemValueString("FirstName");
            dominoMiddleInitial = personDoc.getItemValueString("MiddleInitial");
            dominoLastName = personDoc.getItemValueString("LastName");
        }
        catch (NotesException e) { }

        String zentatecFirstName = uci.getFirstName();
        String zentatecMiddleInitial = uci.getMiddleInitial();
        String zentatecLastName = uci.getLastName();

        return(stringsMatch(dominoFirstName, zentatecFirstName) &&
               stringsMatch(dominoMiddleInitial, zentatecMiddleInitial) &&
               stringsMatch(dominoLastName, zentatecLastName));
    }

    /**
     * A false result makes synchUsersByCreation call changeUserPassword. A Notes error while
     * reading the Person document leaves the Domino value null.
     */
    private boolean passwordsMatch(UserChangeInfo uci, Document personDoc)
    {
        String dominoPassword = null;
        try
        {
            dominoPassword = personDoc.getItemValueString("HTTPPassword");
        }
        catch (NotesException e) { }

        String zentatecPassword = uci.getPassword();

        // Both passwords absent counts as a match and only one absent as a mismatch. Otherwise
        // verifyPassword checks the plain Zentatec password against the stored HTTP hash.
        if (dominoPassword == null && zentatecPassword == null) return (true);
        if (dominoPassword == null || zentatecPassword == null) return (false);
        try
        {
            return(getSession().verifyPassword(zentatecPassword, dominoPassword));
        }
        catch (NotesException e)
        {
            // A verification error counts as a mismatch, which triggers a password change.
            return(false);
        }
    }

    private boolean stringsMatch(String s1, String s2)
    {
        // Two nulls match; otherwise String.equals decides, so case and spacing must agree
        // exactly.
        if (s1 == null && s2 == null) return(true);
        return(s1.equals(s2));
    }

    /**
     * getGroupNames(false) leaves these out. synchGroupsByDeletion therefore does not delete them,
     * even when they are absent from the Zentatec group list.
     */
    private static final String [] nonDeletableGroups = {
        "LocalDomainAdmins",
        "LocalDomainServers",
        "OtherDomainServers",
        ZentatecDisabledGroup
    };

    private boolean isNonDeletable(String groupName)
    {
        for (int i = 0; i < nonDeletableGroups.length; i++) {
            if (nonDeletableGroups[i].equals(groupName)) return (true);
        }
        return (false);
    }

    /**
     * Checks the name against the Disabled group with DominoGroup.isMember. Any exception is
     * reported as 'not disabled'.
     */
    public boolean isUserDisabled(String username)
    {
        DominoGroup disabledGroup = null;
        try {
            disabledGroup = getDominoGroup (ZentatecDisabledGroup, true);
            return (disabledGroup.isMember (username));
        }
        catch (Exception e) {
            return (false);
        }
        finally {
            DominoUtils.safeRecycle (disabledGroup);
        }
    }

    /**
     * Synch this Domino environment with the user/group info passed in.
     * Specifically, users not in one of these arrays, that exist in Domino,
     * will be deleted, while users that exist in array but not in Domino
     * will be created. Also, given a user from both, if any of their attributes
     * don't match, they will be modified (brought in line with the Zentatec
     * version.)
     *
     * @param existingZentatecUsers The list of users that should exist in Domino (user
     *      information and password must also match this list)
     * @param existingZentatecGroups The list of groups that should exist in Domino
     *      along with their members
     * @param noDelUsers if true, don't delete Domino users that do not exist in
     *     Zentatec.
     * */
    public void synchUsersAndGroups(
                    UserChangeInfo[] existingZentatecUsers,
                    GroupChangeInfo[] existingZentatecGroups,
                    boolean noDelUsers,
                    Vector userCreationsThatSucceeded,
                    Vector usersThatAlreadyExisted,
                    Vector userCreationsThatFailed,
                    Vector userCreationFailuresThatCanBeRetried)
    {
        // Steps run in this order: create or update users, delete extra users, create or update
        // groups, delete extra groups. An empty user or group list is logged as suspicious and
        // skips only the matching deletion step, so an empty source never deletes everything. The
        // four result vectors must be non-null; synchUsersByCreation fills them.
        if (dominoReadOnly) {
            logger.warning (logPrefix + "synchUsersAndGroups: Read-only: Can't synch.");
            return;
        }

        logger.info(logPrefix + "synchUsersAndGroups: Existing users: " + existingZentatecUsers.length
                    + ", Existing groups: " + existingZentatecGroups.length);

        // Suppress adminp nudges during the synch:
        getDominoAdminProcess().setSuppressNudges(true);

        // Get new users in this environment...
        synchUsersByCreation(existingZentatecUsers,
                             userCreationsThatSucceeded, usersThatAlreadyExisted, userCreationsThatFailed, userCreationFailuresThatCanBeRetried);

        // Clear out users who don't exist in Zentatec...
        if (!noDelUsers) {
            // Also skipped when noDelUsers is set; the creation pass has run either way.
            if (existingZentatecUsers.length == 0)
                logger.severe(logPrefix + "synchUsersAndGroups: No existing Zentatec users! (This is suspicious, so NO users will be deleted.)");
            else
                synchUsersByDeletion(existingZentatecUsers);
        }

        // Get new groups in this environment...
        synchGroupsByCreation(existingZentatecGroups);

        // Clear out groups who don't exist in Zentatec...
        if (existingZentatecGroups.length == 0)
            logger.severe(logPrefix + "synchUsersAndGroups: No existing Zentatec groups! (This is suspicious, so NO groups will be deleted.)");
        else
            synchGroupsByDeletion(existingZentatecGroups);

        // adminp nudges were switched off at the start, covering the nudges inside deleteUser,
        // renameUser and deleteGroup during the synch; they are switched back on only here.
        getDominoAdminProcess().setSuppressNudges(false);
    }

    protected void synchUsersByCreation(
                    UserChangeInfo [] existingZentatecUsers,
                    Vector userCreationsThatSucceeded,
                    Vector usersThatAlreadyExisted,
                    Vector userCreationsThatFailed,
                    Vector userCreationFailuresThatCanBeRetried) {
        // Missing users are created and filed as succeeded, retryable or failed; a new admin is
        // also added to LocalDomainAdmins. Existing users are filed as already existing and
        // brought in line. Extended attributes are synced for every user after either path, even
        // when creation failed.
        for (int i = 0; i < existingZentatecUsers.length; i++)
        {
            UserChangeInfo uci = existingZentatecUsers[i];
            Document personDoc = null;
            try
            {
                personDoc = findUserByShortName (uci.getUsername());
                if (personDoc == null)
                {
                    logger.info(logPrefix + "Creating Domino user '" + uci.getUsername() + "'...");
                    int result =
                        createUser(uci.getUsername(),
                                   uci.getPassword(),
                                   uci.getFirstName(),
                                   uci.getMiddleInitial(),
                                   uci.getLastName(),
                                   uci.getMailQuotaSizeLimitMegabytes(),
                                   uci.getLanguage());
                    if (result == DominoUserManager.CreateUserSucceeded) {
                        logger.info(logPrefix + "Successfully created Domino user '" + uci.getUsername() + "'");
                        // Set administration status if requested:
                        if (uci.isAdmin()) {
                            setUserAdminStatus(uci.getUsername(), true);
                        }
                        userCreationsThatSucceeded.add (uci);
                    }
                    else {
                        logger.severe(logPrefix + "Failed to create Domino user '" + uci.getUsername() + "'" +
                                     ((result == DominoUserManager.CreateUserFailedButRetryPossible) ? " (retry may succeed)" : ""));
                        if (result == DominoUserManager.CreateUserFailedButRetryPossible) {
                            userCreationFailuresThatCanBeRetried.add (uci);
                        }
                        else {
                            userCreationsThatFailed.add (uci);
                        }
                    }
                }
                else {
                    // User already exists...synch details as necessary
                    usersThatAlreadyExisted.add (uci);

                    // Both comparisons are made before the Person document is recycled, because
                    // the calls below each fetch their own copy.
                    boolean namesMatched = namesMatch(uci, personDoc);
                    boolean passwordsMatched = passwordsMatch(uci, personDoc);

                    DominoUtils.safeRecycle(personDoc);
                    personDoc = null;

                    // Rename if the names differ:
                    if (!namesMatched && !uci.getUsername().equals ("root")) {
                        // Root is never renamed, whatever its stored names.
                        logger.info(logPrefix + "Renaming Domino user '" + uci.getUsername() + "'...");
                        if (renameUser(uci.getUsername(), uci.getFirstName(), uci.getMiddleInitial(), uci.getLastName())) {
                            logger.info(logPrefix + "Successfully renamed Domino user '" + uci.getUsername() + "'");
                        }
                        else {
                            logger.severe(logPrefix + "Failed to rename Domino user '" + uci.getUsername() + "'");
                        }
                    }
                    // Ensure user's language is correct:
                    setUserLanguage (uci.getUsername(), uci.getLanguage());
                    // Switch the password:
                    if (!passwordsMatched) {
                        // changeUserPassword also sends the password-change e-mail, so a user
                        // whose stored hash does not verify is e-mailed on each synch.
                        logger.info(logPrefix + "Changing Domino user password '" + uci.getUsername() + "'...");
                        if (changeUserPassword(uci.getUsername(), uci.getPassword())) {
                            logger.info(logPrefix + "Successfully changed Domino user password '" + uci.getUsername() + "'");
                        }
                        else {
                            logger.severe(logPrefix + "Failed to change Domino user password '" + uci.getUsername() + "'");
                        }
                    }
                    // Quota, admin status and view-update setting are reapplied on every synch
                    // whether or not anything changed.
                    adjustEmailQuota(uci.getUsername(), uci.getMailQuotaSizeLimitMegabytes());
                    setUserAdminStatus(uci.getUsername(), uci.isAdmin());
                    // The next call reapplies the disabled state even when the password matched.
                    // changeUserPassword, which also applies it, runs only on a mismatch.
                    disableAutoViewUpdatesOnMailFile(uci.getUsername());
                    //  Re-apply the disabled state:
                    checkUserDisabledState(uci.getUsername(), uci.getPassword());
                }
            }
            catch (NotesException e)
            {
                logger.log (Level.SEVERE, logPrefix + "synchUsersByCreation: " + uci.getUsername(), e);
            } finally {
                DominoUtils.safeRecycle(personDoc);
            }

            // Ensure the Domino user has all of the required attributes:
            synchExtendedAttributes(uci.getUsername(), uci.getExtendedUserAttributes());
        }
    }

    /**
     * Every short name in the People view that is missing from the list first loses admin status
     * and is then deleted through adminp. Membership is decided by UserChangeInfo.isUserInList.
     */
    protected void synchUsersByDeletion(UserChangeInfo [] existingZentatecUsers) {
        HashSet existingDominoUsers = getUsers();
        Iterator it = existingDominoUsers.iterator();
        while (it.hasNext())
        {
            String dominoShortName = (String) it.next();
            if (!UserChangeInfo.isUserInList(dominoShortName, existingZentatecUsers))
            {
                logger.info(logPrefix + "Deleting Domino user '" + dominoShortName + "'...");
                // Remove admin status first:
                setUserAdminStatus(dominoShortName, false);
                if (deleteUser(dominoShortName))
                {
                    logger.info(logPrefix + "Successfully deleted Domino user '" + dominoShortName + "'");
                }
                else
                {
                    logger.severe(logPrefix + "Failed to delete Domino user '" + dominoShortName + "'");
                }
            }
        }
    }

    protected void synchGroupsByCreation(GroupChangeInfo [] existingZentatecGroups) {
        // *** The creation phase is done in two stages to catch nested groups ***
        boolean [] needSecondPass = new boolean [existingZentatecGroups.length];
        // First pass over all groups. When the short and full member counts differ, the group is
        // marked for a second save, made after every group in the list has been saved once.
        for (int i = 0; i < existingZentatecGroups.length; i++)
        {
            GroupChangeInfo gci = existingZentatecGroups[i];
            int [] memberCounts = new int [2];
            createGroup(gci.getGroupname(), gci.getMembers(), gci.getDescription(), "0", memberCounts);
            needSecondPass [i] = (memberCounts [0] != memberCounts[1]);
        }
        // Only marked groups are saved again; their counts are not checked a second time.
        for (int i = 0; i < existingZentatecGroups.length; i++) {
            if (needSecondPass [i]) {
                GroupChangeInfo gci = existingZentatecGroups[i];
                createGroup(gci.getGroupname(), gci.getMembers(), gci.getDescription(), "0", new int [2]);
            }
        }
    }

    protected void synchGroupsByDeletion(GroupChangeInfo [] existingZentatecGroups) {
        // Built-in groups are excluded by getGroupNames(false). Every other Domino group not in
        // the list is deleted through adminp.
        HashSet existingDominoGroups = getGroupNames(false);
        Iterator it = existingDominoGroups.iterator();
        while (it.hasNext())
        {
            String dominoGroupName = (String) it.next();
            if (!GroupChangeInfo.isGroupInList(dominoGroupName, existingZentatecGroups))
            {
                logger.info(logPrefix + "Deleting Domino group '" + dominoGroupName + "'...");

                if (deleteGroup(dominoGroupName))
                {
                    logger.info(logPrefix + "Successfully deleted Domino group '" + dominoGroupName + "'");
                }
                else
                {
                    logger.severe(logPrefix + "Failed to delete Domino group '" + dominoGroupName + "'");
                }

            }
        }
    }

    /**
     * This method makes the user given an admin or not. Enabling admin means making
     * the user a member of LocalDomainAdmins group. Disabling admin means removing
     * them from this group.
     */
    public boolean setUserAdminStatus(String username, boolean userIsAnAdmin)
    {
        // The canonical name may resolve to a user or a group. Read-only mode or an unresolved
        // name gives false.
        String label = logPrefix + "setUserAdminStatus: user '" + username + "' ("
                        + (userIsAnAdmin ? "admin" : "non-admin") + "): ";
        if (dominoReadOnly) {
            logger.warning (label + "Read-only: Can't set user admin status.");
            return (false);
        }

        String canonicalName = getCanonicalName(username);
        if (canonicalName == null) {
            logger.severe(label + "User not found! (admin status unchanged)");
            return(false);
        }

        DominoGroup dg = null;
        try {
            dg = getDominoGroup("LocalDomainAdmins", true);
            // Returns true without writing when membership already matches the request. Otherwise
            // ensureGroupMembership adds or removes the name.
            if (dg.getGroupMembersFull().contains(canonicalName) == userIsAnAdmin) {
                return(true);
            }
            if (!dg.ensureGroupMembership(canonicalName,
                            userIsAnAdmin)) {
                logger.severe(label + "Error! (admin status unchanged)");
                return(false);
            }
            logger.info(label + "Admin status changed OK");
            return(true);
        } finally {
            DominoUtils.safeRecycle(dg);
        }
    }

    /**
     * Give LocalDomainAdmins the roles that root has in the names database,
     * unless LocalDomainAdmins already has roles.
     */
    private void enableLocalDomainAdminRoles()
    {
        // Copies root's roles in the names database ACL to LocalDomainAdmins only when
        // LocalDomainAdmins has no roles yet, so roles set by hand later are not overwritten.
        // Example: root with roles [A] and [B], admins with none, and admins gain [A] and [B]. A
        // missing ACL entry for either is logged and nothing changes.
        if (dominoReadOnly || getNamesDatabase() == null) {
            return;
        }
        ACL acl = null;
        ACLEntry acleRoot = null;
        ACLEntry acleAdmins = null;
        try {
            acl = getNamesDatabase().getACL();
            acleRoot = acl.getEntry(getCanonicalName("root"));
            if (acleRoot == null) {
                logger.severe(logPrefix + "enableLocalDomainAdminRoles: can't find root's ACLEntry!");
                return;
            }
            acleAdmins = acl.getEntry("LocalDomainAdmins");
            if (acleAdmins == null) {
                logger.severe(logPrefix + "enableLocalDomainAdminRoles: can't find LocalDomainAdmins's ACLEntry!");
                return;
            }
            if (acleAdmins.getRoles().size() > 0) {
                return;
            }
            Vector rootRoles = acleRoot.getRoles();
            for (int i = 0; i < rootRoles.size(); i++) {
                // Each role is converted to a String before being enabled, and the ACL is saved
                // once after all of them.
                acleAdmins.enableRole("" + rootRoles.elementAt(i));
            }
            acl.save();
        }
        catch (NotesException e) {
            logger.log(Level.SEVERE, logPrefix + "enableLocalDomainAdminRoles", e);
        }
        finally {
            DominoUtils.safeRecycle(acleAdmins);
            DominoUtils.safeRecycle(acleRoot);
            DominoUtils.safeRecycle(acl);
        }
    }

    /**
     * ZentatecNicknames records which entries of FullName or ListName were added as nicknames, so
     * only those are replaced on update.
     */
    private static String ZentatecNicknamesItemName = "ZentatecNicknames";
    /**
     * A person's names live in FullName and a group's in ListName. updateZentatecNicknames chooses
     * between them by whether the name was found as a user or as a group.
     */
    private static String UserAllNamesItemName = "FullName";
    private static String GroupAllNamesItemName = "ListName";

    /**
     * Use this method to update an user's or a group's nicknames. These nicknames,
     * when passed to this method, replace the current nicknames of the user or group.
     * If one of the passed nicknames already exists, it will not be added as a
     * duplicate.
     *
     * @param userOrGroupName
     * @param newNicknames
     * @return True if the update is successful, false otherwise.
     */
    public boolean updateZentatecNicknames(String userOrGroupName,
                                        Vector newNicknames)
    {
        // Looks the name up as a user short name first, then as a group; that choice fixes which
        // names item is edited. Old recorded nicknames absent from the new list are removed, new
        // ones are appended if not present, the new list is recorded, and the document is saved.
        if (dominoReadOnly) {
            logger.warning (logPrefix + "updateZentatecNicknames: Read-only: "
                    + "Can't update nicknames.");
            return (false);
        }

        Document doc = null;
        try
        {
            String allNamesItemName = null;
            try
            {
                doc = findUserByShortName (userOrGroupName);
                if (doc != null)
                {
                    allNamesItemName = UserAllNamesItemName;
                }
            }
            catch (NotesException e)
            {
                logger.log(Level.SEVERE, logPrefix + "updateZentatecNicknames: findUserByShortName("
                           + userOrGroupName + ")", e);
                return(false);
            }
            // Only reached when no Person document has this short name, so a user wins over a
            // group of the same name.
            if (doc == null)
            {
                // Ok, must be a group...
                doc = getGroupDocument(userOrGroupName);
                if (doc != null)
                {
                    allNamesItemName = GroupAllNamesItemName;
                }
            }
            // Can't find 'em?
            if (doc == null)
            {
                logger.severe(logPrefix + "updateZentatecNicknames: No such user or group: '" + userOrGroupName + "'");
                return (false);
            }

            // Get Zentatec nicknames:
            Vector zentatecNicknames = new Vector();
            try
            {
                zentatecNicknames = doc.getItemValue(ZentatecNicknamesItemName);
            }
            catch (NotesException e)
            {
                logger.log(Level.SEVERE, logPrefix + "updateZentatecNicknames: getItemValue("
                           + ZentatecNicknamesItemName + ")", e);
                return(false);
            }

            // Get all names (includes nicknames):
            Vector allNames = new Vector();
            try
            {
                allNames = doc.getItemValue(allNamesItemName);
            }
            catch (NotesException e)
            {
                logger.log(Level.SEVERE, logPrefix + "updateZentatecNicknames: getItemValue("
                           + allNamesItemName + ")", e);
                return(false);
            }

            // Remove current Zentatec nicknames from allNames:
            for (int i = 0; i < zentatecNicknames.size(); i++)
            {
                // Only names recorded in ZentatecNicknames can be removed from the all-names item.
                // The canonical and short names added by postCreateUserSetup are left alone.
                // Example: FullName [canonical, "jdoe", "jd"] with ZentatecNicknames ["jd"] and new
                // nicknames ["jay"] becomes [canonical, "jdoe", "jay"].
                String oldNickname = (String) zentatecNicknames.elementAt(i);
                if (!newNicknames.contains(oldNickname))
                {
                    allNames.removeElement(oldNickname);
                }
            }

            // Add new nicknames to allNames:
            for (int j = 0; j < newNicknames.size(); j++)
            {
                // A nickname already present among the names is not added again, so duplicates
                // never arise from this step.
                String newNickname = (String) newNicknames.elementAt(j);
                if (!allNames.contains(newNickname))
                {
                    allNames.add(newNickname);
                }
            }

            // And lastly, save the user or group: first the Zentatec nicknames:
            try
            {
                // A failure writing either item is logged, and the save below is still attempted.
                doc.replaceItemValue(ZentatecNicknamesItemName, newNicknames);
            }
            catch (NotesException e)
            {
                logger.log(Level.SEVERE, logPrefix + "updateZentatecNicknames: Could not save "
                           + ZentatecNicknamesItemName + " for '" + userOrGroupName + "'", e);
            }
            // And save all the names (including the nicknames):
            try
            {
                doc.replaceItemValue(allNamesItemName, allNames);
            }
            catch (NotesException e)
            {
                logger.log(Level.SEVERE, logPrefix + "updateZentatecNicknames: Could not save "
                           + allNamesItemName + " for '" + userOrGroupName + "'", e);
            }
            try
            {
                // Saves and then nudges adminp. True is returned once save returns without an
                // exception.
                doc.save();
                getDominoAdminProcess().nudgeAdminP();
                return (true);
            }
            catch (NotesException e)
            {
                logger.log(Level.SEVERE, logPrefix + "updateZentatecNicknames: Could not save document for '"
                           + userOrGroupName + "'", e);
                return(false);
            }
        } finally {
            DominoUtils.safeRecycle(doc);
        }
    }

    /**
     * Ensure the user's ID file exists in the backup directory, copying it
     * from the UserID attachment of the user's Person document if necessary.
     */
    public boolean ensureUsersIDFileIsInBackupDir(String foundationsUsername,
                                                  String dominoUsername)
    {
        // Nothing is copied when the ID file already sits where PasswordAndIDManager expects it.
        // Otherwise the UserID attachment of the Person document found by dominoUsername is
        // streamed into that file; foundationsUsername picks the file name. True only if both
        // streams opened and the copy finished.
        String label = logPrefix + "ensureUsersIDFileIsInBackupDir("
                       + foundationsUsername + ", " + dominoUsername +")";
        File userIDFile = PasswordAndIDManager.getUserIDFile(foundationsUsername);
        if (userIDFile.exists())
        {
            logger.info(label + ": File exists, no need to copy");
            return(true);
        }
        if (getNamesDatabase() == null)
        {
            logger.warning(label + ": Cannot get UserID, namesDatabase == null");
            return(false);
        }
        boolean success = false;
        Document personDoc = null;
        EmbeddedObject userID = null;
        try {
            try {
                // Lookup errors are logged and leave personDoc null, which leads to the 'No
                // UserID' branch rather than an exception.
                personDoc = findUserByShortName (dominoUsername);
            } catch (NotesException e) {
                logger.log (Level.SEVERE, label + ": Could not locate person document", e);
            }
            try {
                if (personDoc != null) {
                    userID = personDoc.getAttachment("UserID");
                }
            } catch (NotesException e) {
                logger.log (Level.SEVERE, label + ": Could not locate UserID attachment", e);
            }
            if (userID == null) {
                logger.info (label + ": No UserID in person doc");
            }
            else {
                // Attempt to copy file:
                OutputStream out = null;
                try {
                    out = new FileOutputStream(userIDFile);
                }
                catch (FileNotFoundException e) {
                    logger.log (Level.SEVERE, label + ": Cannot create file (" + userIDFile + ")", e);
                }
                InputStream in = null;
                try {
                    in = userID.getInputStream();
                }
                catch (NotesException e) {
                    logger.log (Level.SEVERE, label + ": Cannot get input stream", e);
                }
                // Copies in 8192-byte chunks until read returns -1. If either stream could not be
                // opened, success stays false and nothing is written.
                if ((in != null) && (out != null)) {
                    success = true;
                    try {
                        byte [] buffer = new byte [8192];
                        int bytesRead;
                        while ((bytesRead = in.read (buffer)) != -1) {
                            out.write (buffer, 0, bytesRead);
                        }
                    }
                    catch (IOException e) {
                        logger.log (Level.SEVERE, label + ": Error while copying", e);
                        success = false;
                    }
                }
                // Close input stream and output stream.
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {}
                }
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (IOException e) {}
                }
                if (success) {
                    logger.info (label + ": User ID file copied OK");
                }
            }
        }
        catch (Exception e) {
            logger.log (Level.SEVERE, label, e);
        } finally {
            DominoUtils.safeRecycle(personDoc);
            DominoUtils.safeRecycle(userID);
        }
        return(success);
    }

    /**
     * Set prefSite to "Office" in the calendar profiles of the user's mail file.
     */
    private boolean modifyUserCalendarProfile (String username)
    {
        // Walks the calendarprofile profile documents of the mail file and sets prefSite to
        // 'Office' where the item reads non-null. True when at least one document was saved. No
        // mail file name gives true; an unopenable file gives false.
        String label = logPrefix + "modifyUserCalendarProfile (" + username + ")";
        String mailDBName = getUserMailDatabaseFilename (username);
        if (mailDBName == null) return(true);
        boolean success = false;
        Database mailDB = null;
        DocumentCollection profileDocs = null;
        Document profile = null;
        try
        {
            mailDB = getDbDirectory().openDatabase(mailDBName);
            if (mailDB == null) {
                logger.severe(label + ": Cannot open " + mailDBName);
            }
            else {
                profileDocs = mailDB.getProfileDocCollection("calendarprofile");
                profile = profileDocs.getFirstDocument();
                while (profile != null) {
                    if (profile.getItemValueString("prefSite") != null) {
                        profile.replaceItemValue("prefSite", "Office");
                        profile.save();
                        success = true;
                    }
                    // The current profile is recycled before the next is fetched; the collection
                    // keeps its own position.
                    DominoUtils.safeRecycle(profile);
                    profile = null;
                    profile = profileDocs.getNextDocument();
                }
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, label, e);
        }
        finally
        {
            DominoUtils.safeRecycle(profile);
            DominoUtils.safeRecycle(profileDocs);
            DominoUtils.safeRecycle(mailDB);
        }
        return(success);
    }

    /**
     * Same construction as userEmailAddress. It is handed to the registrar and used as the default
     * in setInternetEmailAddress.
     */
    private String constructUsersFullEmail (String username) {
        return (username + "@" + dsi.getDominoMailDomainName());
    }

    /**
     * Set this user's Internet email address. If you pass {@code null} for
     * the address, it will be set automatically.
     */
    public boolean setInternetEmailAddress(String username, String emailAddress) {
        // The default address is filled in before the read-only check, so the log label shows the
        // address that would have been set.
        if (emailAddress == null) {
            emailAddress = constructUsersFullEmail(username);
        }
        String label = logPrefix + "setInternetEmailAddress(" + username + "," 
                + emailAddress +"): ";

        if (dominoReadOnly) {
            logger.warning (label + "Read-only: Can't set user's Internet email address.");
            return (false);
        }
        Document doc =  null;
        try {
            doc = findUserByShortName(username);
            if (doc == null) {
                // Can't find user
                logger.warning(label + "Person doc not found for '" + username +
                    "', cannot change Internet email address.");
                return(false);
            } else {
                // Set new email address:
                doc.replaceItemValue("InternetAddress", emailAddress);
                // Force-saved; a refused save returns false with the item changed only in memory.
                if (!doc.save(true)) {
                    logger.warning(label + "Person doc not saved with new " +
                                   "Internet email address.");
                    return(false);
                }
                logger.info(label + "Internet email address changed OK.");
                return(true);
            }
        } catch (NotesException e)
        {
            logger.log(Level.SEVERE, label + "failed", e);
            return(false);
        } finally
        {
            DominoUtils.safeRecycle(doc);
        }
    }

    /**
     * Method for setting all existing users' Internet email addresses to
     * the default address in the Domino mail domain.
     */
    public void setAllUsersInternetEmailAddresses () {
        // Resets every user in the People view to short name plus '@' plus the mail domain.
        // Individual failures are logged inside setInternetEmailAddress and do not stop the loop.
        if (dominoReadOnly) {
            logger.warning (logPrefix + "setAllUsersInternetEmailAddresses: "
                    + "Read-only: Can't set users' Internet email addresses.");
            return;
        }
        HashSet users = getUsers();
        Iterator it = users.iterator();
        while (it.hasNext()) {
            String username = (String) it.next();
            setInternetEmailAddress (username, null);
        }
    }

    /**
     * Join the non-empty name parts with spaces.
     */
    public static String constructUsersFullName
        (String firstName, String middleInitial, String lastName) {
        // Joins the non-empty parts with spaces. Example: ('Ann', '', 'Lee') gives 'Ann Lee';
        // ('Ann', 'B', '') gives 'Ann B' after the final trim removes the trailing space.
        StringBuilder sb  = new StringBuilder();
        if (firstName.length() > 0) {
            sb.append (firstName);
            sb.append (' ');
        }
        if (middleInitial.length() > 0) {
            sb.append (middleInitial);
            sb.append (' ');
        }
        if (lastName.length() > 0) {
            sb.append (lastName);
        }
        return (sb.toString().trim());
    }

    /** Creates a lookup filter (short name -> Domino username). */
    public ObjectFilter getUsernameLookupFilter () {
        // Maps an object's toString(), taken as a short name, to the first FullName of its Person
        // document, or to null when no user is found.
        ObjectFilter o = new ObjectFilter () {
            public Object filter (Object obj) {
                return (getDominoUsername (obj.toString()));
            }
        };
        return (o);
    }

    /**
     * Fixed at true, so getLFUserInfo(String[], ObjectFilter) takes the directory-based path and
     * getLFUserInfo_OLD is not reached.
     */
    private static final boolean Use_getLFUserInfo_NEW = true;

    /** Get the mapping from UNID -> LFUserInfo used in Foundations.<p>
      * Queries "People" view directly, *** use getLFUserInfo instead (direct lookup). ***
     * @param itemNames list of item names to provide to selectionFilter collation
     * @param selectionFilter filter to include/exclude (null for all)
     */
    private HashMap getLFUserInfo_OLD (String [] itemNames, ObjectFilter selectionFilter) {
        // Walks the People view. The filter receives the string values of itemNames in order, and
        // a non-null answer selects the document. Selected users get short name, joined full name,
        // admin flag (checked by short name here), language and HTTP password when non-empty,
        // keyed by UNID. A Notes error returns null rather than a partial map.
        HashMap resultMap = new HashMap();
        refresh (peopleView);
        DominoGroup localDomainAdmins = null;
        Document personDoc = null;
        try {
            localDomainAdmins = new DominoGroup ("LocalDomainAdmins", getSession());
            // One array is reused for every document, so a filter that keeps the array sees it
            // overwritten by the next document.
            String [] itemValues = new String [itemNames != null ? itemNames.length : 0];
            personDoc = peopleView.getFirstDocument();
            while (personDoc != null) {
                if (selectionFilter != null) {
                    for (int i = 0; i < itemValues.length; i++) {
                        itemValues [i] = personDoc.getItemValueString (itemNames [i]);
                    }
                }
                if ((selectionFilter == null) || (selectionFilter.filter (itemValues) != null)) {
                    LFUserInfo ui = new LFUserInfo();
                    String username = personDoc.getItemValueString ("ShortName");
                    ui.setUsername (username);

                    ui.setFullName (constructUsersFullName
                        (personDoc.getItemValueString ("FirstName"),
                        personDoc.getItemValueString ("MiddleInitial"),
                        personDoc.getItemValueString ("LastName")));
                    ui.setAdmin (localDomainAdmins.isMember
                        (username));

                    String value = personDoc.getItemValueString ("preferredLanguage");
                    if (value != null && value.length() > 0) {
                        ui.setLanguage (value);
                    }
                    value = personDoc.getItemValueString ("HTTPPassword");
                    if (value != null && value.length() > 0) {
                        ui.setPassword (value);
                    }
                    resultMap.put (personDoc.getUniversalID(), ui);
                }
                Document temp = peopleView.getNextDocument(personDoc);
                DominoUtils.safeRecycle (personDoc);
                personDoc = temp;
            }
            return (resultMap);
        }
        catch (NotesException e) {
            logger.log (Level.SEVERE, "Error getting user info", e);
            return (null);
        }
        finally {
            DominoUtils.safeRecycle (personDoc);
            DominoUtils.safeRecycle (localDomainAdmins);
        }
    }

    /** Get the mapping from UNID -> LFUserInfo used in Foundations
      * (directory lookup, not "People" view).
     * @param itemNames list of item names to provide to selectionFilter collation
     * @param selectionFilter filter to include/exclude (null for all).
     */
    public HashMap getLFUserInfo (String [] itemNames, ObjectFilter selectionFilter) throws NotesException {
        // A single lookupAllNames over the People view requests the caller's items followed by
        // fixed extras, and getNthItemValue positions count from 1 in request order. Example:
        // itemNames {'MailServer', 'FullName'} gives MailServer 1, FullName 2 (so none is added),
        // then ShortName 3 through $$UNID 9. Notes errors propagate to the caller.
        if (!Use_getLFUserInfo_NEW) {
            return (getLFUserInfo_OLD (itemNames, selectionFilter));
        }
        HashMap resultMap = new HashMap();
        DominoGroup localDomainAdmins = null;
        Directory directory = null;
        DirectoryNavigator dirNav = null;
        try {
            localDomainAdmins = new DominoGroup ("LocalDomainAdmins", getSession());
            String [] itemValues = new String [itemNames != null ? itemNames.length : 0];

            int fullNameIndex = -1;         // default, may be populated by itemNames[]

            Vector items = new Vector();
            int index = 1;
            for (int i = 0; i < itemValues.length; i++) {
                if (itemNames [i].equals ("FullName")) {
                    fullNameIndex = index;
                }
                items.add (itemNames [i]);
                index++;
            }
            // FullName is appended only if the caller did not ask for it, because the admin check
            // below needs it.
            if (fullNameIndex == -1) {
                fullNameIndex = index++;
                items.add ("FullName");
            }

            // "Extra" parameters

            int shortNameIndex = index++;
            // The extras follow the caller's items in a fixed order, and each index is taken just
            // before its item is added, so the two stay aligned.
            items.add ("ShortName");
            int firstNameIndex = index++;
            items.add ("FirstName");
            int middleInitialIndex = index++;
            items.add ("MiddleInitial");
            int lastNameIndex = index++;
            items.add ("LastName");
            int preferredLanguageIndex = index++;
            items.add ("preferredLanguage");
            int httpPasswordIndex = index++;
            items.add ("HTTPPassword");
            int unidIndex = index++;
            items.add ("$$UNID");

            directory = getSession().getDirectory();
            dirNav = directory.lookupAllNames ("People", items);
            while (dirNav.isMatchLocated()){
                index = 1;
                // itemValues is filled only when a filter is present. It is reused for every
                // entry, just as in the older variant.
                if (selectionFilter != null) {
                    for (int i = 0; i < itemValues.length; i++) {
                        itemValues [i] = itemFromVector (dirNav.getNthItemValue (index++));
                    }
                }
                if ((selectionFilter == null) || (selectionFilter.filter (itemValues) != null)) {
                    LFUserInfo ui = new LFUserInfo();
                    String username = itemFromVector (dirNav.getNthItemValue (shortNameIndex));
                    ui.setUsername (username);

                    ui.setFullName (constructUsersFullName
                        (itemFromVector (dirNav.getNthItemValue (firstNameIndex)),
                        itemFromVector (dirNav.getNthItemValue (middleInitialIndex)),
                        itemFromVector (dirNav.getNthItemValue (lastNameIndex))));

                    // Admin membership is tested with the full name here, whereas
                    // getLFUserInfo_OLD tests the short name.
                    ui.setAdmin (localDomainAdmins.isMember
                        (itemFromVector (dirNav.getNthItemValue (fullNameIndex))));

                    {
                        String temp = itemFromVector (dirNav.getNthItemValue (preferredLanguageIndex));
                        if (temp != null && temp.length() > 0) {
                            ui.setLanguage (temp);
                        }
                    }
                    {
                        String temp = itemFromVector (dirNav.getNthItemValue (httpPasswordIndex));
                        if (temp != null && temp.length() > 0) {
                            ui.setPassword (temp);
                        }
                    }
                    {
                        // Entries without a UNID are logged and left out of the map, since the
                        // UNID is the key.
                        String UNID = itemFromVector (dirNav.getNthItemValue (unidIndex));
                        if (UNID == null) {
                            logger.warning ("No UNID available for user: " + username);
                        }
                        else {
                            resultMap.put (UNID, ui);
                        }
                    }
                }
                // Advances to the next directory entry; the loop ends when no match is located.
                dirNav.findNextMatch();
            }
            return (resultMap);
        }
        finally {
            DominoUtils.safeRecycle (dirNav);
            DominoUtils.safeRecycle (directory);
            DominoUtils.safeRecycle (localDomainAdmins);
        }
    }

    /** Direct item lookup service (null if empty). */
    private String itemFromVector (Vector v) {
        // Directory items arrive as vectors. The first element is returned as a string, and null
        // stands for a missing or empty vector.
        if ((v == null) || (v.size() == 0)) {
            return (null);
        }
        return (v.elementAt (0).toString());
    }

    /** Get HashMap (UNID -> LFUserInfo) of selected users.
      * @param includeGroup select users in this group even if not on selected mail server (optional)
      * @param excludeGroup exclude users in this group even if on selected mail server or in includeGroup (optional)
      * @param selectMailServer DominoName of mail server to select users from (optional)
      */
    public HashMap getSelectedLFUserInfo (final DominoName selectMailServer, final DominoGroup includeGroup,
        final DominoGroup excludeGroup) throws NotesException {
        // The filter receives MailServer at index 0 and FullName at index 1. Example: with
        // selectMailServer S, a user on S is kept unless in excludeGroup, and a user elsewhere is
        // kept only through includeGroup, again subject to excludeGroup. A null selectMailServer
        // selects everyone, leaving only the exclusion.
        String [] itemNames = new String [] {"MailServer", "FullName"};
        ObjectFilter objectFilter = new ObjectFilter () {
            public Object filter (Object obj) {
                boolean userIsSelected = false;
                String [] itemValues = (String []) obj;
                String mailServer = itemValues [0];
                String username = itemValues [1];

                // Select users on this mail server, if selectMailServer passed
                if ((selectMailServer == null) || selectMailServer.equals (new DominoName (mailServer))) {
                    userIsSelected = true;
                }

                // Otherwise select users in includeGroup:
                if (!userIsSelected) {
                    if (includeGroup != null) {
                        if (includeGroup.isMember (username)) {
                            userIsSelected = true;
                        }
                    }
                }

                // Drop users explicitly excluded
                if (userIsSelected) {
                    if (excludeGroup != null) {
                        if (excludeGroup.isMember (username)) {
                            userIsSelected = false;
                        }
                    }
                }
                return (userIsSelected ? obj : null);
            }
        };
        return (getLFUserInfo (itemNames, objectFilter));
    }

    /** Get HashMap items (UNID -> LFUserInfo) of users on this server's mail
      * server or in the server's "_users" group.
      */
    public HashMap getHomeUsers() throws NotesException {
        // Home users are those whose mail server is this server, plus members of the
        // '<servername>_users' group, e.g. 'srv1_users'. The group is recycled after the lookup
        // has finished with it.
        DominoGroup dg = null;
        try {
            dg = new DominoGroup (dsi.getServerName() + "_users", getSession());
            return (getSelectedLFUserInfo (dsi.getDominoServerName(), dg, null));
        }
        finally {
            DominoUtils.safeRecycle (dg);
        }
    }

    /** Alternative to getHomeUsers() using name lookups of the home user names.
      */
    public HashMap getHomeUsers2() throws NotesException {
        // Two steps: gather the home users' full names from ($Users), then look up only those
        // names.
        Vector homeUserNames = getHomeUserNames();
        HashMap homeUsers = getLFUserInfo (homeUserNames);
        return (homeUsers);
    }

    public Vector getHomeUserNames() throws NotesException {
        // Walks every ($Users) entry and keeps only Type 'Person'. Members of the server's _users
        // group are selected first, then users whose MailServer equals this server. A HashSet
        // removes duplicates before the names are returned as a Vector, in no particular order.
        HashSet homeUserNames = new HashSet();
        DominoName thisServerName = dsi.getDominoServerName();
        DominoGroup thisServerUsersGroup = null;
        Directory dir = null;
        DirectoryNavigator dirNav = null;
        try {
            thisServerUsersGroup = new DominoGroup (dsi.getServerName() + "_users", getSession());
            Vector items = new Vector();
            int index = 1;
            // Item positions are Type 1, FullName 2 and MailServer 3, matching the order of
            // items.add.
            int typeIndex = index++;
            items.add ("Type");
            int fullNameIndex = index++;
            items.add ("FullName");
            int mailServerIndex = index++;
            items.add ("MailServer");
            dir = getSession().getDirectory();
            dirNav = dir.lookupAllNames ("($Users)", items);
            while (dirNav.isMatchLocated()) {
                boolean userIsSelected = false;
                String type = itemFromVector (dirNav.getNthItemValue (typeIndex));
                if ("Person".equals (type)) {
                    String fullName = itemFromVector (dirNav.getNthItemValue (fullNameIndex));
                    if (!userIsSelected) {
                        if (thisServerUsersGroup.isMember (fullName)) {
                            userIsSelected = true;
                        }
                    }
                    if (!userIsSelected) {
                        String mailServer = itemFromVector (dirNav.getNthItemValue (mailServerIndex));
                        if (thisServerName.equals (new DominoName (mailServer))) {
                            userIsSelected = true;
                        }
                    }
                    if (userIsSelected) {
                        homeUserNames.add (fullName);
                    }
                }
                dirNav.findNextMatch();
            }
            Vector names = new Vector();
            names.addAll (homeUserNames);
            return (names);
        }
        finally {
            DominoUtils.safeRecycle (dirNav);
            DominoUtils.safeRecycle (dir);
            DominoUtils.safeRecycle (thisServerUsersGroup);
        }
    }

    /** Get the mapping from UNID -> LFUserInfo used in Foundations (list lookup,
      * not "People" view).
     * @param usernames full names of users to be retrieved (if found).
     */
    public HashMap getLFUserInfo (Vector usernames) throws NotesException {
        // Looks up only the given names in ($Users). Positions follow request order: Type 1,
        // FullName 2, ShortName 3, FirstName 4, MiddleInitial 5, LastName 6, preferredLanguage 7,
        // HTTPPassword 8 and $$UNID 9. Entries whose Type is not 'Person', such as a group of the
        // same name, are skipped.
        HashMap resultMap = new HashMap();
        DominoGroup localDomainAdmins = null;
        Directory directory = null;
        DirectoryNavigator dirNav = null;
        try {
            localDomainAdmins = new DominoGroup ("LocalDomainAdmins", getSession());
            Vector items = new Vector();
            int index = 1;
            int typeIndex = index++;
            items.add ("Type");
            int fullNameIndex = index++;
            items.add ("FullName");
            int shortNameIndex = index++;
            items.add ("ShortName");
            int firstNameIndex = index++;
            items.add ("FirstName");
            int middleInitialIndex = index++;
            items.add ("MiddleInitial");
            int lastNameIndex = index++;
            items.add ("LastName");
            int preferredLanguageIndex = index++;
            items.add ("preferredLanguage");
            int httpPasswordIndex = index++;
            items.add ("HTTPPassword");
            int unidIndex = index++;
            items.add ("$$UNID");

            directory = getSession().getDirectory();
            dirNav = directory.lookupNames ("($Users)", usernames, items, false);
            // isNameLocated and findNextName step through the requested names one by one, unlike
            // the match-based loop in the other lookups.
            while (dirNav.isNameLocated()) {
                String type = itemFromVector (dirNav.getNthItemValue (typeIndex));
                if ("Person".equals (type)) {
                    LFUserInfo ui = new LFUserInfo ();
                    {
                        String username = itemFromVector (dirNav.getNthItemValue (shortNameIndex));
                        ui.setUsername (username);

                        ui.setFullName (constructUsersFullName
                            (itemFromVector (dirNav.getNthItemValue (firstNameIndex)),
                            itemFromVector (dirNav.getNthItemValue (middleInitialIndex)),
                            itemFromVector (dirNav.getNthItemValue (lastNameIndex))));

                        ui.setAdmin (localDomainAdmins.isMember
                            (itemFromVector (dirNav.getNthItemValue (fullNameIndex))));

                        {
                            String temp = itemFromVector (dirNav.getNthItemValue (preferredLanguageIndex));
                            if (temp != null && temp.length() > 0) {
                                ui.setLanguage (temp);
                            }
                        }
                        {
                            String temp = itemFromVector (dirNav.getNthItemValue (httpPasswordIndex));
                            if (temp != null && temp.length() > 0) {
                                ui.setPassword (temp);
                            }
                        }
                        {
                            String UNID = itemFromVector (dirNav.getNthItemValue (unidIndex));
                            if (UNID == null) {
                                logger.warning ("No UNID available for user: " + username);
                            }
                            else {
                                resultMap.put (UNID, ui);
                            }
                        }
                    }
                }
                dirNav.findNextName();
            }
            return (resultMap);
        }
        finally {
            DominoUtils.safeRecycle (dirNav);
            DominoUtils.safeRecycle (directory);
            DominoUtils.safeRecycle (localDomainAdmins);
        }
    }

    /** Get mail info for a given Person document UNID.
      * @param personDocUNID as String for use in Foundations
      * @return String [] {mailServer, mailFileName}
      */
    public String [] getUserMailInfo (String personDocUNID) throws NotesException {
        // Returns {MailServer, MailFile} as stored text for the Person document with this UNID.
        // Notes errors propagate, and the document is recycled either way.
        Document personDoc = null;
        try {
            personDoc = getNamesDatabase().getDocumentByUNID (personDocUNID);
            String [] info = new String [2];
            info[0] = personDoc.getItemValueString ("MailServer");
            info [1] = personDoc.getItemValueString("MailFile");
            return (info);
        }
        finally {
            DominoUtils.safeRecycle (personDoc);
        }
    }

    /** Recertify this user.
      * @param logger logger to log to
      * @return false if the recertify request could not be submitted, true otherwise.
      */
    public boolean recertifyUser (String username, Logger logger) {
        // logPrefix and logger here shadow the class-wide ones, so every message goes to the
        // caller's logger with a 'Recertify(user)' prefix. A validated certifier ID file is
        // required before anything else happens.
        String logPrefix = "Recertify(" + username + ") ";
        DominoNative dn = new DominoNative();
        logger.info (logPrefix + "Begin...");
        File certIDFile = PasswordAndIDManager.getValidatedCertifierIDFile();
        if (certIDFile == null) {
            logger.severe (logPrefix + "Can't locate valid certifier ID file - cannot recertify!");
            return (false);
        }
        logger.info ("Using certifier ID: " + certIDFile);
        String certPass = PasswordAndIDManager.getCertifierPassword();
        File userIDFile = PasswordAndIDManager.getUserIDFile (username);
        String userPass = PasswordAndIDManager.getUserPassword (username);
        // Starts false, so the adminp branch below always runs; it becomes true only after the
        // user's ID file has been refreshed.
        boolean recertifiedIDFile = false;
        Document personDoc = null;
        String personDocNoteID = "";
        String currentCertificate = "";
        // The note ID and the current Certificate are read before the request, and the ID file is
        // backed up. If this lookup throws, the note ID stays '' and parses to -1, which stops the
        // method before anything is submitted.
        try {
            personDoc = findUserByShortName (username);
            if (personDoc == null) {
                logger.warning (logPrefix + "User unknown - cannot recertify");
                return (false);
            }
            personDocNoteID = personDoc.getNoteID();
            currentCertificate = DominoUtils.getItemValueString (personDoc, "Certificate");
            saveOldIDFile (userIDFile, logger);
        }
        catch (NotesException e) {
            logger.log (Level.SEVERE, logPrefix + "Failed to update Certificate in Person doc", e);
        }
        finally {
            DominoUtils.safeRecycle (personDoc);
        }
        if (!recertifiedIDFile) {
            logger.info (logPrefix + "Recertifying by adminp");
            // The note ID string is parsed as hexadecimal, the form getNoteID returns.
            int noteID = noteIDFromString (personDocNoteID);
            if (noteID == -1) {
                logger.warning (logPrefix + "Invalid note ID (), cannot submit adminp request");
                return (false);
            }
            if (!dn.adminRecertify (logger, certIDFile.getAbsolutePath(), certPass, noteID)) {
                logger.warning (logPrefix + "Failed to submit adminp request to recertify");
                return (false);
            }
            logger.info (logPrefix + "Submitted adminp request to recertify");
            getDominoAdminProcess().nudgeAdminP();
            int secondsToWait = 60;
            // Waits up to 60 seconds for adminp to change the Certificate item. A timeout is only
            // a warning: the method still returns true, but the ID file is neither refreshed nor
            // replaced.
            if (!waitForNewCertificate (logPrefix, personDocNoteID, currentCertificate,
                    secondsToWait, logger)) {
                // Only warn: recertification may still happen later
                logger.warning (logPrefix + "User not recertified by adminp in " + secondsToWait
                        + " seconds, may happen later");
            }
            else {
                // A return of 0 counts as a successful refresh against the server; any other value
                // is only reported.
                if (dn.refreshIdFile (logger, userIDFile.getAbsolutePath(),
                        userPass, dsi.getCanonicalServerName()) != 0) {
                    // Report only
                    logger.warning (logPrefix + "Failed to refresh user's ID file ("
                         + userIDFile + ")");
                }
                else {
                    logger.info (logPrefix + "Refreshed user's ID file (" + userIDFile + ")");
                    recertifiedIDFile = true;
                }
            }
        }
        // Copies in the user's home are replaced only after the refreshed ID file exists, so they
        // are never swapped for a stale one.
        if (recertifiedIDFile) {
            // Only when the ID file was refreshed
            replaceIDFilesInUsersHomeDir (username, logger);
        }
        logger.info (logPrefix + "Succeeded");
        return (true);
    }

    /**
     * Example: '8F6' parses to 2294. An empty or non-hex string gives -1, which recertifyUser
     * treats as invalid.
     */
    private int noteIDFromString (String noteID) {
        try {
            return (Integer.parseInt (noteID, 16));
        }
        catch (NumberFormatException e) {
            return (-1);
        }
    }

    /**
     * Polls the Person document by note ID and returns true as soon as Certificate differs from
     * the value read before the request. Between polls it nudges adminp and sleeps 10 seconds, so
     * a 60-second wait gives about six checks. A missing document or a Notes error ends the wait
     * with false.
     */
    private boolean waitForNewCertificate (String logPrefix, String personDocNoteID,
            String oldCertificate, int secondsToWait, Logger logger) {
        long endWait = System.currentTimeMillis() + secondsToWait * 1000;
        while (System.currentTimeMillis() < endWait) {
            Document personDoc = null;
            try {
                personDoc = getNamesDatabase().getDocumentByID (personDocNoteID);
                if (personDoc == null) {
                    logger.warning (logPrefix + "Person doc not found!");
                    return (false);
                }
                String currentCertificate = DominoUtils.getItemValueString (personDoc, "Certificate");
                if (!oldCertificate.equals (currentCertificate)) {
                    return (true);
                }
            }
            catch (NotesException e) {
                logger.log (Level.SEVERE, logPrefix + "Error while waiting for new certificate");
                return (false);
            }
            finally {
                DominoUtils.safeRecycle (personDoc);
            }
            try {
                getDominoAdminProcess().nudgeAdminP();
                // An interrupt only cuts this sleep short; the deadline still governs the loop.
                Thread.sleep (10000); //10 sec
            }
            catch (InterruptedException e) {}
        }
        return (false);
    }

    private void saveOldIDFile (File idFile, Logger logger) {
        File saveDir = new File ("/home/notesbackup/notesid/OLD");
        if (!saveDir.isDirectory() && !saveDir.mkdirs()) {
            logger.severe ("Cannot create directory for saving ID files! (" + saveDir + ")");
            return;
        }
        int i;
        final int MaxBackupNameTry = 100;
        for (i = 1; i < MaxBackupNameTry; i++) {
            String name = idFile.getName() + ".old." + i;
            File dest = new File (saveDir, name);
            if (!dest.exists()) {
                FileUtils.copyFile (idFile, dest);
                logger.info ("Saved ID file " + idFile.getName() + " to " + dest);
                return;
            }
        }
        logger.severe ("" + idFile.getName() +" not saved (too many backups exist)");
        return;
    }

    /**
     * Shell script written out on each call. It reads the username from $1, exits 1 when the
     * backup copy under /home/notesbackup/notesid is missing, and copies that backup over each
     * existing copy in three places in the user's home.
     */
    private static String [] ReplaceIDScript = new String [] {
        "#!/bin/sh",
        "",
        "# (C) Copyright Example Vendor 2008",
        "",
        "# $1 is the username",
        "",
        "idfile=\"$1.id\"",
        "userhome=\"/home/$1\"",
        "",
        "src=\"/home/notesbackup/notesid/$idfile\"",
        "",
        "if [ ! -e \"$src\" ]; then",
        "    echo \"$src does not exist - cannot replace user's copies\"",
        "    exit 1",
        "fi",
        "",
        "dst1=\"$userhome/$idfile\"",
        "dst2=\"$userhome/Email_Client_Setups/$idfile\"",
        "dst3=\"$userhome/LotusFoundations/$idfile\"",
        "",
        "for dst in \"$dst1\" \"$dst2\" \"$dst3\" ; do",
        "    if [ -e \"$dst\" ]; then",
        "\tcp \"$src\" \"$dst\"",
        "\techo \"replaced $dst\"",
        "    fi",
        "done",
        "exit 0"
    };

    /** Replace a user's ID files. */
    private void replaceIDFilesInUsersHomeDir (String username, Logger logger) {
        // The script is run without arguments. A 'set --' line with the shell-quoted username is
        // inserted right after the '# $1 is the username' line, so $1 is set before it is used; if
        // that line's text changes, no username is set. The temporary file is made executable, run
        // with sudo and deleted.
        File scriptFile;
        try {
            scriptFile = File.createTempFile ("idreplace", null, new File ("/tmp"));
        }
        catch (IOException e) {
            logger.log (Level.SEVERE, "Error creating script file, user's ID files NOT replaced!", e);
            return;
        }
        Vector temp = new Vector();
        for (int i = 0; i < ReplaceIDScript.length; i++) {
            temp.add (ReplaceIDScript [i]);
            if ("# $1 is the username".equals (ReplaceIDScript [i])) {
                temp.add ("set -- " + shellQuote (username));
            }
        }
        if (!FileUtils.writeVectorToFile (scriptFile, temp)) {
            logger.severe ("Error writing " + scriptFile + ", user's ID files NOT replaced!");
            return;
        }
        if (!FileUtils.makeExecutable (scriptFile)) {
            logger.severe ("Error making " + scriptFile + " executable, user's ID files NOT replaced!");
            return;
        }
        ExternalProcess ep = new ExternalProcess ("sudo " + scriptFile.getAbsolutePath());
        ep.setOutputLogging (true, true);
        ep.setOutputLogger (logger);
        ep.run();
        // A non-zero exit status is logged. The method has no result, so callers cannot tell
        // whether the copies were replaced.
        if (ep.getExitStatus() != 0) {
            logger.severe ("Error (" + ep.getExitStatus() + ") running " + scriptFile +
                ", user's ID files might not be completely replaced!");
        }
        scriptFile.delete();
    }

    /** Quote a value as a single shell word. */
    private static String shellQuote (String s) {
        // Wraps the value in single quotes and turns each embedded quote into quote,
        // backslash-quote, quote, so the name stays one literal word. Example: o'neil becomes
        // 'o'\''neil'.
        return ("'" + s.replace ("'", "'\\''") + "'");
    }

    /** Grant (or revoke, if admin mail access is off) LocalDomainAdmins
      * manager access to all mail files except root's.
     */
    public void ensureAdminMailAccess () {
        // Level 6 when granting and 0 when revoking, applied to each mail file named in a Person
        // document except root's. Every file is attempted, and the successes and failures are
        // counted and logged.
        int levelToGrant = adminMailAccess ? 6 : 0;
        String what = (adminMailAccess ? "grant" : "revoke") + " LocalDomainAdmins access";
        logger.info ("DominoUserManager: Attempting to " + what + " to all mail files...");
        int numSucceeded = 0;
        int numFailed = 0;
        Iterator it = getMailFileNames (true).iterator();
        while (it.hasNext()) {
            String mailFileName = (String) it.next();
            if (grantAccessToDatabase (mailFileName, "LocalDomainAdmins",
                                        4, levelToGrant, null)) {
                logger.info ("DominoUserManager: Succeeded to " + what  + " to: " + mailFileName);
                numSucceeded++;
            }
            else {
                logger.info ("DominoUserManager: Failed to " + what + " to: " + mailFileName);
                numFailed++;
            }
        }
        logger.info ("DominoUserManager: Succeeded to " +  what + " to " + Convert.numberOf ("mail file", numSucceeded));
        logger.info ("DominoUserManager: Failed    to " + what + " to " + Convert.numberOf ("mail file", numFailed));
    }

    /** Get vector of all mail file names.
      * @param excludeRoot exclude root mail file.
      */
    private Vector getMailFileNames (boolean excludeRoot) {
        // With excludeRoot, documents whose Owner is 'root', or null, are skipped. Each non-empty
        // MailFile value is collected, so users without a mail file do not appear. A Notes error
        // returns the names gathered so far.
        Vector names = new Vector();
        refresh (peopleView);
        Document doc = null;
        try {
            doc = peopleView.getFirstDocument();
            while (doc != null) {
                boolean include = true;
                if (excludeRoot) {
                    String owner = doc.getItemValueString ("Owner");
                    if ((owner == null) || (owner.equals ("root"))) {
                        include = false;
                    }
                }
                if (include) {
                    String mailFile = doc.getItemValueString("MailFile");
                    if ((mailFile != null) && (mailFile.length() != 0)) {
                        names.add (mailFile);
                    }
                }
                // Always move on to the next document:
                Document temp = peopleView.getNextDocument(doc);
                // The next document is fetched before the current one is recycled, on every pass,
                // including for skipped documents.
                DominoUtils.safeRecycle (doc);
                doc = temp;
            }
        }
        catch (NotesException e) {
            logger.log (Level.SEVERE, "Failed to get all mail file names", e);
        }
        finally {
            DominoUtils.safeRecycle (doc);
        }
        return (names);
    }

}
