/*
 * Deletes one Domino database named by the "src" property, which is resolved against a fixed data
 * directory first. A file that is already absent counts as success, so the uninstall goes on.
 * Otherwise the database is opened through the session and removed, and its handle is recycled
 * afterwards.
 */
package com.zentatec.nbinstaller;

import com.zentatec.domino.DominoUtils;
import com.zentatec.utils.PropertyList;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;

public class RemoveDatabaseAction extends DatabaseActionBase
{
  private static Logger logger = Logger.getLogger("com.zentatec.nbinstaller.RemoveDatabaseAction");
    
  private static final String PROP_SRC = "src";
  private static final String logPrefix = "ZentatecBlueInstaller: RemoveDatabaseAction: ";

  /**
   * Remove a database based on the 'src' property.
   */

  public boolean performAction(PropertyList propList, ZentatecBlueInstaller nbi)
  {
    Database db = null;
    Properties props = propList.getSimpleProperties();
    
    String src = props.getProperty(PROP_SRC);
    // A missing 'src' fails the action, unlike a missing file below.
    if( null == src ){
      logger.info(logPrefix + "No 'src' specified");
      return false;
    }
    
    // Check for Existence
    File srcFile = getFileLocation(src, new File("/TWISTER/notesdata"));
   
    if (!srcFile.exists()) 
    {
      logger.info(logPrefix + "No such file: " + srcFile.getAbsolutePath() + ". Continuing with uninstall ...");
      return true;
    }
 
    try
    {
      // A name starting with '%' is passed as the resolved absolute path; any other name goes to
      // getDatabase unchanged.
      db = nbi.getSession().getDatabase(null, src.startsWith("%") ? srcFile.getAbsolutePath() : src);
      if (db == null) {
        logger.info(logPrefix + "Domino getDatabase failed for: " + srcFile.getAbsolutePath());
        return false;
        
      }
      db.remove();
      logger.info(logPrefix + "Successfully removed database: " + src);
    }
    catch (Exception e)
    {
      // Errors from opening or removing are logged at INFO and still return true, so they never
      // halt the uninstall.
      logger.log(Level.INFO, logPrefix + "Cannot remove database " + src, e);
      return true;  
    }
    finally
    {
      // This runs after the early null return and after the catch as well.
      DominoUtils.safeRecycle(db);
    }
    
    return true;
  }
  
}
