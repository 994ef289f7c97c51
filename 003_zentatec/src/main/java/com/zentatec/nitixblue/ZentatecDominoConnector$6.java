package com.zentatec.nitixblue;

import com.zentatec.csi.ClientSetupInstaller;
import com.zentatec.domino.DominoCLI;
import com.zentatec.domino.DominoConfigManager;
import com.zentatec.domino.DominoName;
import com.zentatec.domino.DominoPolicyManager;
import com.zentatec.domino.DominoRegistrar;
import com.zentatec.domino.DominoResourceManager;
import com.zentatec.domino.DominoSSLSetup;
import com.zentatec.domino.DominoServerInfo;
import com.zentatec.domino.DominoServerSetup;
import com.zentatec.domino.DominoSession;
import com.zentatec.domino.DominoTeamNames;
import com.zentatec.domino.DominoThreadManager;
import com.zentatec.domino.DominoUserInfo;
import com.zentatec.domino.DominoUserManager;
import com.zentatec.domino.DominoUtils;
import com.zentatec.domino.PasswordAndIDManager;
import com.zentatec.uniconf.UniConfGlobalEmailSetupChangeListener;
import com.zentatec.uniconf.UniConfUserChangeListener;
import com.zentatec.utils.FileUtils;

import java.io.File;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

class ZentatecDominoConnector$6 extends UniConfGlobalEmailSetupChangeListener
{
    Vector existingUsers;
    Vector existingGroups;
    Vector existingRoomsAndResources;
    boolean initializationComplete;
    final ZentatecDominoConnector connector;
    { 
        this.existingUsers = new Vector();
        this.existingGroups = new Vector();
        this.existingRoomsAndResources = new Vector();
        this.initializationComplete = false;
    }
    
    ZentatecDominoConnector$6(final ZentatecDominoConnector connector, final String firstKey, final String secondKey) {
        super(firstKey, secondKey);
        this.connector = connector;
    }
    
    @Override
    public void allKeysAvailable() {
        try {
            completeInitialization();
        }
        catch (final Exception e) {
            ZentatecDominoConnector.logger.log(Level.SEVERE, "NDC: Failed to initialize! Exiting!", e);
            System.exit(-1);
        }
    }
    
