package com.zentatec.dbackup;

import com.zentatec.domino.DominoTeamNames;
import com.zentatec.mailutils.TemplateMailer;
import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.utils.ExternalProcess;
import com.zentatec.utils.TemplateFileReader;

import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * This class handles configurable reporting of problems with the Domino
 * Backup to recipients configured by the backup administrator.
 */
public class  BackupErrorReporter {
	private static Logger logger = Logger.getLogger("com.zentatec.dbackup.BackupErrorReporter");
	private final static String logPrefix = "BackupErrorReporter: ";

	/**
	 * The path is built once, when the class loads, from the backup team name. getLocalizedFile
	 * then picks a language variant of it for each send.
	 */
	private static final String BackupErrorReporterEmailTemplate = "/home/"+DominoTeamNames.getBackupTeam()+"/emails/BackupFailureEmail.html";

	private static final String EmailRecipient = "LocalDomainAdmins";

	/**
	 * Generate and email backup error report.
	 * @param backupLogFile the name of the backup log file to be parsed for errors
	 * @param serverName
	 * @param pemailRecipient
	 * @return true on success, false on error.
	 */
	public boolean run(String backupLogFile, String serverName,
			String pemailRecipient, String recipientLanguage, int SMTPPort)
	{
		boolean retcode = true;
		try
		{
			String errorFiles = grepLogfileForErrors(backupLogFile);
			String lastMessages = tailLogfileForLastMessages(backupLogFile);

			Properties rep = new Properties();
			rep.setProperty("~ServerName~", serverName);
			rep.setProperty("~LastMessages~", lastMessages);
			rep.setProperty("~ErrorFiles~", errorFiles);

			// Turns on the template's "Files" section only when grep found at least one error
			// line.
			TemplateFileReader.addConditionalReplacementProps(rep, "Files",
					errorFiles.length() > 0);

			String recipient = EmailRecipient;
			if (pemailRecipient != null) recipient = pemailRecipient;
			if (recipientLanguage == null) recipientLanguage = ZentatecLocale.getLocale().toString();
			
			// The first attempt goes to the configured recipient in their language. If it fails,
			// the report is resent to LocalDomainAdmins in the system locale, and false is
			// returned only if that also fails.
			if (!TemplateMailer.sendTemplateEmail(rep, serverName,
					recipient, null,
					new File(ZentatecLocale.getLocalizedFile(BackupErrorReporterEmailTemplate, recipientLanguage)),
					null, null, SMTPPort)) {
				logger.warning(logPrefix + "sendTemplateEmail error. Sending message to default recipients" );
				if (!TemplateMailer.sendTemplateEmail(rep, serverName,
						EmailRecipient, null,
						new File(ZentatecLocale.getLocalizedFile(BackupErrorReporterEmailTemplate, ZentatecLocale.getLocale().toString())),
						null, null, SMTPPort))	{
					logger.warning(logPrefix + "sendTemplateEmail error. The message to default recipients failed" );
					retcode = false;
				}
			}
			}
		catch (Exception e)
			{
			logger.warning(logPrefix + "Error generating/sending backup error report: " + e);
			retcode = false;
			}
		return retcode;
	}

	/**
	 * Run "grep" on the backup log file for any lines that look like errors.
	 * @param backupLogFile
	 * @return the lines from the backup log file, if any.
	 */
	private String grepLogfileForErrors(String backupLogFile)
	{
		// A null log file leaves both the error list and the last messages empty, but the email is
		// still sent.
		if (backupLogFile == null) return "";

		File f = new File(backupLogFile);
		ExternalProcess ep = new ExternalProcess(new String[] {
				"grep", "Error backing up", f.getAbsolutePath()});
		ep.setLogPrefix("BackupErrorReporter");
		ep.setOutputCapture(true, true);
		ep.run();
		// grep exits non-zero both when no line matches and when it cannot read the file, so
		// either case yields an empty error list.
		if (ep.getExitStatus() != 0) return "";
		return ep.getCapturedStdout().toString();
	}

	/**
	 * Return last few lines of the backup log.
	 * @param backupLogFile
	 * @return the last lines of the backup log file, or "" on error.
	 */
	private String tailLogfileForLastMessages(String backupLogFile)
	{
		if (backupLogFile == null) return "";

		File f = new File(backupLogFile);
		ExternalProcess ep = new ExternalProcess(new String[] {
				"tail", "-n", "10", f.getAbsolutePath()});
		ep.setLogPrefix("BackupErrorReporter");
		ep.setOutputCapture(true, true);
		ep.run();
		if (ep.getExitStatus() != 0) return "";
		return ep.getCapturedStdout().toString();
	}
}
