package com.zentatec.domino;

import com.zentatec.logging.FX;

import java.util.HashSet;
import java.util.logging.Logger;

/**
 * Some useful native methods to Domino classes.
 */
public class DominoNative
{
   private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoNative");

   /**
    * The flag is set only after all libraries have loaded. If a load throws, it stays false and
    * the next call tries again.
    */
   private static boolean dominoLibraryLoaded = false;
   
   /**
    * Loads the Domino/Notes native libraries if necessary, and checks that
    * the current thread has been initialized for Domino calls.
    */
   private static void ensureDominoLibraryLoaded()
   {
      if( !dominoLibraryLoaded )
      {
         try
         {
            // If "notes" cannot be linked, "nnotes" is tried. An UnsatisfiedLinkError from that
            // second attempt, or from "domino", propagates to the caller.
            System.loadLibrary("notes");
         }
         catch( UnsatisfiedLinkError e1 )
         {
            System.loadLibrary("nnotes");
         }

         System.loadLibrary("domino");
         dominoLibraryLoaded = true;
      }
      
      // This is checked on every call, not just the first. An uninitialized thread is only logged,
      // and the native call still goes ahead.
      if( !DominoThreadManager.isCurrentThreadInitialized() )
      {
         logger.severe("Current thread (" + Thread.currentThread().getName() + ") is not initialized for Domino calls! (JVM termination is likely to occur)");
      }
   }
   
   /**
    * Native methods bind by class, method name and parameter types to symbols in the loaded
    * libraries. Renaming one or changing its parameters causes UnsatisfiedLinkError at call time.
    * They are instance methods, so callers need a DominoNative object.
    */
   private native int SECKFMChangePassword( Logger logger, String idFile, String oldPassword, String newPassword, boolean logErrors );

   
   /**
    * Calls the native C API function SECKFMChangePassword() to change
    * the password on the specified ID file.
    *
    * @param logger the Java logger used to output log messages (may be null).
    * @param idFile the ID file path name.
    * @param oldPassword the existing password.
    * @param newPassword the new password.
    * @param logErrors true to log password change errors; false to 
    * omit errors from the log.
    *
    * @return Domino API error code (0=no error).
    */
   public int changePassword(Logger logger, String idFile, String oldPassword, String newPassword, boolean logErrors) 
   {
      ensureDominoLibraryLoaded();
      return SECKFMChangePassword(logger, idFile, oldPassword, newPassword, logErrors);
   }
   
   /**
    * Calls the native C API function SECKFMChangePassword() to change
    * the password on the specified ID file.
    *
    * @param logger the Java logger used to output log messages (may be null).
    * @param idFile the ID file path name.
    * @param oldPassword the existing password.
    * @param newPassword the new password.
    *
    * @return Domino API error code (0=no error).
    */
   public int changePassword(Logger logger, String idFile, String oldPassword, String newPassword) 
   {
      ensureDominoLibraryLoaded();
      // This overload always logs password change errors.
      return SECKFMChangePassword(logger, idFile, oldPassword, newPassword, true);
   }
   
   private native int SECRefreshIdFile(Logger logger, String idFile, String password, String server);
   
   /**
    * Refreshes an administrator ID file with information obtained from the
    * Domino directory.
    *
    * @param logger the Java logger used to output log messages (may be null).
    * @param idFile the ID file path name.
    * @param password the password.
    * @param server the server name.
    *
    * @return an API error code (0 indicates no error).
    */
   public int refreshIdFile(Logger logger, String idFile, String password, String server) 
   {
      ensureDominoLibraryLoaded();
      return SECRefreshIdFile(logger, idFile, password, server);
   }
   
   private native int SECKFMMakeSafeCopy( Logger logger, String destFile, String idFile, String password );
   
