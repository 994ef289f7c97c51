package com.ibm.lf.cadk.core;

import com.ibm.lf.cadk.crosscomm.FunctionDispatcher;
import com.ibm.lf.cadk.crosscomm.FunctionDispatcherImpl;
import com.ibm.lf.cadk.crosscomm.FunctionRequestEvent;
import com.ibm.lf.cadk.ftp.FTPService;
import com.ibm.lf.cadk.ftp.FTPServiceImpl;
import com.ibm.lf.cadk.license.LicenseManager;
import com.ibm.lf.cadk.license.LicenseManagerImpl;
import com.ibm.lf.cadk.log.UserNoticeService;
import com.ibm.lf.cadk.log.UserNoticeServiceImpl;
import com.ibm.lf.cadk.sysinfo.SystemInfoService;
import com.ibm.lf.cadk.sysinfo.SystemInfoServiceImpl;
import com.ibm.lf.cadk.ui.Language;
import com.ibm.lf.cadk.ui.UIManager;
import com.ibm.lf.cadk.ui.UIManagerImpl;
import com.ibm.lf.cadk.ui.WidgetDispatcher;
import com.ibm.lf.cadk.ui.WidgetRequestEvent;
import com.ibm.lf.cadk.unibus.InErrorMessage;
import com.ibm.lf.cadk.unibus.InMethodReturnMessage;
import com.ibm.lf.cadk.unibus.IncomingMessage;
import com.ibm.lf.cadk.unibus.OutMethodCallMessage;
import com.ibm.lf.cadk.unibus.UInt32;
import com.ibm.lf.cadk.unibus.UniBusClient;
import com.ibm.lf.cadk.unibus.UniBusException;
import com.ibm.lf.cadk.unibus.UniBusSecureConnection;
import com.ibm.lf.cadk.users.UserManager;
import com.ibm.lf.cadk.users.UserManagerImpl;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Contains static methods for initializing the CADK class instances,
 * and getting class instances for each of the library components: UI, Users, Files, etc.
 * <p>
 * You must use the initDataFactory class before using any library components or the
 * CoreDataFactory itself, to register your Addon with CADK.
 * <p>
 * The CoreDataFactory also contains static methods for enabling the heartbeat function,
 * registration of arbitrary events, and getting system events like the default language
 * changed event, that cannot be unregistered.
 * <p>
 * This class is uncloneable.
 * 
 */
public final class CoreDataFactory {
	private static Logger logger =
    		Logger.getLogger("com.ibm.lf.cadk.core.CoreDataFactory");

	/**
	 * Same logger name as the root CADK logger, which gets the UniBus handler in initDataFactory.
	 */
	private static Logger coreLogger = 
	    Logger.getLogger("com.ibm.lf.cadk.Logger");
	
	/**
	 * Each queue is drained by its own handler thread, so a slow widget callback does not hold up
	 * events or function requests.
	 */
	private static LinkedBlockingQueue<Event> eventQueue;
	private static LinkedBlockingQueue<Event> widgetQueue;
	private static LinkedBlockingQueue<Event> functionQueue;
	/**
	 * Shared by all three handler threads and by registerEvent. Lookups depend on Event equality
	 * to match an incoming event to its registered key.
	 */
	private static Map<Event, EventCallback> listeningEvents;
	private static CoreEventHandlerThread eventThread = null;
	private static CoreEventHandlerThread widgetThread = null;
	private static CoreEventHandlerThread functionThread = null;
	private static HeartbeatThread heartbeatThread = null;
	
	private static UniBusClient ubc = null;
	private static String addonName = null;
	/**
	 * Set only by doRegistration. It stays null until the ListLanguages step has succeeded once.
	 */
	protected static Language currentLang = null;
	
	private static WidgetDispatcher widgetDispatcher = null;
	private static FunctionDispatcherImpl functionDispatcher = null;
	
	/**
	 * Does the registration of the CoreDataFactory and the specified addon name
	 * at the specified host and port.  A default workspace is assumed for
	 * storing the UniBus certificates.  The default workspace directory is
	 * /sandbox-tools/ in non-Windows environments and C:\CADK\
	 * in Windows environments.
	 * 
	 * @param addonName A unique identifier for this addon.
	 * @param host The DNS name or IP of the host running the UniBus server.
	 * @param port The port number the UniBus server is running on.
	 * 
	 * @throws CadkException Thrown when the library cannot be instantiated.
	 * @throws IOException Thrown when there is an issue opening certificates
	 * or interacting with files.
	 */
	public static void initDataFactory(String addonName, String host, int port) throws CadkException, IOException {
		logger.finest("Initing with default workspace.");
		
		String wsPlaceholder = "/sandbox-tools/";
		// Windows is detected by the lower-cased os.name starting with "window".
		if (System.getProperty("os.name").toLowerCase().startsWith("window"))
			wsPlaceholder = "C:\\CADK\\";
		
		initDataFactory(addonName, host, port, wsPlaceholder);
	}
	
