package com.zentatec.nbinstaller;

import com.zentatec.utils.PropertyList;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * "Send Install Email" action - sends an email message to given addresses
 * with a subject indicating a successful install or uninstall.
 */

public class SendInstallEmailAction extends EmailActionBase
{
  private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.SendInstallEmailAction");

  private static final String PROP_STARTNSF = "startnsf";

  /**
   * Processes the "SendInstallEmail" tag within the configuration.
   *
   * @param propList PropertyList corresponding to the contents of the "SendInstallEmail" tag
   * @param nbi ZentatecBlueInstaller object in context
   * @return always true
   */

  public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi)
  {
    Properties actionProps = propList.getSimpleProperties();

    // if this was an install, build the notes link to insert in the email message

    Properties templateProps = new Properties();

    // @APPLINK@ is only defined on install; uninstall emails get no replacement for it.
    if (!nbi.isUninstall())
    {
      String startNSF = actionProps.getProperty(PROP_STARTNSF);      
      templateProps.setProperty("@APPLINK@", "Notes://" + nbi.getDominoServerInfo().getServerName() + "/" + startNSF);
    }

    sendEmail(nbi, actionProps, templateProps);

    // Returns true regardless of the sendEmail outcome, so the result never halts the installer.
    return true;
  }
}