   /**
    * Creates a safe copy of a user ID file.
    *
    * @param logger the Java logger used to output log messages (may be null).
    * @param destFile the safe copy file path name.
    * @param idFile the active ID file path name.
    * @param password the password.
    *
    * @return true on success; false on failure.
    */
   public boolean makeSafeCopy(Logger logger, String destFile, String idFile, String password) 
   {
      ensureDominoLibraryLoaded();
      // A native result of 0 maps to true, as in recertifyId, designRefresh and
      // designReplaceExtended.
      return (SECKFMMakeSafeCopy(logger, destFile, idFile, password) == 0) ? true : false;
   }   
   
   private native int REGReCertifyID( Logger logger, String certPath, String certPass, String idPath, String idPass, StringBuffer certBuffer );
   
   /**
    * Recertifies an ID file.
    *
    * @param logger the Java logger used to output log messages (may be null).
    * @param certPath the certifier ID file path name.
    * @param certPass the certifier ID file password.
    * @param idPath the ID file path name.
    * @param idPass the ID file password.
    * @param certBuffer string buffer passed to the native call to receive its result.
    *
    * @return true on success; false on failure.
    */
   public boolean recertifyId(Logger logger, String certPath, String certPass, String idPath, String idPass, StringBuffer certBuffer)
   {
      ensureDominoLibraryLoaded();
      // certBuffer is handed to the native call to be filled; its content is not checked here.
      return (REGReCertifyID(logger, certPath, certPass, idPath, idPass, certBuffer) == 0) ? true : false;
   }
   
   private native int ADMINReqRecertify( Logger logger, String certPath, String certPass, int personDocNoteID );
   
   /**
    * Requests recertification of an ID file.
    *
    * @return true if the native call returned a non-zero value.
    */
   public boolean adminRecertify(Logger logger, String certPath, String certPass, int personDocNoteID)
   {
      ensureDominoLibraryLoaded();
      // Unlike the wrappers above, a non-zero native result maps to true here and in
      // testIDFilePassword.
      return (ADMINReqRecertify(logger, certPath, certPass, personDocNoteID) != 0) ? true : false;
   }   
   
   private native int TestIdFilePassword( Logger logger, String idPath, String idPass );
   
   /**
    * Tests a password against an ID file.
    *
    * @return true if the native call returned a non-zero value.
    */
   public boolean testIDFilePassword(Logger logger, String idPath, String idPass)
   {
      ensureDominoLibraryLoaded();
      return (TestIdFilePassword(logger, idPath, idPass) != 0) ? true : false;
   }
   
   private native int GetDeletionStubs( Logger logger, String dbRelativePath, String since, HashSet UNIDs, StringBuffer nextSince, boolean logNoteDetails );
   
   /**
    * Gets note IDs of deletion stubs.
    *
    * @param logger the Java logger used to output log messages (may be null).
    * @param dbRelativePath path to source database, relative to the Domino data directory.
    * @param since time and date string; only deletion notes created after this
    *    time will be returned.
    * @param UNIDs the HashSet to contain the resulting notes UNIDs.
    * @param nextSince receives the time and date string that can be used
    *    as input to the next iteration.
    * @param logNoteDetails true to log the note details for each note that is returned.
    *
    * @return an API error code (0 indicates no error).
    */
   public int getDeletionStubs(Logger logger, String dbRelativePath, String since, HashSet UNIDs, StringBuffer nextSince, boolean logNoteDetails)
   {
      ensureDominoLibraryLoaded();
      return GetDeletionStubs(logger, dbRelativePath, since, UNIDs, nextSince, logNoteDetails);
   }   
   
   private native int CopyNotes( Logger logger, String srcDBPath, String dstDBPath, int openFlags, int updateFlags, int[] noteIDs, boolean logCopyDetails );
   