	/**
	 * Accepts 1 to 200 letters, digits or underscores. The name is built into the bus name
	 * "addon.<name>", the heartbeat path "/addon/<name>" and the certificate file names. A null
	 * name throws NullPointerException.
	 */
	private static void checkAddonName(String addonName)
		throws InvalidAddonName {
		char curChar;
		
		if (addonName.length() == 0) {
			throw new InvalidAddonName("Name must have at least one character.");
		}
		else if(addonName.length() > 200) {
			throw new InvalidAddonName("Name is longer than 200 characters.");
		}
		for (int i = 0; i < addonName.length(); i++) {
			curChar = addonName.charAt(i);
			if (!Character.isLetterOrDigit(curChar) && curChar != '_') {
				throw new InvalidAddonName("Addon name contains invalid "+
						"character (" + curChar + ")");
			}
		}
	}
	
	/**
	 * Does the registration of the CoreDataFactory and the specified addon name
	 * at the specified host and port.  You must specify the directory of the
	 * workspace where you would like to store the UniBus certificates.
	 * 
	 * @param addonName A unique identifier for this addon.
	 * @param host The DNS name or IP of the host running the UniBus server.
	 * @param port The port number the UniBus server is running on.
	 * @param workspace The full directory name where UniBus certificates are
	 * placed for use with this library.  This should be unique to your addon.
	 * The directory MUST exist on the filesystem.
	 * 
	 * @throws CadkException Thrown when the library cannot be instantiated.
	 * @throws IOException Thrown when there is an issue opening certificates
	 * or interacting with files.
	 */
	public static void initDataFactory(
			String addonName, String host, int port, String workspace)
			throws CadkException, IOException {
		logger.finest("Initing CoreDataFactory.");

		// A non-null addonName marks the factory as initialised. It is set before the connection
		// and registration steps, so a failure after that point still makes every later call throw
		// here.
		if (CoreDataFactory.addonName != null) {
			throw new CadkInstantiationException(
					"The data factory has already been instantiated.");
		}
		String workspaceDir = workspace;
		// Appends the separator so the certificate names concatenate. For example "/opt/ws"
		// becomes "/opt/ws/", giving "/opt/ws/myaddon.pem".
		if (System.getProperty("os.name").toLowerCase().startsWith("window")) {
			if (workspaceDir.endsWith("\\")) {
				;
			} else {
				workspaceDir += "\\";
			}
		} else {
			if (workspaceDir.endsWith("/")) {
				;
			} else {
				workspaceDir += "/";
			}
		}

		checkAddonName(addonName);

		CoreDataFactory.addonName = addonName;

		// The queues must exist before the client is built, because CoreSignalCallback receives
		// them at construction.
		eventQueue = new LinkedBlockingQueue<Event>();
		widgetQueue = new LinkedBlockingQueue<Event>();
		functionQueue = new LinkedBlockingQueue<Event>();

		listeningEvents = new HashMap<Event, EventCallback>();

		ubc = new UniBusClient(
				new UniBusSecureConnection(host, port, workspaceDir
						+ CoreDataFactory.addonName + ".pem", workspaceDir
						+ CoreDataFactory.addonName + ".der"),
				new CoreSignalCallback(CoreDataFactory.addonName, eventQueue,
						widgetQueue, functionQueue));
		
		// Setup logging.
		// Root CADK/UniBus/System logger:
		CoreWvLogHandler cwlh = new CoreWvLogHandler(ubc);
		// The handler passes every level, so the logger's WARNING level does the filtering. The
		// coreLogger.info calls in this class are therefore dropped.
		cwlh.setLevel(Level.ALL);
		Logger rootLogger = Logger.getLogger("com.ibm.lf.cadk.Logger");
		rootLogger.addHandler(cwlh);
		rootLogger.setLevel(Level.WARNING);
		
		// Daemon threads do not keep the JVM alive once the addon's own threads have ended.
		eventThread = new CoreEventHandlerThread(eventQueue, listeningEvents,
				"CoreEventHandlerThread", CoreDataFactory.addonName, ubc);
		eventThread.setDaemon(true);
		eventThread.start();

		widgetThread = new CoreEventHandlerThread(widgetQueue,
				listeningEvents, "WidgetHandlerThread",
				CoreDataFactory.addonName, ubc);
		widgetThread.setDaemon(true);
		widgetThread.start();

		functionThread = new CoreEventHandlerThread(functionQueue,
				listeningEvents, "FunctionHandlerThread", addonName, ubc);
		functionThread.setDaemon(true);
		functionThread.start();

		widgetDispatcher = new WidgetDispatcher(ubc);
		
		functionDispatcher = new FunctionDispatcherImpl();
		
		// Created but not started. enableHeartbeat starts it.
		heartbeatThread = new HeartbeatThread("heartbeat.status", "/addon/"
				+ CoreDataFactory.addonName, ubc);
		heartbeatThread.setDaemon(true);

		// Both dispatchers go into listeningEvents, so doRegistration's re-registration loop also
		// resends their match rules.
		registerEvent(new WidgetRequestEvent(), widgetDispatcher);
		registerEvent(new FunctionRequestEvent(), functionDispatcher);

		// Runs last, after the queues, threads and dispatchers it relies on are in place.
		doRegistration(CoreDataFactory.addonName, ubc);
	}
	
