package com.zentatec.nitixblue;

import com.zentatec.csi.ClientSetupInstaller;
import com.zentatec.domino.ACLRecorder;
import com.zentatec.domino.DominoConfigManager;
import com.zentatec.domino.DominoGroup;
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
import com.zentatec.uniconf.LanguageCodeMapping;
import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.uniconf.UniConfClient;
import com.zentatec.uniconf.UniConfDiskSpaceListener;
import com.zentatec.uniconf.UniConfEventAdapter;
import com.zentatec.uniconf.UniConfEventDumper;
import com.zentatec.uniconf.UniConfGlobalEmailSetup;
import com.zentatec.uniconf.UniConfGlobalEmailSetupChangeListener;
import com.zentatec.uniconf.UniConfLocaleChangeListener;
import com.zentatec.uniconf.UniConfNoticeListener;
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
import java.util.Properties;
import java.util.ResourceBundle;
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

public class ZentatecDominoConnector {
	static Logger logger = Logger.getLogger("com.zentatec.nitixblue.ZentatecDominoConnector");
	private static final String myID = "Zentatec Domino Connector (lanark-7455)";
	UniConfClient client = new UniConfClient("NDC UniConfClient");
	UniConfGlobalEmailSetupChangeListener uniConfGlobalEmailSetupChangeListener;
	LicenseManager licenseManager;

    public static String licenseDefDir = "/home/" + DominoTeamNames.getBackupTeam() + "/.lic";	

	// Domino-specific goop...
	DominoUserInfo dui;
	DominoServerInfo dsi;
	DominoRegistrar domreg;
	DominoUserManager dum;
	DominoConfigManager dcm;
	DominoResourceManager drm;
	ClientSetupInstaller dominoCSI;
	UniConfNoticeListener newCSINoticeListener;

	private UniConfDiskSpaceListener diskSpaceListener;

    JavaCLI jcli = new JavaCLI();
    MailConfigManager mailConfigManager = new MailConfigManager();
    
	private static final long userChangeTimeout = 5000L;
	private static final long UserCreationRetryWait = 60000L;
	Vector userCreationRetryQueue = new Vector();

	private static final long TransientStatusDisplaySeconds = 60L;
	private ScheduledTask[] scheduledTasks = new ScheduledTask[0];
	ScheduledTask mailRetrieverTask;
	
	private String ndcCommandKey;
	private SocketServiceEndpointManager serviceEndpointManager;
	PluginManager pluginManager = new PluginManager();
	private boolean mailLoggingIsActive;
	
	/**
	 * Before the license manager exists, the license calls fall back to -1, null, an empty set or
	 * no action, instead of failing.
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

	boolean newWebConfigGUI=false;
	// Prefix for status warnings shown in the new web config GUI
	private static final String WarningImage = "<img src=\"images/caution.gif\" align=top border=0>&nbsp;";

	/**
	 * This value lies outside the valid TCP port range, so it can never name a real port. It means
	 * "no server".
	 */
	private static final int PORT_NONE = 100000;
	/**
	 * The team segment is left out for the "domino" code team. For example team "x" gives
	 * "tmp/x/nitixblue/newclientinstaller", while "domino" gives
	 * "tmp/nitixblue/newclientinstaller".
	 */
	String csiKeyToWatch = "tmp/" + ("domino".equals(DominoTeamNames.getCodeTeam())?"":DominoTeamNames.getCodeTeam()+"/") + "nitixblue/newclientinstaller";
	private static int statusServerPort = 2222;
	private StatusServer statusServer;
	private int mainStatusLight;
	private String mainStatusKey;//status light & string
	private String transientStatusKey = "";
	private Object[] transientStatusArgs;
	private long transientStatusClearTime;
	String pendingUserCreations = "";
	String pendingRoomResourceCreations = "";
	private Vector statusWarnings = new Vector();
	private int pluginStatusLight;
	private UniConfEventDumper eventDumper;
	
	// configuration
	static String dominoServerName = null, dominoOrgName = null, dominoDomainName = null, dominoMailDomain = null;
	static String adminUsername = "root";
	static String adminPassword = null;
	private static String unispec = ""; // default
	private static boolean background;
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
	
    private static String pidFile = "/home/" + DominoTeamNames.getDataTeam() + "/ndc.pid";
	private static String pidLockFile = pidFile + ".lock";
	static boolean nornrman;
	static boolean noserversetup;
	static long dcmOptionsToSet = 0;
	static long dcmOptionsToClear = 0;
	static boolean dominoThreads = true;
	private static boolean nousermaildbs;
	private static boolean windows;
	static String extraPlugins;	
	private static int servicePort = PORT_NONE;
	static boolean provideServerReg = true;
	private static final String UserSynchToDomino = "toDomino";
	private static final String UserSynchFromDomino = "fromDomino";
	private static final String UserSynchNone = "none";
	private static String userSynch = "none";
	static boolean noCSI;
	static boolean appStartSupport = true;
	public static boolean tvtTestMode;
	private static String roamingUsersGroup;
	private static boolean autoCreateTeamRooms = true;
	private static boolean sendMailLoggingChangeEmails = true;
	private static boolean logConfigForUsage;
	private static final int configPad = 32;
	
	// exit codes
	public static final int EXIT_CODE_OK = 0;
	public static final int EXIT_CODE_USAGE = 1;
	public static final int EXIT_CODE_INIT_FAILURE = -1;
	
	// Written before quitting when Domino has to be restarted
	public static final String flagRequireRestartFile = "/home/" + DominoTeamNames.getDataTeam() + "/.domino-require-restart";
	
	// Written before quitting when the NDC has to be restarted
	public static final String flagRequireNDCRestartFile = "/home/" + DominoTeamNames.getDataTeam() + "/.ndc-require-restart";
	