   /**
    * Copies the specified notes from the source to destination databases.
    *
    * @param logger the Java logger used to output log messages (may be null).
    * @param srcDBPath path to source database, relative to the Domino data directory.
    * @param dstDBPath path to destination database, relative to the Domino data directory.
    * @param openFlags flags used when opening the databases.
    * @param updateFlags update flags used when copying the notes.
    * @param noteIDs note IDs to copy.
    * @param logCopyDetails true to log the details of each copied note.
    *
    * @return an API error code (0 indicates no error).
    */
   public int copyNotes(Logger logger, String srcDBPath, String dstDBPath, int openFlags, int updateFlags, int[] noteIDs, boolean logCopyDetails)
   {
      ensureDominoLibraryLoaded();
      return CopyNotes(logger, srcDBPath, dstDBPath, openFlags, updateFlags, noteIDs, logCopyDetails);
   }   
   
   private native int UpdateIndexes( Logger logger, String dbRelativePath, String[] views, boolean logDetails );
   
   /**
    * Updates View indices in a Domino database.
    *
    * @param logger the Java logger used to output log messages (may be null).
    * @param dbRelativePath path to database, relative to the Domino data directory.
    * @param views array of View names to be updated.
    * @param logDetails true to log details of the update.
    *
    * @return an API error code (0 indicates no error).
    */
   public int updateIndexes(Logger logger, String dbRelativePath, String[] views, boolean logDetails)
   {
      ensureDominoLibraryLoaded();
      return UpdateIndexes(logger, dbRelativePath, views, logDetails);
   }
   
   private native int SignDatabase( Logger logger, String dbname );
   
   /**
    * Signs the specified database.
    *
    * @param logger the Java logger used to output log messages (may be null).
    * @param dbname the database name.
    *
    * @return an API error code (0 indicates no error).
    */
   public int signDatabase(Logger logger, String dbname)
   {
      ensureDominoLibraryLoaded();
      return SignDatabase(logger, dbname);
   }
   
   private native int DesignRefresh( Logger logger, String dbRelativePath );
   
   /**
    * Refreshes the design of a database.
    *
    * @return true on success; false on failure.
    */
   public boolean designRefresh(Logger logger, String dbname)
   {
      ensureDominoLibraryLoaded();
      return (DesignRefresh(logger, dbname) == 0) ? true : false;
   }
   
   private native int DesignReplaceExtended( Logger logger, String templateRelativePath, String dbRelativePath, boolean fPropagateSrcClass, boolean fForce, boolean fPreserveNewElements, String singleLanguage, boolean fRestoreAgentCode, boolean fHideWhenDone, boolean AllowDupes );
    
   /**
    * Replaces the design of a database from a template.
    *
    * @return true on success; false on failure.
    */
   public boolean designReplaceExtended(Logger logger, 
                                        String   templateRelativePath, 
                                        String   dbRelativePath,
                                        boolean  fPropagateSrcClass,
                                        boolean  fForce,
                                        boolean  fPreserveNewElements,
                                        String   singleLanguage, 
                                        boolean  fRestoreAgentCode,
                                        boolean  fHideWhenDone,
                                        boolean  AllowDupes)
   {
      ensureDominoLibraryLoaded();
      // The arguments are passed positionally; swapping two of the adjacent booleans would still
      // compile.
      return (DesignReplaceExtended(logger, templateRelativePath, dbRelativePath, fPropagateSrcClass, fForce, fPreserveNewElements, singleLanguage, fRestoreAgentCode, fHideWhenDone, AllowDupes) == 0) ? true : false;
   }
   
   private native int PerformNSFBackup( Logger logger, String dbRelativePath, String copyToPath );
   
   /**
    * Performs an NSF backup of the specified Domino database to the
    * specified backup path.
    * 
    * @return int result of domino API call.
    *
    * @param logger the Java logger used to output log messages (may be null).
    * @param dbRelativePath path to database, relative to the Domino data directory.
    * @param copyToPath path that you wish to backup the Domino database to.
    */
   public int performNSFBackup(Logger logger, String dbRelativePath, String copyToPath)
   {
      ensureDominoLibraryLoaded();
      return PerformNSFBackup(logger, dbRelativePath, copyToPath);
   } 
   
   private native int RunAgent( Logger logger, String dbRelativePath, String agentName );
   
