/*
 * Runs an installer or uninstaller script that main reads from a config file into a PropertyList.
 * main connects to UniConf, waits for the locale and the global email setup, and then calls
 * install. install hands the script to PropertyList.interpret with this object as the interpreter,
 * which calls back interpret for each tag, interpretBlock for each block and interpretScript for
 * each script. Tags resolve to InstallerAction classes cached per run, and literal JavaCLI or
 * DominoCLI blocks run command lines. A failing step sets installationFailed through haltInstall,
 * which makes later steps no-ops except SendFailureEmail, while the script itself keeps being
 * walked. A successful install ends with doFinalSteps, which saves license info and can request a
 * Domino restart, and term always closes the session.
 */
package com.zentatec.nbinstaller;

import com.zentatec.domino.DominoCLI;
import com.zentatec.domino.DominoNative;
import com.zentatec.domino.DominoPortWaiter;
import com.zentatec.domino.DominoServerInfo;
import com.zentatec.domino.DominoSession;
import com.zentatec.domino.DominoUserInfo;
import com.zentatec.domino.DominoUtils;
import com.zentatec.licensing.AppStartLicenseDefinition;
import com.zentatec.licensing.LicenseManager;
import com.zentatec.logging.StdoutHandler;
import com.zentatec.mailutils.MailSender;
import com.zentatec.nitixblue.ZentatecDominoConnector;
import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.uniconf.UniConfClient;
import com.zentatec.uniconf.UniConfGlobalEmailSetup;
import com.zentatec.uniconf.UniConfGlobalEmailSetupChangeListener;
import com.zentatec.uniconf.UniConfKeyCacheAdapter;
import com.zentatec.uniconf.UniConfLocaleChangeListener;
import com.zentatec.utils.AddonProperties;
import com.zentatec.utils.Convert;
import com.zentatec.utils.ExpressionEvaluator;
import com.zentatec.utils.ExternalProcess;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.JavaCLI;
import com.zentatec.utils.LinuxNative;
import com.zentatec.utils.ObfuscatedInputStream;
import com.zentatec.utils.PropertyList;
import com.zentatec.utils.PropertyListInterpreter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * The Runtime Engine for the Zentatec Blue Installer.
 */
public class ZentatecBlueInstaller extends DominoSession implements PropertyListInterpreter {
    
    /**
     * Identifier logged by main as the first line of every run.
     */
    public static final String myID = "Zentatec Blue Installer (lanark-7455)";
    private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.ZentatecBlueInstaller");
    
    /**
     * Cached by getDominoServerInfo on its first call and reused afterwards.
     */
    private DominoServerInfo dsi;
    /**
     * Maps a tag name to its InstallerAction instance, so each action class is instantiated once
     * per run and the same object serves every repeated tag.
     */
    private Hashtable actionMap = new Hashtable();
    /**
     * The top-level script: its simple properties supply appname, InstallerResources and the
     * license keys, and haltInstall records failure reasons against it.
     */
    private PropertyList configPropList;
    /**
     * Directory that holds the config file; InstallerResources is resolved relative to it.
     */
    private File installDir;
    /**
     * Set by any failing step and never cleared, so it gates every later step and decides
     * install's result.
     */
    private boolean installationFailed;

    /**
     * Connected lazily by getUniConfClient.
     */
    private UniConfClient uniConfClient;
    /**
     * Handed to actions through getLicenseDef and written out by doFinalSteps once its feature has
     * been set.
     */
    private AppStartLicenseDefinition licenseDef = new AppStartLicenseDefinition();
    private LicenseManager licenseManager = new LicenseManager(ZentatecDominoConnector.licenseDefDir);
    public static final String PROP_LICENSE_FILENAME = "LicenseFilename"; //NLS-I18N
    private static final String PROP_LICENSE_FEATURE = "LicenseFeature"; //NLS-I18N
    /** for signalling that the domino server should be rebooted after the installer is run */
    private static final String PROP_REQUEST_DOMINO_SERVER_REBOOT = "RequestDominoServerReboot"; //NLS-I18N
    private static final String PROP_DONT_WAIT_FOR_DOMINO = "DontWaitForDomino"; //NLS-I18N
    private String appname = "";
    private PropertyResourceBundle installerResourceBundle;