    /**
     * Order matters: server info is first built from configuration, then replaced by the running
     * server's own info when setup is already done. Pending hostname and domain changes found here
     * are applied only after the initial synch, once the managers exist.
     */
    private void completeInitialization() {
        if (ZentatecDominoConnector.debug) {
            logAllKeysAndValues();
        }
        String pendingDomainChangeOld = null;
        String pendingDomainChangeNew = null;
        String pendingHostnameChangeOld = null;
        String pendingHostnameChangeNew = null;
        // With no admin configured, "root" and the root password are used.
        connector.dui = new DominoUserInfo((ZentatecDominoConnector.adminUsername != null) ? ZentatecDominoConnector.adminUsername : "root", (ZentatecDominoConnector.adminPassword != null) ? ZentatecDominoConnector.adminPassword : getRootPassword());
        connector.dsi = new DominoServerInfo(getHostname(), new DominoName(DominoServerInfo.applyEscapes(ZentatecDominoConnector.dominoServerName, getHostname(), getDomain()), DominoServerInfo.applyEscapes(ZentatecDominoConnector.dominoOrgName, getHostname(), getDomain())), DominoServerInfo.applyEscapes(ZentatecDominoConnector.dominoDomainName, getHostname(), getDomain()), DominoServerInfo.applyEscapes(ZentatecDominoConnector.dominoMailDomain, getHostname(), getDomain()));
        // Admin info must be attached again whenever dsi is replaced, as at line 91.
        connector.dsi.setAdminUserInfo(connector.dui);
        if (ZentatecDominoConnector.dominoThreads) {
            // With noserversetup set, setup is done here, before the thread is initialized.
            // Otherwise it happens at line 119.
            if (DominoServerSetup.isServerSetupNecessary() && ZentatecDominoConnector.noserversetup) {
                if (isWildEnabled()) {
                    connector.createRemoteSetupBatchFile(getEthConfig().getFirstTrustedIPAddr());
                }
                connector.ensureDominoSetupAndReady();
            }
            // Must run before any DominoSession is created below.
            DominoThreadManager.sinitThread("NDC");
            if (ZentatecDominoConnector.dominoThreads && !DominoServerSetup.isServerSetupNecessary()) {
                final DominoSession temp = new DominoSession(null, 35);
                if (!temp.init()) {
                    ZentatecDominoConnector.logger.severe("NDC: Failed to obtain Domino server info! Exiting!");
                    System.exit(-1);
                }
                // The running server's info wins over the configured values. It falls back to the
                // Domino environment when the session gives none.
                connector.dsi = temp.getServerInfo();
                if (connector.dsi == null) {
                    connector.dsi = DominoUtils.getServerInfoFromDominoEnv();
                }
                // The session is only needed to read server info, so it is released right away.
                temp.term();
                connector.dsi.setAdminUserInfo(connector.dui);
                final String dominoMailDomainName = connector.dsi.getDominoMailDomainName();
                // A missing or empty mail domain is filled from configuration, so the comparison
                // at line 101 then finds no change.
                if (dominoMailDomainName == null || dominoMailDomainName.length() == 0) {
                    connector.dsi.setDominoMailDomainName(DominoServerInfo.applyEscapes(ZentatecDominoConnector.dominoMailDomain, getHostname(), getDomain()));
                }
                final String dominoHostname = connector.dsi.getHostname();
                if (dominoHostname == null || dominoHostname.length() == 0) {
                    connector.dsi.setHostname(getHostname());
                }
                // A domain change is pending only when the server already had a non-empty domain
                // that differs. For example, old "acme" and configured "example" give a pending
                // change "acme" to "example". If the server had none, the domain was just filled
                // with the new value and nothing is pending.
                final String newDomain = DominoServerInfo.applyEscapes(ZentatecDominoConnector.dominoMailDomain, getHostname(), getDomain());
                if (!newDomain.equals(connector.dsi.getDominoMailDomainName())) {
                    pendingDomainChangeOld = dominoMailDomainName;
                    pendingDomainChangeNew = newDomain;
                }
                // As with the domain, a blank hostname was filled above, so only a different
                // non-empty hostname counts as a change.
                if (!getHostname().equals(connector.dsi.getHostname())) {
                    pendingHostnameChangeOld = connector.dsi.getHostname();
                    pendingHostnameChangeNew = getHostname();
                }
            }
        }
        ZentatecDominoConnector.logger.info("NDC: Server Info: " + connector.dsi);
        if (!ZentatecDominoConnector.noserversetup) {
            PasswordAndIDManager.setServerCanonicalName(connector.dsi.getCanonicalServerName());
            // The certifier, user password and server ID are saved only once server setup has been
            // done.
            if (!DominoServerSetup.isServerSetupNecessary()) {
                PasswordAndIDManager.saveCertifierPassword(connector.dui.getPassword());
                PasswordAndIDManager.saveUserPassword(connector.dui.getUsername(), connector.dui.getPassword());
                PasswordAndIDManager.saveServerIDFile();
            }
            connector.ensureDominoSetupAndReady();
            ZentatecDominoConnector.logger.info("NDC: Server Info: " + connector.dsi);
        }
        connector.setupScheduledTasks(this);
        final Vector knownPluginClasses = new Vector();
        final Vector filesToExamine = new Vector();
        if (!ZentatecDominoConnector.nomaint && !isWildEnabled()) {
            knownPluginClasses.add("com.zentatec.maintenance.MaintenancePlugin");
        }
        if (!ZentatecDominoConnector.noidbsync) {
            knownPluginClasses.add("com.zentatec.nitixblue.IdbNDCPlugin");
        }
        if (!ZentatecDominoConnector.nobackup) {
            knownPluginClasses.add("com.zentatec.dbackup.BackupPlugin");
        }
        if (!ZentatecDominoConnector.nocompact) {
            knownPluginClasses.add("com.zentatec.nitixblue.CompactPlugin");
        }
        if (ZentatecDominoConnector.isUserSynchFromDomino()) {
            knownPluginClasses.add("com.zentatec.nitixblue.BackSynchPlugin");
        }
        if (ZentatecDominoConnector.tvtTestMode) {
            knownPluginClasses.add("com.zentatec.nitixblue.TVTTestPlugin");
        }
        // StringTokenizer skips empty entries, so ";;" adds nothing. An entry that matches an
        // existing path is always taken as a file, even if it was meant as a class name.
        if (ZentatecDominoConnector.extraPlugins != null) {
            // each entry is either a plugin file path or a plugin class name
            final StringTokenizer st = new StringTokenizer(ZentatecDominoConnector.extraPlugins, ";");
            while (st.hasMoreTokens()) {
                final String plugin = st.nextToken();
                final File f = new File(plugin);
                if (f.exists()) {
                    filesToExamine.add(f);
                }
                else {
                    knownPluginClasses.add(plugin);
                }
            }
        }
        if (!this.connector.pluginManager.initializePlugins(knownPluginClasses, filesToExamine, this.connector.ndcContext)) {
            ZentatecDominoConnector.logger.severe("NDC: Failed to initialize plugins! Exiting!");
            System.exit(-1);
        }
        // The config manager is needed when SSL or policy setup is on, or when some option is set
        // and not also cleared. For example, set 0x6 and clear 0x2 leave 0x4, so it is needed. Set
        // 0x2 and clear 0x2 leave 0, so it is not.
        boolean dcmNeeded = !ZentatecDominoConnector.noSSLSetup || !ZentatecDominoConnector.noPolicySetup;
        if (!dcmNeeded) {
            dcmNeeded = ((ZentatecDominoConnector.dcmOptionsToSet & ~ZentatecDominoConnector.dcmOptionsToClear) != 0x0L);
        }
        if (dcmNeeded) {
            connector.setMainStatus(1, "ms_msg4");
            this.connector.dcm = new DominoConfigManager();
            this.connector.dcm.setOptions(ZentatecDominoConnector.dcmOptionsToSet, ZentatecDominoConnector.dcmOptionsToClear);
            // Server settings keys are handled before dcm.init(), and general config keys after
            // it.
            processAllDominoServerSettingsKeys();
            if (!this.connector.dcm.init(connector.dsi)) {
                ZentatecDominoConnector.logger.severe("NDC: Failed to init DominoConfigManager! Exiting!");
                System.exit(-1);
            }
            processAllGeneralDominoConfigKeys();
        }
        if (!ZentatecDominoConnector.noSSLSetup) {
            if (DominoSSLSetup.sslSetupRequired()) {
                connector.setMainStatus(1, "ms_msg5");
                if (this.connector.dcm != null) {
                    this.connector.dcm.setupWwwForSslSetup(this.connector.uniConfGlobalEmailSetupChangeListener);
                }
                final DominoSSLSetup sslSetup = new DominoSSLSetup();
                // An SSL setup failure only logs a warning. term() runs whether or not init
                // succeeded.
                if (!sslSetup.init(connector.dsi)) {
                    ZentatecDominoConnector.logger.warning("NDC: SSL Setup init failed!");
                }
                else {
                    final boolean result = sslSetup.doSSLSetup();
                    ZentatecDominoConnector.logger.info("NDC: SSL Setup result: " + result);
                }
                sslSetup.term();
            }
            else {
                ZentatecDominoConnector.logger.info("NDC: SSL Setup already done.");
            }
        }
        if (!ZentatecDominoConnector.nomail) {
            this.connector.mailConfigManager.setAdminPassword(getRootPassword());
            this.connector.mailConfigManager.setDominoSMTPPort(getDominoSmtpPort());
        }
        if (!ZentatecDominoConnector.noPolicySetup && DominoPolicyManager.isPolicyFeatureEnabled()) {
            connector.setMainStatus(1, "ms_msg6");
            final DominoPolicyManager dpm = new DominoPolicyManager(this.connector.dcm);
            if (!dpm.doPolicySetup(connector.dsi, ZentatecDominoConnector.forcePolicySetup)) {
                ZentatecDominoConnector.logger.warning("NDC: Policy setup failed!");
            }
        }
        // Must be set before the resource manager is created, because that manager reads the flag
        // at line 212.
        if (getZentatecVersionNumeric() >= 331779) {
            this.connector.newWebConfigGUI = true;
        }
        if (!ZentatecDominoConnector.nornrman) {
            this.connector.drm = new DominoResourceManager();
            this.connector.drm.setNewWebConfigGUI(this.connector.newWebConfigGUI);
            if (!this.connector.drm.init(connector.dsi)) {
                ZentatecDominoConnector.logger.severe("NDC: Failed to init DominoResourceManager! Exiting!");
                System.exit(-1);
            }
        }
        if (this.connector.licenseManager != null && ZentatecDominoConnector.appStartSupport) {
            this.connector.licenseManager.setSMTPPort(getDominoSmtpPort());
        }
        if (ZentatecDominoConnector.isUserSynchToDomino()) {
            // The registrar is initialized first because dum.init() takes it as an argument.
            this.connector.domreg = new DominoRegistrar(null);
            if (!this.connector.domreg.init()) {
                ZentatecDominoConnector.logger.severe("NDC: Failed to init DominoRegistrar! Exiting!");
                System.exit(-1);
            }
            this.connector.dum = new DominoUserManager(new ZentatecDominoConnector$6$1(this));
            connector.setMainStatus(1, "ms_msg9");
            this.connector.configureDominoUserManager();
            if (!this.connector.dum.init(connector.dsi, this.connector.domreg)) {
                ZentatecDominoConnector.logger.severe("NDC: Failed to init DominoUserManager! Exiting!");
                System.exit(-1);
            }
            this.connector.dum.ensureUsersIDFileIsInBackupDir("root", "root");
            PasswordAndIDManager.saveUserPassword(connector.dui.getUsername(), connector.dui.getPassword());
        }
        if (!ZentatecDominoConnector.noCSI) {
            this.createDominoClientSetupInstaller();
        }
        if (!ZentatecDominoConnector.nornrman) {
            this.connector.drm.initialSetupResources();
        }
        // A CLI is created only when at least one manager exists.
        if (this.connector.dum != null || this.connector.dcm != null || this.connector.drm != null || this.connector.domreg != null) {
            final DominoCLI dcli = new DominoCLI();
            connector.setMainStatus(1, "ms_msg7");
            if (!dcli.init()) {
                ZentatecDominoConnector.logger.severe("NDC: Failed to init DominoCLI! Exiting!");
                System.exit(-1);
            }
            this.connector.jcli = dcli.getJavaCLI();
        }
        this.connector.jcli.addReferableObject(this.connector.dum, "dum");
        this.connector.jcli.addReferableObject(this.connector.dcm, "dcm");
        this.connector.jcli.addReferableObject(this.connector.drm, "drm");
        this.connector.jcli.addReferableObject(this.connector.domreg, "domreg");
        this.connector.jcli.addReferableObject(this.connector.uniConfGlobalEmailSetupChangeListener, "ges");
        if (ZentatecDominoConnector.dominoThreads && isWildEnabled() && DominoUtils.isThisTheFirstServerInTheDomain()) {
            this.connector.addStatusWarning("warn_msg01");
        }
        if (ZentatecDominoConnector.isUserSynchToDomino() && PasswordAndIDManager.getValidatedCertifierIDFile() == null) {
            this.connector.addStatusWarning("warn_msg02");
        }
        if (!ZentatecDominoConnector.noidbsync && !new File("/TWISTER/.home/" + DominoTeamNames.getCodeTeam() + "/Files/.idb_was_set_up").exists()) {
            this.connector.addStatusWarning("warn_msg03");
        }
        // A false result means a Domino restart was requested and "quit" was issued. The rest of
        // the setup is skipped, including pending changes and listener registration.
        if (!this.synchZentatecDomino("Initial synch")) {
            return;
        }
        // Applied only after the initial synch, so the config and user managers are already in
        // place.
        if ((pendingDomainChangeOld != null && pendingDomainChangeNew != null) || (pendingHostnameChangeOld != null && pendingHostnameChangeNew != null)) {
            this.handleHostnameOrDomainChange(pendingHostnameChangeOld, pendingHostnameChangeNew, pendingDomainChangeOld, pendingDomainChangeNew);
        }
        if (!ZentatecDominoConnector.isUserSynchNone() || !ZentatecDominoConnector.nornrman || !ZentatecDominoConnector.nomail || this.connector.dcm != null) {
            connector.setMainStatus(1, "ms_msg10");
        }
        final UniConfUserChangeListener ucl = new ZentatecDominoConnector$6$2(this, 5000L, true, 60000L, 10000L, 10);
        if (!ZentatecDominoConnector.nornrman) {
            ucl.setResourceIdentifier(this.connector.drm);
        }
        this.connector.client.addUniConfEventListener(ucl);
        if (this.connector.licenseManager != null) {
            this.connector.licenseManager.enable(this.connector.client);
            if (ZentatecDominoConnector.appStartSupport) {
                this.connector.licenseManager.setEmailInfo("/home/" + DominoTeamNames.getBackupTeam() + "/emails/LicenseExpiryEmail.html", "LocalDomainAdmins", DominoUtils.getServerNameFromDominoEnv().getCommonName());
            }
        }
        if (!ZentatecDominoConnector.noCSI) {
            this.connector.newCSINoticeListener = new ZentatecDominoConnector$6$3(this);
            this.connector.client.addUniConfEventListener(this.connector.newCSINoticeListener);
        }
    }
    
