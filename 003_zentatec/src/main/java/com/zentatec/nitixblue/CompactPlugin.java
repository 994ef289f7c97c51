/*
 * Registers one weekly scheduled task that runs the domino-compact command to compact Notes
 * databases; terminate has nothing to undo.
 */
package com.zentatec.nitixblue;

import com.zentatec.domino.DominoTeamNames;
import com.zentatec.utils.AddonProperties;
import com.zentatec.utils.TaskSchedule;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * The NDC Compact plugin:
 * This class schedules compaction of NSFs using NDC.
 */
public class CompactPlugin extends NDCPluginAdapter
{
	private static Logger logger = Logger.getLogger("com.zentatec.nitixblue.CompactPlugin");
	
	public boolean initialize(Properties pluginProperties, NDCContext context)
	{
		TaskSchedule taskSchedule = new TaskSchedule("Compaction_Task");
		
		// Default schedule is weekday 1 at 9pm.
		taskSchedule.setWeekdayTime(1, 21, 0);
		
		// The task is given a last-compact file path in the backup team's notesdata and the config
		// key cfg/<addon name>/compaction, and it is always included in status reports.
		ScheduledTask scheduledTask = new ScheduledTask(taskSchedule, true, "/home/" + DominoTeamNames.getBackupTeam() + "/notesdata/last-compact", ScheduledTask.AlwaysIncludeInStatusReport, "cfg/" + AddonProperties.getAddonName() + "/compaction", new String[]{"domino-compact"}, null);
		scheduledTask.setLogPrefix("NDC");
		context.addScheduledTask(scheduledTask);
		
		return true;
	}
	
	public void terminate(Properties pluginProperties, NDCContext context)
	{
	}
}