	// main entry points

	private ZentatecDominoConnector() {
		// get pid
		long myPid = (windows?482092043L:new LinuxNative().getpid(logger));
		SingleLineFormatter.setLoggingTag(""+myPid);
		logger.info("NDC: Pid: "+myPid);
		ndcCommandKey = "tmp/ndc-command/" + myPid;

		// lock and write pid
        if (FileUtils.getExclusiveLock(pidLockFile) == null) {
            logger.severe("NDC: Failed to get exclusive lock on pid file");
            System.exit(-1);
        }
		File pf = new File(pidFile);
		String parent = pf.getParent();
		boolean pidWritten = false;
		// The pid is written only if its directory already exists. Failure to write it is logged
		// and is not fatal.
		if (parent == null || (new File(parent)).isDirectory()) {
			pidWritten = FileUtils.writeSingleLineToFile(pf, ""+myPid);
		}
		logger.info("NDC: Pid" + (pidWritten?" ":" NOT ") + "written to " +pidFile);

		// signal handler
		if (!windows) {
			try {
				Signal ndcSignal = new Signal("USR1");
				SignalHandler ndcHandler = new SignalHandler() { 
					public void handle(Signal sig) {
						if (sig == null) {
							return;
						}
						logger.info("NDC: Signal handler called for signal "
										  + sig.toString());
						// SIGUSR1 triggers the same orderly shutdown as the "quit" command.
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
		if (dominoThreads) {
			// Make sure NDC's MailSender objects use a Domino-compatible sendmail...
			MailSender.setSendmailProgram("/usr/local/bin/domino-sendmail");
		}
		if (statusServerPort != PORT_NONE) {
			statusServer = new StatusServer(statusServerPort) {
				protected void sendStatus(PrintStream out) {
					// get plugins status BEFORE main tasks status, for proper NVS color...
					String pluginStatus = "";
					try {
						int pluginStatusLightTemp[] = new int[1]; //byref
						pluginStatusLightTemp[0] = 0;
						ByteArrayOutputStream baos =  new ByteArrayOutputStream(1024);
						PrintStream pluginOut = new PrintStream(baos, true, "UTF-8");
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
					// The main status string is "<light>|<message>", so splitting on '|' prints
					// the light and the message on separate lines.
					String mainStatusTemp[] = mainStatus.split("\\|");
					for (int i=0; i < mainStatusTemp.length; i++) {
						out.println(mainStatusTemp[i]);
					}
					ResourceBundle rb = ZentatecLocale.getBundle("com.zentatec.nitixblue.msgs", false);
					if (mailLoggingIsActive) {
						out.println((newWebConfigGUI ? WarningImage : "") + rb.getString("ms_msg16"));
					}					
					if (statusWarnings.size() > 0) {
						Iterator it = statusWarnings.iterator();
						while (it.hasNext()) {
							String key = (String) it.next();
							out.println((newWebConfigGUI ? WarningImage : "") + rb.getString(key));
						}
					}
					// clear the transient status once it has expired
					if (transientStatusClearTime != 0L && System.currentTimeMillis() > transientStatusClearTime) {
						transientStatusKey = "";
					}
					if (transientStatusKey.length() > 0) {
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
			serviceEndpointManager = new SocketServiceEndpointManager("NDC Services", servicePort);
			Vector accessibleServices = new Vector();
			Vector providedServices = new Vector();
			if (provideServerReg) {
				String serviceName = "Domino:ServerRegistration";
				// The registration service is listed as both accessible and provided, so this NDC
				// can also reach its own service.
				accessibleServices.add(serviceName); // allow ourselves
				providedServices.add(serviceName); // provide it
			}
			serviceEndpointManager.addAccessibleServices(accessibleServices);
			serviceEndpointManager.addProvidedServices(providedServices);
			// If the service port can't be served, startup stops with EXIT_CODE_INIT_FAILURE.
			if (!serviceEndpointManager.provideService(true)) {
				logger.severe("NDC: Failed to initialize! Exiting!");
				System.exit(EXIT_CODE_INIT_FAILURE);
			}
		}
		
		// License manager: refreshes enforced ACLs (App Start) and notifies plugins on licensing checks.
		if (appStartSupport == false) {
			licenseManager = new LicenseManager(licenseDefDir) {
				protected void subclassCheckLicensing(AppStartLicenseDefinition[] appStartLicenseDefs, AddonLicenseDefinition[] addonLicenseDefs) {
					pluginManager.sendEventToPlugins("NDC:CheckLicensing", new Object[] {});
				}
			};
		} else {
			licenseManager = new LicenseManager(licenseDefDir) {
				public void fixGroupViolation(String group) {
					// A violating group is recreated from its current members and description, but
					// only when users are synched to Domino.
					if (isUserSynchToDomino() && dum != null) {
						DominoGroup dg = dum.getDominoGroup(group, false);
						dum.createGroup(group, dg.getGroupMembersShort(), dg.getGroupDescription());
						DominoUtils.safeRecycle(dg);
					}
				}
				
				protected void subclassCheckLicensing(AppStartLicenseDefinition[] appStartLicenseDefs, AddonLicenseDefinition[] addonLicenseDefs) {
					DominoSession session = null;
					try {
						session = new DominoSession(new DominoUserInfo(), 1);
						if (!session.init()) {
							throw new Exception("Failed to initialize DominoSession");
						}
						
						// Refresh ACLs for enforced apps
						for (int i = 0; i < appStartLicenseDefs.length; i++) {
							AppStartLicenseDefinition def = appStartLicenseDefs[i];
							if (def.getEnforceACL()) {
								logger.info("NDC: Refreshing ACLs for: " + def.getFeature());
								String aclFilename = getEnforcedACLFilename(def.getFilename());
								File aclFile = new File(aclFilename);
								if (!aclFile.exists()) {
									logger.severe("NDC: ACL enforcement file (" + aclFilename + ") for feature " + def.getFeature() + " not found!");
								} else {
									ACLRecorder acls = new ACLRecorder(def.getFilename(), null, aclFilename);
									acls.load();
									acls.restore(session.getSession(), session.getDbDirectory());									
									logger.info("NDC: Refreshed ACLs for: " + def.getFeature());
								}
							}
						}
					} catch (Exception e) {
						// A failure refreshing one ACL aborts the rest of the loop. The session is
						// still terminated, and plugins are still notified below.
						logger.log(Level.SEVERE, "NDC: Error enforcing ACL's", e);
					} finally {
						if (session != null) {
							session.term();							
						}
					}
					
					pluginManager.sendEventToPlugins("NDC:CheckLicensing", new Object[] {});
				}
			};
		
		}
		

		// global e-mail setup listener.
		uniConfGlobalEmailSetupChangeListener = new UniConfGlobalEmailSetupChangeListener (AddonProperties.getAddonName(), AddonProperties.getAddonID()) {
			protected void timeToForceRestart(String reason) {
				// A forced restart is honoured only in background mode. In the foreground the
				// request is ignored.
				if (background) {
					ZentatecDominoConnector.this.handleCommand("quit");
				}
			}			 
		};
		client.addUniConfEventListener(new UniConfLocaleChangeListener() {
			boolean firstChange=true;
			// The first call reports only the status. Each later call may restart Domino, but only
			// if the language really differs from LANG and Domino is ready.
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
    			
				if (firstChange) {
				    firstChange = false;
				} else if (!nobounce && !tvtTestMode) {
					// restart only if the language really changed and Domino is running
					if (getDefaultLanguageForLANG().equals(getLANGFromEnv())) {
						return;
					}
					if (!(new DominoPortWaiter()).isDominoReady()) {
						return;
					}
					setMainStatus(1, "ms_msg13");
					// The flag file is written before quitting, so the restart that follows also
					// restarts Domino.
					File rfile = new File(flagRequireRestartFile);
					FileUtils.writeSingleLineToFile(rfile, "1"); 
					ZentatecDominoConnector.this.handleCommand("quit");
				}
			}
		});

		diskSpaceListener = new UniConfDiskSpaceListener() {
			protected void diskSpaceChanged() {
				checkDiskSpace();
			}
		};
		client.addUniConfEventListener(diskSpaceListener);

		// command listener
		UniConfNoticeListener commandAndUniConfClientListener = new UniConfNoticeListener () {
			public void gotNOTICE(String key, String newval) {
				// Only notices on this process's own command key (tmp/ndc-command/<pid>) are
				// treated as commands. Null values are ignored.
				if (newval == null) {
					return;
				}
				if (!key.equals(ndcCommandKey)) {
					return;
				}
				logger.info("Handling '" + newval + "' command from uniconf");
				handleCommand(newval);
			}
			
			public void uniConfDisconnected(UniConfClient client) {
				if (dominoThreads) {
					DominoThreadManager.stermThread("NDC[disconnected]", true);
				}
			}
			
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

	final void ensureDominoSetupAndReady() {
		DominoRemoteSetup drs = null;
		DominoServerSetup dss = null;
	
		if (!noserversetup &&
				DominoServerSetup.isServerSetupNecessary()) {
			drs = new DominoRemoteSetup(dsi);
		}
		
		if (dss != null) {
			setMainStatus(1, "ms_msg3a");
	
			// Set up as a first server, or register with the primary server and set up as an additional server.
			Properties serverSetupProps = DominoServerSetup.loadServerSetupProfileProperties();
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
				int timeout = 60*1000;
				DominoServiceEndpoint dse = 
					(DominoServiceEndpoint) ServiceEndpointRegistry.accessService(
																   "Domino:ServerRegistration",
																   null,
																   null,
																   timeout,
																   false);
				if (dse != null) {
					String desiredServerName = serverSetupProps.getProperty(
								   "ServerName", dsi.getServerName());
					logger.info("NDC: Contacting primary server ("
									  + otherDirectoryServerAddress
									  + ") for server registration of '"
									  + desiredServerName + "'...");
					// The primary server fills in the name it assigns, which may differ from the
					// one requested.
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
	
					String assignedServerName = actualServerName.toString();
					logger.info("NDC: Registered server name: "
								+ assignedServerName);
					// The assigned name replaces the desired one, both in dsi and in the
					// properties used for the additional-server setup.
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
		client.setMode(false);
		boolean dominoReady = (new DominoPortWaiter()).waitForDominoReady(drs);
		client.setMode(saveMode);
		if (!dominoReady) {
			setMainStatus(1, "ms_msg3");
			// Result 2 ends the process. Results 0, 3 and any other value let startup continue.
			switch(drs.performRemoteSetup("NDC", debug)) {
			case 0:
				logger.info("NDC: DominoRemoteSetup.RemoteSetupUnnecessary");
				break;				
			case 2:
				logger.severe("NDC: DominoRemoteSetup.RemoteSetupFailure! Exiting!");
				System.exit(EXIT_CODE_INIT_FAILURE);
				break;
			case 3:
				logger.info("NDC: DominoRemoteSetup.RemoteSetupSucceeded");
				break;
			default:
				break;
			}
		}
	}

	/** Pushes the configuration into the DominoUserManager */
	final void configureDominoUserManager() {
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
		
		dum.setSendMailLoggingChangeEmails(sendMailLoggingChangeEmails && !uniConfGlobalEmailSetupChangeListener.getNoMailLoggingEmails());
		
		// The webmail link uses plain HTTP on the default port, and the secure link uses HTTPS on
		// port 8043. Both are built from the host's fully qualified name.
		if (!nomail) { // mail support enabled.
		   String fqdn = dsi.getFullyQualifiedHostname();
		   dum.setupMailer("http://" + fqdn + "/email",
						   "https://" + fqdn + ":8043/",
						   dsi.getServerName());
		}
	}

	// some important tasks ////////////////////////////////////////////////////////////////////////
	final boolean touchFlagFile(String fullPath) {
		ExternalProcess ep = new ExternalProcess("sudo touch " + fullPath);
		ep.run();
		if (ep.getExitStatus() != 0) {
			logger.severe("Error (" + ep.getExitStatus() + ") when touching flag file (" + fullPath + ")!");
			return false;
		}
		return true;
	}
	
	final void processOutstandingUserCreations() {
		while (userCreationRetryQueue.size() > 0) {
			// Only the head of the queue is checked. Processing stops at the first entry changed
			// less than UserCreationRetryWait (60000 ms) ago, so later entries wait behind it.
			UserChangeInfo uci = (UserChangeInfo) userCreationRetryQueue.firstElement();
			if (System.currentTimeMillis() - uci.getTimeOfLastChange() < UserCreationRetryWait) {
				break;
			}
			switch (createDominoUser(uci, true)) {
				// The client setups are installed both for a newly created Domino user and when
				// users are not synched to Domino at all (-1).
				case -1:
				case 0:
					// created, or users are not synched to Domino: install the client setups
					userCreationRetryQueue.remove(0);
                    installClientSetupsForUser(uci, false);
					break;
				case 1:
					userCreationRetryQueue.remove(0);
					break;
				// Result 2 leaves the entry at the head of the queue and ends this pass, so the
				// remaining entries are retried on a later call.
				case 2: // Domino is down: keep it queued
					return; // out of while loop...
			}
		}
	}

	/** @return the result of DominoUserManager.createUser, 1 if there is no certifier ID, or -1 if users are not synched to Domino. */
	final int createDominoUser(UserChangeInfo uci, boolean thisIsARetry) {
		if (dum == null || !isUserSynchToDomino()) { // nothing to create.
			return -1;
		}

		setTransientStatus(thisIsARetry ? "ts_msg05" : "ts_msg01", uci.getUsername(), false);
		
		// special-case check for no certifier ID
		if (PasswordAndIDManager.getValidatedCertifierIDFile() == null) {
			setTransientStatus("ts_msg03", uci.getUsername(), true);
			addStatusWarning("warn_msg02");
			return 1;				
		}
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
			case 1:
				setTransientStatus("ts_msg03", uci.getUsername(), true);
				break;
			case 2:
				// On a first attempt this status expires after TransientStatusDisplaySeconds; on a
				// retry it stays until replaced. The entry is also touched, which resets its
				// change time.
				setTransientStatus("ts_msg04", uci.getUsername(), (!thisIsARetry));
				uci.touch();
				break;
			case 0:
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
	
	final void checkMailLoggingSetup() {
		// Synchs the mail logging setup, creating maillog_user and
		// adding it to the maillog team if necessary.
		boolean ndcRestartNeeded[] = new boolean[1]; // byref
		// The restart check runs in finally, so a restart that has already been flagged still
		// happens if the sync throws partway.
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
	private void checkMailLoggingSetupImpl(boolean ndcRestartNeeded[]) {
		if (dcm == null || dum == null) {
			return;
		}
		FX.pushColor(); // retain settings, return to good known state
		UserManagementService umsvc = null;
		// This is the state before the sync. It is compared below, so that change e-mails go out
		// only when the active state actually flips.
		boolean wasActive = dcm.isMailLoggingActive(); // save previous state

		boolean flags[] = dcm.synchMailLoggingSetup(uniConfGlobalEmailSetupChangeListener, dum);
		
		// flags[8] is the resulting active state. It also feeds the status-server warning line and
		// the announcement below.
		mailLoggingIsActive = flags[8];

		// Warnings...
		if (flags[2] && !flags[8]) {
			addOrRemoveStatusWarning("warn_msg04", !flags[3]);
			addOrRemoveStatusWarning("warn_msg06", flags[4] && !flags[5]);
			addOrRemoveStatusWarning("warn_msg07", !flags[6]);
			addOrRemoveStatusWarning("warn_msg08", !flags[7]);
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
						// Marking flags[4] here lets the team-membership step below run in the
						// same pass, instead of waiting for the next sync.
						flags[4] = true;
					}
				} catch (Exception e) {
					logger.severe("NDC: Exception: "+e);
					addStatusWarning("warn_msg05");
				}
			}
		} else {
			removeStatusWarning("warn_msg04"); removeStatusWarning("warn_msg05"); removeStatusWarning("warn_msg06"); removeStatusWarning("warn_msg07");
		}

		// check team membership if needed...
		if (flags[2] && flags[3] && flags[4]) {
			try {
				// One service handle is obtained lazily and shared by both blocks, then detached
				// once after them.
				if (umsvc == null) {
					umsvc = CoreServices.getUserManagementService(null, new CoreServiceAccessCredentials());
				}					
				LFUserInfo team = umsvc.getUserInfo("maillog");
				DelimitedList members = new DelimitedList(' ',team.getMembers());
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
						// Only adding the data team to the maillog team needs an NDC restart.
						// Adding maillog_user alone does not.
						ndcRestartNeeded[0]=true;
					}
				}
			} catch (Exception e) {
				logger.severe("NDC: Exception: "+e);
			}
		}
		CoreServices.detach(umsvc);

		// Announce state changes to UniConfGlobalEmailSetup listeners
		if (uniConfGlobalEmailSetupChangeListener.getMailLoggingActive() != mailLoggingIsActive) {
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
			if (wasActive != mailLoggingIsActive) {
				dum.sendMailLoggingChangeEmailToAllUsers();
			}
		}
		FX.popColor(); // return to good known state
	}

	/** @returns number of installations performed (0..users.length) */ 
	private int checkClientSetups(Vector users) {
		return checkClientSetups((UserChangeInfo[]) users.toArray(new UserChangeInfo[users.size()]));
	}
	/** @returns number of installations performed (0..users.length) */ 
	private int checkClientSetups(UserChangeInfo users[]) {
		return checkClientSetups(users, false);
	}
	/** @returns number of installations performed (0..users.length) */ 
	final int checkClientSetups(UserChangeInfo users[], boolean regenerateForInstalledUsers) {
		if (dominoCSI == null) {
			return 0;
		}
		logger.info("NDC: checkClientSetups: Checking " + users.length + " users...");
		Vector userInfos = new Vector();
        for (int i = 0; i < users.length; i++) {
            UserChangeInfo uci = users[i];
            
            // users without logins are filtered here...
            String obfuscatedPassword = uci.getObfuscatedPassword();
            // Users whose stored password is exactly "NOLOGIN", or starts with "NOLOGIN:d:", are
            // left out. A null stored password is still included.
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

	final void installClientSetupsForUser(UserChangeInfo uci, boolean testBeforeCopy) {
		if (dominoCSI == null) {
			return;
		}
		String username = uci.getUsername();
		if (username == null) {
			return;
		}
		String password = uci.getPassword();
		// The password falls back to the one PasswordAndIDManager keeps for the user, and then to
		// "". The installer is always given a non-null value.
		if (password == null) {
			password = PasswordAndIDManager.getUserPassword(username);
		}
		if (password == null) {
			password = "";
		}
		String language = uci.getLanguage();
		// The language falls back to the user's language from the user management service, mapped
		// to a Domino code, and then to "en".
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

	final void checkDiskSpace() {
		// Nothing is decided until both listeners have received all their keys, so startup values
		// that are only partly loaded never trigger a shutdown.
		if (!diskSpaceListener.areAllKeysAvailable() || 
			!uniConfGlobalEmailSetupChangeListener.areAllKeysAvailable()) {
			return;
		}
			
		// The minimum is configured in megabytes. For example, 500 MB is 500 × 1048576 =
		// 524,288,000 bytes. Free space equal to the minimum already counts as too low.
		long diskFreeSpaceBytes = diskSpaceListener.getBytesFree();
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
			
			// The NDC quits even when the enabled key could not be toggled.
			handleCommand("quit");			

			return;
		}
	}
	
	final void setupScheduledTasks(UniConfGlobalEmailSetup uniConfSetup) {
		// Mail Retriever
		if (!nomail) { // mail support enabled.
			String programArgs[] = {"domino-mail-retriever"};
			String logPrefix="domino-mail-retriever";
			TaskSchedule taskSchedule = new TaskSchedule("Mail_Retriever_Task");
			taskSchedule.setIntervalSchedule(1, 0);
			ScheduledTask scheduledTask = new ScheduledTask(
				taskSchedule,
				true,
				null,
				2,
				"cfg/" + AddonProperties.getAddonName() + "/mailretriever",
				programArgs,
				null
			);
			scheduledTask.captureAndLog(true, true, logPrefix);
			mailRetrieverTask = scheduledTask;
			// The mail retriever starts disabled. The reference is kept in mailRetrieverTask so
			// that it can be enabled later.
			mailRetrieverTask.setEnabled(false);
			addScheduledTask(scheduledTask);
		}
	}
	
	private void addScheduledTask(ScheduledTask scheduledTask) {
		if (scheduledTask == null)
			return;
		// A new array replaces the old one rather than changing it in place. A reader that already
		// holds the old array, such as the status server, iterates an unchanged one.
		ScheduledTask temp[] = new ScheduledTask[scheduledTasks.length+1];
		System.arraycopy(scheduledTasks, 0, temp, 0, scheduledTasks.length);
		temp[temp.length-1] = scheduledTask;
		scheduledTasks = temp;
		// relay all UniConf events to the task
		client.addUniConfEventListener(scheduledTask);
	}

	final long checkScheduledTasks() {
		Calendar nextRunTimes[] = new Calendar[scheduledTasks.length];
		for (int i = 0; i < scheduledTasks.length; i++) {
			nextRunTimes[i] = scheduledTasks[i].checkTask();
		}
		// Returns Long.MAX_VALUE when there are no tasks or none has a next run time. Any overdue
		// task forces the shortest wait of 1.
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

	private boolean connect(String location) {
		if ("none".equals(location)) {
			// With no UniConf daemon, this one-shot timeout still calls allKeysAvailable on the
			// e-mail setup listener, so that code waiting on its keys can proceed.
			client.addUniConfEventListener (new UniConfEventAdapter () {
				private boolean initTriggered;
				
				public long getTimeOfNextTimeout() {
					if (!initTriggered) {
						return 1000;
					} else {
						// After the first timeout has fired, no further timeout is requested.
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

	
	final void setMainStatus(int mainStatusLight, String mainStatusKey) {
		this.mainStatusLight = mainStatusLight;
		this.mainStatusKey = mainStatusKey;
		logger.info("NDC: " + getMainStatusString(true));
	}
	private String getMainStatusString(boolean forLogging) {
		ResourceBundle rb = ZentatecLocale.getBundle("com.zentatec.nitixblue.msgs", forLogging);
		int warningStatusLight = statusWarnings.size() > 0?1:0;		
		// normalize inputs
		if (mainStatusLight < 0 || mainStatusLight > 2)
			mainStatusLight = 2;
		if (pluginStatusLight < 0 || pluginStatusLight > 2)
			pluginStatusLight = 2;
		
		// The shown light is the worst of three sources. For example, main 0, at least one warning
		// (1) and plugin 2 give max 2, which is then reported as -1.
		int light = Math.max(mainStatusLight, Math.max(warningStatusLight, pluginStatusLight));
		if (light == 2) {
			light = -1; // red is reported as unknown
		}
		return ""+light+"|"+rb.getString(mainStatusKey);
	}
	final void setMainStatusNormal() {
		setMainStatus(0, "ms_msg15");
	}
	private void setTransientStatus(String statusKey, String variablePart, boolean expirable) {
		Object o[] = new Object[1];
		o[0] = variablePart;
		setTransientStatus(statusKey, o, expirable);
	}	
	private void setTransientStatus(String statusKey, Object[] args, boolean expirable) {
		transientStatusKey = statusKey;
		transientStatusArgs = args;
		// Expirable messages are not cleared by a timer. The status server drops them on the first
		// report after the clear time. For example, one set at t shows until a report after t +
		// 60000 ms.
		if (expirable) {
			transientStatusClearTime = System.currentTimeMillis() + 1000L*TransientStatusDisplaySeconds;
		} else {
			transientStatusClearTime = 0L; // never clear
		}	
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
	
	final void addStatusWarning(String key) {
		// Warnings are kept unique, and each change is logged once through the log bundle.
		synchronized(statusWarnings) {
			if (!statusWarnings.contains(key)) {
				ResourceBundle rb = ZentatecLocale.getBundle("com.zentatec.nitixblue.msgs", true);
				logger.info("NDC: Warning added: "+rb.getString(key));
				statusWarnings.add(key);
			}
		}		
	}
	private void removeStatusWarning(String key) {
		synchronized(statusWarnings) {
			if (statusWarnings.contains(key)) {
				ResourceBundle rb = ZentatecLocale.getBundle("com.zentatec.nitixblue.msgs", true);
				logger.info("NDC: Warning removed: "+rb.getString(key));				
				statusWarnings.remove(key);
			}
		}
	}

	private void enableEventDumping(boolean dumpEvents) {
        if (!dumpEvents) {
        	client.removeUniConfEventListener(eventDumper);
        } else {
        	if (eventDumper == null) {
        		eventDumper = new UniConfEventDumper() {
        			public void gotNOTICE(String key, String newval) {
        				// Keys under "tmp" are not dumped. That includes the NDC command key and
        				// the client-installer key.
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
		command = command.trim();
		if ( command.length() == 0 ) {
			return;
		}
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
			logger.info(FX.bold(FX.red("DEBUG: "))+"Pushing back "+command);
			client.pushbackNotice(ndcCommandKey, command, true);
			return;
		}
        // Does JDCLI/JavaCLI support it?
        if (jcli != null && jcli.handleCommand(command)) {
            return;
        }
		if (pluginManager.sendEventToPlugins("NDC:HandleCommand", new Object[] {command})) {
			return;
		}		
		logger.info("WARNING: NDC received unknown command ("+command+")");
	}
	private void interactive() { // wait for commands loop
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
			while (true) {
				final String line = br.readLine();
				if (line == null) {
					break; // bail on EOF
				} else {
					handleCommand(line);
					// This check ignores case, while handleCommand accepts only an exact "quit".
					// Reading stops either on that or on EOF, and main then waits in sleepForever
					// until the shutdown thread exits.
					if (line.toLowerCase().trim().equals("quit")) {
						break;
					}
				}
			}
		} catch (IOException e) {
		}
	}
		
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
    class NDCMBean extends StandardMBean implements NDCManagement {
    	public NDCMBean() throws NotCompliantMBeanException { 
    		super(NDCManagement.class); 		
    	}
    	/**
    	 * The overrides below describe only the "command" operation and its first parameter. Every
    	 * other attribute keeps the StandardMBean defaults.
    	 */
    	protected String getClassName(MBeanInfo info) { return "NDCMBean"; }
    	protected String getDescription(MBeanInfo info) { return "Management Interface for "+myID; }
    	protected String getDescription(MBeanOperationInfo info) {
    		if (info.getName().equals("command")) { 
    			return "NDC Command Injector";
    		} else { 
    			return super.getDescription(info); 
    		}
    	}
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
		if (System.getProperty("com.sun.management.jmxremote.port") == null) {
			return;
		}
    	try {
    		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    		mbs.registerMBean(new NDCMBean(), new ObjectName("Foundations:type=NDC"));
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
				// Each jar is referenced as a UNC path, \\<ip>\notes\<jar>, and entries are joined
				// with ';' for the Windows command line.
				classpath.append("\\\\" + serverIPAddress + "\\" + team + "\\" + filesToCopy[i]);
			}
			PrintStream out = new PrintStream(new FileOutputStream(cmdFile));
			out.println("@Echo off");
			out.println("java -cp \"" + classpath + "\" lotus.domino.setup.WizardManagerDomino %1 %2 %3 %4 %5 %6 %7 %8 %9");
			out.close();
			logger.info("NDC: Created " + cmdFile);
		} catch (Exception e) {
			logger.info("NDC: WARNING: Error creating Remote Setup files (" + e + ")");
			// On any failure the .cmd file is deleted, so that a partly written script is not left
			// behind.
			if (cmdFile.exists()) cmdFile.delete();
		}
	}

	// Miscellaneous... mmmmm
	static boolean isUserSynchToDomino() {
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
		// The password is shown only when it is null or empty, which then prints as "unspecified".
		// Any real value is masked.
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
		// The domino and minDomino entries appear only in usage output, because each works in one
		// direction only.
		if (logConfigForUsage) {
			logger.info(confBool("domino", true, "do Domino-related processing [ Negative flag only ]"));
			logger.info(confBool("minDomino", true, "do minimal Domino-related processing [ Positive flag only ]"));
		}
		logger.info(confBool("TVT", tvtTestMode, "be in TVT testing mode (not for production use)"));		
		logger.info(confDCMOption("SynchNetInterfaces", 1L, "synch network interfaces"));
		logger.info(confDCMOption("SynchTranslog", 2L, "synch transaction logging"));
		logger.info(confDCMOption("SynchLDAP", 4L, "synch LDAP"));
		logger.info(confDCMOption("SynchSMTP", 8L, "synch SMTP"));
		logger.info(confDCMOption("EnableSMTP", 131072L, "enable SMTP (if enabled in core)"));
		logger.info(confDCMOption("SynchPOP3", 16L, "synch POP3"));
		logger.info(confDCMOption("EnablePOP3", 262144L, "enable POP3 (if enabled in core)"));
		logger.info(confDCMOption("SynchIMAP", 32L, "synch IMAP"));
		logger.info(confDCMOption("EnableIMAP", 524288L, "enable IMAP (if enabled in core)"));
		logger.info(confDCMOption("SynchMIME", 65536L, "synch MIME"));
		logger.info(confDCMOption("SynchWebmail", 64L, "synch Webmail"));
		logger.info(confDCMOption("SynchMailLogging", 128L, "synch Mail Logging"));
		logger.info(confDCMOption("SynchDirectoryProfile", 256L, "synch Directory Profile"));
		logger.info(confDCMOption("SynchInternetHostname", 512L, "synch Internet Hostname"));
		logger.info(confDCMOption("SynchFaultRecovery", 1024L, "synch Fault Recovery"));
		logger.info(confDCMOption("SynchDisableDOLS", 2048L, "synch Disable DOLS"));
		logger.info(confDCMOption("SynchGrantables", 4096L, "synch Grantables"));
		logger.info(confDCMOption("SynchQuotaControls", 8192L, "synch Quota Controls"));
		logger.info(confDCMOption("SynchDisabledGroup", 16384L, "synch Disabled Group"));
		logger.info(confDCMOption("SynchServerIdentInfo", 32768L, "synch Server Identification Info"));
		logger.info(confDCMOption("SynchiNotesBranding", 1048576L, "synch iNotes branding"));
		logger.info(confDCMOption("SynchHTTPtoHTTPSRedirection", 2097152L, "synch HTTP to HTTPS redirection"));			
		logger.info(confDCMOption("SynchDAOS", 4194304L, "synch DAOS"));
		logger.info(confDCMOption("SynchDAOSEnable", 8388608L, "enable DAOS (if synching DAOS)"));
	}
	private static String confString(String option, String s, String usageParam, String usageDesc) {
		if (logConfigForUsage) {
			return Pad.pad("-"+option+" "+usageParam, configPad)+usageDesc;
		}
		if (s == null || s.length() == 0) {
			s = "unspecified";
		}
		return Pad.pad("-"+option, configPad)+s;		
	}
	private static String confBool(String option, boolean value, String desc) {
		if (logConfigForUsage) {
			return Pad.pad("-[no]" + option, configPad)+"Do [not] "+desc;		
		}
		return Pad.pad("-"+(value?"":"no")+option, configPad)+(value?"Will ":"Will NOT ")+desc;		
	}
	private static String confDCMOption(String option, long bit, String desc) {
		// An option is shown as "Will" unless its bit is in the clear mask. A bit set by neither
		// mask is therefore reported as enabled.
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
				// Any option starting with "-no", in any case, is matched with those three letters
				// removed and its flag value set to false. For example "-nomail" is handled as
				// "-mail" with flagValue false.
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
					// A value option given as the last argument makes args[++i] throw. The outer
					// catch then prints usage and exits with EXIT_CODE_USAGE.
					String statusPort = args[++i];
					if (statusPort.equalsIgnoreCase("none")) {
						statusServerPort = PORT_NONE;
					} else {
						try {
							int temp = Integer.parseInt(statusPort);
							// Numbers outside 1..65535 are ignored without an error, keeping the
							// previous port. Only text that doesn't parse as a number is reported.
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
							// This range accepts negative numbers too. Anything outside
							// -65535..65535 is silently ignored.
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
					if (!flagValue) {
						minimalDomino();
						dominoThreads = false;
						noDominoFlagSeen = true;
					}
				} else if (arg.equalsIgnoreCase("-minDomino")) {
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
					dcmOption(flagValue, 1L);
				} else if (arg.equalsIgnoreCase("-SynchTranslog")) {
					dcmOption(flagValue, 2L);
				} else if (arg.equalsIgnoreCase("-SynchLDAP")) {
					dcmOption(flagValue, 4L);
				} else if (arg.equalsIgnoreCase("-SynchSMTP")) {
					dcmOption(flagValue, 8L);
				} else if (arg.equalsIgnoreCase("-EnableSMTP")) {
					dcmOption(flagValue, 131072L);
				} else if (arg.equalsIgnoreCase("-SynchPOP3")) {
					dcmOption(flagValue, 16L);
				} else if (arg.equalsIgnoreCase("-EnablePOP3")) {
					dcmOption(flagValue, 262144L);
				} else if (arg.equalsIgnoreCase("-SynchIMAP")) {
					dcmOption(flagValue, 32L);
				} else if (arg.equalsIgnoreCase("-EnableIMAP")) {
					dcmOption(flagValue, 524288L);
				} else if (arg.equalsIgnoreCase("-SynchMIME")) {
					dcmOption(flagValue, 65536L);
				} else if (arg.equalsIgnoreCase("-SynchWebmail")) {
					dcmOption(flagValue, 64L);
				} else if (arg.equalsIgnoreCase("-SynchMailLogging")) {
					dcmOption(flagValue, 128L);
				} else if (arg.equalsIgnoreCase("-SynchDirectoryProfile")) {
					dcmOption(flagValue, 256L);
				} else if (arg.equalsIgnoreCase("-SynchInternetHostname")) {
					dcmOption(flagValue, 512L);
				} else if (arg.equalsIgnoreCase("-SynchFaultRecovery")) {
					dcmOption(flagValue, 1024L);
				} else if (arg.equalsIgnoreCase("-SynchDisableDOLS")) {
					dcmOption(flagValue, 2048L);
				} else if (arg.equalsIgnoreCase("-SynchGrantables")) {
					dcmOption(flagValue, 4096L);
				} else if (arg.equalsIgnoreCase("-SynchQuotaControls")) {
					dcmOption(flagValue, 8192L);
				} else if (arg.equalsIgnoreCase("-SynchDisabledGroup")) {
					dcmOption(flagValue, 16384L);
				} else if (arg.equalsIgnoreCase("-SynchServerIdentInfo")) {
					dcmOption(flagValue, 32768L);
				} else if (arg.equalsIgnoreCase("-SynchiNotesBranding")) {
					dcmOption(flagValue, 1048576L);
				} else if (arg.equalsIgnoreCase("-SynchHTTPtoHTTPSRedirection")) {
					dcmOption(flagValue, 2097152L);
				} else if (arg.equalsIgnoreCase("-SynchDAOS")) {
					dcmOption(flagValue, 4194304L);
				} else if (arg.equalsIgnoreCase("-SynchDAOSEnable")) {
					dcmOption(flagValue, 8388608L);
				} else if (arg.equalsIgnoreCase("-SynchAll")) {
					// -SynchAll sets or clears every DominoConfigManager bit at once.
					dcmOption(flagValue, -1L);
				///////////////////////////////////////////////
				} else if (arg.startsWith("@")) { // options from file
					String filename = arg.substring(1).trim();
					File f = new File(filename);
					if (!f.exists()) {
						error = "Indirect (@) file does not exist: "+filename;
						break;
					}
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
			dominoServerName = "%h";
		}				
		if (dominoMailDomain == null) {
			dominoMailDomain = "%d";
		}
        // When only one of the organization and domain names is given, it is used for both. When
        // neither is given, both become "%f".
        if (dominoOrgName == null && dominoDomainName == null) { // default
        	dominoDomainName = dominoOrgName = "%f";
        } else if (dominoOrgName == null) { //if they set only dominoDomainName, we use it...
			dominoOrgName = dominoDomainName;
        } else if (dominoDomainName == null) { //if they set only dominoOrgName, we use it...
			dominoDomainName = dominoOrgName;
        }
	}

	private static void processArgs(File indirectFile) {
		if (!indirectFile.exists()) {
			// An absent indirect file is skipped. The "@file" path checks existence first and
			// reports an error, while the fixed ndc.conf in main may simply be missing.
			return; // we simply ignore them if they're not there, even if they were named explicitly
		}
		Vector v = FileUtils.readFileIntoVector(indirectFile);
		if (v == null) {
			logger.info("Indirect file exists but can't be read: "+indirectFile);
			logger.severe("Exiting!");
			System.exit(EXIT_CODE_USAGE);
		}
		v = stripCommentsAndTokenize(v);
		String fileArgs[] = (String[]) v.toArray(new String[v.size()]);
		processArgs(fileArgs);
	}
	private static void dcmOption(boolean flagValue, long bit) {
		if (flagValue) {
			// The two masks are kept disjoint per bit, so the last option naming a bit wins. A
			// mask of -1L sets or clears every bit at once.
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
			// Only the first '#' is examined. At position 0 the whole line is dropped. Elsewhere
			// the line is cut there unless a backslash precedes it, and then the backslash is
			// kept.
			int index = line.indexOf('#');
			if (index == 0) {
				continue; // comment, out of here
			} else if (index > 0 && line.charAt(index-1) != '\\') {
				line = line.substring(0, index); // clip
			}
			line = line.trim();
			
			// Tokens are split on single spaces only, so an option value can't contain a space.
			// For example "-uni foo   # x" yields "-uni" and "foo", and runs of spaces leave empty
			// tokens, which are skipped.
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
		StdoutHandler.modifyRootLogger();
		logger.info(myID);
		
		// The config file is read before the command line, so command-line options override it.
		processArgs(new File("/sandbox-tools/ndc.conf")); // process indirect
		processArgs(args);
		// Console colouring is only enabled in the foreground.
		if (!background) {
			FX.setEnabled(true);
		}
		logConfig();
		AddonProperties.logAllProps();

		ZentatecDominoConnector ndc = new ZentatecDominoConnector();
		if (!ndc.connect(ZentatecDominoConnector.unispec)) {
			logger.severe("NDC: Failed to connect to UniConf at "+(unispec.length()==0?"default location":unispec)+"! Exiting!");
			System.exit(EXIT_CODE_INIT_FAILURE);
		}
		if (!background) { 
			ndc.interactive();
		}
		ndc.sleepForever();
		System.exit(EXIT_CODE_OK);
	}
	
	private class NDCShutdownThread extends Thread {
		private boolean exitWhenDone;
		
		public NDCShutdownThread(boolean exitWhenDone) {
			this.exitWhenDone = exitWhenDone;
		}
		
		public void run() {
			// Connection state 2 means connected. Otherwise no disconnect is attempted.
			if (client.getConnectionState() == 2) { // connected
				logger.info("ShutdownThread: Disconnecting UniConfClient");
				client.disconnect();
			} else {
				logger.info("ShutdownThread: UniConfClient is not connected");
			}
			if (dominoThreads) {
				logger.info("ShutdownThread: Waiting for zero active Domino threads");
				Stopwatch sw = new Stopwatch();
				sw.start();
				// The thread waits at most about 10 s, polling once per second, for Domino threads
				// to finish. It then continues even if some are still active.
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