    /**
     * Database paths reported through addUpdatedDatabase; a set, so reporting the same path twice
     * keeps one entry.
     */
    private HashSet updatedDatabases = new HashSet();
    /**
     * Counts every call to interpret, skipped steps included, and is appended to failure reasons.
     */
    private int installationStepNumber = 0;
    private boolean contextUninstall = false;
    
    /**
     * Assigned by main just before install runs; it stays null if the object is built some other
     * way.
     */
    private UniConfGlobalEmailSetup uniConfGlobalEmailSetup;
    
    /**
     * dontWaitForDomino picks the DominoSession creation flag, so the session does not wait for
     * the server when the script asks for that.
     */
    public ZentatecBlueInstaller(PropertyList configPropList,
                              File installDir,
                              boolean dontWaitForDomino,
                              boolean uninstall) {
        super(new DominoUserInfo(),
              (dontWaitForDomino) ? COMMON_ACTION_DONT_WAIT_FOR_SERVER : COMMON_ACTION_NONE // creation flags
        );


        this.configPropList = configPropList;
        this.installDir = installDir;
        this.contextUninstall = uninstall;
    }

    public boolean isUninstall() {
        return contextUninstall;
    }

    /**
     * The first call asks the session for server info, falls back to reading it from the Domino
     * environment, and attaches a fresh DominoUserInfo as admin user; later calls return the
     * cached object.
     */
    DominoServerInfo getDominoServerInfo() {
        if (dsi == null) {
            dsi = getServerInfo();
            if (dsi == null) {
                dsi = DominoUtils.getServerInfoFromDominoEnv();
            }
            dsi.setAdminUserInfo(new DominoUserInfo());
        }
        return dsi;
    }

    /**
     * Connects on the first call; a failed connect leaves the field null, so the next call tries
     * again and callers must check for null.
     */
    UniConfClient getUniConfClient() {
        if (uniConfClient == null) {
            uniConfClient = new UniConfClient("ZentatecBlueInstaller");
            if (!uniConfClient.connect("")) {
                uniConfClient = null;
            }
        }
        return uniConfClient;
    }

    AppStartLicenseDefinition getLicenseDef() {
        return licenseDef;
    }

    File getInstallDir() {
        return installDir;
    }
    
    /**
     * Returns the integer after the last '-' on the first line of the VERSION file, or the whole
     * line when it has no '-'. For example "tools-12" gives 12 and "7" gives 7; a missing file or
     * a non-numeric part gives 0.
     */
    int getSandboxToolsVersion() {
        File f = new File("/sandbox-tools/VERSION");
        
        String versionString = FileUtils.readSingleLineFromFile(f, null);
        if (versionString == null) {
            return 0;
        }
        
        // the version number is the part after the last '-'
        int index = versionString.lastIndexOf('-');
        if (index >= 0) {
            versionString = versionString.substring(index + 1);
        }
        
        try {
            return Integer.parseInt(versionString);
        } catch (Exception e) {
            return 0;
        }
    }

    LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public UniConfGlobalEmailSetup getUniConfGlobalEmailSetup() {
        return uniConfGlobalEmailSetup;
    }
    
    /**
     * Lets actions record a database they changed so that later steps can ask wasDatabaseUpdated.
     */
    void addUpdatedDatabase(String dbPath) {
        updatedDatabases.add(dbPath);
    }

    boolean wasDatabaseUpdated(String dbPath) {
        return updatedDatabases.contains(dbPath);
    }

    /**
     * Checks the Domino port first, so no API call is made while the server is down, and then the
     * admin process; either missing yields null.
     */
    Document submitAdminpRequestToSignDatabase(Database db) {
        // Submit an adminp request via the Domino API for the server to sign the given database.
        // Returns the Document associated with the request, or null if something went wrong.

        if (!new DominoPortWaiter().isDominoReady()) {
            // Domino is not up
            return null;
        }

        if (getDominoAdminProcess() == null) {
            // could not get the AdminProcess
            return null;
        }

        return getDominoAdminProcess().submitAdminpRequestToSignDatabase(db);
    }