   /**
    * Runs a Domino Agent.
    * 
    * @param logger the logger
    * @param dbRelativePath the path of the database to use.
    * @param agentName the agent name.
    * @return int result of domino API call.
    */
   public int runAgent(Logger logger, String dbRelativePath, String agentName)
   {
      ensureDominoLibraryLoaded();
      return RunAgent(logger, dbRelativePath, agentName);
   } 

   
   private native int GetDbOptions(Logger logger, String dbRelativePath, StringBuffer result);

   private native int SetDbOptions(Logger logger, String dbRelativePath, long dbOptions, long dwMask);

   /**
    * Returns the options flags of the specified Domino database.
    *
    * @param dbRelativePath path to database, relative to the Domino data directory.
    *
    * @return the options value or null if the call failed.
    */
   public Long getDbOptions(String dbRelativePath)
   {
      return getDbOptions(logger, dbRelativePath);
   }
   
   /**
    * Returns the options flags of the specified Domino database.
    *
    * @param logger the Java logger used to output log messages (may be null).
    * @param dbRelativePath path to database, relative to the Domino data directory.
    *
    * @return the options value or null if the call failed.
    */
   public Long getDbOptions(Logger logger, String dbRelativePath)
   {
      // The class logger stands in for a null argument. The catch below calls warning() on it and
      // would otherwise throw NullPointerException.
      if( logger == null )
         logger = DominoNative.logger;

      ensureDominoLibraryLoaded();
      StringBuffer temp = new StringBuffer();
      // Only a 0 result is parsed. Any other result returns null without logging here.
      if( GetDbOptions(logger, dbRelativePath, temp) == 0 )
      {
         try
         {
            // This is paired with popColor() in the finally block, which runs on return and on a
            // parse failure alike.
            FX.pushColor();
            // The options arrive as hexadecimal text: "4000" gives 16384. Empty or non-hex text,
            // or a value above 7FFFFFFFFFFFFFFF, throws NumberFormatException and yields null.
            return Long.valueOf(temp.toString(), 0x10);
         }
         catch( NumberFormatException e )
         {
            logger.warning("DominoNative.getDbOptions(" + dbRelativePath + "): " + e);
         }
         finally
         {
            FX.popColor();
         }
      }
      return null;
   }
   
   
   /**
    * Sets the options flags of the specified Domino database.
    *
    * @param dbRelativePath path to database, relative to the Domino data directory.
    * @param optionsToSet bitwise options flags to be set (ORed with the existing options).
    * @param optionsToClear bitwise options flags to be cleared from existing options.
    *
    * @return true on success; false on failure.
    */
   public boolean setDbOptions(String dbRelativePath, long optionsToSet, long optionsToClear)
   {
      return setDbOptions(logger, dbRelativePath, optionsToSet, optionsToClear);
   }
   
   
   /**
    * Sets the options flags of the specified Domino database.
    *
    * @param logger the Java logger used to output log messages (may be null).
    * @param dbRelativePath path to database, relative to the Domino data directory.
    * @param optionsToSet bitwise options flags to be set (ORed with the existing options).
    * @param optionsToClear bitwise options flags to be cleared from existing options.
    *
    * @return true on success; false on failure.
    */
   public boolean setDbOptions(Logger logger, String dbRelativePath, long optionsToSet, long optionsToClear)
   {
      // The native call always receives a non-null logger.
      if( logger == null )
         logger = DominoNative.logger;
      
      // Compute the new flag values and the mask of flags to change
      long dbOptions = optionsToSet & ~optionsToClear;
      // A bit in both arguments is cleared: ~optionsToClear removes it from dbOptions while the
      // mask still includes it. For example, set 0x5 and clear 0x6 give dbOptions 0x1 and mask
      // 0x7, so bit 0 is set and bits 1 and 2 are cleared.
      long mask = optionsToSet | optionsToClear;
      
      ensureDominoLibraryLoaded();
      return ( SetDbOptions(logger, dbRelativePath, dbOptions, mask) == 0);
   }
   
}
