/*
 * Keeps a Domino server's users, groups, rooms, mail and server settings in step with a UniConf
 * configuration store, running as a long-lived daemon. main reads options from
 * /sandbox-tools/ndc.conf and then from the command line into static fields. It then builds the
 * single instance (pid lock, status server, service endpoint, license manager and UniConf
 * listeners), connects the client, and either reads console commands or sleeps. The Domino work
 * starts in the global e-mail setup listener's allKeysAvailable, which sets up the server,
 * managers and plugins and registers a user-change listener whose heartbeat runs scheduled tasks,
 * creation retries and licensing checks. Status lives in shared fields that the status server
 * reads, and every shutdown path ends in handleCommand("quit").
 */
package com.zentatec.nitixblue;

import com.zentatec.csi.ClientSetupInstaller;
import com.zentatec.domino.ACLRecorder;
import com.zentatec.domino.DominoAdminProcess;
import com.zentatec.domino.DominoCLI;
import com.zentatec.domino.DominoConfigManager;
import com.zentatec.domino.DominoGroup;
import com.zentatec.domino.DominoName;
import com.zentatec.domino.DominoPolicyManager;
import com.zentatec.domino.DominoPortWaiter;
import com.zentatec.domino.DominoRegistrar;
import com.zentatec.domino.DominoRemoteSetup;
import com.zentatec.domino.DominoResourceManager;
import com.zentatec.domino.DominoSSLSetup;
import com.zentatec.domino.DominoServerInfo;
import com.zentatec.domino.DominoServerSetup;
import com.zentatec.domino.DominoServiceEndpoint;
import com.zentatec.domino.DominoSession;
import com.zentatec.domino.DominoTeamNames;
import com.zentatec.domino.DominoThreadManager;
import com.zentatec.domino.DominoUserInfo;
import com.zentatec.domino.DominoUserManager;
import com.zentatec.domino.DominoUtils;
import com.zentatec.domino.GroupValidator;
import com.zentatec.domino.PasswordAndIDManager;
import com.zentatec.endpoint.ServiceEndpointManager;
import com.zentatec.endpoint.ServiceEndpointRegistry;
import com.zentatec.endpoint.ServiceLocationInfo;
import com.zentatec.endpoint.SocketServiceEndpointManager;
import com.zentatec.fcs.CoreServiceAccessCredentials;
import com.zentatec.fcs.CoreServices;
import com.zentatec.fcs.LFUserInfo;
import com.zentatec.fcs.UserManagementService;
import com.zentatec.licensing.AddonLicenseDefinition;
import com.zentatec.licensing.AddonLicenseInfo;
import com.zentatec.licensing.AppStartLicenseDefinition;
import com.zentatec.licensing.LicenseInstance;
import com.zentatec.licensing.LicenseManager;
import com.zentatec.logging.FX;
import com.zentatec.logging.SingleLineFormatter;
import com.zentatec.logging.StdoutHandler;
import com.zentatec.mailutils.MailSender;
import com.zentatec.uniconf.GroupChangeInfo;
import com.zentatec.uniconf.LanguageCodeMapping;
import com.zentatec.uniconf.UniConfAccountQuery;
import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.uniconf.UniConfClient;
import com.zentatec.uniconf.UniConfDiskSpaceListener;
import com.zentatec.uniconf.UniConfEventAdapter;
import com.zentatec.uniconf.UniConfEventDumper;
import com.zentatec.uniconf.UniConfGlobalEmailSetup;
import com.zentatec.uniconf.UniConfGlobalEmailSetupChangeListener;
import com.zentatec.uniconf.UniConfLocaleChangeListener;
import com.zentatec.uniconf.UniConfNoticeListener;
import com.zentatec.uniconf.UniConfUserChangeListener;
import com.zentatec.uniconf.UserChangeInfo;
import com.zentatec.utils.AddonProperties;
import com.zentatec.utils.Convert;
import com.zentatec.utils.DelimitedList;
import com.zentatec.utils.ExternalProcess;
import com.zentatec.utils.FileUtils;
import com.zentatec.utils.JavaCLI;
import com.zentatec.utils.LinuxNative;
import com.zentatec.utils.Pad;
import com.zentatec.utils.StatusServer;
import com.zentatec.utils.Stopwatch;
import com.zentatec.utils.TaskSchedule;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Only main creates an instance. UniConf listener callbacks, the status server's sendStatus, the
 * signal handler and JMX calls all read and write the fields below, and the fields holding Domino
 * managers stay null until completeInitialization fills them.
 */
public class ZentatecDominoConnector {
	/**
	 * Static so that main, the argument parser and the usage printer can log before any instance
	 * exists.
	 */
	static Logger logger = Logger.getLogger("com.zentatec.nitixblue.ZentatecDominoConnector");
	/**
	 * Logged first by main, and returned by the JMX getNDCVersion getter and used in the MBean
	 * description.
	 */
	private static final String myID = "Zentatec Domino Connector (lanark-7455)";
	/**
	 * Every listener in the constructor and every scheduled task is registered on this one client;
	 * main connects it after construction and the shutdown thread disconnects it.
	 */
	UniConfClient client = new UniConfClient("NDC UniConfClient");
	UniConfGlobalEmailSetupChangeListener uniConfGlobalEmailSetupChangeListener;
	/**
	 * Assigned in both constructor branches, so it is set before any listener runs; the null
	 * checks elsewhere still guard every use.
	 */
	LicenseManager licenseManager;

    /**
     * Public and static so -LicenseDefDir can replace it during argument parsing, which happens
     * before the constructor passes it to LicenseManager.
     */
    public static String licenseDefDir = "/home/" + DominoTeamNames.getBackupTeam() + "/.lic";	

	// Domino-specific goop...
	DominoUserInfo dui;
	/**
	 * Built from option templates in completeInitialization and possibly replaced there by the
	 * server's own info. The context and MBean getters dereference it without a check, so they
	 * need completeInitialization to have run first.
	 */
	DominoServerInfo dsi;
	DominoRegistrar domreg;
	DominoUserManager dum;
	DominoConfigManager dcm;
	DominoResourceManager drm;
	/**
	 * Null when -nocsi is given or before completeInitialization; the client setup methods return
	 * early when it is null, and a hostname or domain change replaces it with a new installer.
	 */
	ClientSetupInstaller dominoCSI;
	/**
	 * Kept so handleHostnameOrDomainChange can call its gotNOTICE directly with "*" to regenerate
	 * every installed user's setup.
	 */
	UniConfNoticeListener newCSINoticeListener;

	/**
	 * Also read by checkDiskSpace, which compares its free-byte count with the mail setup's
	 * minimum.
	 */
	private UniConfDiskSpaceListener diskSpaceListener;

    /**
     * A plain JavaCLI until completeInitialization swaps in the DominoCLI's instance;
     * handleCommand tries it after the built-in commands and before the plugins.
     */
    JavaCLI jcli = new JavaCLI();
    /**
     * Fed user passwords, the admin password and the Domino SMTP port; every use is skipped when
     * -nomail is set.
     */
    MailConfigManager mailConfigManager = new MailConfigManager();
    
	/**
	 * Handed to the user-change listener constructor as its first argument.
	 */
	private static final long userChangeTimeout = 5000L;
	/**
	 * A queued creation is retried only once its UserChangeInfo was last touched at least 60 000
	 * ms ago.
	 */
	private static final long UserCreationRetryWait = 60000L;
	/**
	 * FIFO of UserChangeInfo entries whose creation failed but may succeed later. userCreated and
	 * initialUserSynch append to it, and processOutstandingUserCreations drains it from the front
	 * on each heartbeat.
	 */
	Vector userCreationRetryQueue = new Vector();

	/**
	 * Expirable transient messages stay on the status page for 60 s; setTransientStatus turns this
	 * into 60 000 ms.
	 */
	private static final long TransientStatusDisplaySeconds = 60L;
	/**
	 * Starts empty and is replaced by a one-element-longer copy on each add, never edited in
	 * place; the status server and checkScheduledTasks both walk it.
	 */
	private ScheduledTask[] scheduledTasks = new ScheduledTask[0];
	/**
	 * Holds the mail retriever so stopRetchmailChanged can switch it on or off; null when -nomail
	 * is given.
	 */
	ScheduledTask mailRetrieverTask;
	
	/**
	 * Set to tmp/ndc-command/<pid>. The command listener acts only on notices for this key, and
	 * handleCommand pushes deferred commands back onto it.
	 */
	private String ndcCommandKey;
	/**
	 * Stays null when -serviceport none is given, in which case the context hands plugins null.
	 */
	private SocketServiceEndpointManager serviceEndpointManager;
	/**
	 * Receives named events such as NDC:ReportStatus, NDC:CheckLicensing, NDC:NDCReady and
	 * NDC:HandleCommand; sendEventToPlugins returns whether a plugin handled the event.
	 */
	PluginManager pluginManager = new PluginManager();
	/**
	 * Written by checkMailLoggingSetupImpl; while it is true the status page carries the ms_msg16
	 * line.
	 */
	private boolean mailLoggingIsActive;
	
	/**
	 * The plugins' view of the connector, passed to initializePlugins and terminatePlugins. The
	 * server getters need dsi, while the license methods fall back to -1, null, an empty set or no
	 * action when there is no license manager.
	 */
	NDCContext ndcContext = new NDCContext() {
		public UniConfClient getUniConfClient() {
			return client;
		}

		public UniConfGlobalEmailSetup getUniConfGlobalEmailSetup() {
			return uniConfGlobalEmailSetupChangeListener;
		}

		public void addScheduledTask(ScheduledTask scheduledTask) {
			ZentatecDominoConnector.this.addScheduledTask(scheduledTask);
		}

		public String getServerName() {
			return dsi.getServerName();
		}

		public String getOrganizationName() {
			return dsi.getOrganizationName();
		}

		public String getDominoDomainName() {
			return dsi.getDominoDomainName();
		}

		public String getDominoMailDomainName() {
			return dsi.getDominoMailDomainName();
		}

		public boolean broadcastEvent(String eventName, Object eventParams[]) {
			return pluginManager.sendEventToPlugins(eventName, eventParams);
		}

		public ServiceEndpointManager getServiceEndpointManager() {
			return serviceEndpointManager;
		}

		public int getAddonLicenseValue(String feature, String subfeature) {
			if (licenseManager == null) {
				return -1;
			}
			return licenseManager.getAddonLicenseValue(feature, subfeature);
		}

		public AddonLicenseInfo getAddonLicenseInfo(String feature, String subfeature) {
			if (licenseManager == null) {
				return null;
			}
			return licenseManager.getAddonLicenseInfo(feature, subfeature);
		}

		public void addLicenseInstance(LicenseInstance license) {
			if (licenseManager == null) {
				return;
			}
			licenseManager.addLicenseInstance(license);
		}
		
		public void removeLicenseInstance(LicenseInstance instance) {
			if (licenseManager == null) {
				return;
			}
			licenseManager.removeLicenseInstance(instance);
		}
		
		public void removeLicenseInstance(String licenseID) {
			if (licenseManager == null) {
				return;
			}
			licenseManager.removeLicenseInstance(licenseID);
		}
		
		public TreeSet getLicenseInstances(String feature, String subFeature) {
			if (licenseManager == null) {
				return new TreeSet();
			}
			return licenseManager.getLicenseInstances(feature, subFeature);
		}
		
	};

	/**
	 * Set in completeInitialization from the version number. It adds the caution image to warnings
	 * and is passed to drm and dum, so it must be set before drm is created.
	 */
	boolean newWebConfigGUI=false;
	// Prefix for status warnings shown in the new web config GUI
	private static final String WarningImage = "<img src=\"images/caution.gif\" align=top border=0>&nbsp;";

	/**
	 * Larger than the highest TCP port, 65535, so it cannot clash with a real port. -statusport
	 * none or -serviceport none store it, and the constructor then skips that server.
	 */
	private static final int PORT_NONE = 100000;
	/**
	 * With code team "domino" the key is tmp/nitixblue/newclientinstaller; with another team, say
	 * "alpha", it is tmp/alpha/nitixblue/newclientinstaller.
	 */
	String csiKeyToWatch = "tmp/" + ("domino".equals(DominoTeamNames.getCodeTeam())?"":DominoTeamNames.getCodeTeam()+"/") + "nitixblue/newclientinstaller";
	/**
	 * Overridden by -statusport, which keeps only values from 1 to 65535.
	 */
	private static int statusServerPort = 2222;
	private StatusServer statusServer;
	/**
	 * Level 0, 1 or 2; any value outside that range is set to 2 when the status string is built.
	 */
	private int mainStatusLight;
	/**
	 * Resource key of the main status text. The first setMainStatus in the constructor sets it
	 * before the status server starts, because rb.getString throws on a null key.
	 */
	private String mainStatusKey;//status light & string
	/**
	 * Empty means there is no transient line; otherwise it is a ResourceBundle key, with its
	 * arguments in transientStatusArgs.
	 */
	private String transientStatusKey = "";
	private Object[] transientStatusArgs;
	/**
	 * Epoch milliseconds after which sendStatus blanks the transient key; 0 keeps the message
	 * until the next setTransientStatus.
	 */
	private long transientStatusClearTime;
	/**
	 * Text from checkPendingBusytimeEntries, printed on the status page when non-empty.
	 */
	String pendingUserCreations = "";
	String pendingRoomResourceCreations = "";
	/**
	 * Holds message keys, each at most once because addStatusWarning checks contains. add, remove
	 * and sendStatus all synchronize on the vector itself.
	 */
	private Vector statusWarnings = new Vector();
	/**
	 * Refreshed on every status request from the plugins' reply, before the main status line is
	 * built.
	 */
	private int pluginStatusLight;
	/**
	 * Created on first enable and reused after that; removed from the client when debug is turned
	 * off.
	 */
	private UniConfEventDumper eventDumper;
	
	// configuration
	static String dominoServerName = null, dominoOrgName = null, dominoDomainName = null, dominoMailDomain = null;
	/**
	 * These statics are filled by processArgs before the constructor runs; the Domino name fields
	 * get template defaults at the end of processArgs when left null.
	 */
	static String adminUsername = "root";
	/**
	 * When null, completeInitialization uses the root password from UniConf for the admin user.
	 */
	static String adminPassword = null;
	/**
	 * Empty selects the client's default location; "none" makes connect start without UniConf and
	 * fire initialization from a one-second timer.
	 */
	private static String unispec = ""; // default
	/**
	 * In background mode main skips the console loop and colored output, and only in this mode
	 * does timeToForceRestart quit.
	 */
	private static boolean background;
	/**
	 * Public, and changeable at run time through the debug/nodebug commands and JMX setDebug, each
	 * of which also switches event dumping.
	 */
	public static boolean debug;
	static boolean nomail;
	static boolean nobackup;
	static boolean nocompact;
	static boolean nomaint;
	static boolean noidbsync;
	static boolean nobounce;
	static boolean nodelusers;
	static boolean noPolicySetup;
	static boolean forcePolicySetup;
	static boolean noSSLSetup;
	
    /**
     * Overridable by -pid, which also moves the lock file to <pid>.lock.
     */
    private static String pidFile = "/home/" + DominoTeamNames.getDataTeam() + "/ndc.pid";
	private static String pidLockFile = pidFile + ".lock";
	static boolean nornrman;
	static boolean noserversetup;
	/**
	 * Bitmasks of DominoConfigManager options; dcmOption keeps each bit in at most one of the two
	 * masks.
	 */
	static long dcmOptionsToSet = 0;
	static long dcmOptionsToClear = 0;
	/**
	 * Cleared by -nodomino, which also switches off most features through minimalDomino.
	 */
	static boolean dominoThreads = true;
	private static boolean nousermaildbs;
	private static boolean windows;
	/**
	 * Semicolon-separated plugin class names or file paths, taken from -plugins.
	 */
	static String extraPlugins;	
	/**
	 * Port of the socket service endpoint; -serviceport none disables it.
	 */
	private static int servicePort = 2220;
	static boolean provideServerReg = true;
	private static final String UserSynchToDomino = "toDomino";
	private static final String UserSynchFromDomino = "fromDomino";
	private static final String UserSynchNone = "none";
	/**
	 * Always one of the three constants above; the isUserSynch* helpers compare against them with
	 * equals.
	 */
	private static String userSynch = "none";
	static boolean noCSI;
	/**
	 * When true, the license manager also refreshes enforced ACLs, validates group membership and
	 * gets the SMTP and e-mail settings.
	 */
	static boolean appStartSupport = true;
	public static boolean tvtTestMode;
	/**
	 * Passed to dum in configureDominoUserManager; null means there is no roaming group.
	 */
	private static String roamingUsersGroup;
	private static boolean autoCreateTeamRooms = true;
	private static boolean sendMailLoggingChangeEmails = true;
	/**
	 * Switches confString and confBool from current-value lines to usage lines; only usage sets
	 * it.
	 */
	private static boolean logConfigForUsage;
	/**
	 * Column width that Pad.pad fills option names to in config and usage output.
	 */
	private static final int configPad = 32;
	
	// exit codes
	public static final int EXIT_CODE_OK = 0;
	/**
	 * Used for -help and for argument errors, after usage has been printed.
	 */
	public static final int EXIT_CODE_USAGE = 1;
	/**
	 * Used by every fatal startup or setup failure.
	 */
	public static final int EXIT_CODE_INIT_FAILURE = -1;
	
	// Written before quitting when Domino has to be restarted
	public static final String flagRequireRestartFile = "/home/" + DominoTeamNames.getDataTeam() + "/.domino-require-restart";
	
	// Written before quitting when the NDC has to be restarted
	public static final String flagRequireNDCRestartFile = "/home/" + DominoTeamNames.getDataTeam() + "/.ndc-require-restart";
	
	// main entry points

