package com.zentatec.nitixblue;

import com.zentatec.endpoint.Endpoint;
import com.zentatec.endpoint.ServiceEndpointFactory;
import com.zentatec.endpoint.ServiceEndpointManager;
import com.zentatec.endpoint.ServiceEndpointRegistry;
import com.zentatec.fas.UserAuthenticationServiceEndpoint;
import com.zentatec.utils.AddonProperties;
import com.zentatec.utils.TaskSchedule;
import com.zentatec.utils.TimestampedCollection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NDC plugin that runs the BackSynch service on a schedule and provides
 * the user authentication service backed by it.
 */
public class BackSynchPlugin extends NDCPluginAdapter
{
	/**
	 * Runs BackSynch once at NDCReady, then on a schedule. Also serves user authentication through
	 * the same endpoint.
	 */
	private static Logger logger = Logger.getLogger("com.zentatec.nitixblue.BackSynchPlugin");
	
	// Static so that the service endpoint threads can reach the NDC context.
	static NDCContext ndcContext;
	
	public boolean initialize(Properties pluginProperties, NDCContext context)
	{
		// Must be set before the service registration below, which reads the endpoint manager from
		// this context.
		ndcContext = context;
		
		initializeUserAuthenticationService();
		
		return true;
	}
	
	public void terminate(Properties pluginProperties, NDCContext context)
	{
		// Once bsse is null, later calls see it under the lock. Authorization then returns false,
		// authentication returns 2, and a backsynch records an empty action list.
		synchronized(bsseLock)
		{
			if(bsse != null)
				bsse.close();
			
			bsse = null;
		}
	}
	
	public boolean handleEvent(String eventName, Object[] eventParams)
	{
		// Nothing can be handled before initialize() has provided the context.
		if(ndcContext == null)
			return false;
		
		if(eventName.equals("NDC:NDCReady"))
		{
			// A UniConf daemon reporting version 0 needs the user management
			// service to be re-set on every backsynch.
			reInitUMSVOnEveryBacksynch = (ndcContext.getUniConfClient().getUniconfDaemonVersion() == 0);
			
			// If this fails, no periodic task is created and core email is not disabled.
			if(!initializeBackSynchService())
			{
				logger.severe("BackSynch initialization failed! System will not function normally!");
				return false;
			}
			
			// Perform an initial backsynch run:
			doBackSynch(true);
			
			// Create the periodic backsynch task, run in its own thread with no processes.
			TaskSchedule taskSchedule = new TaskSchedule("BackSynch_Task");
			taskSchedule.setIntervalSchedule(3, 0);
			
			scheduledTask = new ScheduledTask(taskSchedule, true, null, ScheduledTask.NeverIncludeInStatusReport, "cfg/" + AddonProperties.getAddonName() + "/backsynch", null, null)
			{
				protected void runJavaTask() throws Exception
				{
					// Scheduled runs are non-verbose. Initial and command-triggered runs are
					// verbose.
					doBackSynch(false);
				}
			};
			scheduledTask.setLogPrefix("NDC Backsynch");
			
			ndcContext.addScheduledTask(scheduledTask);
			
			// Disable the core email services:
			try
			{
				// A failure here is only logged. This branch still returns false, as only the
				// command and status events can return true.
				ndcContext.getUniConfClient().sendSet("cfg/Email/Disabled", "1");
			}
			catch(IOException e)
			{
				logger.log(Level.SEVERE, "Failed to disable core email services!  System may not function normally!");
			}
		}
		else if(eventName.equals("NDC:HandleCommand"))
		{
			return handleCommandEvent(eventParams);
		}
		else if(eventName.equals("NDC:ReportStatus"))
		{
			return handleReportStatusEvent(eventParams);
		}
		
		return false;
	}
	
	private boolean handleCommandEvent(Object[] eventParams)
	{
		if(eventParams == null || eventParams.length == 0 || !(eventParams[0] instanceof String))
			return false;
		
		String command = (String)eventParams[0];
		
		if(command.equals("backsynch"))
		{
			// Effectively, a "run backsynch now" option.
			// Assume the user wants to see those all-important log lines...
			doBackSynch(true);
			return true;
		}
		
		return false;
	}
	
