package com.zentatec.maintenance;

import com.zentatec.domino.DominoTeamNames;
import com.zentatec.nitixblue.NDCContext;
import com.zentatec.nitixblue.NDCPluginAdapter;
import com.zentatec.nitixblue.ScheduledTask;
import com.zentatec.utils.AddonProperties;
import com.zentatec.utils.TaskSchedule;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Plugin for running regular maintenance sub-tasks.
 *
 *  This class is a zentatec blue plugin runs some tasks once in 
 *  24 periods. The individual tasks are implemented as subclasses
 *  of the MaintenanceActio class
 */

public class	MaintenancePlugin extends NDCPluginAdapter
{
	//File that records time and status of the last maintenance run
	protected static final String MAINTENANCE_STATUS_FILE = "/home/"+DominoTeamNames.getBackupTeam()+"/notesdata/last-maintenance-status";
	protected static final String MAINTENANCE_LASTRUN_FILE = "/home/"+DominoTeamNames.getBackupTeam()+"/notesdata/last-maintenance";
	private static Logger logger = Logger.getLogger("com.zentatec.nitixblue.MaintenancePlugin");
	
	protected String getLoggerTxt(String txt)
	{
		return "MaintenancePlugin: "+txt;
	}

    /**
     * Subclass of ScheduledTask which runs a list of 
     * maintenance tasks as a group
     */

    public static class ScheduledGroup extends ScheduledTask
    {
		MaintenancePlugin m_plugin;

		HashMap m_tasks;
		HashMap m_runTaskTable;
	
		ScheduledGroup(TaskSchedule taskSchedule, MaintenancePlugin plugin, String groupName)
		{
	  	      super(
	    		    taskSchedule, 
	   		    true,
		    	    MAINTENANCE_LASTRUN_FILE,
		    	    ScheduledTask.AlwaysIncludeInStatusReport,
		    	    "cfg/"+AddonProperties.getAddonName()+"/"+groupName,
		    	    null,
		    	    null
		    	);
		    m_plugin = plugin;
		    m_tasks = new HashMap();
		    m_runTaskTable = null;
		}
		
		/*
		 * Run all the tasks in the SchedueledGroup
		 */

		protected synchronized void runJavaTask() throws Exception {
			boolean failure = false;

			HashMap taskMap = null;

			if (m_runTaskTable != null) {
				logger.info("ScheduledGroup: using task list override. Not all tasks will run.");
				taskMap = m_runTaskTable;
			}

			if (m_tasks != null) {
				Collection cn = m_tasks.values();
				if (cn != null) {
					Iterator it = cn.iterator();
					while (it.hasNext()) {
						MaintenanceAction task = (MaintenanceAction) it.next();
						// Each task runs in its own try block, so one failing task is logged and
						// does not stop the others. The group reports a single failure only after
						// every task has been tried.
						try {
							if (taskMap != null) {
								// Only the keys of the override map count, and they are matched
								// against task names. A name mapped to a null value is skipped as
								// well.
								if (taskMap.get(task.getName()) == null) {
									logger.info("ScheduledGroup: Skipping task: "+task.getName());
									continue;
								}
							}
							task.execute(m_plugin, this);
						} catch (Exception e) {
							logger.info("ScheduledGroup: task: "+task.getName()+" reported a failure.");
							failure = true;
						}
					}
				}
			}
			// The override is cleared before the collected failure is thrown. A run in which tasks
			// fail still uses up the task list, and the next run goes back to all tasks.
			if (taskMap != null) {
				logger.info("ScheduledGroup: clearing task override list");
				m_runTaskTable = null;
			}
			if (failure) {
				throw new Exception("The scheduledGroup reported a failure.");
			}
		}

		/*
		 *  setTaskList should be called to override the task to 
		 *  be run. This will run only the tasks in the list once
		 *  the list has been set. This list overrides the usual
		 *  settings and is cleared after the next run.
		 */