    /**
     * Returns true when there is no config manager or no restart is needed. It returns false only
     * after writing the restart flag and issuing "quit".
     */
    private boolean synchZentatecDomino(final String why) {
        if (this.connector.dcm == null) {
            return true;
        }
        connector.setMainStatus(1, "ms_msg12");
        this.connector.dcm.synchSetup(this, why);
        if (this.initializationComplete) {
            connector.setMainStatusNormal();
        }
        if (this.connector.dcm.isDominoRestartRequired()) {
            ZentatecDominoConnector.logger.info("NDC: DominoConfigManager requests Domino restart.");
            if (!ZentatecDominoConnector.nobounce) {
                connector.setMainStatus(1, "ms_msg13");
                // The flag file is written before quitting so the restart requirement outlasts
                // this process.
                final File rfile = new File(ZentatecDominoConnector.flagRequireRestartFile);
                FileUtils.writeSingleLineToFile(rfile, "1");
                this.connector.handleCommand("quit");
                return false;
            }
            // With nobounce set, the restart is only reported as a status message, and synch goes
            // on.
            ZentatecDominoConnector.access$6300(this.connector, "ts_msg42", "", true);
        }
        return true;
    }
    
    /**
     * Synch runs first, then the SMTP port is read again for mail config and licensing.
     */
    protected void smtpServiceEnabledChanged() {
        this.synchZentatecDomino("smtpServiceEnabledChanged");
        if (!ZentatecDominoConnector.nomail) {
            this.connector.mailConfigManager.setDominoSMTPPort(getDominoSmtpPort());
            if (this.connector.licenseManager != null && ZentatecDominoConnector.appStartSupport) {
                this.connector.licenseManager.setSMTPPort(getDominoSmtpPort());
            }
        }
    }
    
