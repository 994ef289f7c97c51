package com.zentatec.nbinstaller;

import com.zentatec.utils.PropertyList;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * "Send Failure Email" action - sends an email message to given addresses
 * with a subject indicating an installation failure.
 */

public class SendFailureEmailAction extends EmailActionBase
{
  private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.SendFailureEmailAction");

  /**
   * Static, so the reason is shared by all instances; each newly recorded reason replaces the
   * previous one.
   */
  private static String mostRecentFailureReason = "";

  /**
   * Records the given failure reason - the last failure reason thus
   * becomes the reason included for failure in the email sent out by this class's performAction()
   * method.
   */
  public static void addFailureReason(PropertyList propListToScan, PropertyList afterPropList, String failureReason)
  {
    // Only failureReason is kept; the property-list arguments are not used.
    mostRecentFailureReason = failureReason;
  }

  /**
   * Processes the "SendFailureEmail" tag within the configuration.
   *
   * @param propList PropertyList corresponding to the contents of the "SendFailureEmail" tag
   * @param nbi ZentatecBlueInstaller object in context
   * @return always true
   */

  public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi)
  {
    Properties actionProps = propList.getSimpleProperties();

    Properties templateProps = new Properties();
    // A null reason becomes "" so the placeholder is always replaced.
    templateProps.setProperty("@FAILURE_REASON@", mostRecentFailureReason == null ? "" : mostRecentFailureReason);

    sendEmail(nbi, actionProps, templateProps);

    // Returns true regardless of the sendEmail outcome, so sending never halts the installer.
    return true;
  }
}