		public synchronized void setTaskList(HashMap tasks) {
			// This is synchronized with runJavaTask, so the list cannot change during a run. The
			// map is kept as passed, and passing null cancels a pending override.
			m_runTaskTable = tasks;
		}

		/*
		 * Empty implementation of printTaskStatus; status is printed by
		 * the variant that takes the additional includeNextScheduled parameter.
		 */

		public void printTaskStatus(PrintStream out) 
		{
			// This prints nothing, so only the two-argument call produces output.
			return ;
		}
		
		public void printTaskStatus(PrintStream out, boolean includeNextScheduled) {
			// The base schedule status is printed first, then one status entry per task.
			super.printTaskStatus(out, includeNextScheduled);

			if (m_tasks == null) return ;
			Collection cn = m_tasks.values();
			if (cn == null) return ;
			Iterator it = cn.iterator();
			// Tasks are printed in HashMap order, not in the order they were added.
			while (it.hasNext()) {
				MaintenanceAction task = (MaintenanceAction) it.next();
				task.printStatus(
					out, 
					getResourceBundle(),
					task.getName());
			}
		}
		
        /**
         *	The SchedueledGroup doesn't use the handleNDCReadyEvent to 
         *  do anything. The maintenance tasks that need to do some special 
         *  processing when the NDCReady event is received can add MaintenanceActions
         *  to the lists and they will be called here.
         */
        
        public void handleNDCReadyEvent() {
			// Exceptions from a task's handler are not caught here. One propagates to the caller,
			// and the remaining handlers are not called.
			if (m_tasks == null) return ;
			Collection cn = m_tasks.values();
			if (cn == null) return ;
			Iterator it = cn.iterator();
			while (it.hasNext()) {
				MaintenanceAction task = (MaintenanceAction) it.next();
				task.handleNDCReadyEvent(m_plugin, this);
			}        
        }

        /**
         * addMaintenanceAction
         *
         * Adds the action unless one with the same name already exists.
         */

   		public boolean addMaintenanceAction(MaintenanceAction task) {
   			// Task names are the map keys. A second action with an existing name is rejected and
   			// the first one is kept.
   			if (m_tasks.get(task.getName()) != null) 
   			{
   				logger.info("ScheduledGroup: task "+task.getName()+" already exists.");
   				return false;
   			}
   			m_tasks.put(task.getName(), task);
			return true;   			
    	}
    }

    /**
     * The maintenance actions subclass this abstract base class.
     */

	public static abstract class MaintenanceAction
	{
		public MaintenanceAction(String name) { m_name = name; }
		
		String m_name;
	
		public String getName() { return m_name; }
		
		/**
		 * execute
		 *
		 * Add code to perform the maintenance task here.
		 * 
		 * @param task
		 * @param plugin
		 * @throws Exception
		 */
	
		public abstract void execute(MaintenancePlugin plugin, ScheduledTask task) throws Exception;
	
	    /**
	     * printStatus
	     *
	     * Generate status message describing the task and it's success or failure status
	     *
	     * @param out <code>PrintStream</code> output
	     * @param bundle <code>ResourceBundle</code> in which the task can find translated messages
	     * @param action <code>String</code> name of the action being executed (useful if an action
	     * is subclassed and different types of actions can be performed
	     */
	
		public abstract void printStatus(PrintStream out, ResourceBundle bundle, String action);
		
		/**
		 *  handleNDCReadEvent
		 */

		public abstract void handleNDCReadyEvent(MaintenancePlugin plugin, ScheduledTask task);
	}	

	/**
	 * initialize - start the maintenance task
	 *
	 * @param props
	 * @param context
	 */
	
