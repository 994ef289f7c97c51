/*
 * Sets up the App Express setup database from its Notes template and emails the local domain
 * admins once about it, both only when the template exists under /local/notesdata. Creating the
 * database goes on to a design refresh and an updall only when the database was newly created. The
 * email uses a marker file in the backup team's home directory. The marker is written only after a
 * successful send, so a failed or skipped send is tried again on the next call.
 */
package com.zentatec.nitixblue;

import com.zentatec.domino.DominoSession;
import com.zentatec.domino.DominoTeamNames;
import com.zentatec.domino.DominoUtils;
import com.zentatec.mailutils.TemplateMailer;
import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.utils.FileUtils;

import java.io.File;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;

public class AppExpressSetup
{
	private static Logger logger = Logger.getLogger("com.zentatec.nitixblue.AppExpressSetup");
	
	private static final String logPrefix = "ZentatecApp Express Setup: ";
	
	private static final String appExpressTemplate = "AppExpressECL.ntf";
	private static final String appExpressDb = "AppExpressECL.nsf";
	
	// The feature is only available when the template is installed.
	private boolean featureEnabled()
	{
		return new File("/local/notesdata",appExpressTemplate).exists();
	}
	
	public void createAppExpressSetupDb(DominoSession ds)
	{
		if(!featureEnabled()) return;
		
		if (ds.createDbFromTemplate(appExpressTemplate, appExpressDb,"App Express setup", true) != DominoSession.DB_CREATED) return;
		if (!DominoUtils.designRefresh(appExpressDb)) return;
		Vector args = new Vector();
		args.add("-V");
		int status = DominoUtils.updallDatabase(ds.getSession(), appExpressDb, args, logPrefix);
		logger.info(logPrefix + "updall " + appExpressDb + " -> " + status);
	}
	
	/**
	 * The database path is in the same directory that featureEnabled checks for the template. The
	 * marker and email files sit under the backup team's home directory, and all of these paths
	 * are fixed when the object is built.
	 */
	protected String AppExpressSetupFullPath = "/local/notesdata/" + appExpressDb;
	protected String AppExpressEmailSent = "/home/" + DominoTeamNames.getBackupTeam() + "/.appexpress-ecl-email-sent";
	protected String AppExpressSetupEmailTemplate = "/home/" + DominoTeamNames.getBackupTeam() + "/emails/AppExpressECLEmail.html";
	protected String AppExpressSetupEmailAttach = "/home/" + DominoTeamNames.getBackupTeam() + "/emails/AppExpressECLEmail.gif";
	protected String AppExpressEmailRecipient = "LocalDomainAdmins";
	
	public void sendInitialAppExpressEmail(String serverName,int SMTPPort)
	{
		
		if(!featureEnabled()) return;
		
		File shouldEmail = new File( AppExpressEmailSent );
		if(shouldEmail.exists()) {
			logger.info(logPrefix + "Setup email already sent.");
			return;
		} else {
			try {
				File appExpressDbFile = new File( AppExpressSetupFullPath );
				
				if(! appExpressDbFile.exists() ) {
					logger.info(logPrefix + "Setup database not found.");
					return;
				}

				java.util.Properties rep = new java.util.Properties();
				// The replacement map supplies the server name for the @SERVERNAME@ token in the
				// localized email template.
				rep.setProperty("@SERVERNAME@",serverName);
				
				if(! TemplateMailer.sendTemplateEmail(
						rep,
						serverName,
						AppExpressEmailRecipient,
						null,
						new File(ZentatecLocale.getLocalizedFile(AppExpressSetupEmailTemplate)),
						new File(AppExpressSetupEmailAttach),
						"inline",
						SMTPPort) ) {
					logger.warning(logPrefix + "sendInitialAppExpressEmail: sendTemplateEmail error");
					return;
				}
			} catch(Exception e) {
				logger.warning(logPrefix + "sendInitialAppExpressEmail: " + e);
				return;
			}
		}
		FileUtils.writeSingleLineToFile( shouldEmail, "1");
	}
}