    /**
     * Opens the database through the session's database directory, then tries the Java sign and
     * falls back to the native C signing by name. It returns false only when the open fails or
     * both ways fail. The logger parameter hides the static logger, so callers choose where these
     * messages go.
     */
    public boolean signDatabase(Logger logger, String dbname) {
        // use the Java API to sign the given database.  If that fails, try using the C API.
        // Returns "success" (true) or "failure" (false)

        String logPrefix = "ZentatecBlueInstaller: Signing (" + dbname + "): ";
        // Starts as null so the finally block can recycle whatever handle is still held.
        Database db = null;

        try {
            try {
                db = getDbDirectory().openDatabase(dbname);
                if (db == null) {
                    logger.severe(logPrefix + "Failed to open database");
                    return false;
                }
            } catch (NotesException e) {
                logger.log(Level.SEVERE, logPrefix + "Exception opening database", e);
                return false;
            }

            try {

                logger.info(logPrefix + "Signing with Java API...");
                // A NotesException here is not final; it switches to the native path below.
                db.sign();
                logger.info(logPrefix + "Signing with Java API succeeded.");

            } catch (NotesException ne) {
                logger.log(Level.INFO, logPrefix + "Signing with Java API failed.", ne);
                // The handle is released before the C API works on the same database, and it is
                // set to null so the finally block does not recycle it a second time.
                DominoUtils.safeRecycle(db); db = null;

                logger.info(logPrefix + "Signing with C API...");
                int err = new DominoNative().signDatabase(logger, dbname);
                if (err == 0) {
                    logger.info(logPrefix + "Signing with C API succeeded.");
                } else {
                    logger.info(logPrefix + "Signing with C API failed.");
                    return false;
                }
            }
        } finally {
            DominoUtils.safeRecycle(db);
        }

        return true;
    }

    /**
     * Calls init before anything else and term on every exit path, including the early return for
     * a missing appname, which lies outside the try block.
     */
    public boolean install() {
        boolean interpreted;
        init();


        // load installer-specific resources
        String context = (isUninstall()) ? ("uninstall") : ("install");

        // Optional property naming a resource file relative to installDir; ZentatecLocale picks
        // the localized variant of that path.
        String installerResources = configPropList.getSimpleProperties().getProperty("InstallerResources");


        if (installerResources != null) {
            String resFilename = ZentatecLocale.getLocalizedFile(new File(installDir, installerResources).getAbsolutePath());
            try {
                // When loading fails, no bundle is set on the script and only warnings are logged,
                // so the install goes on.
                installerResourceBundle = ZentatecLocale.getBundleFromFile(resFilename);
                configPropList.setResourceBundle(installerResourceBundle);
            } catch (Exception e) {
                // No resource found, use the default one.
                logger.warning("No resources found for locale (" + resFilename + ")");
                logger.warning("Default installation language will be English!");
            }
        }
        
        // The script must define appname; without it nothing is interpreted and install returns
        // false.
        appname = configPropList.getSimpleProperties().getProperty("appname");

        if (appname == null) {
            logger.info(
                "ZentatecBlueInstaller: " + context + " failed! (installer script missing '" + "appname" + "')"
            );
            term();
            return false;
        }

        try {
            logger.info("ZentatecBlueInstaller: " + context + " of " + appname + " starting...");
            
            // interpret itself always returns true, so most step failures reach installationFailed
            // through haltInstall rather than through this return value.
            interpreted = configPropList.interpret(this);

            if (!interpreted) {
                installationFailed = true;
            }

            // Final steps run only for an install, and only when no step failed.
            if (!installationFailed) {
                if (!(isUninstall())) {
                    doFinalSteps();
                }
            }
            
            if (installationFailed) {
                logger.info("ZentatecBlueInstaller: " + context + " of " + appname + " failed!");
            } else {
                logger.info("ZentatecBlueInstaller: " + context + " of " + appname + " succeeded.");
            }
            
        } finally {
            term();
        }

        return !installationFailed;
    }