    protected void imapServiceEnabledChanged() {
        this.synchZentatecDomino("imapServiceEnabledChanged");
    }
    
    protected void imapSSLServiceEnabledChanged() {
        this.synchZentatecDomino("imapSSLServiceEnabledChanged");
    }
    
    protected void pop3ServiceEnabledChanged() {
        this.synchZentatecDomino("pop3ServiceEnabledChanged");
    }
    
    protected void pop3SSLServiceEnabledChanged() {
        this.synchZentatecDomino("pop3SSLServiceEnabledChanged");
    }
    
    protected void webmailServiceEnabledChanged() {
        this.synchZentatecDomino("webmailServiceEnabledChanged");
    }
    
    protected void enableTransLogChanged() {
        this.synchZentatecDomino("enableTransLogChanged");
    }
    
    protected void mailLoggingSupportedChanged() {
        this.connector.checkMailLoggingSetup();
    }
    
    protected void mailLoggingEnabledChanged() {
        this.connector.checkMailLoggingSetup();
    }
    
    protected void mailLoggingActiveChanged() {
        this.connector.checkMailLoggingSetup();
    }
    
    protected void httpdDominoIntegrationPrimaryChanged() {
        this.synchZentatecDomino("httpdDominoIntegrationPrimaryChanged");
    }
    