	@Override
    public Object clone() throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException(); 
    }
	
	/**
	 * Throws until doRegistration has read the system language.
	 */
	public static Language getDefaultSystemLanguage() throws CadkInstantiationException {
		if (currentLang == null) {
			throw new CadkInstantiationException(
					"The current system language is null.");
		}
		return currentLang;
	}
	
	/**
	 * Enables the heartbeat service, registering the Addon on the message
	 * broker.
	 * 
	 * @param hbstatus Configuration values for the heartbeat service.
	 * @param hbinterval The interval between the heartbeat prompts
	 * 					 being delivered to the Addon.
	 * 
	 * @throws IllegalThreadStateException Thrown when the heartbeat thread
	 * has already been started.
	 */
	public static void enableHeartbeat(HeartbeatStatus hbstatus,
			long hbinterval)
			throws IllegalThreadStateException {
		// Throws NullPointerException before initDataFactory has run. Because a Thread cannot be
		// started twice, this also throws after a previous enable, including one followed by
		// disableHeartbeat.
		heartbeatThread.setHeartbeatStatus(hbstatus);
		heartbeatThread.setHeartbeatInterval(hbinterval);
		heartbeatThread.start();
	}
	
	/**
	 * Disables the heartbeat service for this Addon.
	 */
	public static void disableHeartbeat() {
		heartbeatThread.stopThread();
	}
	
	/**
	 * Sets the heartbeat interval, used by the heartbeat service.
	 * 
	 * @param hbinterval The interval between heartbeats.
	 */
	public static void setHeartbeatInterval(long hbinterval) {
		heartbeatThread.setHeartbeatInterval(hbinterval);
	}
	
	/**
	 * Sets the status of the heartbeat service.
	 * @param hbstatus The status for the heartbeat.
	 */
	public static void setHeartbeatStatus(HeartbeatStatus hbstatus) {
		heartbeatThread.setHeartbeatStatus(hbstatus);
	}
	
	protected static UniBusClient getUniBusClient() {
		return ubc;
	}
	
	protected static String getAddonName() {
		return addonName;
	}
	
	/**
	 * Runs at init and again on every ReconnectEvent, on a handler thread. Hello is sent first,
	 * then RequestName, the language subscription and query, and finally the stored match rules.
	 */
	protected static void doRegistration(String addonName, UniBusClient ubc)
		throws CadkException {
		IncomingMessage rep;
		rep = ubc.sendMessage(new OutMethodCallMessage(
				"org.freedesktop.DBus", "/org/freedesktop/DBus", 
				"org.freedesktop.DBus", "Hello", false), 
				20000);
		
		// A null reply is treated as a failed Hello.
		if (rep == null) {
			logger.severe("Received a null response when sending Hello!");
			throw new UniBusException("Received invalid response for Hello message.");
		}
		if (rep instanceof InMethodReturnMessage) {
			logger.info("Received a valid connection for Hello.");
			coreLogger.info("Succesfully authenticated.");
		} else if (rep instanceof InErrorMessage) {
			InErrorMessage errRep = (InErrorMessage)rep;
			logger.severe("Received an error message when doing Hello: " +
					errRep.getErrorName());
			throw new ServiceUnknownException(
					"Did not receive a proper hello response: " +
					errRep.getErrorName());
		}
		else {
			logger.severe("Did not receive a method return OR an error for Hello!");
			throw new ServiceUnknownException(
					"Did not receive a proper hello response.");
		}
		
		rep = ubc.sendMessage(new OutMethodCallMessage(
				"org.freedesktop.DBus", "/org/freedesktop/DBus", 
				"org.freedesktop.DBus", "RequestName", 
				new RequestNameParams("addon." + addonName, 6L), 
				false), 20000);
		// A missing reply, an error reply, or a returned code other than primary owner (1) or
		// already owner (4) fails.
		if (rep == null) {
			logger.severe("Received a null response when requesting a name!");
			throw new UniBusException("Received invalid response for RequestName message.");
		}
		if (rep instanceof InErrorMessage) {
			InErrorMessage errRep = (InErrorMessage)rep;
			
			String errMsg = (String) errRep.getBody(new String());
			logger.fine("Received an error when requesting a name: " +
					errMsg);
			coreLogger.severe("Could not obtain addon." + addonName + " name on UniBus.");
			
			throw new ServiceUnknownException("Could not obtain addon namespace: " + 
					errMsg);
		}
		else {
			UInt32 respCode = (UInt32) rep.getBody(new UInt32());
			logger.fine("Received response for name request: " +
					respCode.longValue());
			if (respCode.longValue() != 1L && respCode.longValue() != 4L) {
				coreLogger.severe("Could not obtain addon." + addonName + " name on UniBus.");
				throw new ServiceUnknownException("Could not obtain addon namespace: " +
						respCode.longValue());
			}
			coreLogger.info("Registered addon." + addonName + " on UniBus.");
		}
		
		// Register signals
		
		rep = ubc.sendMessage(
				new OutMethodCallMessage(
					"org.freedesktop.DBus", "/org/freedesktop/DBus",
					"org.freedesktop.DBus", "AddMatch", 
					new String("type='signal',interface='com.ibm.lfcore.weaver'," +
							"member='DefaultLanguageChanged'"), 
					false), 
				10000);
		
		if (rep instanceof InErrorMessage) {
			logger.severe("Could not register for DefaultLanguageChanged event: " +
					rep.getBody(new String()));
			throw new ServiceUnknownException("Could not register for the " +
					"DefaultLanguageChanged event.");
		} else {
			logger.info("Registered for DefaultLanguageChanged event.");
		}
		
		// The DefaultLanguageChanged match rule above is added directly, not through
		// registerEvent. It is never stored in listeningEvents and cannot be unregistered.
		rep = ubc.sendMessage(
				new OutMethodCallMessage("com.ibm.lfcore.weaver",
						"/com/ibm/lfcore/weaver", "com.ibm.lfcore.weaver", 
						"ListLanguages", new ListLanguageParams(), false), 10000);
		if (rep instanceof InMethodReturnMessage) {
			// getBody is given a sample of the expected type throughout this method. Here a
			// one-element list carries the element type.
			List<LanguageTypeParams> langList = 
				new LinkedList<LanguageTypeParams>();
			langList.add(new LanguageTypeParams());
			langList = (List<LanguageTypeParams>)rep.getBody((Serializable)langList);
			for (int i = 0; i < langList.size(); i++) {
				LanguageTypeParams ltp = langList.get(i);
				// When several entries are marked current, the last one wins. currentLang is not
				// cleared first, so on a reconnect a reply with none marked keeps the previous
				// language instead of failing.
				if (ltp.isCurrentLanguage()) {
					currentLang = Language.languageValue(ltp.getLanguageType());
				}
			}
			
			if (currentLang == null) {
				logger.severe("No language was selected when trying to update the system language.");
				coreLogger.severe("Could not get the right system language!");
				throw new ServiceUnknownException("Could not get the right language for the system!");
			} else {
				logger.info("Updated core system language.");
			}
			
			// Re-register events
			Event ev;
			// Resends every stored non-empty match rule, including the two dispatcher rules that
			// registerEvent already sent at init. Failures here are only logged, unlike in
			// registerEvent.
			Iterator eventListKeys;
			synchronized(listeningEvents) {
				eventListKeys = new LinkedList<Event>(listeningEvents.keySet()).iterator();
			}
			logger.info("Re-registering events.");
			while (eventListKeys.hasNext()) {
				ev = (Event)eventListKeys.next();
				if (ev.match.compareTo("") != 0) {
					logger.info("Registering: " + ev.getName());
					
							rep = ubc.sendMessage(
									new OutMethodCallMessage(
										"org.freedesktop.DBus", "/org/freedesktop/DBus",
										"org.freedesktop.DBus", "AddMatch", 
										new String(ev.getMatch()), 
										false), 
									10000);
							if (rep instanceof InErrorMessage) {
								logger.severe("Could not register event: " + 
										ev.getName());
							}
				}
			}
		} else {
			logger.severe("Could not get the system language!");
			coreLogger.severe("Could not get the system language!");
			throw new ServiceUnknownException("Could not get the right language for the system!");
		}
	}
	
	/**
	 * Returns the CoreLogger, a log Logger that logs to UniBus.
	 * 
	 * @return the CoreLogger
	 */
	public static Logger getCoreLogger() {
		// Same logger as coreLogger, the one carrying the UniBus handler.
		return Logger.getLogger("com.ibm.lf.cadk.Logger");
	}
	
	/**
	 * Returns the root CADK Java Logger.
	 * 
	 * @return the root CADK logger.
	 */
	public static Logger getCADKLogger() {
		// Parent in the logging hierarchy of the loggers above, so their records also propagate
		// here.
		return Logger.getLogger("com.ibm.lf.cadk");
	}
	
	/**
	 * Registers for an event.
	 * <p>
	 * Sets up a callback to your event handler and, if the event has a match
	 * rule, sends a method call to the UniBus Server to register for it.
	 * 
	 * @throws ServiceUnknownException If the UniBus Server rejects the match
	 * rule of the event.
	 */
	public static void registerEvent(Event event, EventCallback call) 
		throws ServiceUnknownException, CadkException {
		logger.info("Registering event: " + event.getName());
		// An empty match rule registers a callback only, with no bus call. The callback is stored
		// only if AddMatch does not return an error. Registering an equal event again replaces its
		// callback.
		if (event.getMatch().compareTo("") != 0) {
			OutMethodCallMessage msg =  new OutMethodCallMessage(
				"org.freedesktop.DBus", "/org/freedesktop/DBus",
				"org.freedesktop.DBus", "AddMatch", 
				new String(event.getMatch()), 
				false); 
			IncomingMessage rep = ubc.sendMessage(msg, 10000);
			
			if (rep instanceof InErrorMessage) {
				logger.severe("Could not register event: " +
						rep.getBody(new String()));
				throw new ServiceUnknownException("Could not register for the " +
						"DefaultLanguageChanged event.");
			}
		}
		
		synchronized(listeningEvents) {
			listeningEvents.put(event, call);
		}
	}
	
	/**
	 * Get an instance of the current LicenseManager for Cloud to get access 
	 * to licensing information.
	 * @return	A LicenseManager object for working with product licenses.
	 *
	 * @throws CadkInstantiationException  If the manager cannot be
	 *                                     instantiated.
	 */
	public static LicenseManager getLicenseManager() throws CadkInstantiationException {
		// Each getter below builds a new instance per call.
		return new LicenseManagerImpl();
	}
	
	/**
	 * Get an instance of the current UIManager to get and create and process
	 * Unified Interface pages.
	 * @return	A UIManager object for working with Unified Interface pages.
	 *
	 * @throws CadkInstantiationException  If the manager cannot be
	 *                                     instantiated.
	 */
	public static UIManager getUIManager() throws CadkInstantiationException {
		// Every UIManager shares the single widget dispatcher, which is null before
		// initDataFactory.
		return new UIManagerImpl(widgetDispatcher);
	}
	
	public static UserNoticeService getUserNoticeService() throws CadkInstantiationException {
		return new UserNoticeServiceImpl();
	}
	
	public static SystemInfoService getSystemInfoService() throws CadkInstantiationException {
		return new SystemInfoServiceImpl();
	}
	
	public static FTPService getFTPService() throws CadkInstantiationException {
		return new FTPServiceImpl();
	}
	
	public static UserManager getUserManager() throws CadkInstantiationException {
		return new UserManagerImpl();
	}
	
	public static FunctionDispatcher getFunctionDispatcher() 
		throws CadkInstantiationException {
		// This is the only getter here that checks for initialisation.
		if (functionDispatcher == null) {
			throw new CadkInstantiationException(
					"The CoreDataFactory has not been instantiated.");
		}
		return functionDispatcher;
	}
}