	private boolean handleReportStatusEvent(Object[] eventParams)
	{
		if(eventParams == null || eventParams.length == 0 || !(eventParams[0] instanceof PrintStream))
			return false;
		
		PrintStream out = (PrintStream)eventParams[0];
		
		if(scheduledTask != null)
		{
			// Assume the user wants verbose information if they ask for status after all...
			int saveIncludeInStatusReport = scheduledTask.getIncludeInStatusReport();
			// Verbosity is forced only while printing this report, then restored to the saved
			// value.
			scheduledTask.setIncludeInStatusReport(ScheduledTask.AlwaysIncludeInStatusReport);
			scheduledTask.printTaskStatus(out, true);
			scheduledTask.setIncludeInStatusReport(saveIncludeInStatusReport);
		}
		
		// Now dump out all of the recent backsynch actions we performed:
		
		synchronized(recentBacksynchActions)
		{
			ListIterator lit = recentBacksynchActions.listIterator();
			while(lit.hasNext())
			{
				TimestampedCollection actionsTaken = (TimestampedCollection)lit.next();
				
				// Expire really old log entries from our memory of them:
				if(System.currentTimeMillis() - actionsTaken.lastModified() > ActionRetentionTime)
				{
					lit.remove();
					continue;
				}
				
				// Print out lines of our log of actions taken:
				Iterator it = actionsTaken.iterator();
				while(it.hasNext())
				{
					String action = (String)it.next();
					out.println(action);
				}
			}
		}
		
		return true;
	}
	
	private ScheduledTask scheduledTask;
	
	private Vector recentBacksynchActions = new Vector(); // of TimestampedCollection of String
	private static final long ActionRetentionTime = 1000l * 60l * 5l; // 5 minutes
	
	
	private BackSynchServiceEndpoint bsse;
	private Object bsseLock = new Object();
	
	static boolean reInitUMSVOnEveryBacksynch;
	
	private static final String UserAuthService = "addon:domino:UserAuthenticationService";
	
	private boolean initializeBackSynchService()
	{
		String magicPassword = BackSynchServiceEndpoint.registerBackSynchServiceEndpoint();
		
		// Assigned outside the lock, so it is checked again inside, where terminate() may already
		// have cleared it.
		bsse = BackSynchServiceEndpoint.accessBackSynchServiceEndpoint();
		if(bsse == null)
		{
			logger.severe("BackSynch Plugin: Couldn't access BackSynchService: Initialization failed!");
			return false;
		}
		
		// Authorize with the magic password, requiring root access, then initialize.
		try
		{
			synchronized(bsseLock)
			{
				if(bsse == null)
					return false;
				
				// Authorizes with an empty username and the password returned by registration, and
				// requires root access.
				if(!bsse.authorize("", magicPassword, true))
				{
					logger.severe("BackSynch Plugin: BackSynchService: Authorization failed!");
					return false;
				}
				
				if(!bsse.initialize())
				{
					logger.severe("BackSynch Plugin: BackSynchService: Initialization failed!");
					return false;
				}
			}
		}
		catch(IOException e)
		{
			logger.log(Level.SEVERE, "BackSynch Plugin: BackSynchService: Initialization failed!", e);
			return false;
		}
		
		return true;
	}
	
	private void doBackSynch(boolean verbose)
	{
		try
		{
			synchronized(bsseLock)
			{
				// Record the actions taken in this backsynch:
				TimestampedCollection actionsTaken = new TimestampedCollection(new Vector());
				// An action list is recorded even when bsse is null. In that case it stays empty.
				if(bsse != null)
					bsse.backSynch(verbose, actionsTaken);
				recentBacksynchActions.add(actionsTaken);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "BackSynch Plugin: BackSynch error", e);
		}
	}
	
	private void initializeUserAuthenticationService()
	{
		// We use an anonymous class to delegate authorization and
		// user authentication to the BackSynch service endpoint.
		ServiceEndpointFactory serviceEndpointFactory = new ServiceEndpointFactory()
		{
			public Endpoint createServiceEndpoint(String serviceName, InputStream inputStream, OutputStream outputStream, boolean client)
			{
				return new UserAuthenticationServiceEndpoint(inputStream, outputStream, client)
				{
					protected boolean authorizeImpl(java.lang.String username, java.lang.String magicPassword, boolean requireRootAccess)
					{
						try
						{
							synchronized(bsseLock)
							{
								if(bsse == null)
									return false;
								return bsse.authorize(username, magicPassword, requireRootAccess);
							}
						}
						catch(Exception e)
						{
							logger.log(Level.SEVERE, "Authorization failure!", e);
							return false;
						}
					}
					
					protected int authenticateUserImpl(java.lang.String username, java.lang.String password, boolean[] passwordMustChange)
					{
						try
						{
							synchronized(bsseLock)
							{
								// 2 is returned both when the endpoint is gone and on any
								// exception.
								if(bsse == null)
									return 2;
								return bsse.authenticateUser(username, password, passwordMustChange);
							}
						}
						catch(Exception e)
						{
							logger.log(Level.SEVERE, "User authentication failure!", e);
							return 2;
						}
					}
				};
			}
		};
		
		// The factory is registered before the service is announced as provided, so it exists once
		// the service is advertised.
		ServiceEndpointRegistry.registerFactory(UserAuthService, serviceEndpointFactory);
		ServiceEndpointManager sem = ndcContext.getServiceEndpointManager();
		sem.addProvidedService(UserAuthService);
	}
}
