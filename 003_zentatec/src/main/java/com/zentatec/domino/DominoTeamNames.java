/*
 * Supplies three team names, each read once from AddonProperties with a built-in default and
 * cached in a static field; DominoServerSetup uses the data and backup names as /home directory
 * names.
 */
package com.zentatec.domino;

import com.zentatec.utils.AddonProperties;

import java.util.logging.Logger;

/** Utility to provide Domino team names
  */
public class DominoTeamNames
  {
  private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("com.zentatec.domino.DominoTeamNames");

  private DominoTeamNames() { }

  /**
   * Null means not yet looked up; after the first call, later property changes are not seen.
   */
  private static String codeTeam;
  private static String dataTeam;
  private static String backupTeam;

  public static String getCodeTeam()
    {
    if ( codeTeam == null )
      codeTeam = AddonProperties.getProperty("DominoTeamNames.codeTeam", "domino");
    return codeTeam;
    }

  public static String getDataTeam()
    {
    if ( dataTeam == null )
      dataTeam = AddonProperties.getProperty("DominoTeamNames.dataTeam", "notes");
    return dataTeam;
    }

  public static String getBackupTeam()
    {
    if ( backupTeam == null )
      backupTeam = AddonProperties.getProperty("DominoTeamNames.backupTeam", "notesbackup");
    return backupTeam;
    }
  }