    /**
     * Always returns true so that PropertyList keeps walking the script after a failure, which
     * lets a later SendFailureEmail step run; the outcome is carried in installationFailed
     * instead.
     */
    public boolean interpret(String name, PropertyList propList) {
        InstallerAction action;

        installationStepNumber++;

        // The step counter has already advanced, so skipped steps still count toward the step
        // numbers shown in failure reasons.
        if (installationFailed) {
            // after a failure, only a SendFailureEmail step is executed
            if(!"SendFailureEmail".equals(name)) return true;
        } else if ("SendFailureEmail".equals(name)) {
            // no failure - no failure email
            return true;
        }

        // A literal block runs its lines as CLI commands when it is named JavaCLI or DominoCLI; a
        // literal block with any other name does nothing and succeeds.
        if (propList.isLiteral()) {
            // Declared outside the try so the finally block can terminate it, even after init has
            // failed.
            DominoCLI dcli = null;
            try {
                JavaCLI jcli = null;
                if (name.equals("JavaCLI")) {
                    jcli = new JavaCLI();
                } else if (name.equals("DominoCLI")) {
                    dcli = new DominoCLI();
                    if (!dcli.init()) {
                        haltInstall(propList, "Failed to init DominoCLI.");
                        return true;
                    }
                    jcli = dcli.getJavaCLI();
                }

                if (jcli != null) {
                    // do it
                    jcli.addAllReferable(propList.getSimpleProperties());

                    if (!(jcli.handleCommands(propList.getLiteralLines()))) {
                        haltInstall(propList, "Failed executing CLI commands");
                        return true;
                    }
                }
            } catch (Throwable e) {
                // catch everything - we do not want the installer to crash
                haltInstall(propList, "Exception executing CLI commands: " + e);
            } finally {
                if (dcli != null) {
                    dcli.term();
                }
            }

            return true;
        }
        
        // Reuses an action instance created by an earlier step with the same tag.
        action = (InstallerAction) actionMap.get(name);

        if (action == null) {
            String classname;
            
            // create one
            classname = name;
            // A bare tag maps to a class in this package, e.g. "CopyFile" becomes
            // "com.zentatec.nbinstaller.CopyFileAction"; a name with a dot is used as the full class
            // name.
            if (classname.indexOf('.') < 0) {
                classname = "com.zentatec.nbinstaller." + name + "Action";
            }
            try {
                // The class needs a public no-argument constructor. A missing class, a failed
                // constructor, or a class that is not an InstallerAction (the cast sits inside the
                // try) all end up as "Cannot load class".
                action = (InstallerAction) Class.forName(classname).newInstance();
                actionMap.put(name, action);
            } catch (Exception e) {
                haltInstall(propList, "Cannot load class for tag (" + name + ")");
                return true;
            }
        }

        // A false result from the action becomes a recorded failure; the step is not retried.
        if (!(action.performAction(propList, this))) {
            haltInstall(propList, "Install step '" + name + "' failed.");
            return true;
        }

        return true;
    }

    /**
     * Appends the current step number, e.g. at step 5 "Install step 'CopyFile' failed." becomes
     * "Install step 'CopyFile' failed. [ step: 5 ]". It then adds the reason to the list that a
     * SendFailureEmail step sends and sets installationFailed.
     */
    private void haltInstall(PropertyList propList, String failureReason) {
        // failureReason is added to a list of failure reasons.  This list is passed to
        // a SendFailureEmailAction to be sent out.

        String context;
        String appname;
        
        context = "install";
        if (isUninstall()) {
            context = "uninstall";
        }

        // Reads appname from the failing block's own properties, not from the appname field, for
        // the log line.
        appname = propList.getSimpleProperties().getProperty("appname");

        failureReason += " [ step: " + installationStepNumber + " ]";

        SendFailureEmailAction.addFailureReason(configPropList, propList, failureReason);

        logger.info("ZentatecBlueInstaller: " + context + " of " + appname + " failed: " + failureReason);

        installationFailed = true;
    }

