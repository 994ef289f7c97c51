package com.zentatec.nbinstaller;

import com.zentatec.domino.DominoTeamNames;
import com.zentatec.utils.PropertyList;

import java.io.File;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Action to remove user license files from a %HOME%/.lic directory.
 */
public class RemoveLicenseFileAction extends ModifyFilesystemAction
{
  private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.RemoveLicenseFileAction");

  private static final String PROP_FILE = "dst";
  private static final String logPrefix = "ZentatecBlueInstaller: RemoveLicenseFile: ";
  
  /*
   * Given a file name, remove it (fileName) from the
   * .lic directory in the backup team's home directory.
   * Remove this file with no regard for file shadowing.
   */
  protected void removeLicenseFile(String fileName)
  {
    String fileNamePath = "/home/" +
            DominoTeamNames.getBackupTeam() +
                "/.lic" + File.separator + fileName;

    // The path is /home/<backup team>/.lic/<fileName>, e.g. "/home/T/.lic/app.lic" for a backup
    // team named T.
    File srcFile = new File(fileNamePath);

    // A missing file is not an error.
    if (!srcFile.exists())
    {
      logger.info(logPrefix + "No license file found: " + srcFile.getAbsolutePath() + ". Continuing uninstall ...");
      return;
    }

    Properties delprops = new Properties();
    delprops.setProperty(PROP_FILE, fileNamePath);
    delprops.setProperty("noshadow", "true");

    // A removal failure is only logged, so the remaining variants are still attempted.
    if ( ! removeFile(delprops, new IsDirectory(false)) ) {
      logger.info(logPrefix + "Error deleting file: "+srcFile.getAbsolutePath() + ". Continuing uninstall ...");
    }
        
  }

  /**
   * Remove a license file from a .lic directory.
   */

  public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi)
  {
    // removeFile depends on m_nbi, so it must be set before any removal.
    m_nbi = nbi; // We need this initialized for the "removeFile" method.

    Properties props = propList.getSimpleProperties();
    // The filename to remove is taken from the dst property, as used
    // by removeFile from ModifyFilesystemAction.
    String src = props.getProperty(PROP_FILE);
    if( null == src ){
      logger.info(logPrefix + "No 'file' specified");
      return false;
    }

    // Three variants are removed; for dst "app.lic" these are "app.lic", ".app.lic" and
    // ".app.lic.arf".
    String toDelete = src;
    removeLicenseFile(toDelete);
    toDelete = "."+src;
    removeLicenseFile(toDelete);
    toDelete = "."+src+".arf";
    removeLicenseFile(toDelete);

    // Once dst is present, the result is true whatever happened to the individual files.
    return true;
  }
}