	public boolean	initialize(Properties pluginProperties, NDCContext context)
	{
		logger.info(getLoggerTxt("Initializing task"));
		m_context = context;

        TaskSchedule taskSchedule = new TaskSchedule("Daily_Maintenance_Task");
        taskSchedule.setEveryWeekdayTime(6, 0); // 6am every week day.
		
        m_group = new ScheduledGroup(taskSchedule, this, "dailyMaintenanceTasks");
        // The run status goes to a separate file from the last-run time.
        m_group.setLastRunStatusFile(MAINTENANCE_STATUS_FILE);
        m_group.setLogPrefix("NDC");
        
        context.addScheduledTask(m_group);
		
		/*
		 *   Adding the Admin4Action task. 
		 */
        
        Admin4Action task = new Admin4Action();
		// Each action needs a distinct name; a clash makes initialize return false.
		if (m_group.addMaintenanceAction(task) == false) {
			logger.info(getLoggerTxt("The admin4 task could not be added to the scheduled task"));
			return false;
		}
			
        /*
		 *   Adding the MailLogAction task.
		 */

        if (m_group.addMaintenanceAction(new MailLogAction()) == false) {
			logger.info(getLoggerTxt("The MailLog task could not be added to the scheduled task"));
			return false;
        }

        // The listener is kept in m_special so terminate removes the same instance that was
        // registered.
        m_special = new UniConfMaintenanceListener(m_group);
		context.getUniConfClient().addUniConfEventListener( m_special );
		logger.info(getLoggerTxt("Initialized UniConfMaintenanceListener"));
		
		return true;
	}
	
    public void terminate(Properties pluginProperties, NDCContext context)
    {
        context.getUniConfClient().removeUniConfEventListener(m_special);
    }
	
	public UniConfMaintenanceListener getMaintenanceListener() {
		return m_special;
	}

	/*
	 *  handleEvent
	 *
	 *  -If the ReportStatus event is received, generate the status. The status is generated
     *  by the SchedueldTask subclass.
     *  
     *  -If the NDCReady event is received, call the method needed for any of the 
     *  sub-maintenance tasks that need to handle this event.
     *  	  
	 */
	
	public synchronized boolean handleEvent(String eventName, Object[] eventParams)
	{
        // Event names must match exactly. Any other event is reported as not handled by returning
        // false.
        if (eventName.equals("NDC:ReportStatus"))
        	return handleReportStatusEvent(eventParams);
        else if (eventName.equals("NDC:NDCReady")) 
        	return handleNDCReadyEvent();			
		
		return false;
	}

	/**
	 * handleReportStatusEvent
	 *
	 * Generate status report when the ReportStatus event is fired.
	 * 
	 * The ScheduledGroup instance is responsible for generating the status output.
     */
	protected boolean handleReportStatusEvent(Object[] eventParams)
	{
		// m_group is null until initialize has run, so the event is reported as not handled.
		if (m_group == null) return false;

		if (eventParams == null || eventParams.length == 0)
		{
			logger.log( Level.SEVERE, getLoggerTxt("Plugin ReportStatus event received but no parameters specified.") );
            return false;
		}

		// Only the first parameter is used, and it must be a PrintStream; further parameters are
		// ignored.
		if (! (eventParams[0] instanceof PrintStream))
		{
			logger.severe( getLoggerTxt("Expected PrintStream object parameter for the ReportStatus event.)") );
			return false;
		}
		
		PrintStream out = (PrintStream)eventParams[0];
		
		m_group.printTaskStatus(out, true);
				
		return true;
	}
	
	/**
	 * handleNDCReadyEvent
	 * 
	 * call the task's handleNDCReadyEvent method
	 */
	
	protected boolean handleNDCReadyEvent()
	{
		// Before initialize there is no group, so the event is reported as not handled.
		if (m_group == null) return false;
		logger.info(getLoggerTxt("NDCReady event received .. calling handler for maintenance actions."));
		m_group.handleNDCReadyEvent();
		return true;
	}
	
	public NDCContext getNDCContext() {
		return m_context;
	}
	
	ScheduledGroup m_group = null;
	NDCContext m_context = null;
	UniConfMaintenanceListener m_special;
}