	private ZentatecDominoConnector() {
		// get pid
		long myPid = (windows?482092043L:new LinuxNative().getpid(logger));
		// The pid, a fixed value on Windows and the native process id otherwise, tags every log
		// line and ends the command key.
		SingleLineFormatter.setLoggingTag(""+myPid);
		logger.info("NDC: Pid: "+myPid);
		ndcCommandKey = "tmp/ndc-command/" + myPid;

		// lock and write pid
        if (FileUtils.getExclusiveLock(pidLockFile) == null) {
            // Without the exclusive lock the process exits with -1 before writing the pid file or
            // starting any server.
            logger.severe("NDC: Failed to get exclusive lock on pid file");
            System.exit(EXIT_CODE_INIT_FAILURE);
        }
		File pf = new File(pidFile);
		String parent = pf.getParent();
		boolean pidWritten = false;
		// The pid is written only when the file's directory exists or the path has no directory
		// part; a failed write is logged but is not fatal.
		if (parent == null || (new File(parent)).isDirectory()) {
			pidWritten = FileUtils.writeSingleLineToFile(pf, ""+myPid);
		}
		logger.info("NDC: Pid" + (pidWritten?" ":" NOT ") + "written to " +pidFile);

		// signal handler
		if (!windows) {
			try {
				// On SIGUSR1 the handler runs the same quit path as the console. On Windows, or if
				// installing it throws, the process runs without the handler.
				Signal ndcSignal = new Signal("USR1");
				SignalHandler ndcHandler = new SignalHandler() { 
					public void handle(Signal sig) {
						if (sig == null) {
							return;
						}
						logger.info("NDC: Signal handler called for signal "
										  + sig.toString());
						if (sig.toString().equals("SIGUSR1")) {
							handleCommand("quit");
						}
					}
				};
				Signal.handle(ndcSignal, ndcHandler);
				logger.info("NDC: Signal handler for USR1 signal installed.");
			} catch (Exception e) {
				logger.info("NDC: "
								  + "Signal handler for USR1 signal NOT installed ("
								  + e + ").");
			}
		}

		// start status server
		setMainStatus(1, "ms_msg1");
		// For Domino builds, mail sent through MailSender goes out via the Domino-compatible
		// sendmail.
		if (dominoThreads) {
			// Make sure NDC's MailSender objects use a Domino-compatible sendmail...
			MailSender.setSendmailProgram("/usr/local/bin/domino-sendmail");
		}
		if (statusServerPort != PORT_NONE) {
			// The status report is built on each request, in this order: main light and text, the
			// mail logging notice, warnings, the transient line, pending creations, plugin output,
			// and each task's status.
			statusServer = new StatusServer(statusServerPort) {
				protected void sendStatus(PrintStream out) {
					// get plugins status BEFORE main tasks status, for proper NVS color...
					String pluginStatus = "";
					try {
						// A one-element array, so a plugin can hand back its light value through
						// the event arguments.
						int pluginStatusLightTemp[] = new int[1]; //byref
						pluginStatusLightTemp[0] = 0;
						ByteArrayOutputStream baos =  new ByteArrayOutputStream(1024);
						PrintStream pluginOut = new PrintStream(baos, true, "UTF-8");
						// getMainStatusString takes the maximum with pluginStatusLight, so
						// updating it here makes this report's light reflect this report's plugin
						// state rather than the previous one.
						pluginManager.sendEventToPlugins("NDC:ReportStatus", new Object[] {
							pluginOut,
							pluginStatusLightTemp
						});
						pluginStatus = baos.toString("UTF-8");
						pluginStatusLight = pluginStatusLightTemp[0];
					} catch (UnsupportedEncodingException e) {
						// can't be thrown for "UTF-8"
					}					
					String mainStatus = getMainStatusString(false);
					// The string has the form "light|text", so "1|Starting" becomes two lines, "1"
					// and "Starting".
					String mainStatusTemp[] = mainStatus.split("\\|");
					for (int i=0; i < mainStatusTemp.length; i++) {
						out.println(mainStatusTemp[i]);
					}
					ResourceBundle rb = ZentatecLocale.getBundle("com.zentatec.nitixblue.msgs", false);
					if (mailLoggingIsActive) {
						// Warnings use the display-locale bundle, unlike the log entries made when
						// they were added.
						out.println((newWebConfigGUI ? WarningImage : "") + rb.getString("ms_msg16"));
					}					
					synchronized(statusWarnings) {
						if (statusWarnings.size() > 0) {
							Iterator it = statusWarnings.iterator();
							while (it.hasNext()) {
								String key = (String) it.next();
								out.println((newWebConfigGUI ? WarningImage : "") + rb.getString(key));
							}
						}
					}
					// clear the transient status once it has expired
					if (transientStatusClearTime != 0L && System.currentTimeMillis() > transientStatusClearTime) {
						transientStatusKey = "";
					}
					if (transientStatusKey.length() > 0) {
						// Formatted here in the display locale; setTransientStatus logs the same
						// key through the log bundle.
						MessageFormat f = ZentatecLocale.getMessageFormat("com.zentatec.nitixblue.msgs", transientStatusKey);
						out.println(f.format(transientStatusArgs));
					}
					// additional detail lines (pending users/rooms)
					if (pendingUserCreations.length() > 0) {
						out.println(pendingUserCreations);
					}
					if (pendingRoomResourceCreations.length() > 0) {
						out.println(pendingRoomResourceCreations);
					}
					// plugin status, then the status of each scheduled task
					out.print(pluginStatus);
					for (int i = 0; i < scheduledTasks.length; i++) {
						scheduledTasks[i].printTaskStatus(out);
					}
				}
			};
			statusServer.start();		
		}
		// enable event dumping
		enableEventDumping(debug);
		
		// start service endpoint
		if (servicePort != PORT_NONE) {
			// Only Domino:ServerRegistration is offered, and only with provideServerReg; the same
			// name is made accessible so this process may call itself.
			serviceEndpointManager = new SocketServiceEndpointManager("NDC Services", servicePort);
			Vector accessibleServices = new Vector();
			Vector providedServices = new Vector();
			if (provideServerReg) {
				String serviceName = "Domino:ServerRegistration";
				accessibleServices.add(serviceName); // allow ourselves
				providedServices.add(serviceName); // provide it
			}
			serviceEndpointManager.addAccessibleServices(accessibleServices);
			serviceEndpointManager.addProvidedServices(providedServices);
			// A failure to provide the service is fatal.
			if (!serviceEndpointManager.provideService(true)) {
				logger.severe("NDC: Failed to initialize! Exiting!");
				System.exit(EXIT_CODE_INIT_FAILURE);
			}
			ServiceEndpointRegistry.registerServiceEndpointManager(serviceEndpointManager);
		}
		
		// License manager: refreshes enforced ACLs (App Start) and notifies plugins on licensing checks.
		if (appStartSupport == false) {
			// Without App Start support the licensing check only notifies plugins; with it, the
			// subclass below also restores enforced ACLs and handles group violations.
			licenseManager = new LicenseManager(licenseDefDir) {
				protected void subclassCheckLicensing(AppStartLicenseDefinition[] appStartLicenseDefs, AddonLicenseDefinition[] addonLicenseDefs) {
					pluginManager.sendEventToPlugins("NDC:CheckLicensing", new Object[] {});
				}
			};
		} else {
			licenseManager = new LicenseManager(licenseDefDir) {
				public void fixGroupViolation(String group) {
					if (isUserSynchToDomino() && dum != null) {
						DominoGroup dg = dum.getDominoGroup(group, false);
						dum.createGroup(group, dg.getGroupMembersShort(), dg.getGroupDescription());
						DominoUtils.safeRecycle(dg);
					}
				}
				
				protected void subclassCheckLicensing(AppStartLicenseDefinition[] appStartLicenseDefs, AddonLicenseDefinition[] addonLicenseDefs) {
					// A fresh session is opened for each check. If its init fails, control jumps
					// to the catch and skips every ACL refresh; finally terms the session whenever
					// one was made.
					DominoSession session = null;
					try {
						session = new DominoSession(new DominoUserInfo(), DominoSession.COMMON_ACTION_GET_DBDIR);
						if (!session.init()) {
							throw new Exception("Failed to initialize DominoSession");
						}
						
						// Refresh ACLs for enforced apps
						for (int i = 0; i < appStartLicenseDefs.length; i++) {
							AppStartLicenseDefinition def = appStartLicenseDefs[i];
							if (def.getEnforceACL()) {
								logger.info("NDC: Refreshing ACLs for: " + def.getFeature());
								// The enforced-ACL file is derived from the application's database
								// file name. A missing file is logged as severe and that feature
								// is skipped while the loop goes on.
								String aclFilename = getEnforcedACLFilename(def.getFilename());
								File aclFile = new File(aclFilename);
								if (!aclFile.exists()) {
									logger.severe("NDC: ACL enforcement file (" + aclFilename + ") for feature " + def.getFeature() + " not found!");
								} else {
									// Loads the recorded ACLs and restores them onto the database
									// through the session's directory.
									ACLRecorder acls = new ACLRecorder(def.getFilename(), null, aclFilename);
									acls.load();
									acls.restore(session.getSession(), session.getDbDirectory());									
									logger.info("NDC: Refreshed ACLs for: " + def.getFeature());
								}
							}
						}
					} catch (Exception e) {
						logger.log(Level.SEVERE, "NDC: Error enforcing ACL's", e);
					} finally {
						if (session != null) {
							session.term();							
						}
					}
					
					// Reached after the try, so plugins hear of every licensing check even when
					// the ACL refresh failed.
					pluginManager.sendEventToPlugins("NDC:CheckLicensing", new Object[] {});
				}
			};
		
		}
		

		// global e-mail setup listener.
		uniConfGlobalEmailSetupChangeListener = new UniConfGlobalEmailSetupChangeListener (AddonProperties.getAddonName(), AddonProperties.getAddonID()) {
			// The restart request is honored only in background mode; a console run ignores it.
			protected void timeToForceRestart(String reason) {
				if (background) {
					ZentatecDominoConnector.this.handleCommand("quit");
				}
			}			 

			// These collect entries during the existence queries and are read once by
			// initialUserSynch. initializationComplete turns true only at the end of
			// existenceQueriesDone, and it gates scheduled tasks, licensing checks,
			// client-installer notices and the return to normal status.
			Vector existingUsers;
			Vector existingGroups;
			Vector existingRoomsAndResources;
			boolean initializationComplete;
			{
				this.existingUsers = new Vector();
				this.existingGroups = new Vector();
				this.existingRoomsAndResources = new Vector();
				this.initializationComplete = false;
			}

			// Any exception from the whole initialization sequence is logged and ends the process
			// with -1.
			@Override
			public void allKeysAvailable() {
				try {
					completeInitialization();
				}
				catch (final Exception e) {
					ZentatecDominoConnector.logger.log(Level.SEVERE, "NDC: Failed to initialize! Exiting!", e);
					System.exit(EXIT_CODE_INIT_FAILURE);
				}
			}

			// Each step depends on the ones before it: server info, Domino setup, scheduled tasks,
			// plugins, configuration, SSL and policy setup, the managers, the client installer,
			// the CLI, the initial synch, and finally the user-change and installer listeners.
			private void completeInitialization() {
				if (ZentatecDominoConnector.debug) {
					logAllKeysAndValues();
				}
				String pendingDomainChangeOld = null;
				String pendingDomainChangeNew = null;
				String pendingHostnameChangeOld = null;
				String pendingHostnameChangeNew = null;
				// The admin name falls back to root, and the password to the root password held in
				// UniConf.
				ZentatecDominoConnector.this.dui = new DominoUserInfo((ZentatecDominoConnector.adminUsername != null) ? ZentatecDominoConnector.adminUsername : "root", (ZentatecDominoConnector.adminPassword != null) ? ZentatecDominoConnector.adminPassword : getRootPassword());
				// Option values such as the default %h template are expanded by applyEscapes
				// against the current hostname and domain.
				ZentatecDominoConnector.this.dsi = new DominoServerInfo(getHostname(), new DominoName(DominoServerInfo.applyEscapes(ZentatecDominoConnector.dominoServerName, getHostname(), getDomain()), DominoServerInfo.applyEscapes(ZentatecDominoConnector.dominoOrgName, getHostname(), getDomain())), DominoServerInfo.applyEscapes(ZentatecDominoConnector.dominoDomainName, getHostname(), getDomain()), DominoServerInfo.applyEscapes(ZentatecDominoConnector.dominoMailDomain, getHostname(), getDomain()));
				ZentatecDominoConnector.this.dsi.setAdminUserInfo(ZentatecDominoConnector.this.dui);
				if (ZentatecDominoConnector.dominoThreads) {
					// When the server still needs setup but -noserversetup is given, setup itself
					// is skipped. Only a remote-setup batch file is written (on wild-enabled
					// systems), followed by a wait for Domino.
					if (DominoServerSetup.isServerSetupNecessary() && ZentatecDominoConnector.noserversetup) {
						if (isWildEnabled()) {
							ZentatecDominoConnector.this.createRemoteSetupBatchFile(getEthConfig().getFirstTrustedIPAddr());
						}
						ZentatecDominoConnector.this.ensureDominoSetupAndReady();
					}
					// Runs before the first DominoSession below is created on this thread.
					DominoThreadManager.sinitThread("NDC");
					if (ZentatecDominoConnector.dominoThreads && !DominoServerSetup.isServerSetupNecessary()) {
						// Once Domino is set up, its own server info replaces the option-derived
						// one, falling back to the Domino environment when the session has none.
						// The admin info is re-attached because dsi is a new object.
						final DominoSession temp = new DominoSession(null, 35);
						if (!temp.init()) {
							ZentatecDominoConnector.logger.severe("NDC: Failed to obtain Domino server info! Exiting!");
							System.exit(EXIT_CODE_INIT_FAILURE);
						}
						ZentatecDominoConnector.this.dsi = temp.getServerInfo();
						if (ZentatecDominoConnector.this.dsi == null) {
							ZentatecDominoConnector.this.dsi = DominoUtils.getServerInfoFromDominoEnv();
						}
						temp.term();
						ZentatecDominoConnector.this.dsi.setAdminUserInfo(ZentatecDominoConnector.this.dui);
						// Blank values from Domino are filled from the mail-domain template and
						// the current hostname.
						final String dominoMailDomainName = ZentatecDominoConnector.this.dsi.getDominoMailDomainName();
						if (dominoMailDomainName == null || dominoMailDomainName.length() == 0) {
							ZentatecDominoConnector.this.dsi.setDominoMailDomainName(DominoServerInfo.applyEscapes(ZentatecDominoConnector.dominoMailDomain, getHostname(), getDomain()));
						}
						final String dominoHostname = ZentatecDominoConnector.this.dsi.getHostname();
						if (dominoHostname == null || dominoHostname.length() == 0) {
							ZentatecDominoConnector.this.dsi.setHostname(getHostname());
						}
						// A mismatch between the configured and the recorded mail domain or
						// hostname is only remembered here. It is applied after the initial synch,
						// and only when both its old and new values are non-null.
						final String newDomain = DominoServerInfo.applyEscapes(ZentatecDominoConnector.dominoMailDomain, getHostname(), getDomain());
						if (!newDomain.equals(ZentatecDominoConnector.this.dsi.getDominoMailDomainName())) {
							pendingDomainChangeOld = dominoMailDomainName;
							pendingDomainChangeNew = newDomain;
						}
						if (!getHostname().equals(ZentatecDominoConnector.this.dsi.getHostname())) {
							pendingHostnameChangeOld = ZentatecDominoConnector.this.dsi.getHostname();
							pendingHostnameChangeNew = getHostname();
						}
					}
				}
				ZentatecDominoConnector.logger.info("NDC: Server Info: " + ZentatecDominoConnector.this.dsi);
				// With server setup enabled, the canonical name is registered. On an already
				// set-up server, the passwords and server ID are also saved before setup and the
				// wait for readiness.
				if (!ZentatecDominoConnector.noserversetup) {
					PasswordAndIDManager.setServerCanonicalName(ZentatecDominoConnector.this.dsi.getCanonicalServerName());
					if (!DominoServerSetup.isServerSetupNecessary()) {
						PasswordAndIDManager.saveCertifierPassword(ZentatecDominoConnector.this.dui.getPassword());
						PasswordAndIDManager.saveUserPassword(ZentatecDominoConnector.this.dui.getUsername(), ZentatecDominoConnector.this.dui.getPassword());
						PasswordAndIDManager.saveServerIDFile();
					}
					ZentatecDominoConnector.this.ensureDominoSetupAndReady();
					ZentatecDominoConnector.logger.info("NDC: Server Info: " + ZentatecDominoConnector.this.dsi);
				}
				// Runs before plugin initialization, so the mail retriever already exists when
				// stopRetchmailChanged first runs.
				ZentatecDominoConnector.this.setupScheduledTasks(this);
				final Vector knownPluginClasses = new Vector();
				final Vector filesToExamine = new Vector();
				// The maintenance plugin is skipped on wild-enabled systems even without -nomaint.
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
				// Any plugin failing to initialize is fatal.
				if (!ZentatecDominoConnector.this.pluginManager.initializePlugins(knownPluginClasses, filesToExamine, ZentatecDominoConnector.this.ndcContext)) {
					ZentatecDominoConnector.logger.severe("NDC: Failed to initialize plugins! Exiting!");
					System.exit(EXIT_CODE_INIT_FAILURE);
				}
				// With both SSL and policy setup off, the manager is still needed when some set
				// bit is not also cleared. Because dcmOption keeps the masks disjoint, set=0b0110
				// and clear=0b1000 gives 0b0110, so the manager is needed.
				boolean dcmNeeded = !ZentatecDominoConnector.noSSLSetup || !ZentatecDominoConnector.noPolicySetup;
				if (!dcmNeeded) {
					dcmNeeded = ((ZentatecDominoConnector.dcmOptionsToSet & ~ZentatecDominoConnector.dcmOptionsToClear) != 0x0L);
				}
				if (dcmNeeded) {
					ZentatecDominoConnector.this.setMainStatus(1, "ms_msg4");
					ZentatecDominoConnector.this.dcm = new DominoConfigManager();
					ZentatecDominoConnector.this.dcm.setOptions(ZentatecDominoConnector.dcmOptionsToSet, ZentatecDominoConnector.dcmOptionsToClear);
					// Server settings keys are processed before init, and general configuration
					// keys after it.
					processAllDominoServerSettingsKeys();
					if (!ZentatecDominoConnector.this.dcm.init(ZentatecDominoConnector.this.dsi)) {
						ZentatecDominoConnector.logger.severe("NDC: Failed to init DominoConfigManager! Exiting!");
						System.exit(EXIT_CODE_INIT_FAILURE);
					}
					processAllGeneralDominoConfigKeys();
				}
				// The www setup step runs only when a configuration manager exists. An init
				// failure here is only a warning, and the SSL object is termed in both cases.
				if (!ZentatecDominoConnector.noSSLSetup) {
					if (DominoSSLSetup.sslSetupRequired()) {
						ZentatecDominoConnector.this.setMainStatus(1, "ms_msg5");
						if (ZentatecDominoConnector.this.dcm != null) {
							ZentatecDominoConnector.this.dcm.setupWwwForSslSetup(ZentatecDominoConnector.this.uniConfGlobalEmailSetupChangeListener);
						}
						final DominoSSLSetup sslSetup = new DominoSSLSetup();
						if (!sslSetup.init(ZentatecDominoConnector.this.dsi)) {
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
				// The mail configuration gets the root password and the Domino SMTP port before
				// any user data arrives.
				if (!ZentatecDominoConnector.nomail) {
					ZentatecDominoConnector.this.mailConfigManager.setAdminPassword(getRootPassword());
					ZentatecDominoConnector.this.mailConfigManager.setDominoSMTPPort(getDominoSmtpPort());
				}
				// Policy setup reaching this point always has a configuration manager, since
				// !noPolicySetup makes dcmNeeded true. A failed policy setup only logs a warning.
				if (!ZentatecDominoConnector.noPolicySetup && DominoPolicyManager.isPolicyFeatureEnabled()) {
					ZentatecDominoConnector.this.setMainStatus(1, "ms_msg6");
					final DominoPolicyManager dpm = new DominoPolicyManager(ZentatecDominoConnector.this.dcm);
					if (!dpm.doPolicySetup(ZentatecDominoConnector.this.dsi, ZentatecDominoConnector.forcePolicySetup)) {
						ZentatecDominoConnector.logger.warning("NDC: Policy setup failed!");
					}
				}
				// The version check sets the flag before drm and dum are created, since both
				// receive it.
				if (getZentatecVersionNumeric() >= 331779) {
					ZentatecDominoConnector.this.newWebConfigGUI = true;
				}
				// A resource manager that fails to init is fatal.
				if (!ZentatecDominoConnector.nornrman) {
					ZentatecDominoConnector.this.drm = new DominoResourceManager();
					ZentatecDominoConnector.this.drm.setNewWebConfigGUI(ZentatecDominoConnector.this.newWebConfigGUI);
					if (!ZentatecDominoConnector.this.drm.init(ZentatecDominoConnector.this.dsi)) {
						ZentatecDominoConnector.logger.severe("NDC: Failed to init DominoResourceManager! Exiting!");
						System.exit(EXIT_CODE_INIT_FAILURE);
					}
				}
				if (ZentatecDominoConnector.this.licenseManager != null && ZentatecDominoConnector.appStartSupport) {
					ZentatecDominoConnector.this.licenseManager.setSMTPPort(getDominoSmtpPort());
				}
				if (ZentatecDominoConnector.isUserSynchToDomino()) {
					ZentatecDominoConnector.this.domreg = new DominoRegistrar(null);
					if (!ZentatecDominoConnector.this.domreg.init()) {
						ZentatecDominoConnector.logger.severe("NDC: Failed to init DominoRegistrar! Exiting!");
						System.exit(EXIT_CODE_INIT_FAILURE);
					}
					// validates proposed group members through the license manager
					ZentatecDominoConnector.this.dum = new DominoUserManager(new GroupValidator() {
						// Returns the license manager's verdict on the proposed members; null from
						// this path means no restriction.
						public String validateGroupMembership(String groupname, String proposedMembers) {
							if ( (ZentatecDominoConnector.this.licenseManager != null) && ZentatecDominoConnector.appStartSupport) {
								return ZentatecDominoConnector.this.licenseManager.validateGroupMembership(groupname, proposedMembers);
							}
							// no restrictions if licensing or appstart is not supported
							return null;
						}
					});
					ZentatecDominoConnector.this.setMainStatus(1, "ms_msg9");
					ZentatecDominoConnector.this.configureDominoUserManager();
					if (!ZentatecDominoConnector.this.dum.init(ZentatecDominoConnector.this.dsi, ZentatecDominoConnector.this.domreg)) {
						ZentatecDominoConnector.logger.severe("NDC: Failed to init DominoUserManager! Exiting!");
						System.exit(EXIT_CODE_INIT_FAILURE);
					}
					// Keeps root's ID file in the backup directory and stores the admin password
					// again once the user manager is up.
					ZentatecDominoConnector.this.dum.ensureUsersIDFileIsInBackupDir("root", "root");
					PasswordAndIDManager.saveUserPassword(ZentatecDominoConnector.this.dui.getUsername(), ZentatecDominoConnector.this.dui.getPassword());
				}
				// Created after dum so the installer gets the user manager's username lookup
				// filter; without dum it gets null.
				if (!ZentatecDominoConnector.noCSI) {
					this.createDominoClientSetupInstaller();
				}
				// Initial rooms and resources are set up after the installer exists.
				if (!ZentatecDominoConnector.nornrman) {
					ZentatecDominoConnector.this.drm.initialSetupResources();
				}
				// The DominoCLI's JavaCLI replaces the plain one only when some Domino manager
				// exists; its init failure is fatal.
				if (ZentatecDominoConnector.this.dum != null || ZentatecDominoConnector.this.dcm != null || ZentatecDominoConnector.this.drm != null || ZentatecDominoConnector.this.domreg != null) {
					final DominoCLI dcli = new DominoCLI();
					ZentatecDominoConnector.this.setMainStatus(1, "ms_msg7");
					if (!dcli.init()) {
						ZentatecDominoConnector.logger.severe("NDC: Failed to init DominoCLI! Exiting!");
						System.exit(EXIT_CODE_INIT_FAILURE);
					}
					ZentatecDominoConnector.this.jcli = dcli.getJavaCLI();
				}
				// Makes the managers and the setup listener reachable by short names from commands
				// handled by jcli.
				ZentatecDominoConnector.this.jcli.addReferableObject(ZentatecDominoConnector.this.dum, "dum");
				ZentatecDominoConnector.this.jcli.addReferableObject(ZentatecDominoConnector.this.dcm, "dcm");
				ZentatecDominoConnector.this.jcli.addReferableObject(ZentatecDominoConnector.this.drm, "drm");
				ZentatecDominoConnector.this.jcli.addReferableObject(ZentatecDominoConnector.this.domreg, "domreg");
				ZentatecDominoConnector.this.jcli.addReferableObject(ZentatecDominoConnector.this.uniConfGlobalEmailSetupChangeListener, "ges");
				if (ZentatecDominoConnector.dominoThreads && isWildEnabled() && DominoUtils.isThisTheFirstServerInTheDomain()) {
					ZentatecDominoConnector.this.addStatusWarning("warn_msg01");
				}
				if (ZentatecDominoConnector.isUserSynchToDomino() && PasswordAndIDManager.getValidatedCertifierIDFile() == null) {
					ZentatecDominoConnector.this.addStatusWarning("warn_msg02");
				}
				if (!ZentatecDominoConnector.noidbsync && !new File("/TWISTER/.home/" + DominoTeamNames.getCodeTeam() + "/Files/.idb_was_set_up").exists()) {
					ZentatecDominoConnector.this.addStatusWarning("warn_msg03");
				}
				// If the synch asks for a Domino restart and a quit is under way, initialization
				// stops here and no user listener is added.
				if (!this.synchZentatecDomino("Initial synch")) {
					return;
				}
				if ((pendingDomainChangeOld != null && pendingDomainChangeNew != null) || (pendingHostnameChangeOld != null && pendingHostnameChangeNew != null)) {
					this.handleHostnameOrDomainChange(pendingHostnameChangeOld, pendingHostnameChangeNew, pendingDomainChangeOld, pendingDomainChangeNew);
				}
				if (!ZentatecDominoConnector.isUserSynchNone() || !ZentatecDominoConnector.nornrman || !ZentatecDominoConnector.nomail || ZentatecDominoConnector.this.dcm != null) {
					ZentatecDominoConnector.this.setMainStatus(1, "ms_msg10");
				}
				// Events for users, groups, rooms and nicknames arrive through these callbacks,
				// and the existence callbacks during startup fill the collections above.
				final UniConfUserChangeListener ucl = new UniConfUserChangeListener(userChangeTimeout, true, 60000L, 10000L, 10) {
					// A -1 result (no synch) and a success both install client setups; a retryable
					// failure queues the user, and a hard failure leaves only the status message.
					protected void userCreated(UserChangeInfo uci) {
						if (ZentatecDominoConnector.isUserSynchNone() && (ZentatecDominoConnector.this.dominoCSI == null)) {
							// nothing to do if user synchronization is off and there is no client setup installer
							return;
						}
						if (UniConfAccountQuery.ignoreUser(uci, "created", "NDC: ")) return;
						switch (ZentatecDominoConnector.this.createDominoUser(uci, false)) {
						case -1:
						case DominoUserManager.CreateUserSucceeded:
							ZentatecDominoConnector.this.installClientSetupsForUser(uci, false);
							break;
						case DominoUserManager.CreateUserFailedButRetryPossible:
							// creation can be retried later
							ZentatecDominoConnector.this.userCreationRetryQueue.add(uci);
							break;
						default:
							break;
						}
					}

					protected void userModified(UserChangeInfo uci) {
						// The certifier password is saved before the ignore check, so the admin's
						// new password is kept even for an ignored account.
						if (uci.getUsername().equals(ZentatecDominoConnector.this.dui.getUsername())
								&& uci.getPassword() != null) PasswordAndIDManager.saveCertifierPassword(uci.getPassword());

						if (UniConfAccountQuery.ignoreUser(uci, "modified", "NDC: ")) return;

						if (ZentatecDominoConnector.isUserSynchToDomino()) {
							// A rename is attempted when any name part is present. Password, admin
							// flag, quota and language are each applied only when present, while
							// extended attributes are always synched.
							if ( (ZentatecDominoConnector.this.dum != null)
									&& ((uci.getFirstName()!=null)||uci.getMiddleInitial()!=null||uci.getLastName()!=null)) {
								ZentatecDominoConnector.this.setTransientStatus("ts_msg06", uci.getUsername(), false);
								if (ZentatecDominoConnector.this.dum.renameUser(uci.getUsername(), uci.getFirstName(), uci.getMiddleInitial(), uci.getLastName())) {
									ZentatecDominoConnector.this.setTransientStatus("ts_msg07", uci.getUsername(), true);
								} else {
									ZentatecDominoConnector.this.setTransientStatus("ts_msg08", uci.getUsername(), true);
								}
							}

							if (uci.getPassword() != null) {
								if (ZentatecDominoConnector.this.dum != null) {
									ZentatecDominoConnector.this.setTransientStatus("ts_msg09", uci.getUsername(), false);
									if (ZentatecDominoConnector.this.dum.changeUserPassword(uci.getUsername(), uci.getPassword())) {
										ZentatecDominoConnector.this.setTransientStatus("ts_msg10", uci.getUsername(), true);
									} else {
										ZentatecDominoConnector.this.setTransientStatus("ts_msg11", uci.getUsername(), true);
									}
								}
								if (!ZentatecDominoConnector.nomail) ZentatecDominoConnector.this.mailConfigManager.updateUser(uci.getUsername(), uci.getPassword(), true);
							}

							if (ZentatecDominoConnector.this.dum != null) {
								if (uci.getAdmin() != null) ZentatecDominoConnector.this.dum.setUserAdminStatus(uci.getUsername(), uci.isAdmin());
								if (uci.getMailQuotaSizeLimitMegabytes() != null) ZentatecDominoConnector.this.dum.adjustEmailQuota(uci.getUsername(), uci.getMailQuotaSizeLimitMegabytes());
								if (uci.getLanguage() != null) ZentatecDominoConnector.this.dum.setUserLanguage(uci.getUsername(), uci.getLanguage());
								ZentatecDominoConnector.this.dum.synchExtendedAttributes(uci.getUsername(), uci.getExtendedUserAttributes());
							}
						}
						ZentatecDominoConnector.this.installClientSetupsForUser(uci, true);
						// Changes to maillog_user re-run the mail logging check.
						if (uci.getUsername().equals("maillog_user")) {
							ZentatecDominoConnector.this.checkMailLoggingSetup();
						}
					}

					protected void userDeleted(UserChangeInfo uci) {
						if (!ZentatecDominoConnector.isUserSynchToDomino()) return;

						if (UniConfAccountQuery.ignoreUser(uci, "deleted", "NDC: ")) return;

						if (ZentatecDominoConnector.this.dum != null) {
							// Revoke this user's admin status before deleting
							ZentatecDominoConnector.this.setTransientStatus("ts_msg12", uci.getUsername(), false);
							// Admin status is revoked before the delete itself.
							ZentatecDominoConnector.this.dum.setUserAdminStatus(uci.getUsername(), false);
							if (ZentatecDominoConnector.this.dum.deleteUser(uci.getUsername())) {
								ZentatecDominoConnector.this.setTransientStatus("ts_msg13", uci.getUsername(), true);
								if (uci.getUsername().equals("maillog_user")) {
									ZentatecDominoConnector.this.checkMailLoggingSetup();
								}
							} else {
								ZentatecDominoConnector.this.setTransientStatus("ts_msg14", uci.getUsername(), true);
							}
						}
						// The mail configuration is dropped whether or not a user manager exists.
						if (!ZentatecDominoConnector.nomail) ZentatecDominoConnector.this.mailConfigManager.deleteUser(uci.getUsername());
					}

					protected void userExists(UserChangeInfo uci) {
						// collect existing users; they are processed by initialUserSynch
						if (!ZentatecDominoConnector.isUserSynchToDomino()) return;
						if (UniConfAccountQuery.ignoreUser(uci, "existing", "NDC: ")) return;
						// Not processed here; initialUserSynch handles the whole list after the
						// existence queries.
						existingUsers.add(uci);
					}

					protected void nicknamesChanged(String userOrGroupName, Vector newNicknames) {
						// these are the new nicknames for the specified user
						if (!ZentatecDominoConnector.isUserSynchToDomino()) return;

						if (ZentatecDominoConnector.this.dum != null) {
							ZentatecDominoConnector.this.setTransientStatus("ts_msg15", userOrGroupName, false);
							if (ZentatecDominoConnector.this.dum.updateZentatecNicknames(userOrGroupName, newNicknames)) {
								ZentatecDominoConnector.this.setTransientStatus("ts_msg16", userOrGroupName, true);
							} else {
								ZentatecDominoConnector.this.setTransientStatus("ts_msg17", userOrGroupName, true);
							}
						}
					}

					protected void groupChanged(GroupChangeInfo gci) {
						// group has been created or modified.
						if (!ZentatecDominoConnector.isUserSynchToDomino()) return;
						if (ZentatecDominoConnector.this.dum != null) {
							String groupName = gci.getGroupname();
							ZentatecDominoConnector.this.setTransientStatus("ts_msg18", groupName, false);
							// createGroup serves both new and modified groups; a change to the
							// maillog group re-runs the mail logging check.
							if (ZentatecDominoConnector.this.dum.createGroup(groupName, gci.getMembers(), gci.getDescription())) {
								ZentatecDominoConnector.this.setTransientStatus("ts_msg19", groupName, true);
								if (gci.getGroupname().equals("maillog")) {
									ZentatecDominoConnector.this.checkMailLoggingSetup();
								}
							} else {
								ZentatecDominoConnector.this.setTransientStatus("ts_msg20", groupName, true);
							}
						}
					}

					protected void groupDeleted(GroupChangeInfo gci) {
						// group deleted.
						if (!ZentatecDominoConnector.isUserSynchToDomino()) return;
						if (ZentatecDominoConnector.this.dum != null) {
							String groupName = gci.getGroupname();
							ZentatecDominoConnector.this.setTransientStatus("ts_msg21", groupName, false);
							if (ZentatecDominoConnector.this.dum.deleteGroup(groupName)) {
								ZentatecDominoConnector.this.setTransientStatus("ts_msg22", groupName, true);
								if (gci.getGroupname().equals("maillog")) {
									ZentatecDominoConnector.this.checkMailLoggingSetup();
								}
							} else {
								ZentatecDominoConnector.this.setTransientStatus("ts_msg23", groupName, true);
							}
						}
					}

					protected void groupExists(GroupChangeInfo gci) {
						// collect existing groups; they are processed by initialUserSynch
						if (!ZentatecDominoConnector.isUserSynchToDomino()) return;

						existingGroups.add(gci);
					}

					protected void roomOrResourceCreated(GroupChangeInfo gci) {
						// sometimes we get an update that indicates a room or resource was created
						if (ZentatecDominoConnector.nornrman) return;

						String groupname = gci.getGroupname();
						String description = gci.getDescription();
						String roomCapacity = gci.getRoomCapacity();

						String msgDoing = null;
						String msgOK = null;
						String msgFail = null;

						// A zero result means the room or resource does not exist yet, which
						// selects the creation messages.
						long roomResourceExistence = ZentatecDominoConnector.this.drm.checkResource(groupname);
						// pick the messages depending on whether the room or resource already exists
						if (roomResourceExistence == 0) {
							if (gci.isRoom()) {
								msgDoing = "ts_msg24";
								msgOK = "ts_msg25";
								msgFail = "ts_msg26";
							} else {
								msgDoing = "ts_msg30";
								msgOK = "ts_msg31";
								msgFail = "ts_msg32";
							}

						} else {
							// It already exists.
							if (gci.isRoom()) {
								msgDoing = "ts_msg27";
								msgOK = "ts_msg28";
								msgFail = "ts_msg29";
							} else {
								msgDoing = "ts_msg33";
								msgOK = "ts_msg34";
								msgFail = "ts_msg35";
							}
						}

						// For example, an existing resource shows ts_msg33, then ts_msg34 or
						// ts_msg35; a new room shows ts_msg24, then ts_msg25 or ts_msg26.
						ZentatecDominoConnector.this.setTransientStatus(msgDoing, groupname, false);
						// Rooms also pass their capacity; on success the pending busytime text is
						// refreshed.
						if (gci.isRoom()?ZentatecDominoConnector.this.drm.createRoom(groupname, description, roomCapacity, groupname):ZentatecDominoConnector.this.drm.createResource(groupname, description, groupname)) {
							ZentatecDominoConnector.this.pendingRoomResourceCreations = ZentatecDominoConnector.this.drm.checkPendingBusytimeEntries();
							ZentatecDominoConnector.this.setTransientStatus(msgOK, groupname, true);
						} else {
							ZentatecDominoConnector.this.setTransientStatus(msgFail, groupname, true);
						}
						// Re-run so the resource names in the non-team-room list stay current.
						ZentatecDominoConnector.this.configureDominoUserManager();
					}

					protected void roomOrResourceDeleted(GroupChangeInfo gci) {
						// sometimes we get an update that indicates a room or resource was deleted
						// we really don't care if it is a room or a resource
						if (ZentatecDominoConnector.nornrman) return;

						String groupname = gci.getGroupname();
						ZentatecDominoConnector.this.setTransientStatus("ts_msg36", groupname, false);
						// Rooms and resources are both removed by this same call.
						if (ZentatecDominoConnector.this.drm.deleteResource(groupname)) {
							ZentatecDominoConnector.this.setTransientStatus("ts_msg37", groupname, true);
						} else {
							ZentatecDominoConnector.this.setTransientStatus("ts_msg38", groupname, true);
						}
						ZentatecDominoConnector.this.configureDominoUserManager();
					}

					protected void roomOrResourceExists(GroupChangeInfo gci) {
						// collect existing rooms and resources; they are processed by initialUserSynch
						if (ZentatecDominoConnector.nornrman) return;

						existingRoomsAndResources.add(gci);
					}

					// Startup order: registration services, the .installed flag, the initial
					// synch, the .ndcready flag, the NDCReady event, then initializationComplete
					// and the normal status.
					protected void existenceQueriesDone() {
						// This is called after all the existingUsers and existingGroups calls have been finished.
						// We may need to initially try to synch users out to Domino
						if (ZentatecDominoConnector.provideServerReg) DominoServiceEndpoint.configureServerRegistrationServices(ZentatecDominoConnector.this.dsi);
						// A failed touch is logged as severe, but startup continues.
						if (!ZentatecDominoConnector.this.touchFlagFile("/home/"+DominoTeamNames.getCodeTeam()+"/.installed")) {
							ZentatecDominoConnector.logger.severe("Installation may appear to be incomplete!");
						}

						initialUserSynch();

						// Touched only after initialUserSynch returns.
						ZentatecDominoConnector.this.touchFlagFile("/home/"+DominoTeamNames.getCodeTeam()+"/.ndcready");
						ZentatecDominoConnector.this.pluginManager.sendEventToPlugins("NDC:NDCReady", new Object[0]);
						initializationComplete = true;

						// report completion only if something is being managed
						if ( !(ZentatecDominoConnector.isUserSynchNone() && ZentatecDominoConnector.nornrman && ZentatecDominoConnector.nomail && (ZentatecDominoConnector.this.dcm == null)) ) {
							// Shown only when at least one of user synch, rooms, mail or server
							// configuration is managed.
							ZentatecDominoConnector.this.setTransientStatus("ts_msg39", "", true);
						}
						// set the real status we should be using
						ZentatecDominoConnector.this.setMainStatusNormal();
					}

					// Rooms and resources are synched first. Then dum is reconfigured, mail users
					// are loaded, users and groups are synched, and client setups and mail logging
					// are checked.
					protected void initialUserSynch() {

						UserChangeInfo[] users = (UserChangeInfo[])existingUsers.toArray(new UserChangeInfo[existingUsers.size()]);
						GroupChangeInfo[] groups = (GroupChangeInfo[])existingGroups.toArray(new GroupChangeInfo[existingGroups.size()]);
						GroupChangeInfo[] roomsAndResources = (GroupChangeInfo[])existingRoomsAndResources.toArray(new GroupChangeInfo[existingRoomsAndResources.size()]);

						if (!ZentatecDominoConnector.nornrman) ZentatecDominoConnector.this.drm.synchRoomsAndResources(roomsAndResources);
						ZentatecDominoConnector.this.configureDominoUserManager();

						// pass the existing users on to the mail configuration
						if (!ZentatecDominoConnector.nomail) {
							// Each user's password goes to the mail configuration with false, and
							// the files are written once afterwards. stopRetchmailChanged then
							// applies the stop flag to the retriever, which was created disabled.
							for (int i=0; i<users.length; i++) {
								ZentatecDominoConnector.this.mailConfigManager.updateUser(users[i].getUsername(), users[i].getPassword(), false);
							}
							ZentatecDominoConnector.this.mailConfigManager.setAdminPassword(getRootPassword());
							ZentatecDominoConnector.this.mailConfigManager.writeConfigFiles();
							stopRetchmailChanged();
						}

						if (ZentatecDominoConnector.isUserSynchToDomino()) {
							ZentatecDominoConnector.this.setMainStatus(1, "ms_msg11");
							// log each zentatec user
							ZentatecDominoConnector.logger.info("NDC: Existing Zentatec users:  " + UniConfAccountQuery.userGroupVectorToString(existingUsers));
							ZentatecDominoConnector.logger.info("NDC: Existing Zentatec groups: " + UniConfAccountQuery.userGroupVectorToString(existingGroups));
							ZentatecDominoConnector.logger.info("NDC: Existing Zentatec rooms and resources: " + UniConfAccountQuery.userGroupVectorToString(existingRoomsAndResources));

							Vector userCreationsThatSucceeded = new Vector();
							Vector usersThatAlreadyExisted = new Vector();
							Vector userCreationsThatFailed = new Vector();
							Vector userCreationFailuresThatCanBeRetried = new Vector();
							// Fills four vectors with the outcome for each user; nodelusers
							// controls whether extra Domino users are deleted.
							if (ZentatecDominoConnector.this.dum != null) ZentatecDominoConnector.this.dum.synchUsersAndGroups(users, groups, ZentatecDominoConnector.nodelusers, userCreationsThatSucceeded, usersThatAlreadyExisted, userCreationsThatFailed, userCreationFailuresThatCanBeRetried);

							// shift any untried creations onto the retry queue
							for (int i=0; i<userCreationFailuresThatCanBeRetried.size(); i++) {
								// touch restarts the retry clock, so the first retry happens about
								// 60 s later.
								UserChangeInfo uci = (UserChangeInfo)userCreationFailuresThatCanBeRetried.elementAt(i);
								ZentatecDominoConnector.this.setTransientStatus("ts_msg04", uci.getUsername(), true);
								uci.touch();
								ZentatecDominoConnector.this.userCreationRetryQueue.add(uci);
							}

							for (int i=0; i<userCreationsThatSucceeded.size(); i++) {
								UserChangeInfo uci = (UserChangeInfo)userCreationsThatSucceeded.elementAt(i);
								// Successful creations get the same post-create steps as users
								// created later.
								ZentatecDominoConnector.this.postCreateUserActions(uci);
							}
							if (ZentatecDominoConnector.this.dum != null) ZentatecDominoConnector.this.dum.ensureAdminMailAccess();
						}

						// install the client software to any new clients
						ZentatecDominoConnector.this.checkClientSetups(users);
						// Client setups are checked for all existing users whatever the synch
						// mode; the check returns 0 when there is no installer.
						ZentatecDominoConnector.this.checkMailLoggingSetup();

						// The setup database needs a session, taken from dcm, else dum, else drm;
						// with none of them the step is skipped.
						if (ZentatecDominoConnector.appStartSupport) {
							DominoSession s = (ZentatecDominoConnector.this.dcm != null)?((DominoSession)ZentatecDominoConnector.this.dcm):((DominoSession)ZentatecDominoConnector.this.dum);
							if (s==null) s = ZentatecDominoConnector.this.drm;
							if (s!=null) {
								AppExpressSetup aes = new AppExpressSetup();
								aes.createAppExpressSetupDb(s);
								aes.sendInitialAppExpressEmail(ZentatecDominoConnector.this.dsi.getServerName(), getDominoSmtpPort());
							}
						}

					}

					// called periodically so we can do periodic Domino chores
					protected int heartbeat(int phase, long millisSinceLastHeartbeat) {
						// For connection states 3, 4 and 5 the beat ends at once with 0, and none
						// of the chores below run.
						switch (ZentatecDominoConnector.this.client.getConnectionState()) {
						case 3:
						case 4:
						case 5:
							// no point in doing anything if we aren't even connected
							return 0;
						}
						// Returns 0 for the regular beat and 1 when the approvals call asked for a
						// faster beat. Otherwise it returns minus the milliseconds to the next
						// task when that is sooner than regularHeartbeatMillis; a task due in 4
						// 000 ms gives -4000 if regularHeartbeatMillis is larger.
						long timeToNextScheduledTask = Long.MAX_VALUE;
						if (initializationComplete) {
							timeToNextScheduledTask = ZentatecDominoConnector.this.checkScheduledTasks();
						}
						boolean fasterHeartbeat = false;

						// The retry queue is processed on every beat, even before initialization
						// completes.
						ZentatecDominoConnector.this.processOutstandingUserCreations();

						// regular heartbeat
						DominoAdminProcess forApprovals = null;
						if (ZentatecDominoConnector.this.dum != null) forApprovals = ZentatecDominoConnector.this.dum.getDominoAdminProcess();
						else if (forApprovals == null && ZentatecDominoConnector.this.dcm != null) forApprovals = ZentatecDominoConnector.this.dcm.getDominoAdminProcess();
						else if (forApprovals == null && ZentatecDominoConnector.this.drm != null) forApprovals = ZentatecDominoConnector.this.drm.getDominoAdminProcess();
						if (forApprovals != null) fasterHeartbeat = forApprovals.processAllPendingApprovals(true);

						int retval = 0;

						// first of all, do any licensing tasks
						if (initializationComplete && (ZentatecDominoConnector.this.licenseManager != null)) {
							ZentatecDominoConnector.this.licenseManager.checkLicensing();
						}

						// Process any pending resolutions to assign busytime databases to users
						if (ZentatecDominoConnector.isUserSynchToDomino() && (ZentatecDominoConnector.this.dum != null)) ZentatecDominoConnector.this.pendingUserCreations = ZentatecDominoConnector.this.dum.checkPendingBusytimeEntries();
						if (!ZentatecDominoConnector.nornrman && (ZentatecDominoConnector.this.drm != null)) ZentatecDominoConnector.this.pendingRoomResourceCreations = ZentatecDominoConnector.this.drm.checkPendingBusytimeEntries();

						if (!ZentatecDominoConnector.nomail && initializationComplete) {
							ZentatecDominoConnector.this.mailConfigManager.setAdminPassword(getRootPassword());
						}

						if (ZentatecDominoConnector.this.dcm != null) ZentatecDominoConnector.this.dcm.updateBranding();

						if (timeToNextScheduledTask < regularHeartbeatMillis) retval = (int)-timeToNextScheduledTask;
						// A faster beat takes precedence over the time to the next task.
						if (fasterHeartbeat) retval = 1;
						return retval;
					}
				};
				// Lets the listener recognize rooms and resources through drm.
				if (!ZentatecDominoConnector.nornrman) {
					ucl.setResourceIdentifier(ZentatecDominoConnector.this.drm);
				}
				ZentatecDominoConnector.this.client.addUniConfEventListener(ucl);
				// enable receives the client. With App Start, expiry e-mails use the
				// LicenseExpiryEmail.html template under the backup team home and go to
				// LocalDomainAdmins.
				if (ZentatecDominoConnector.this.licenseManager != null) {
					ZentatecDominoConnector.this.licenseManager.enable(ZentatecDominoConnector.this.client);
					if (ZentatecDominoConnector.appStartSupport) {
						ZentatecDominoConnector.this.licenseManager.setEmailInfo("/home/" + DominoTeamNames.getBackupTeam() + "/emails/LicenseExpiryEmail.html", "LocalDomainAdmins", DominoUtils.getServerNameFromDominoEnv().getCommonName());
					}
				}
				if (!ZentatecDominoConnector.noCSI) {
					// A notice on csiKeyToWatch after initialization starts a user query, and its
					// value is shown as the installer in ts_msg41. The value "*" requests
					// regeneration for every installed user without a status message.
					ZentatecDominoConnector.this.newCSINoticeListener = new UniConfNoticeListener() {
						String latestInstaller;
						private UniConfAccountQuery q;

						{
							// On completion the installer is run for every existing user. The
							// count goes into ts_msg40 as a Double, for example installer
							// setup.exe with 3 installations.
							q = new UniConfAccountQuery(ZentatecDominoConnector.this.client) {
								protected void queryComplete() {
									if (!"*".equals(latestInstaller)) {
										int numInstallationsPerformed = ZentatecDominoConnector.this.checkClientSetups(getExistingUsers());
										Object[] o = new Object[2];
										o[0] = latestInstaller;
										o[1] = new Double(numInstallationsPerformed);
										ZentatecDominoConnector.this.setTransientStatus("ts_msg40", o, true);
									} else {
										ZentatecDominoConnector.this.checkClientSetups(getExistingUsers(), true);
									}
								}
							};
						}

						@Override
						public void gotNOTICE(String key, String newval) {
							// rescan for software to install when the watched installer key changes
							if (initializationComplete && (newval != null) && key.equals(ZentatecDominoConnector.this.csiKeyToWatch)) {
								scanInstaller(newval);
							}
						}

						// Starts the user query and then rescans the installer directory; the
						// query's result arrives through queryComplete.
						public void scanInstaller(String newval) {
							latestInstaller = newval;
							if (!"*".equals(newval)) ZentatecDominoConnector.this.setTransientStatus("ts_msg41", latestInstaller, false);
							// scan for users in UniConf into our queue, but don't run the rest of the starting synch tasks;
							// we don't need any data per se, just the 'existing user' entries
							q.initiateQuery("NDC: ");

							ZentatecDominoConnector.this.dominoCSI.rescanInstallerSearchDir();
						}
					};
					ZentatecDominoConnector.this.client.addUniConfEventListener(ZentatecDominoConnector.this.newCSINoticeListener);
				}
			}

			// Without a configuration manager there is nothing to synch, and true is returned.
			// False means a Domino restart is under way and the caller must stop.
			private boolean synchZentatecDomino(final String why) {
				if (ZentatecDominoConnector.this.dcm == null) {
					return true;
				}
				ZentatecDominoConnector.this.setMainStatus(1, "ms_msg12");
				ZentatecDominoConnector.this.dcm.synchSetup(this, why);
				// During startup the status stays on the startup messages; afterwards it returns
				// to normal.
				if (this.initializationComplete) {
					ZentatecDominoConnector.this.setMainStatusNormal();
				}
				if (ZentatecDominoConnector.this.dcm.isDominoRestartRequired()) {
					ZentatecDominoConnector.logger.info("NDC: DominoConfigManager requests Domino restart.");
					// With -nobounce the restart is only reported through ts_msg42, and processing
					// continues.
					if (!ZentatecDominoConnector.nobounce) {
						ZentatecDominoConnector.this.setMainStatus(1, "ms_msg13");
						final File rfile = new File(ZentatecDominoConnector.flagRequireRestartFile);
						FileUtils.writeSingleLineToFile(rfile, "1");
						ZentatecDominoConnector.this.handleCommand("quit");
						return false;
					}
					ZentatecDominoConnector.this.setTransientStatus("ts_msg42", "", true);
				}
				return true;
			}

			protected void smtpServiceEnabledChanged() {
				this.synchZentatecDomino("smtpServiceEnabledChanged");
				// After synching SMTP, the mail configuration and license manager get the new SMTP
				// port.
				if (!ZentatecDominoConnector.nomail) {
					ZentatecDominoConnector.this.mailConfigManager.setDominoSMTPPort(getDominoSmtpPort());
					if (ZentatecDominoConnector.this.licenseManager != null && ZentatecDominoConnector.appStartSupport) {
						ZentatecDominoConnector.this.licenseManager.setSMTPPort(getDominoSmtpPort());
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
				ZentatecDominoConnector.this.checkMailLoggingSetup();
			}

			protected void mailLoggingEnabledChanged() {
				ZentatecDominoConnector.this.checkMailLoggingSetup();
			}

			protected void mailLoggingActiveChanged() {
				ZentatecDominoConnector.this.checkMailLoggingSetup();
			}

			protected void httpdDominoIntegrationPrimaryChanged() {
				this.synchZentatecDomino("httpdDominoIntegrationPrimaryChanged");
			}

			// Ignored without a configuration manager; the outcome shows as ts_msg44 or ts_msg45.
			protected void generalDominoConfigChanged(final String configParam, final String configValue) {
				if (ZentatecDominoConnector.this.dcm == null) {
					return;
				}
				ZentatecDominoConnector.this.setTransientStatus("ts_msg43", "", false);
				if (ZentatecDominoConnector.this.dcm.modifyDominoConfig(configParam, configValue)) {
					ZentatecDominoConnector.this.setTransientStatus("ts_msg44", "", true);
				}
				else {
					ZentatecDominoConnector.this.setTransientStatus("ts_msg45", "", true);
				}
			}

			protected void dominoServerSettingsChanged(final String settingsParam, final String settingsValue, final boolean inProcessAll) {
				if (ZentatecDominoConnector.this.dcm == null) {
					return;
				}
				ZentatecDominoConnector.this.setTransientStatus("ts_msg46", "", false);
				// Passes inProcessAll through unchanged.
				if (ZentatecDominoConnector.this.dcm.modifyDominoServerSettings(this, settingsParam, settingsValue, inProcessAll)) {
					ZentatecDominoConnector.this.setTransientStatus("ts_msg47", "", true);
				}
				else {
					ZentatecDominoConnector.this.setTransientStatus("ts_msg48", "", true);
				}
			}

			// Enables the retriever exactly when the stop flag is off; does nothing without a
			// retriever.
			protected void stopRetchmailChanged() {
				if (ZentatecDominoConnector.this.mailRetrieverTask != null) {
					ZentatecDominoConnector.logger.info("NDC: " + (this.getStopRetchmail() ? "Disabling" : "Enabling") + " the mail retriever task.");
					ZentatecDominoConnector.this.mailRetrieverTask.setEnabled(!this.getStopRetchmail());
				}
			}

			protected void virtualDomainsChanged() {
				this.synchZentatecDomino("virtualDomainsChanged");
			}

			protected void adminMailAccessChanged() {
				if (ZentatecDominoConnector.isUserSynchToDomino() && ZentatecDominoConnector.this.dum != null) {
					ZentatecDominoConnector.this.dum.setAdminMailAccess(getAdminMailAccess());
					ZentatecDominoConnector.this.dum.ensureAdminMailAccess();
				}
			}

			protected void emailMinDiskFreeChanged() {
				ZentatecDominoConnector.this.checkDiskSpace();
			}

			protected void noMailLoggingEmailsChanged() {
				ZentatecDominoConnector.this.configureDominoUserManager();
			}

			protected void ethConfigChanged() {
				this.synchZentatecDomino("ethConfigChanged");
			}

			protected void rootPasswordChanged() {
				if (!ZentatecDominoConnector.nomail) {
					ZentatecDominoConnector.this.mailConfigManager.setAdminPassword(getRootPassword());
				}
			}

			// Objects.equals treats two nulls as equal and handles a null on either side.
			protected void domainChanged() {
				final String oldDomain = ZentatecDominoConnector.this.dsi.getDominoMailDomainName();
				final String newDomain = DominoServerInfo.applyEscapes(ZentatecDominoConnector.dominoMailDomain, this.getHostname(), this.getDomain());
				if (!Objects.equals(oldDomain, newDomain)) {
					this.handleHostnameOrDomainChange(null, null, oldDomain, newDomain);
				}
			}

			protected void hostnameChanged() {
				final String oldHostname = ZentatecDominoConnector.this.dsi.getHostname();
				final String newHostname = this.getHostname();
				if (!Objects.equals(oldHostname, newHostname)) {
					this.handleHostnameOrDomainChange(oldHostname, newHostname, null, null);
				}
			}

			// Each pair is applied only when both its values are non-null. The server info is
			// updated, Domino is resynched, all users' internet e-mail addresses are reset, and
			// the client installer is rebuilt and regenerated for every user.
			private void handleHostnameOrDomainChange(final String oldHostname, final String newHostname, final String oldDomain, final String newDomain) {
				if (oldHostname != null && newHostname != null) {
					ZentatecDominoConnector.logger.info("NDC: Hostname changed from " + oldHostname + " to " + newHostname);
					ZentatecDominoConnector.this.dsi.setHostname(newHostname);
				}
				if (oldDomain != null && newDomain != null) {
					ZentatecDominoConnector.logger.info("NDC: Domain changed from " + oldDomain + " to " + newDomain);
					ZentatecDominoConnector.this.dsi.setDominoMailDomainName(newDomain);
				}
				ZentatecDominoConnector.logger.info("NDC: New Server Info: " + ZentatecDominoConnector.this.dsi);
				this.synchZentatecDomino("Hostname or Domain Change");
				if (ZentatecDominoConnector.this.dum != null) {
					ZentatecDominoConnector.logger.info("NDC: Re-setting all users' email addresses");
					ZentatecDominoConnector.this.dum.setAllUsersInternetEmailAddresses();
				}
				if (!ZentatecDominoConnector.noCSI) {
					this.createDominoClientSetupInstaller();
					if (ZentatecDominoConnector.this.newCSINoticeListener != null) {
						ZentatecDominoConnector.logger.info("NDC: Triggering regeneration of all users' client setup installers");
						ZentatecDominoConnector.this.newCSINoticeListener.gotNOTICE(ZentatecDominoConnector.this.csiKeyToWatch, "*");
					}
				}
			}

			private void createDominoClientSetupInstaller() {
				if (ZentatecDominoConnector.noCSI) {
					return;
				}
				// For example, the abbreviated name Mail1/Acme leaves Acme; a name without a slash
				// is used whole.
				String organizationName = ZentatecDominoConnector.this.dsi.getDominoServerName().getAbbreviated();
				// keep only the part after the first '/'
				final int index = organizationName.indexOf(47);
				if (index >= 0) {
					organizationName = organizationName.substring(index + 1);
				}
				// The installer also gets the first trusted IP address and the backup team's home
				// directory.
				ZentatecDominoConnector.this.dominoCSI = new ClientSetupInstaller(ZentatecDominoConnector.this.dsi.getHostname(), ZentatecDominoConnector.this.dsi.getServerName(), ZentatecDominoConnector.this.dsi.getDominoMailDomainName(), organizationName, getEthConfig().getFirstTrustedIPAddr(), "/home/" + DominoTeamNames.getBackupTeam(), (ZentatecDominoConnector.this.dum == null) ? null : ZentatecDominoConnector.this.dum.getUsernameLookupFilter());
			}
		};
		client.addUniConfEventListener(new UniConfLocaleChangeListener() {
			boolean firstChange=true;
			// On every call the pending busytime texts are refreshed and, when dcm exists, DWA
			// redirection is set up.
			protected void defaultLanguageChanged() { // gets called early with default value -- ignore first time
				if (firstChange) {
					setMainStatus(1, "ms_msg14");
				}
				// re-detect pending rooms/resources and users
				if (isUserSynchToDomino() && dum != null)
					pendingUserCreations = dum.checkPendingBusytimeEntries();
				if (!nornrman && drm != null)
					pendingRoomResourceCreations = drm.checkPendingBusytimeEntries();
				
				if (dcm != null) {
					dcm.setupDWARedirection(uniConfGlobalEmailSetupChangeListener);
				}
    			
				// The first call only clears firstChange; later calls may restart Domino.
				if (firstChange) {
				    firstChange = false;
				} else if (!nobounce && !tvtTestMode) {
					// restart only if the language really changed and Domino is running
					if (getDefaultLanguageForLANG().equals(getLANGFromEnv())) {
						// No restart happens when the language that should be used already matches
						// LANG in the environment, or when Domino is not ready.
						return;
					}
					if (!(new DominoPortWaiter()).isDominoReady()) {
						return;
					}
					// The restart request writes the flag file first, then quits.
					setMainStatus(1, "ms_msg13");
					File rfile = new File(flagRequireRestartFile);
					FileUtils.writeSingleLineToFile(rfile, "1"); 
					ZentatecDominoConnector.this.handleCommand("quit");
				}
			}
		});

		// Any disk-space change re-runs checkDiskSpace.
		diskSpaceListener = new UniConfDiskSpaceListener() {
			protected void diskSpaceChanged() {
				checkDiskSpace();
			}
		};
		client.addUniConfEventListener(diskSpaceListener);

		// command listener
		UniConfNoticeListener commandAndUniConfClientListener = new UniConfNoticeListener () {
			// Only non-null values on this process's own command key are handled.
			public void gotNOTICE(String key, String newval) {
				if (newval == null) {
					return;
				}
				if (!key.equals(ndcCommandKey)) {
					return;
				}
				logger.info("Handling '" + newval + "' command from uniconf");
				handleCommand(newval);
			}
			
			// On disconnect the Domino threads are terminated, but the process stays up.
			public void uniConfDisconnected(UniConfClient client) {
				if (dominoThreads) {
					DominoThreadManager.stermThread("NDC[disconnected]", true);
				}
			}
			
			// On failure the Domino threads are terminated, and a restart of the connector is
			// requested through its flag file.
			public void uniConfFailed(UniConfClient client) {
				// Destroy Domino threads
				if (dominoThreads) {
					DominoThreadManager.stermThread("NDC[failed]", true);
				}
				
				// Restart NDC
				File rfile = new File(flagRequireNDCRestartFile);
				FileUtils.writeSingleLineToFile(rfile, "1");
				ZentatecDominoConnector.this.handleCommand("quit");
			}
		};
		
		client.addUniConfEventListener(commandAndUniConfClientListener, true, true);
		client.addUniConfEventListener(uniConfGlobalEmailSetupChangeListener);

		// set up JMX
		setupJMX();
	}

	/**
	 * Server setup runs only when it is needed and -noserversetup is off, and Domino is then
	 * started. In every case the method waits for Domino to be ready, falling back to remote setup
	 * only when a remote-setup object was created.
	 */
	final void ensureDominoSetupAndReady() {
		DominoRemoteSetup drs = null;
		DominoServerSetup dss = null;
	
		if (!noserversetup &&
				DominoServerSetup.isServerSetupNecessary()) {
			drs = new DominoRemoteSetup(dsi);
			dss = new DominoServerSetup();
		}
		
		if (dss != null) {
			setMainStatus(1, "ms_msg3a");
	
			// Set up as a first server, or register with the primary server and set up as an additional server.
			Properties serverSetupProps = DominoServerSetup.loadServerSetupProfileProperties();
			// Without OtherDirectoryServerAddress the server is set up as a first server. With it,
			// the server registers with that primary and is set up as an additional server.
			String otherDirectoryServerAddress = serverSetupProps.getProperty("OtherDirectoryServerAddress");
			if (otherDirectoryServerAddress == null) {
				logger.info("Setting up Domino as a 'first server'.");
				if (!dss.performFirstServerSetup(dsi, serverSetupProps)) {
					logger.severe("NDC: Failed to setup Domino server! Exiting!");
					System.exit(EXIT_CODE_INIT_FAILURE);
				}
			} else {
				// register new server
				ServiceEndpointRegistry.registerServiceLocation(new ServiceLocationInfo(
								"Domino:ServerRegistration",
								otherDirectoryServerAddress,
								new int[] { servicePort }));
				// Allows up to 60 000 ms to reach the registration service at the primary's
				// address on servicePort.
				int timeout = 60*1000;
				DominoServiceEndpoint dse = 
					(DominoServiceEndpoint) ServiceEndpointRegistry.accessService(
																   "Domino:ServerRegistration",
																   null,
																   null,
																   timeout,
																   false);
				// When no endpoint is obtained, registration is skipped and additional setup goes
				// ahead with the properties as loaded.
				if (dse != null) {
					String desiredServerName = serverSetupProps.getProperty(
								   "ServerName", dsi.getServerName());
					logger.info("NDC: Contacting primary server ("
									  + otherDirectoryServerAddress
									  + ") for server registration of '"
									  + desiredServerName + "'...");
					// Filled by registerNewServer with the name the primary assigned, which may
					// differ from the one requested.
					StringBuffer actualServerName = new StringBuffer();
					try {
						if (!dse.registerNewServer(desiredServerName,
												   dsi.getAdminUserInfo().getPassword(5),
												   actualServerName)) {
							logger.severe("NDC: Failed to register server"
											  + " at primary server ("
											  + otherDirectoryServerAddress
											  + ")! Exiting!");
							System.exit(EXIT_CODE_INIT_FAILURE);
						}
					} catch (IOException e) {
						logger.log(Level.SEVERE,
									  "NDC: Failed to register server at"
									  + " primary server ("
									  + otherDirectoryServerAddress
									  + ")! Exiting!", e);
						System.exit(EXIT_CODE_INIT_FAILURE);
					} finally {
						dse.close();
					}
	
					// The assigned name is stored both in dsi and in the setup properties before
					// additional setup runs.
					String assignedServerName = actualServerName.toString();
					logger.info("NDC: Registered server name: "
								+ assignedServerName);
					dsi.setServerName(assignedServerName);
					serverSetupProps.setProperty("ServerName", assignedServerName);
				}
				
				// perform additional server setup.
				if (!dss.performAdditionalServerSetup(
								   dsi, serverSetupProps, null)) {
					logger.severe("NDC: Failed to setup Domino server!"
								  + " Exiting!");
					System.exit(EXIT_CODE_INIT_FAILURE);
				}
			}
			
			// start Domino after setup
			int status = DominoUtils.serviceDomino("NDC: ", "start");
			// Any non-zero status from starting Domino is fatal.
			if (status != 0) {
				logger.severe("NDC: Failed to start Domino server!"
							  + " Exiting!");
				System.exit(EXIT_CODE_INIT_FAILURE);
			}
		}
		// exec remote setup
		setMainStatus(1, "ms_msg2");
		// switch the client mode off while waiting for Domino, then restore it
		boolean saveMode = client.getMode();
		// Client mode is switched off for the wait and restored afterwards.
		client.setMode(false);
		boolean dominoReady = (new DominoPortWaiter()).waitForDominoReady(drs);
		client.setMode(saveMode);
		// With -noserversetup, or with a server already set up, drs is null, so a readiness
		// failure leads to no remote setup.
		if (!dominoReady && drs != null) {
			setMainStatus(1, "ms_msg3");
			// Only RemoteSetupFailure ends the process; the other results are just logged.
			switch(drs.performRemoteSetup("NDC", debug)) {
			case DominoRemoteSetup.RemoteSetupUnnecessary:
				logger.info("NDC: DominoRemoteSetup.RemoteSetupUnnecessary");
				break;				
			case DominoRemoteSetup.RemoteSetupFailure:
				logger.severe("NDC: DominoRemoteSetup.RemoteSetupFailure! Exiting!");
				System.exit(EXIT_CODE_INIT_FAILURE);
				break;
			case DominoRemoteSetup.RemoteSetupSucceeded:
				logger.info("NDC: DominoRemoteSetup.RemoteSetupSucceeded");
				break;
			default:
				break;
			}
		}
	}

	/** Pushes the configuration into the DominoUserManager */
	final void configureDominoUserManager() {
		// Called during initialization and again after room, resource and mail-logging-email
		// changes; does nothing without a user manager.
		if (dum == null) {
			return;
		}
		dum.setNewWebConfigGUI(newWebConfigGUI);
		dum.setCreateUserMailDatabases(!nousermaildbs);
		dum.setRoamingUsersGroup(roamingUsersGroup);
		if (uniConfGlobalEmailSetupChangeListener != null) {
			dum.setAdminMailAccess(uniConfGlobalEmailSetupChangeListener.getAdminMailAccess());				
		}		
		if (autoCreateTeamRooms) {
			// groups that never get a team room
			Vector nonTeamroomGroups = new Vector();
			// Built afresh on each call. When drm exists, every resource name is added, so
			// resources never get team rooms.
			nonTeamroomGroups.add("autoinstall");
			nonTeamroomGroups.add("backup");
			nonTeamroomGroups.add("daemon");
			nonTeamroomGroups.add("ftp");
			nonTeamroomGroups.add("log");
			nonTeamroomGroups.add("printer_drivers");
			nonTeamroomGroups.add("spam_scanner");
			nonTeamroomGroups.add("webmaster");
			nonTeamroomGroups.add("webproxy");
			nonTeamroomGroups.add("maillog");
			nonTeamroomGroups.add("clientinstallers");
			if (drm != null) {
				nonTeamroomGroups.addAll(drm.getAllResourceNames());
			}
			logger.info("NDC: nonTeamroomGroups: "+Convert.vectorToString(nonTeamroomGroups));
			dum.setAutoCreateTeamRooms(true, nonTeamroomGroups);
		}
		
		// Mail logging change e-mails need the option on and the setup's no-emails key off.
		dum.setSendMailLoggingChangeEmails(sendMailLoggingChangeEmails && !uniConfGlobalEmailSetupChangeListener.getNoMailLoggingEmails());
		
		if (!nomail) { // mail support enabled.
		   String fqdn = dsi.getFullyQualifiedHostname();
		   dum.setupMailer("http://" + fqdn + "/email",
						   "https://" + fqdn + ":8043/",
						   dsi.getServerName());
		}
	}

	// some important tasks ////////////////////////////////////////////////////////////////////////
	final boolean touchFlagFile(String fullPath) {
		// Touches the file through sudo; a non-zero exit status is logged and returns false.
		ExternalProcess ep = new ExternalProcess("sudo touch " + fullPath);
		ep.run();
		if (ep.getExitStatus() != 0) {
			logger.severe("Error (" + ep.getExitStatus() + ") when touching flag file (" + fullPath + ")!");
			return false;
		}
		return true;
	}
	
	/**
	 * Only the head entry is tried. If it was touched less than 60 000 ms ago the loop stops, so
	 * later entries wait behind it; an entry touched 30 s ago stops the loop at once.
	 */
	final void processOutstandingUserCreations() {
		while (userCreationRetryQueue.size() > 0) {
			UserChangeInfo uci = (UserChangeInfo) userCreationRetryQueue.firstElement();
			if (System.currentTimeMillis() - uci.getTimeOfLastChange() < UserCreationRetryWait) {
				break;
			}
			// Success or no synch removes the entry and installs client setups, and a hard failure
			// removes it. A retryable failure leaves it at the head, freshly touched by
			// createDominoUser, and ends this pass.
			switch (createDominoUser(uci, true)) {
				case -1:
				case DominoUserManager.CreateUserSucceeded:
					// created, or users are not synched to Domino: install the client setups
					userCreationRetryQueue.remove(0);
                    installClientSetupsForUser(uci, false);
					break;
				case DominoUserManager.CreateUserFailed:
					userCreationRetryQueue.remove(0);
					break;
				case DominoUserManager.CreateUserFailedButRetryPossible: // Domino is down: keep it queued
					return; // out of while loop...
			}
		}
	}

	/** @return the result of DominoUserManager.createUser, 1 if there is no certifier ID, or -1 if users are not synched to Domino. */
	final int createDominoUser(UserChangeInfo uci, boolean thisIsARetry) {
		// A -1 result tells callers that users are not synched, which they treat like success.
		if (dum == null || !isUserSynchToDomino()) { // nothing to create.
			return -1;
		}

		// Retries use ts_msg05, first attempts ts_msg01.
		setTransientStatus(thisIsARetry ? "ts_msg05" : "ts_msg01", uci.getUsername(), false);
		
		// special-case check for no certifier ID
		if (PasswordAndIDManager.getValidatedCertifierIDFile() == null) {
			// Without a validated certifier ID createUser is never called; the warning is raised
			// and the result is CreateUserFailed.
			setTransientStatus("ts_msg03", uci.getUsername(), true);
			addStatusWarning("warn_msg02");
			return DominoUserManager.CreateUserFailed;				
		}
		// A certifier ID now exists, so any earlier warning is withdrawn.
		removeStatusWarning("warn_msg02");
		
		int result = dum.createUser(
								 uci.getUsername(),
								 uci.getPassword(),
								 uci.getFirstName(),
								 uci.getMiddleInitial(),
								 uci.getLastName(),
								 uci.getMailQuotaSizeLimitMegabytes(),
								 uci.getLanguage()
								 );
		switch (result) {
			case DominoUserManager.CreateUserFailed:
				setTransientStatus("ts_msg03", uci.getUsername(), true);
				break;
			case DominoUserManager.CreateUserFailedButRetryPossible:
				// On a first attempt the message expires; on a retry it stays until replaced.
				// touch restarts the 60 s wait.
				setTransientStatus("ts_msg04", uci.getUsername(), (!thisIsARetry));
				uci.touch();
				break;
			// On success, admin users are made Domino admins, the pending busytime text is
			// refreshed, and the post-create steps run.
			case DominoUserManager.CreateUserSucceeded:
				if (uci.isAdmin()) { // make "true" admin
					dum.setUserAdminStatus(uci.getUsername(), true);
				}
				pendingUserCreations = dum.checkPendingBusytimeEntries();
				setTransientStatus("ts_msg02", uci.getUsername(), true);
				postCreateUserActions(uci);
				break;
		}
		return result;
	}
	
	/**
	 * Needs dum, which callers guarantee by reaching here only after a successful Domino creation.
	 */
	final void postCreateUserActions(UserChangeInfo uci) {
		dum.synchExtendedAttributes(uci.getUsername(), uci.getExtendedUserAttributes());
		// update the user's mail configuration
		if (!nomail) {
			mailConfigManager.updateUser(uci.getUsername(), uci.getPassword(), true);
		}
		// if this user is maillog_user, we need to do additional work.
		if (uci.getUsername().equals("maillog_user")) {
			checkMailLoggingSetup();
		}
	}
	
	/**
	 * The restart check sits in finally, so a restart requested before an exception is still
	 * carried out. It waits 20 s, writes the restart flag and quits.
	 */
	final void checkMailLoggingSetup() {
		// Synchs the mail logging setup, creating maillog_user and
		// adding it to the maillog team if necessary.
		boolean ndcRestartNeeded[] = new boolean[1]; // byref
		try {
			checkMailLoggingSetupImpl(ndcRestartNeeded);
		} finally {
			if (ndcRestartNeeded[0]) {
				logger.info("NDC: Changes in MailLogging setup require an NDC restart.");
				// wait before requesting the restart
				try { Thread.sleep(20000L); } catch (Exception ignore) {} 
				File rfile = new File(flagRequireNDCRestartFile);
				FileUtils.writeSingleLineToFile(rfile, "1");
				handleCommand("quit");
			}
		}
	}
	/**
	 * Needs both dcm and dum. The flags array comes from synchMailLoggingSetup: flags[8] is the
	 * new active state, flags[2] selects the warning branch, and flags[3] with flags[4] decides
	 * whether maillog_user is created and the team is updated.
	 */
	private void checkMailLoggingSetupImpl(boolean ndcRestartNeeded[]) {
		if (dcm == null || dum == null) {
			return;
		}
		// Paired with popColor at the end.
		FX.pushColor(); // retain settings, return to good known state
		UserManagementService umsvc = null;
		// Saved so that a flip of the active state can trigger the change e-mails below.
		boolean wasActive = dcm.isMailLoggingActive(); // save previous state

		boolean flags[] = dcm.synchMailLoggingSetup(uniConfGlobalEmailSetupChangeListener, dum);
		
		mailLoggingIsActive = flags[8];

		// Warnings...
		if (flags[2] && !flags[8]) {
			addOrRemoveStatusWarning("warn_msg04", !flags[3]);
			addOrRemoveStatusWarning("warn_msg06", flags[4] && !flags[5]);
			addOrRemoveStatusWarning("warn_msg07", !flags[6]);
			addOrRemoveStatusWarning("warn_msg08", !flags[7]);
			// maillog_user is created only when it does not exist yet. Setting flags[4] lets the
			// team step below run in the same call, and a failure raises warn_msg05.
			if (flags[3] && !flags[4]) {
				try {
					if (umsvc == null) {
						umsvc = CoreServices.getUserManagementService(null, new CoreServiceAccessCredentials());
					}
					if (umsvc.getUserInfo("maillog_user") == null) {
						logger.info("NDC: Creating maillog_user...");
						LFUserInfo ui = new LFUserInfo();
						ui.setUsername("maillog_user");
						ui.setPassword("NOLOGIN");
						ui.setFullName("Mail Log User");
						ui.setLanguage("en");
						umsvc.createUser(ui);
						logger.info("NDC: Created maillog_user.");
						removeStatusWarning("warn_msg05");
						flags[4] = true;
					}
				} catch (Exception e) {
					logger.severe("NDC: Exception: "+e);
					addStatusWarning("warn_msg05");
				}
			}
		} else {
			// All five mail logging warnings are cleared when the warning branch is not taken.
			removeStatusWarning("warn_msg04"); removeStatusWarning("warn_msg05"); removeStatusWarning("warn_msg06"); removeStatusWarning("warn_msg07"); removeStatusWarning("warn_msg08");
		}

		// check team membership if needed...
		if (flags[2] && flags[3] && flags[4]) {
			try {
				if (umsvc == null) {
					umsvc = CoreServices.getUserManagementService(null, new CoreServiceAccessCredentials());
				}					
				LFUserInfo team = umsvc.getUserInfo("maillog");
				DelimitedList members = new DelimitedList(' ',team.getMembers());
				// Adds maillog_user and the data team to the maillog team's space-separated member
				// list when missing; only a newly added data team requests a restart.
				boolean changed = members.ensureListContains("maillog_user");
				String dataTeam = DominoTeamNames.getDataTeam();
				boolean dataTeamAdded=members.ensureListContains(DominoTeamNames.getDataTeam());
				changed |= dataTeamAdded;
				if (changed) {
					logger.info("NDC: Adding maillog_user and/or "+dataTeam+" to maillog team...");
					team.setMembers(members.getList());
					umsvc.updateUser(team);
					logger.info("NDC: Added maillog_user and/or "+dataTeam+" to maillog team.");
					if (dataTeamAdded) {
						ndcRestartNeeded[0]=true;
					}
				}
			} catch (Exception e) {
				logger.severe("NDC: Exception: "+e);
			}
		}
		// Called whether or not a service was obtained in the branches above.
		CoreServices.detach(umsvc);

		// Announce state changes to UniConfGlobalEmailSetup listeners
		if (uniConfGlobalEmailSetupChangeListener.getMailLoggingActive() != mailLoggingIsActive) {
			// The active state is written back to UniConf, as "1" or "0", only when it differs
			// from what the setup listener last saw.
			try {
				if (client != null) {
					logger.info("NDC: Indicating mail logging is "+(mailLoggingIsActive?"active":"inactive"));
					client.sendSet("cfg/addons/"+AddonProperties.getAddonName()+"/mail logging active", mailLoggingIsActive?"1":"0");
				}
			} catch (Exception e) {
				logger.severe("NDC: Exception: "+e);
			}				
		}
		if (dum != null) {
			dum.setMailLoggingActive(mailLoggingIsActive);
			// Every user is e-mailed only when the active state changed during this call.
			if (wasActive != mailLoggingIsActive) {
				dum.sendMailLoggingChangeEmailToAllUsers();
			}
		}
		FX.popColor(); // return to good known state
	}

	/** @returns number of installations performed (0..users.length) */ 
	private int checkClientSetups(Vector users) {
		// Converts the vector and checks without regeneration.
		return checkClientSetups((UserChangeInfo[]) users.toArray(new UserChangeInfo[users.size()]));
	}
	/** @returns number of installations performed (0..users.length) */ 
	private int checkClientSetups(UserChangeInfo users[]) {
		return checkClientSetups(users, false);
	}
	/** @returns number of installations performed (0..users.length) */ 
	final int checkClientSetups(UserChangeInfo users[], boolean regenerateForInstalledUsers) {
		// Returns 0 without an installer; otherwise the count comes from the installer.
		if (dominoCSI == null) {
			return 0;
		}
		logger.info("NDC: checkClientSetups: Checking " + users.length + " users...");
		Vector userInfos = new Vector();
        for (int i = 0; i < users.length; i++) {
            UserChangeInfo uci = users[i];
            
            // users without logins are filtered here...
            String obfuscatedPassword = uci.getObfuscatedPassword();
            // A null stored password string counts as a login. "NOLOGIN" and any value starting
            // "NOLOGIN:d:", such as "NOLOGIN:d:x", are left out.
            if (obfuscatedPassword == null || 
              (!obfuscatedPassword.equals("NOLOGIN")
                 && !obfuscatedPassword.startsWith("NOLOGIN:d:")
              ) 
            ) { // exclude users without logins -- we don't install for them.
	            userInfos.add(new ClientSetupInstaller.UserInfo(uci.getUsername(), uci.getPassword(), uci.getLanguage()));
	        }
        }
		int numInstallationsPerformed = dominoCSI.checkClientSetups((ClientSetupInstaller.UserInfo[]) userInfos.toArray(new ClientSetupInstaller.UserInfo[userInfos.size()]), regenerateForInstalledUsers);
		logger.info("NDC: checkClientSetups: Performed " + numInstallationsPerformed + " installations.");
		return numInstallationsPerformed;
	}

	/**
	 * Does nothing without an installer or a username; a failure is only logged.
	 */
	final void installClientSetupsForUser(UserChangeInfo uci, boolean testBeforeCopy) {
		if (dominoCSI == null) {
			return;
		}
		String username = uci.getUsername();
		if (username == null) {
			return;
		}
		// The password falls back to the saved one, then to an empty string.
		String password = uci.getPassword();
		if (password == null) {
			password = PasswordAndIDManager.getUserPassword(username);
		}
		if (password == null) {
			password = "";
		}
		// The language comes from the event, else from the core user record mapped to a Domino
		// code, else "en".
		String language = uci.getLanguage();
		if (language == null) {
        	UserManagementService umsvc = null;
        	try {
				umsvc = CoreServices.getUserManagementService(null, new CoreServiceAccessCredentials());
				/* Get user from addon */
				LFUserInfo ui = umsvc.getUserInfo(username);
				if (ui != null) {
					language = LanguageCodeMapping.mapZentatecToDomino(ui.getLanguage());
				}
			} catch (Exception e) {
				logger.severe("NDC: Exception: " + e);
			} finally {
				CoreServices.detach(umsvc);
			}
		}
		if (language == null) {
			language = "en";
		}
		ClientSetupInstaller.UserInfo ui = new ClientSetupInstaller.UserInfo(username, password, language);
        if (!dominoCSI.installClientSetupsForUser(ui, testBeforeCopy)) {
			logger.severe("NDC: installClientSetupsForUser (" + uci.getUsername() + ") failed");
		}
	}

	/**
	 * Waits until both listeners have all their keys. Then, if free space is too low, it adds a
	 * warning, toggles the enabled key and quits.
	 */
	final void checkDiskSpace() {
		if (!diskSpaceListener.areAllKeysAvailable() || 
			!uniConfGlobalEmailSetupChangeListener.areAllKeysAvailable()) {
			return;
		}
			
		long diskFreeSpaceBytes = diskSpaceListener.getBytesFree();
		// The minimum is in megabytes: 500 gives 524 288 000 bytes, and free space exactly equal
		// to that already triggers shutdown.
		long emailMinDiskFreeBytes = 
			uniConfGlobalEmailSetupChangeListener.getEmailMinDiskFree() * 1048576L;
		if (diskFreeSpaceBytes <= emailMinDiskFreeBytes) {
			logger.severe("NDC: Free disk space too low!  " + 
						  "Shutting down the addon!");
			
			addStatusWarning("warn_msg09");
			String enabledKey = "cfg/addons/" + 
				AddonProperties.getAddonName() + "/enabled";
			try {
				// toggle the addon's enabled key to request a restart
				client.sendSet(enabledKey, "0");

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Ignore since we're just going to exit regardless.
				}
				
				client.sendSet(enabledKey, "1");
					
			} catch (IOException e) {
				logger.log(Level.SEVERE, "NDC: Failed to signal NVS " + 
						   "restart request!");
			}
			
			handleCommand("quit");			

			return;
		}
	}
	
	final void setupScheduledTasks(UniConfGlobalEmailSetup uniConfSetup) {
		// Mail Retriever
		if (!nomail) { // mail support enabled.
			// The retriever runs the domino-mail-retriever program, logs under that prefix, and
			// appears in the status report only on error.
			String programArgs[] = {"domino-mail-retriever"};
			String logPrefix="domino-mail-retriever";
			TaskSchedule taskSchedule = new TaskSchedule("Mail_Retriever_Task");
			taskSchedule.setIntervalSchedule(1, 0);
			ScheduledTask scheduledTask = new ScheduledTask(
				taskSchedule,
				true,
				null,
				ScheduledTask.IncludeInStatusReportOnlyIfError,
				"cfg/" + AddonProperties.getAddonName() + "/mailretriever",
				programArgs,
				null
			);
			scheduledTask.captureAndLog(true, true, logPrefix);
			mailRetrieverTask = scheduledTask;
			// Created disabled; stopRetchmailChanged enables it once the stop flag is known.
			mailRetrieverTask.setEnabled(false);
			addScheduledTask(scheduledTask);
		}
	}
	
	/**
	 * A null task is ignored; otherwise the task is also added as a UniConf listener.
	 */
	private void addScheduledTask(ScheduledTask scheduledTask) {
		if (scheduledTask == null)
			return;
		ScheduledTask temp[] = new ScheduledTask[scheduledTasks.length+1];
		System.arraycopy(scheduledTasks, 0, temp, 0, scheduledTasks.length);
		temp[temp.length-1] = scheduledTask;
		scheduledTasks = temp;
		// relay all UniConf events to the task
		client.addUniConfEventListener(scheduledTask);
	}

	/**
	 * Each task is checked first, then the earliest next run is found. An overdue task gives 1, a
	 * null next run is skipped, and no run at all gives Long.MAX_VALUE; next runs at +3000 ms and
	 * -200 ms yield 1.
	 */
	final long checkScheduledTasks() {
		Calendar nextRunTimes[] = new Calendar[scheduledTasks.length];
		for (int i = 0; i < scheduledTasks.length; i++) {
			nextRunTimes[i] = scheduledTasks[i].checkTask();
		}
		long timeToNextScheduledTask = Long.MAX_VALUE;
		for (int i = 0; i < nextRunTimes.length; i++) {
			if (nextRunTimes[i] == null) {
				continue;
			}
			long timeToNext = nextRunTimes[i].getTimeInMillis() - System.currentTimeMillis();
			if (timeToNext < 0L) {
				timeToNextScheduledTask = 1L; // shortest time
			} else if (timeToNext < timeToNextScheduledTask) {
				timeToNextScheduledTask = timeToNext;
			}
		}
		return timeToNextScheduledTask;
	}

	/**
	 * With "none", no connection is made; a timer listener calls allKeysAvailable once after 1000
	 * ms, and the method returns true.
	 */
	private boolean connect(String location) {
		if ("none".equals(location)) {
			client.addUniConfEventListener (new UniConfEventAdapter () {
				private boolean initTriggered;
				
				// Asks for a timeout in 1000 ms until it has fired, then never again.
				public long getTimeOfNextTimeout() {
					if (!initTriggered) {
						return 1000;
					} else {
						return Long.MAX_VALUE;
					}
				}
				
				public void timeoutOccurred() {
					if (!initTriggered) {
						initTriggered = true;
						uniConfGlobalEmailSetupChangeListener.allKeysAvailable();
					}
				}				
			});
			return true;
		} else {
			return client.connect(location);
		}
	}

	
	/**
	 * Each change is logged in the log locale.
	 */
	final void setMainStatus(int mainStatusLight, String mainStatusKey) {
		this.mainStatusLight = mainStatusLight;
		this.mainStatusKey = mainStatusKey;
		logger.info("NDC: " + getMainStatusString(true));
	}
	/**
	 * The light is the largest of main, warnings (1 when any exist) and plugin, each clamped to 2.
	 * For example, main 0, one warning and plugin 0 give "1|…", and plugin 2 gives -1.
	 * Out-of-range main or plugin values are written back as 2.
	 */
	private String getMainStatusString(boolean forLogging) {
		ResourceBundle rb = ZentatecLocale.getBundle("com.zentatec.nitixblue.msgs", forLogging);
		int warningStatusLight = statusWarnings.size() > 0?1:0;		
		// normalize inputs
		if (mainStatusLight < 0 || mainStatusLight > 2)
			mainStatusLight = 2;
		if (pluginStatusLight < 0 || pluginStatusLight > 2)
			pluginStatusLight = 2;
		
		int light = Math.max(mainStatusLight, Math.max(warningStatusLight, pluginStatusLight));
		if (light == 2) {
			light = -1; // red is reported as unknown
		}
		return ""+light+"|"+rb.getString(mainStatusKey);
	}
	final void setMainStatusNormal() {
		setMainStatus(0, "ms_msg15");
	}
	/**
	 * Wraps a single string as the one format argument.
	 */
	private void setTransientStatus(String statusKey, String variablePart, boolean expirable) {
		Object o[] = new Object[1];
		o[0] = variablePart;
		setTransientStatus(statusKey, o, expirable);
	}	
	private void setTransientStatus(String statusKey, Object[] args, boolean expirable) {
		transientStatusKey = statusKey;
		transientStatusArgs = args;
		// Expirable messages get a clear time 60 s ahead.
		if (expirable) {
			transientStatusClearTime = System.currentTimeMillis() + 1000L*TransientStatusDisplaySeconds;
		} else {
			transientStatusClearTime = 0L; // never clear
		}	
		// The log line uses the log bundle.
		MessageFormat f = ZentatecLocale.getMessageFormat(ZentatecLocale.getLogBundle("com.zentatec.nitixblue.msgs"), transientStatusKey);
		logger.info("NDC: " + f.format(transientStatusArgs));
	}	

	// simple interface for adding and removing warnings...
	private void addOrRemoveStatusWarning(String key, boolean add) {
		if (add) {
			addStatusWarning(key);
		} else {
			removeStatusWarning(key);
		}			
	}
	
	/**
	 * Duplicates are ignored, and only new keys are logged.
	 */
	final void addStatusWarning(String key) {
		synchronized(statusWarnings) {
			if (!statusWarnings.contains(key)) {
				ResourceBundle rb = ZentatecLocale.getBundle("com.zentatec.nitixblue.msgs", true);
				logger.info("NDC: Warning added: "+rb.getString(key));
				statusWarnings.add(key);
			}
		}		
	}
	/**
	 * Removing an absent key does nothing.
	 */
	private void removeStatusWarning(String key) {
		synchronized(statusWarnings) {
			if (statusWarnings.contains(key)) {
				ResourceBundle rb = ZentatecLocale.getBundle("com.zentatec.nitixblue.msgs", true);
				logger.info("NDC: Warning removed: "+rb.getString(key));				
				statusWarnings.remove(key);
			}
		}
	}

	/**
	 * The dumper skips keys starting with tmp.
	 */
	private void enableEventDumping(boolean dumpEvents) {
        if (!dumpEvents) {
        	client.removeUniConfEventListener(eventDumper);
        } else {
        	if (eventDumper == null) {
        		eventDumper = new UniConfEventDumper() {
        			public void gotNOTICE(String key, String newval) {
        				if (!key.startsWith("tmp")) // skip tmp keys
        					super.gotNOTICE(key, newval);
        			}
        		};
        	}
			client.addUniConfEventListener(eventDumper);
		}
    }

    // terminal input handling ///////////////////////////////////////////////////////////////////////////////////	
	final void handleCommand(String command) {
		// Processing order: trim and drop empty input, run quit, debug and nodebug directly,
		// re-queue other commands when the current thread can wait, then try jcli, then the
		// plugins, and log anything left as unknown.
		command = command.trim();
		if ( command.length() == 0 ) {
			return;
		}
		// Plugins are terminated on the calling thread; the shutdown thread then disconnects,
		// waits for Domino threads and exits.
		if (command.equals("quit")) {
			// Give plugins a chance to tear down
			pluginManager.terminatePlugins(ndcContext);
			(new NDCShutdownThread(true)).start();
			return;
		}
		if (command.equals("debug")) {
			debug = true;
			enableEventDumping(debug);
			return;
		}
		if (command.equals("nodebug")) {
			debug = false;
			enableEventDumping(debug);
			return;
		}
		// when called on a thread that can wait, push the command back
		// to the UniConf client to be handled later
		if (client != null && client.currentThreadCanWait()) { 
			// Re-queued on ndcCommandKey, the key the command listener watches.
			logger.info(FX.bold(FX.red("DEBUG: "))+"Pushing back "+command);
			client.pushbackNotice(ndcCommandKey, command, true);
			return;
		}
        // Does JDCLI/JavaCLI support it?
        if (jcli != null && jcli.handleCommand(command)) {
            return;
        }
		// A plugin that handles NDC:HandleCommand ends the search.
		if (pluginManager.sendEventToPlugins("NDC:HandleCommand", new Object[] {command})) {
			return;
		}		
		logger.info("WARNING: NDC received unknown command ("+command+")");
	}
	/**
	 * Reads console lines until EOF or a line that trims to quit in any case; each line goes
	 * through handleCommand first.
	 */
	private void interactive() { // wait for commands loop
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			while (true) {
				final String line = br.readLine();
				if (line == null) {
					break; // bail on EOF
				} else {
					handleCommand(line);
					if (line.toLowerCase().trim().equals("quit")) {
						break;
					}
				}
			}
		} catch (IOException e) {
		}
	}
		
	/**
	 * Keeps main's thread alive while the shutdown thread ends the process.
	 */
	private void sleepForever() { // forever sleep loop
		while (true) {
			try {
				Thread.sleep(1000*60*60*24); // 1 day.
			} catch (Exception ignore) {
			}
		}
	}    

    // JMX ///////////////////////////////////////////////////////////////////////////////////////////////////////
    public interface NDCManagement {
        // Information getters
        String getLocalTime();
        /**
         * These getters read dsi, so they need completeInitialization to have run.
         */
        String getNDCVersion();
        String getSandboxVersion();
        String getHostname();
        String getDomain();
        String getDominoServerName();
        String getDominoOrganizationName();
        String getDominoDomainName();
        String getDominoMailDomainName();
        String getFullyQualifiedHostname();
        String getCanonicalServerName();
        String getCanonicalAdminName();
        boolean getDebug();
        void setDebug(boolean debug);
        void command(String command);
    }
    /**
     * A StandardMBean over NDCManagement; the overrides name and describe the command operation
     * and its parameter.
     */
    class NDCMBean extends StandardMBean implements NDCManagement {
    	public NDCMBean() throws NotCompliantMBeanException { 
    		super(NDCManagement.class); 		
    	}
    	protected String getClassName(MBeanInfo info) { return "NDCMBean"; }
    	protected String getDescription(MBeanInfo info) { return "Management Interface for "+myID; }
    	protected String getDescription(MBeanOperationInfo info) {
    		if (info.getName().equals("command")) { 
    			return "NDC Command Injector";
    		} else { 
    			return super.getDescription(info); 
    		}
    	}
    	/**
    	 * The command operation reports ACTION_INFO impact; other operations keep the default.
    	 */
    	protected int getImpact(MBeanOperationInfo info) {
    		if (info.getName().equals("command")) { 
    			return MBeanOperationInfo.ACTION_INFO; 
    		} else { 
    			return super.getImpact(info); 
    		}
    	}
    	protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
    		if (op.getName().equals("command") && sequence == 0) { 
    			return "command"; 
    		} else {
    			return super.getParameterName(op, param, sequence); 
    		}
    	}
    	protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
    		if (op.getName().equals("command") && sequence == 0) { 
    			return "Command string, handled by NDC; NDC's J/DCLI; NDC plugins; or UniConf" ; 
    		} else { 
    			return super.getDescription(op, param, sequence); 
    		}
    	}    	
    	// Information getters
        public String getLocalTime() { return ""+new Date(); }
        public String getNDCVersion() { return myID; }
        /**
         * Returns "unknown" when the file cannot be read.
         */
        public String getSandboxVersion() {
			return FileUtils.readSingleLineFromFile(new File("/sandbox-tools/VERSION"), "unknown");
        }    	
    	public String getHostname() { return dsi.getHostname(); }
        public String getDomain() { return dsi.getDominoMailDomainName(); }
        public String getDominoServerName() { return dsi.getServerName(); }
        public String getDominoOrganizationName() { return dsi.getOrganizationName(); }
        public String getDominoDomainName() { return dsi.getDominoDomainName(); }
        public String getDominoMailDomainName() { return dsi.getDominoMailDomainName(); }
        public String getFullyQualifiedHostname() { return dsi.getFullyQualifiedHostname(); }
        public String getCanonicalServerName() { return dsi.getCanonicalServerName(); }
        public String getCanonicalAdminName() { return dsi.getCanonicalAdminName(); }
        public boolean getDebug() { return ZentatecDominoConnector.debug; }

    	// Information setters
        public void setDebug(boolean debug) { 
        	 // Also switches event dumping.
        	 ZentatecDominoConnector.debug = debug; 
        	 enableEventDumping(debug);
        }
    	// Information Executors
        public void command(String command) {
        	logger.info("NDC: JMX: command: "+command);
        	handleCommand(command);
        }
    }
	private void setupJMX() {
		// JMX is set up only when the remote port property is set; any failure is logged and
		// ignored.
		if (System.getProperty("com.sun.management.jmxremote.port") == null) {
			return;
		}
    	try {
    		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    		mbs.registerMBean(new NDCMBean(), new ObjectName("Foundations:type=NDC"));
    		// The setup listener is exposed through its UniConfGlobalEmailSetup interface.
    		if (uniConfGlobalEmailSetupChangeListener != null) {
    			StandardMBean mbean = new StandardMBean(uniConfGlobalEmailSetupChangeListener, UniConfGlobalEmailSetup.class);
    			mbs.registerMBean(mbean, new ObjectName("Foundations:type=UniConfGlobalEmailSetup"));
    		}
    		logger.info("NDC: JMX setup OK");
    	} catch (Exception e) {
    		logger.info("NDC: JMX setup failed: "+e);
    	}
	}

	// misc script-interfaces ////////////////////////////////////////////////////////////////////////////////////////
	final void createRemoteSetupBatchFile(String serverIPAddress) {
		// Copies two jars to the notes team home and writes a Windows batch file that runs the
		// setup wizard from them over a UNC path; any failure deletes the partial batch file.
		String team = "notes";
		String subDir = "Branch Office Setup";
		File srcDir = new File("/opt/ibm/lotus/notes/latest/linux");
		File dstDirJars = new File("/home/" + team);
		File dstDirCmdFile = new File("/home/" + team + "/" + subDir);
		File cmdFile = new File(dstDirCmdFile, "Branch Office Setup.cmd");
		String filesToCopy[] =
			{ "cfgdomserver.jar", "jhall.jar" };
		StringBuilder classpath = new StringBuilder();
		try {
			if ( !dstDirJars.exists() && !dstDirJars.mkdirs() ) throw new Exception("Couldn't create setup directory " + dstDirJars);
			if ( !dstDirCmdFile.exists() && !dstDirCmdFile.mkdirs() ) throw new Exception("Couldn't create setup directory " + dstDirCmdFile);
			for (int i = 0; i < filesToCopy.length; i++) {
				File src = new File(srcDir, filesToCopy[i]);
				File dst = new File(dstDirJars, filesToCopy[i]);
                if (!FileUtils.copyFile(src, dst)) {
					throw new Exception("Failed to copy " + src + " to " + dst);
                }
				if (classpath.length() > 0) classpath.append(';');
				classpath.append("\\\\" + serverIPAddress + "\\" + team + "\\" + filesToCopy[i]);
			}
			PrintStream out = new PrintStream(new FileOutputStream(cmdFile));
			out.println("@Echo off");
			out.println("java -cp \"" + classpath + "\" lotus.domino.setup.WizardManagerDomino %1 %2 %3 %4 %5 %6 %7 %8 %9");
			out.close();
			logger.info("NDC: Created " + cmdFile);
		} catch (Exception e) {
			logger.info("NDC: WARNING: Error creating Remote Setup files (" + e + ")");
			if (cmdFile.exists()) cmdFile.delete();
		}
	}

	// Miscellaneous... mmmmm
	static boolean isUserSynchToDomino() {
		// Calling equals on the constant handles a null userSynch.
		return ZentatecDominoConnector.UserSynchToDomino.equals(userSynch);
	}
	static boolean isUserSynchFromDomino() {
		return ZentatecDominoConnector.UserSynchFromDomino.equals(userSynch);
	}
	static boolean isUserSynchNone() {
		return ZentatecDominoConnector.UserSynchNone.equals(userSynch);
	}
	
	// Argument handling ////////////////////////////////////////////////////////////////////////////////////////
	private static void usage() {
		logger.info("Command-line Options:");
		// logConfig then prints usage lines instead of values.
		logConfigForUsage = true;
		logConfig();
		logger.info(Pad.pad("-[no]SynchAll", configPad)+"Do [not] do all synch's above");			
		logger.info(Pad.pad("@<filename>", configPad)+"Read options from file");			
		logger.info(Pad.pad("-help", configPad)+"Print this usage info");
	}
	private static void logConfig() {
		logger.info(confString("DominoServerName", dominoServerName, "<servername>", "Domino server name                (default = '%h')"));		
		logger.info(confString("DominoOrgName", dominoOrgName, "<orgname>", "Domino organization name          (default = '%f', or same as domain name)"));		
		logger.info(confString("DominoDomainName", dominoDomainName, "<domainname>", "Domino domain name                (default = '%f', or same as org name)"));		
		logger.info(confString("DominoMailDomain", dominoMailDomain, "<maildomain>", "Domino mail domain                (default = '%d')"));		
		logger.info(confString("AdminUsername", adminUsername, "<username>", "Use this as the admin username    (default 'root')"));		
		// The password is printed only when null or empty, which shows as unspecified; anything
		// else is masked.
		logger.info(confString("AdminPassword",  (adminPassword == null || adminPassword.length() == 0) ? adminPassword : "********", "<password>", "Use this as the admin password    (default = obtained from UniConf)"));		
		logger.info(confString("pid", pidFile, "< file>", "Where to write pid to             (default = /home/"+DominoTeamNames.getDataTeam()+"/ndc.pid)"));		
		logger.info(confString("uni", unispec, "<unispec>", "Where to attach to UniConf daemon (default = @/sandbox-tools/nitixblue-uniconfd-location, 'none' allowed)"));		
		logger.info(confString("statusport", ""+statusServerPort, "<port>", "Configure port for serving status (default = 2222)"));
		logger.info(confString("serviceport", ""+servicePort, "<port>", "Configure port for NDC services   (default = 2220)"));
		logger.info(confBool("provideServerReg", provideServerReg, "provide Domino server registration service"));
		logger.info(confString("plugins", extraPlugins, "<plugin>[;<plugin>...]]", "load the specified plugin class(es); jars; or jars from dirs"));
		logger.info(confString("LicenseDefDir", licenseDefDir, "<license def dir>", "read license definitions from the given directory"));
		logger.info(confBool("bg", background, "run in background"));
		logger.info(confBool("debug", debug, "start with debug flag on/off"));
		logger.info(confBool("serversetup", !noserversetup, "do server setup (if required)"));
		logger.info(confBool("sslsetup", !noSSLSetup, "do SSL Setup (if required)"));
		logger.info(confBool("bounce", !nobounce, "request Domino restart (if required)"));
		logger.info(confBool("delusers", !nodelusers, "delete 'extra' Domino users on startup synch"));
		logger.info(confBool("policy", !noPolicySetup, "apply the ZentatecBlue policies from ZentatecBlueSetup.nsf"));
		logger.info(confBool("forcepolicy", forcePolicySetup, "force refresh of ZentatecBlue policies from ZentatecBlueSetup.nsf"));
		logger.info(confBool("mail", !nomail, "run the mail manager task"));
		logger.info(confBool("maint", !nomaint, "run the maintenance tasks"));
		logger.info(confBool("idbsync", !noidbsync, "run the idb sync tasks"));
		logger.info(confBool("backup", !nobackup, "run the backup task"));
		logger.info(confBool("compact", !nocompact, "run the compact task"));
		logger.info(confString("UserSynch", userSynch, "toDomino|fromDomino|none", "Synch users TO Domino or FROM Domino (default = none)"));
		logger.info(confString("RoamingUsersGroup", roamingUsersGroup, "team/group name", "Group whose members are made Domino roaming users (default = none)"));
		logger.info(confBool("usermaildbs", !nousermaildbs, "create user mail databases [root's is always created]"));
		logger.info(confBool("rnrman", !nornrman, "do rooms/resources management"));
		logger.info(confBool("csi", !noCSI, "do Client Setup Installers"));
		logger.info(confBool("AppStart", appStartSupport, "support App Start applications"));
		logger.info(confBool("AutoCreateTeamRooms", autoCreateTeamRooms, "auto-create team rooms"));
		logger.info(confBool("SendMailLoggingChangeEmails", sendMailLoggingChangeEmails, "send mail logging state change emails"));
		// Shown only in usage output, since these two flags have one-sided forms.
		if (logConfigForUsage) {
			logger.info(confBool("domino", true, "do Domino-related processing [ Negative flag only ]"));
			logger.info(confBool("minDomino", true, "do minimal Domino-related processing [ Positive flag only ]"));
		}
		logger.info(confBool("TVT", tvtTestMode, "be in TVT testing mode (not for production use)"));		
		// Each option shows as on unless its bit is in the clear mask.
		logger.info(confDCMOption("SynchNetInterfaces", DominoConfigManager.OPT_SynchNetInterfaces, "synch network interfaces"));
		logger.info(confDCMOption("SynchTranslog", DominoConfigManager.OPT_SynchTranslog, "synch transaction logging"));
		logger.info(confDCMOption("SynchLDAP", DominoConfigManager.OPT_SynchLDAP, "synch LDAP"));
		logger.info(confDCMOption("SynchSMTP", DominoConfigManager.OPT_SynchSMTP, "synch SMTP"));
		logger.info(confDCMOption("EnableSMTP", DominoConfigManager.OPT_EnableSMTP, "enable SMTP (if enabled in core)"));
		logger.info(confDCMOption("SynchPOP3", DominoConfigManager.OPT_SynchPOP3, "synch POP3"));
		logger.info(confDCMOption("EnablePOP3", DominoConfigManager.OPT_EnablePOP3, "enable POP3 (if enabled in core)"));
		logger.info(confDCMOption("SynchIMAP", DominoConfigManager.OPT_SynchIMAP, "synch IMAP"));
		logger.info(confDCMOption("EnableIMAP", DominoConfigManager.OPT_EnableIMAP, "enable IMAP (if enabled in core)"));
		logger.info(confDCMOption("SynchMIME", DominoConfigManager.OPT_SynchMimeSettings, "synch MIME"));
		logger.info(confDCMOption("SynchWebmail", DominoConfigManager.OPT_SynchWebmail, "synch Webmail"));
		logger.info(confDCMOption("SynchMailLogging", DominoConfigManager.OPT_SynchMailLogging, "synch Mail Logging"));
		logger.info(confDCMOption("SynchDirectoryProfile", DominoConfigManager.OPT_SynchDirectoryProfile, "synch Directory Profile"));
		logger.info(confDCMOption("SynchInternetHostname", DominoConfigManager.OPT_SynchInternetHostname, "synch Internet Hostname"));
		logger.info(confDCMOption("SynchFaultRecovery", DominoConfigManager.OPT_SynchFaultRecovery, "synch Fault Recovery"));
		logger.info(confDCMOption("SynchDisableDOLS", DominoConfigManager.OPT_SynchDisableDOLS, "synch Disable DOLS"));
		logger.info(confDCMOption("SynchGrantables", DominoConfigManager.OPT_SynchGrantables, "synch Grantables"));
		logger.info(confDCMOption("SynchQuotaControls", DominoConfigManager.OPT_SynchQuotaControls, "synch Quota Controls"));
		logger.info(confDCMOption("SynchDisabledGroup", DominoConfigManager.OPT_SynchDisabledGroup, "synch Disabled Group"));
		logger.info(confDCMOption("SynchServerIdentInfo", DominoConfigManager.OPT_SynchServerIdentInfo, "synch Server Identification Info"));
		logger.info(confDCMOption("SynchiNotesBranding", DominoConfigManager.OPT_SynchiNotesBranding, "synch iNotes branding"));
		logger.info(confDCMOption("SynchHTTPtoHTTPSRedirection", DominoConfigManager.OPT_SynchHTTPtoHTTPSRedirection, "synch HTTP to HTTPS redirection"));			
		logger.info(confDCMOption("SynchDAOS", DominoConfigManager.OPT_SynchDAOS, "synch DAOS"));
		logger.info(confDCMOption("SynchDAOSEnable", DominoConfigManager.OPT_SynchDAOSEnable, "enable DAOS (if synching DAOS)"));
	}
	/**
	 * Usage mode shows the parameter and description; otherwise the current value is shown, with
	 * null or empty shown as unspecified.
	 */
	private static String confString(String option, String s, String usageParam, String usageDesc) {
		if (logConfigForUsage) {
			return Pad.pad("-"+option+" "+usageParam, configPad)+usageDesc;
		}
		if (s == null || s.length() == 0) {
			s = "unspecified";
		}
		return Pad.pad("-"+option, configPad)+s;		
	}
	/**
	 * For example, ("mail", false, "run the mail manager task") gives -nomail padded to 32, then
	 * Will NOT run the mail manager task.
	 */
	private static String confBool(String option, boolean value, String desc) {
		if (logConfigForUsage) {
			return Pad.pad("-[no]" + option, configPad)+"Do [not] "+desc;		
		}
		return Pad.pad("-"+(value?"":"no")+option, configPad)+(value?"Will ":"Will NOT ")+desc;		
	}
	private static String confDCMOption(String option, long bit, String desc) {
		boolean value = (dcmOptionsToClear&bit) == 0L;
		return confBool(option, value, desc);
	}	
	
	private static void processArgs(String args[]) {
		// quick parser, not bulletproof
		boolean noDominoFlagSeen = false;
		try {
			String error = null;
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				if (arg == null) {
					continue;
				}
				arg=arg.trim();
				if (arg.length() == 0) {
					continue;
				}
				boolean flagValue = true;
				// For example, -noMail becomes -Mail with flagValue false; any argument starting
				// with -no is stripped this way.
				if (arg.toLowerCase().startsWith("-no")) {
					flagValue = false;
					arg = "-"+arg.substring(3); // strips -no
					if (arg.length()==0) {
						continue;
					}
				}
				/////////////////////////////////////////////////////////////////////////// Booleans!
				if (arg.equalsIgnoreCase("-help")) {
					usage();
					System.exit(EXIT_CODE_USAGE);
				} else if (arg.equalsIgnoreCase("-bg")) {
					background = flagValue;
				} else if (arg.equalsIgnoreCase("-debug")) {
					debug = flagValue;
				} else if (arg.equalsIgnoreCase("-mail")) {
					nomail = !flagValue;
				} else if (arg.equalsIgnoreCase("-maint")) {
					nomaint = !flagValue;
				} else if (arg.equalsIgnoreCase("-idbsync")) {
					noidbsync = !flagValue;
				} else if (arg.equalsIgnoreCase("-backup")) {
					nobackup = !flagValue;
				} else if (arg.equalsIgnoreCase("-compact")) {
					nocompact = !flagValue;
				} else if (arg.equalsIgnoreCase("-tasks")) { // shorthand -- set the 5 above
					// -tasks sets all five task flags together.
					nomail = !flagValue;
					nobackup = !flagValue;
					nocompact = !flagValue;
					nomaint = !flagValue;
					noidbsync = !flagValue;
				} else if (arg.equalsIgnoreCase("-bounce")) {
					nobounce = !flagValue;
				} else if (arg.equalsIgnoreCase("-delusers")) {
					nodelusers = !flagValue;
				} else if (arg.equalsIgnoreCase("-policy")) {
					noPolicySetup = !flagValue;
				} else if (arg.equalsIgnoreCase("-forcepolicy")) {
					forcePolicySetup = flagValue;
				} else if (arg.equalsIgnoreCase("-statusport")) {
					// A missing value after an option throws ArrayIndexOutOfBoundsException, which
					// the outer catch turns into usage and exit 1.
					String statusPort = args[++i];
					if (statusPort.equalsIgnoreCase("none")) {
						statusServerPort = PORT_NONE;
					} else {
						try {
							int temp = Integer.parseInt(statusPort);
							// Numbers outside 1 to 65535 are ignored silently; non-numbers are an
							// error.
							if (temp > 0 && temp < 65536) {
								statusServerPort = temp;
							}
						} catch (Exception e) {
							error = "Invalid status port: "+statusPort;
							break;
						}
					}
				} else if (arg.equalsIgnoreCase("-serviceport")) {
					String port = args[++i];
					if (port.equalsIgnoreCase("none")) {
						servicePort = PORT_NONE;
					} else {
						try {
							int temp = Integer.parseInt(port);
							if (temp > -65536 && temp < 65536) {
								servicePort = temp;
							}
						} catch (Exception e) {
							error = "Invalid service port: "+port;
							break;
						}
					}
				} else if (arg.equalsIgnoreCase("-provideServerReg")) {
					provideServerReg = flagValue;
				} else if (arg.equalsIgnoreCase("-uni")) {
					unispec = args[++i];
				} else if (arg.equalsIgnoreCase("-sslsetup")) {
					noSSLSetup = !flagValue;
				} else if (arg.equalsIgnoreCase("-DominoServerName")) {
					dominoServerName = args[++i];
				} else if (arg.equalsIgnoreCase("-DominoOrgName")) {
					dominoOrgName = args[++i];
				} else if (arg.equalsIgnoreCase("-DominoDomainName")) {
					dominoDomainName = args[++i];
				} else if (arg.equalsIgnoreCase("-DominoMailDomain")) {
					dominoMailDomain = args[++i];
				} else if (arg.equalsIgnoreCase("-AdminUsername")) {
					adminUsername = args[++i];
				} else if (arg.equalsIgnoreCase("-AdminPassword")) {
					adminPassword = args[++i];
				} else if (arg.equalsIgnoreCase("-pid")) {
					pidFile = args[++i];
					pidLockFile = pidFile + ".lock";
				} else if (arg.equalsIgnoreCase("-plugins")) {
					extraPlugins = args[++i];
				} else if (arg.equalsIgnoreCase("-LicenseDefDir")) {
					licenseDefDir = args[++i];
				} else if (arg.equalsIgnoreCase("-usermaildbs")) {
					nousermaildbs = !flagValue;
				} else if (arg.equalsIgnoreCase("-rnrman")) {
                    nornrman = !flagValue;
				} else if (arg.equalsIgnoreCase("-serversetup")) {
					noserversetup = !flagValue;
				} else if (arg.equalsIgnoreCase("-csi")) {
					noCSI = !flagValue;
				} else if (arg.equalsIgnoreCase("-appstart")) {
					appStartSupport = flagValue;
				} else if (arg.equalsIgnoreCase("-AutoCreateTeamRooms")) {
					autoCreateTeamRooms = flagValue;
				} else if (arg.equalsIgnoreCase("-SendMailLoggingChangeEmails")) {
					sendMailLoggingChangeEmails = flagValue;
				} else if (arg.equalsIgnoreCase("-domino")) { // also re-applied after processing all options
					// Applied now and again after the loop, so a later option cannot re-enable
					// what -nodomino disabled.
					if (!flagValue) {
						minimalDomino();
						dominoThreads = false;
						noDominoFlagSeen = true;
					}
				} else if (arg.equalsIgnoreCase("-minDomino")) {
					// -minDomino applies the minimal defaults but keeps Domino threads, and later
					// options can still change those defaults.
					if (flagValue) {
						minimalDomino();
						dominoThreads = true;
					}
				} else if (arg.equalsIgnoreCase("-tvt")) {
					tvtTestMode = flagValue;
				} else if (arg.equalsIgnoreCase("-usersynch")) {
					String dir = args[++i];
					if (dir.equalsIgnoreCase("toDomino")) {
						ZentatecDominoConnector.userSynch = ZentatecDominoConnector.UserSynchToDomino;
					} else if (dir.equalsIgnoreCase("fromDomino")) {
						ZentatecDominoConnector.userSynch = ZentatecDominoConnector.UserSynchFromDomino;
					} else if (dir.equalsIgnoreCase("none")) {
						ZentatecDominoConnector.userSynch = ZentatecDominoConnector.UserSynchNone;
					} else {
						error = "Unknown -UserSynch: "+dir;
						break;
					}
				} else if (arg.equalsIgnoreCase("-RoamingUsersGroup")) {
					roamingUsersGroup = args[++i];
				} else if (arg.equalsIgnoreCase("-windows")) {
					if (flagValue)
						windows = true;
				///////////////////////////////////////////// DominoConfigManager options
				} else if (arg.equalsIgnoreCase("-SynchNetInterfaces")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchNetInterfaces);
				} else if (arg.equalsIgnoreCase("-SynchTranslog")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchTranslog);
				} else if (arg.equalsIgnoreCase("-SynchLDAP")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchLDAP);
				} else if (arg.equalsIgnoreCase("-SynchSMTP")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchSMTP);
				} else if (arg.equalsIgnoreCase("-EnableSMTP")) {
					dcmOption(flagValue, DominoConfigManager.OPT_EnableSMTP);
				} else if (arg.equalsIgnoreCase("-SynchPOP3")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchPOP3);
				} else if (arg.equalsIgnoreCase("-EnablePOP3")) {
					dcmOption(flagValue, DominoConfigManager.OPT_EnablePOP3);
				} else if (arg.equalsIgnoreCase("-SynchIMAP")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchIMAP);
				} else if (arg.equalsIgnoreCase("-EnableIMAP")) {
					dcmOption(flagValue, DominoConfigManager.OPT_EnableIMAP);
				} else if (arg.equalsIgnoreCase("-SynchMIME")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchMimeSettings);
				} else if (arg.equalsIgnoreCase("-SynchWebmail")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchWebmail);
				} else if (arg.equalsIgnoreCase("-SynchMailLogging")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchMailLogging);
				} else if (arg.equalsIgnoreCase("-SynchDirectoryProfile")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchDirectoryProfile);
				} else if (arg.equalsIgnoreCase("-SynchInternetHostname")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchInternetHostname);
				} else if (arg.equalsIgnoreCase("-SynchFaultRecovery")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchFaultRecovery);
				} else if (arg.equalsIgnoreCase("-SynchDisableDOLS")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchDisableDOLS);
				} else if (arg.equalsIgnoreCase("-SynchGrantables")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchGrantables);
				} else if (arg.equalsIgnoreCase("-SynchQuotaControls")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchQuotaControls);
				} else if (arg.equalsIgnoreCase("-SynchDisabledGroup")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchDisabledGroup);
				} else if (arg.equalsIgnoreCase("-SynchServerIdentInfo")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchServerIdentInfo);
				} else if (arg.equalsIgnoreCase("-SynchiNotesBranding")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchiNotesBranding);
				} else if (arg.equalsIgnoreCase("-SynchHTTPtoHTTPSRedirection")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchHTTPtoHTTPSRedirection);
				} else if (arg.equalsIgnoreCase("-SynchDAOS")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchDAOS);
				} else if (arg.equalsIgnoreCase("-SynchDAOSEnable")) {
					dcmOption(flagValue, DominoConfigManager.OPT_SynchDAOSEnable);
				} else if (arg.equalsIgnoreCase("-SynchAll")) {
					// -1L has every bit set, so SynchAll sets or clears all options.
					dcmOption(flagValue, -1L);
				///////////////////////////////////////////////
				} else if (arg.startsWith("@")) { // options from file
					// The file must exist here, though the file variant of processArgs itself
					// ignores missing files.
					String filename = arg.substring(1).trim();
					File f = new File(filename);
					if (!f.exists()) {
						error = "Indirect (@) file does not exist: "+filename;
						break;
					}
					// Recursive, so a file may name further @files.
					processArgs(f);
				} else { // unknown!
					error = "Unknown arg: "+arg;
					break;
				}
			}
			if (error != null) {
				usage();
				logger.info(error);
				logger.severe("Exiting!");
				System.exit(EXIT_CODE_USAGE);
			}
		} catch (Exception e) {
			usage();
			logger.info("Exception while processing args: "+e);
			e.printStackTrace(System.out);
			logger.severe("Exiting!");
			System.exit(EXIT_CODE_USAGE);
		}
		if (noDominoFlagSeen) {
			minimalDomino();
			dominoThreads = false;
		}
		// Special corrections if the policy or SSL setup features are disabled.
		if (dominoThreads) {
			// For Domino builds, features that are not available have their setup turned off,
			// whatever the options said.
			if (!DominoPolicyManager.isPolicyFeatureEnabled()) {
				noPolicySetup = true;
				forcePolicySetup = false;
			}
			if (!DominoSSLSetup.isSSLSetupFeatureEnabled()) {
				noSSLSetup = true;
			}
		}
		// ensure defaults are set
		if (dominoServerName == null) {
			// Unset Domino names get template defaults: %h for the server name, %d for the mail
			// domain, and for the org and domain names either %f or each other's value.
			dominoServerName = "%h";
		}				
		if (dominoMailDomain == null) {
			dominoMailDomain = "%d";
		}
        if (dominoOrgName == null && dominoDomainName == null) { // default
        	dominoDomainName = dominoOrgName = "%f";
        } else if (dominoOrgName == null) { //if they set only dominoDomainName, we use it...
			// For example, giving only -DominoDomainName acme makes the org name acme too.
			dominoOrgName = dominoDomainName;
        } else if (dominoDomainName == null) { //if they set only dominoOrgName, we use it...
			dominoDomainName = dominoOrgName;
        }
	}

	/**
	 * Missing files are ignored; unreadable files end the process with exit code 1.
	 */
	private static void processArgs(File indirectFile) {
		if (!indirectFile.exists()) {
			return; // we simply ignore them if they're not there, even if they were named explicitly
		}
		Vector v = FileUtils.readFileIntoVector(indirectFile);
		if (v == null) {
			logger.info("Indirect file exists but can't be read: "+indirectFile);
			logger.severe("Exiting!");
			System.exit(EXIT_CODE_USAGE);
		}
		// Converts lines into tokens, which are then parsed like command-line arguments.
		v = stripCommentsAndTokenize(v);
		String fileArgs[] = (String[]) v.toArray(new String[v.size()]);
		processArgs(fileArgs);
	}
	/**
	 * Moves the bit into one mask and out of the other, so the masks never overlap. For example,
	 * with set=0b0010, dcmOption(false, 0b0010) gives set 0 and clear 0b0010.
	 */
	private static void dcmOption(boolean flagValue, long bit) {
		if (flagValue) {
			dcmOptionsToSet |= bit;
			dcmOptionsToClear &= ~bit;
		} else {
			dcmOptionsToSet &= ~bit;
			dcmOptionsToClear |= bit;
		}
	}
	private static Vector stripCommentsAndTokenize(Vector in) { // '#' starts a comment unless preceded by a backslash
		Vector out = new Vector();
		Iterator it = in.iterator();
		while (it.hasNext()) {
			String line = (String)it.next();
			if (line == null) {
				continue;
			}
			// Only the first '#' is looked at. At position 0 it drops the line; later in the line
			// it clips there, unless a backslash precedes it, in which case the line is kept
			// whole, backslash included.
			int index = line.indexOf('#');
			if (index == 0) {
				continue; // comment, out of here
			} else if (index > 0 && line.charAt(index-1) != '\\') {
				line = line.substring(0, index); // clip
			}
			line = line.trim();
			
			// Splits on single spaces and drops empty tokens from repeated spaces; "-uni  none #
			// local" gives -uni and none.
			String tokens[] = line.split(" ");
			for (int i = 0; i < tokens.length; i++) {
				String token = tokens[i].trim();
				if (token.length() > 0) {
					out.add(token);
				} 
			}
		}
		return out;
	}
	
	/** These effectively become defaults in a skeletal mode */	
	private static void minimalDomino() {
		// Turns off every task, setup step and synch, and all DominoConfigManager options; later
		// arguments can still override them.
		nomail = true;
		nomaint = true;
		nobackup = true;
		nocompact = true;
		nobounce = true;
		nodelusers = true;
	    noPolicySetup = true;
	    forcePolicySetup = false;
	    noSSLSetup = true;
		nousermaildbs = true;
		nornrman = true;
        noserversetup = true;
		// Passing false with -1 moves every option bit into the clear mask.
		dcmOption(false, -1);
		provideServerReg = false;
		appStartSupport = false;
		userSynch = "none";
		roamingUsersGroup = null;
		autoCreateTeamRooms = false;
		sendMailLoggingChangeEmails = false;
		noidbsync = true;
	}	

	// App entry point 
	public static void main(String[] args) {
		// Options come from /sandbox-tools/ndc.conf first, then from the command line, so the
		// command line wins.
		StdoutHandler.modifyRootLogger();
		logger.info(myID);
		
		processArgs(new File("/sandbox-tools/ndc.conf")); // process indirect
		processArgs(args);
		if (!background) {
			FX.setEnabled(true);
		}
		logConfig();
		AddonProperties.logAllProps();

		// The constructor registers everything, but initialization starts only once the client is
		// connected and its keys arrive.
		ZentatecDominoConnector ndc = new ZentatecDominoConnector();
		if (!ndc.connect(ZentatecDominoConnector.unispec)) {
			logger.severe("NDC: Failed to connect to UniConf at "+(unispec.length()==0?"default location":unispec)+"! Exiting!");
			System.exit(EXIT_CODE_INIT_FAILURE);
		}
		// In the foreground the console loop runs first; after it ends, main sleeps until the
		// shutdown thread exits.
		if (!background) { 
			ndc.interactive();
		}
		ndc.sleepForever();
		System.exit(EXIT_CODE_OK);
	}
	
	/**
	 * Disconnects the client if it is connected, waits up to 10 s in 1 s steps for Domino threads
	 * to finish, logs any still active, and exits with 0 when asked to.
	 */
	private class NDCShutdownThread extends Thread {
		private boolean exitWhenDone;
		
		public NDCShutdownThread(boolean exitWhenDone) {
			this.exitWhenDone = exitWhenDone;
		}
		
		public void run() {
			if (client.getConnectionState() == UniConfClient.Connected) { // connected
				logger.info("ShutdownThread: Disconnecting UniConfClient");
				client.disconnect();
			} else {
				logger.info("ShutdownThread: UniConfClient is not connected");
			}
			if (dominoThreads) {
				logger.info("ShutdownThread: Waiting for zero active Domino threads");
				Stopwatch sw = new Stopwatch();
				sw.start();
				// Polls once a second; once 10 000 ms have elapsed it gives up, even if threads
				// remain.
				while (sw.read() < 10000L && DominoThreadManager.numActiveThreads() != 0) {
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException ignore) {}
				}
				if (DominoThreadManager.numActiveThreads() > 0) {
					logger.warning("ShutdownThread: DominoThreadManager reports "+
							DominoThreadManager.numActiveThreads()+" active threads, shutting down anyway");
					DominoThreadManager.logActiveThreads();
				}
			}
			logger.info("ShutdownThread: Shutdown complete");
			if (exitWhenDone) {
				logger.info("ShutdownThread: Exiting");
				System.exit(EXIT_CODE_OK);
			}
		}
	}
}