    /**
     * Does nothing without a config manager. The result only chooses the status message shown.
     */
    protected void generalDominoConfigChanged(final String configParam, final String configValue) {
        if (this.connector.dcm == null) {
            return;
        }
        ZentatecDominoConnector.access$6300(this.connector, "ts_msg43", "", false);
        if (this.connector.dcm.modifyDominoConfig(configParam, configValue)) {
            ZentatecDominoConnector.access$6300(this.connector, "ts_msg44", "", true);
        }
        else {
            ZentatecDominoConnector.access$6300(this.connector, "ts_msg45", "", true);
        }
    }
    
    /**
     * inProcessAll is passed through unchanged to the config manager.
     */
    protected void dominoServerSettingsChanged(final String settingsParam, final String settingsValue, final boolean inProcessAll) {
        if (this.connector.dcm == null) {
            return;
        }
        ZentatecDominoConnector.access$6300(this.connector, "ts_msg46", "", false);
        if (this.connector.dcm.modifyDominoServerSettings(this, settingsParam, settingsValue, inProcessAll)) {
            ZentatecDominoConnector.access$6300(this.connector, "ts_msg47", "", true);
        }
        else {
            ZentatecDominoConnector.access$6300(this.connector, "ts_msg48", "", true);
        }
    }
    
    /**
     * Does nothing when there is no mail retriever task.
     */
    protected void stopRetchmailChanged() {
        if (this.connector.mailRetrieverTask != null) {
            ZentatecDominoConnector.logger.info("NDC: " + (this.getStopRetchmail() ? "Disabling" : "Enabling") + " the mail retriever task.");
            this.connector.mailRetrieverTask.setEnabled(!this.getStopRetchmail());
        }
    }
    