    /**
     * The block runs only when its condition's result, turned into a string, equals "true". A
     * Boolean true or the string "true" both pass, while a null result becomes "null" and the
     * block is skipped. A block with no condition always runs.
     */
    public boolean interpretBlock(PropertyList propList) {
        // Check the string <propList>'s <condition>, if any.  If the condition
        // evaluates to false, then do not interpret the block.  Otherwise, do
        // so.

        String condition = propList.getSimpleProperties().getProperty("condition");

        if (condition != null) {
            ExpressionEvaluator eval;
            
            // create a ExpressionEvaluator that takes variables from the block's
            // properties and offers getUniconfValue and getNotesIniValue functions
            eval = new ExpressionEvaluator() {
                // Condition variables come only from this block's own simple properties.
                protected Object getVariableValue(String name) {
                    return propList.getSimpleProperties().getProperty(name);
                }

                // A failure inside a function records a failure and returns null, so the condition
                // is then unlikely to yield "true" and the block is skipped.
                protected Object getFunctionValue(String functionName, List params) {
                    if (functionName.equals("getUniconfValue")) {
                        if (params.size() != 1) {
                            haltInstall(propList, "getUniconfValue missing key value.");
                            return null;
                        }
                        
                        String key = params.get(0).toString();



                        // Waits at most 10000 ms for the key; if the key is still missing the
                        // lookup counts as a failure.
                        UniConfKeyCacheAdapter kc = getUniConfClient().synchronousFetch(new String[] { key }, 10000L);

                        if (!(kc.areAllKeysAvailable())) {
                            haltInstall(propList, "getUniconfValue(" + key + ") timed out.");
                            return null;
                        }

                        return kc.getKeyValue(key);
                    } else if (functionName.equals("getNotesIniValue")) {
                        if (params.size() != 1) {
                            haltInstall(propList, "getNotesIniValue missing key value.");
                            return null;
                        }

                        try {
                            String key = params.get(0).toString();

                            // Passing true reads the notes.ini variable by its exact name, without
                            // the $ prefix that the Notes API otherwise adds.
                            String value = getSession().getEnvironmentString(key, true);

                            return value;
                        } catch (NotesException e) {
                            haltInstall(propList, "getNotesIniValue threw NotesException: " + e);
                            return null;
                        }
                    } else {
                        // other functions?
                        return null;
                    }
                }
            };

            try {
                Object result;

                result = eval.evaluate(condition);

                // Comparing strings lets both Boolean and String results from the evaluator count
                // as true.
                if (!(("" + result).equals("true"))) {
                    // condition is not true - do not interpret block
                    logger.info("ZentatecBlueInstaller: Condition (" + condition + ") is not true - skipping block.");
                    
                    return true;
                }
                
                logger.info("ZentatecBlueInstaller: Condition (" + condition + ") is true - interpreting block.");
                
            } catch (Exception e) {
                String msg;
                
                msg = "Exception evaluating condition (" + condition + ")";
                
                logger.log(Level.SEVERE, "ZentatecBlueInstaller: " + msg, e);
                
                haltInstall(propList, msg);
                
                // Like every other failure path, the script goes on, so a SendFailureEmail step still runs.
                return true;
            }
        }

        // Nested tags are sent back into interpret, so the failure gating applies inside blocks
        // too.
        return propList.interpret(this);
    }

