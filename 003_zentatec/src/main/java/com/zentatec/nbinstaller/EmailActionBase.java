/*
 * Sends a templated notification email to LocalDomainAdmins when the action names both an email
 * template and an app name. The server and app names are added to the caller's template
 * properties. The template path is localised under getTemplateLocation, which is the install
 * directory unless a subclass overrides it. An image is attached when one is named, and
 * TemplateMailer sends on the port last set through setDominoSMTPPort. Failures are only logged as
 * warnings and never reported to the caller.
 */
package com.zentatec.nbinstaller;

import com.zentatec.mailutils.TemplateMailer;
import com.zentatec.uniconf.ZentatecLocale;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
* Base class for actions that result in an email being sent to the admin. This functionality is separated out here so that classes downstream of
* this can define their own email notifications.
*/
public abstract class EmailActionBase extends InstallerAction
{
	private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.EmailActionBase");

	private static final String PROP_EMAIL = "email";
	private static final String PROP_EIMAGE = "eimage";
	private static final String defaultRecipient = "LocalDomainAdmins";
	/**
	 * Shared by every action in the process; stays -1 until setDominoSMTPPort is called.
	 */
	private static int SMTPPort = -1;

	public static void setDominoSMTPPort(int SMTPPort)
	{
		EmailActionBase.SMTPPort = SMTPPort;
	}


	protected void sendEmail(ZentatecBlueInstaller nbi, Properties actionProps, Properties templateProps)
	{
		try
		{
			String appName = actionProps.getProperty("appname");
			String emailTemplate = actionProps.getProperty(PROP_EMAIL);
			String attachFile = actionProps.getProperty(PROP_EIMAGE);
			String serverName = nbi.getDominoServerInfo().getServerName();

			// Without a template or an app name, no email is sent and nothing is logged.
			if (emailTemplate == null || appName == null) { return; }

			File attachFileObj = null;

			if (attachFile != null)
				attachFileObj = new File(getTemplateLocation(nbi), attachFile);

			Properties p = new Properties();
			// Writes into the caller's templateProps, so these placeholders remain set there after
			// the call.
			templateProps.setProperty("@SERVERNAME@", serverName);
			templateProps.setProperty("@APPNAME@", (appName == null ? "" : appName));

			if (!TemplateMailer.sendTemplateEmail(templateProps, serverName, defaultRecipient, null, new File(ZentatecLocale
					.getLocalizedFile(new File(getTemplateLocation(nbi), emailTemplate).getAbsolutePath())), attachFileObj, "inline", SMTPPort))
				logger.warning("ZentatecBlueInstaller: sendEmail: sendTemplateEmail error");
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "ZentatecBlueInstaller: sendEmail", e);
		}
	}

	protected File getTemplateLocation(ZentatecBlueInstaller nbi)
	{
		return nbi.getInstallDir();
	}
}