    protected void virtualDomainsChanged() {
        this.synchZentatecDomino("virtualDomainsChanged");
    }
    
    protected void adminMailAccessChanged() {
        if (ZentatecDominoConnector.isUserSynchToDomino() && this.connector.dum != null) {
            this.connector.dum.setAdminMailAccess(getAdminMailAccess());
            this.connector.dum.ensureAdminMailAccess();
        }
    }
    
    protected void emailMinDiskFreeChanged() {
        this.connector.checkDiskSpace();
    }
    
    protected void noMailLoggingEmailsChanged() {
        this.connector.configureDominoUserManager();
    }
    
    protected void ethConfigChanged() {
        this.synchZentatecDomino("ethConfigChanged");
    }
    
    protected void rootPasswordChanged() {
        if (!ZentatecDominoConnector.nomail) {
            this.connector.mailConfigManager.setAdminPassword(getRootPassword());
        }
    }
    
    protected void domainChanged() {
        // Objects.equals handles a null current domain. The change is handled only when the domain
        // really differs.
        final String oldDomain = this.connector.dsi.getDominoMailDomainName();
        final String newDomain = DominoServerInfo.applyEscapes(ZentatecDominoConnector.dominoMailDomain, this.getHostname(), this.getDomain());
        if (!Objects.equals(oldDomain, newDomain)) {
            this.handleHostnameOrDomainChange(null, null, oldDomain, newDomain);
        }
    }
    
    protected void hostnameChanged() {
        final String oldHostname = this.connector.dsi.getHostname();
        final String newHostname = this.getHostname();
        if (!Objects.equals(oldHostname, newHostname)) {
            this.handleHostnameOrDomainChange(oldHostname, newHostname, null, null);
        }
    }
    
    /**
     * Each half is applied only when both its old and new values are non-null. dsi is updated
     * before the synch, the email reset and the CSI rebuild, so they all see the new names. The
     * synch result is ignored here.
     */
    private void handleHostnameOrDomainChange(final String oldHostname, final String newHostname, final String oldDomain, final String newDomain) {
        if (oldHostname != null && newHostname != null) {
            ZentatecDominoConnector.logger.info("NDC: Hostname changed from " + oldHostname + " to " + newHostname);
            this.connector.dsi.setHostname(newHostname);
        }
        if (oldDomain != null && newDomain != null) {
            ZentatecDominoConnector.logger.info("NDC: Domain changed from " + oldDomain + " to " + newDomain);
            this.connector.dsi.setDominoMailDomainName(newDomain);
        }
        ZentatecDominoConnector.logger.info("NDC: New Server Info: " + this.connector.dsi);
        this.synchZentatecDomino("Hostname or Domain Change");
        if (this.connector.dum != null) {
            ZentatecDominoConnector.logger.info("NDC: Re-setting all users' email addresses");
            this.connector.dum.setAllUsersInternetEmailAddresses();
        }
        if (!ZentatecDominoConnector.noCSI) {
            this.createDominoClientSetupInstaller();
            if (this.connector.newCSINoticeListener != null) {
                ZentatecDominoConnector.logger.info("NDC: Triggering regeneration of all users' client setup installers");
                // "*" asks for all users' installers to be regenerated.
                this.connector.newCSINoticeListener.gotNOTICE(this.connector.csiKeyToWatch, "*");
            }
        }
    }
    
    private void createDominoClientSetupInstaller() {
        if (ZentatecDominoConnector.noCSI) {
            return;
        }
        // For example, an abbreviated name "Mail/Acme/US" becomes "Acme/US". A name with no '/' is
        // kept whole.
        String organizationName = this.connector.dsi.getDominoServerName().getAbbreviated();
        // keep only the part after the first '/'
        final int index = organizationName.indexOf(47);
        if (index >= 0) {
            organizationName = organizationName.substring(index + 1);
        }
        // Without a user manager, the installer gets a null username lookup filter.
        this.connector.dominoCSI = new ClientSetupInstaller(this.connector.dsi.getHostname(), this.connector.dsi.getServerName(), this.connector.dsi.getDominoMailDomainName(), organizationName, getEthConfig().getFirstTrustedIPAddr(), "/home/" + DominoTeamNames.getBackupTeam(), (this.connector.dum == null) ? null : this.connector.dum.getUsernameLookupFilter());
    }
}