    /**
     * Runs a &lt;literal:Script&gt; block as a shell script.  The block's properties
     * (together with the system properties) are passed to it as environment variables.
     */
    public boolean interpretScript(PropertyList propList) {
        File f = null;
        
        // after a failure, no script runs either
        if (installationFailed) return true;
        
        if (!(propList.isLiteral())) {
            logger.severe("ZentatecBlueInstaller: <Script> blocks must be <literal:Script> - halting install!");
            installationFailed = true;
            return true;
        }
        
        try {
            // A null suffix makes Java use ".tmp"; the file is deleted in the finally block
            // whatever the outcome.
            f = File.createTempFile("nbi", null);
            
            Vector lines = propList.getLiteralLinesVector();
            
            // strip leading whitespace before a '#!' first line
            trimShebangLine(lines);
            
            // write out the given propList to a temp file
            if (!(FileUtils.writeVectorToFile(f, lines))) {
                logger.severe("ZentatecBlueInstaller: Failed to write <literal:Script> block to temp file - halting install!");
                installationFailed = true;
                return true;
            }
            
            // make the file executable
            LinuxNative ln = new LinuxNative();
            // 0700 gives the owner read, write and execute rights, which the file needs before it
            // can be run.
            if ((ln.chmod(logger, f.getAbsolutePath(), 0700)) != 0) {
                logger.severe("ZentatecBlueInstaller: Failed to make script (" + f + ") executable - halting install!");
                installationFailed = true;
                return true;
            }

            // ready to run!
            Properties sysProps = (Properties) System.getProperties().clone();
            Properties localProps = propList.getSimpleProperties();

            // Where a block property shares its name with a system property, the block's value
            // wins.
            sysProps.putAll(localProps);

            String[] env = Convert.propertiesToStringArray(sysProps);

            // Running the script through /usr/bin/env executes the file directly, so its '#!' line
            // chooses the interpreter.
            ExternalProcess ep = new ExternalProcess(new String[] { "/usr/bin/env", f.getAbsolutePath() }, env);
            
            ep.setLogPrefix("ZentatecBlueInstaller");
            ep.setOutputLogging(true, true);
            ep.setOutputLogger(logger);
            ep.run();

            // Only exit status 0 counts as success; any other status marks the run as failed.
            if (ep.getExitStatus() == 0) {
                return true;
            }
            
            logger.severe("ZentatecBlueInstaller: Script failed (exit status: " + ep.getExitStatus() + ") - halting install!");
            installationFailed = true;
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "ZentatecBlueInstaller: Error running script - halting install!", e);
            installationFailed = true;
            return true;
        } finally {
            if (f != null) {
                f.delete();
            }
        }
    }

    /**
     * A '#!' line is honoured only when it starts at the very beginning of the file, so leading
     * whitespace on the first line is cut off, e.g. "   #!/bin/sh" becomes "#!/bin/sh". Other
     * lines, and a first line that is not a '#!' line, are left as they are.
     */
    private void trimShebangLine(Vector v) {
        if (v.size() == 0) {
            return;
        }

        String firstLine = (String)(v.elementAt(0));

        if (!(firstLine.trim().startsWith("#!"))) {
            return;
        }

        int index = firstLine.indexOf('#');
        
        firstLine = firstLine.substring(index);
        
        v.setElementAt(firstLine, 0);
    }

    /**
     * Writes the license definition file and, if asked, the restart flag. The value "none", a
     * missing filename or a missing feature all return early, which also skips the restart
     * request; only a failed write marks the install as failed.
     */
    private void doFinalSteps() {
        String licenseFilename, licenseFeature;
        Properties props = configPropList.getSimpleProperties();
        
        licenseFilename = props.getProperty(PROP_LICENSE_FILENAME);
        licenseFeature = props.getProperty(PROP_LICENSE_FEATURE);

        if ("none".equals(licenseFilename)) {
            // special case - we shouldn't write the license text file.
            return;
        }
            
        
        if (licenseFilename == null) {
            logger.warning(
                "ZentatecBlueInstaller: No license info saved for " + appname + " (" + PROP_LICENSE_FILENAME + " not defined)"
            );
            
            return;
        }
        
        if (licenseFeature == null) {
            logger.warning(
                "ZentatecBlueInstaller: No license info saved for " + appname + " (" + PROP_LICENSE_FEATURE + " not defined)"
            );
            
            return;
        }
        
        licenseDef.setFeature(licenseFeature);

        // The restart check below still runs after a failed write.
        if (licenseManager.saveLicenseDefinition(licenseDef, licenseFilename)) {
            logger.info("ZentatecBlueInstaller: License info saved for " + appname);
        } else {
            logger.warning("ZentatecBlueInstaller: No license info saved for " + appname + " (error writing file)");
            installationFailed = true;
        }

        // Now let's reboot Domino Server if requested
        if (Boolean.valueOf(props.getProperty(PROP_REQUEST_DOMINO_SERVER_REBOOT, "false")).booleanValue()) {
            logger.warning("ZentatecBlueInstaller: Requesting Domino Server Re-Boot");
            File rfile = new File(ZentatecDominoConnector.flagRequireRestartFile);
            FileUtils.writeSingleLineToFile(rfile, "1");
        }   
    }
    
    /**
     * "-no" must match exactly, while "-uninstall" ignores case. Any other argument is taken as
     * the config file, so when several are given the last one is used.
     */
    public static void main(String args[]) {
        String configFile = null;
        boolean nonObfuscated = false;
        boolean uninstall = false;
        boolean install_success = true;
        
        StdoutHandler.modifyRootLogger();
        logger.info("ZentatecBlueInstaller: " + myID);
        
        for(int i=0; i < args.length; i++) {
            if (args[i].equals("-no")) {
                nonObfuscated = true;
            } else if (args[i].equalsIgnoreCase("-uninstall")) {
                uninstall = true;
            } else {
                configFile = args[i];
            }
        }

        if (configFile == null) {
            logger.severe("usage: ZentatecBlueInstaller -uninstall <configfile>");
            System.exit(-1);
        }

        logger.info(
            "ZentatecBlueInstaller: " + ((uninstall) ? ("Uninstall") : ("Install")) + " from (" + configFile + ") begins..."
        );
        
        try {
            File fConfig = new File(configFile);
            PropertyList propList = new PropertyList();
            InputStream is = new FileInputStream(fConfig);
            
            if (!nonObfuscated) {
                is = new ObfuscatedInputStream(is);
            }

            if (!(propList.readFrom(is))) {
                logger.severe("ZentatecBlueInstaller: Failed to load config script from '" + configFile + "'!");
                System.exit(-1);
            }

            // DontWaitForDomino is read from the script before the installer is built, because it
            // selects the session's creation flags. installDir is the config file's parent
            // directory.
            ZentatecBlueInstaller nbi = new ZentatecBlueInstaller(propList, fConfig.getAbsoluteFile().getParentFile(), Boolean.valueOf(propList.getSimpleProperties().getProperty(PROP_DONT_WAIT_FOR_DOMINO, "false")).booleanValue(), uninstall);

            // wait for the uniconf locale and load locales
            UniConfClient uniConfClient = nbi.getUniConfClient();
            if (uniConfClient == null) {
                logger.severe("ZentatecBlueInstaller: Could not connect to UniConf!");
                System.exit(-1);
            }
            
            // Waits up to 60000 ms for the locale; on timeout the run goes on and only a warning
            // is logged.
            if (!(UniConfLocaleChangeListener.getLocaleNow(uniConfClient, 60000L))) {
                // the locale is unknown at this point, so this message is not localized
                logger.warning("ZentatecBlueInstaller: ZentatecLocale unavailable.  Default installation language will be English!");
            }

            // fetch the global email setup; it supplies the Domino SMTP port
            UniConfGlobalEmailSetupChangeListener gescl = new UniConfGlobalEmailSetupChangeListener(AddonProperties.getAddonName(), AddonProperties.getAddonID());
            // Assigned before install runs so actions can read it through
            // getUniConfGlobalEmailSetup.
            nbi.uniConfGlobalEmailSetup = gescl;
            try {
                uniConfClient.addUniConfEventListener(gescl);
                // Errors while waiting are logged but do not stop the run, and the listener is
                // removed in either case. The SMTP port below is then read from whatever the
                // listener holds.
                gescl.waitUntilAllKeysAvailable(60000L);
            } catch (Exception e) {
                logger.severe("ZentatecBlueInstaller: Failed to get UniConfGlobalEmailSetup!");
            } finally {
                uniConfClient.removeUniConfEventListener(gescl);
            }
            // Set statically before any step runs, so every email action uses this port and
            // sendmail program.
            EmailActionBase.setDominoSMTPPort(gescl.getDominoSmtpPort());
            MailSender.setSendmailProgram("/usr/local/bin/domino-sendmail");

            install_success = nbi.install();            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "ZentatecBlueInstaller: Uncaught exception while installing from '" + configFile + "'!", e);
            System.exit(-1);
        }

        // The process exits with 0 when install succeeds and with -1 when it fails or an exception
        // escapes.
        if(!install_success) {
           logger.severe("ZentatecBlueInstaller: processing of configured actions failed.");
           System.exit(-1);
        }

        System.exit(0);
    }
}
