/*
 * Makes sure the names database holds a mail-in database document for the configured mail-in name
 * and file. MailInName and FileName are required, Description defaults to empty, and
 * InternetAddress is derived when absent. A search for an identical document runs first, and a new
 * document is created only when none is found, so reruns do not add duplicates. The new document
 * is filled with fixed items and server-derived names, computed with its form, then saved.
 */
package com.zentatec.nbinstaller;

import com.zentatec.domino.DominoServerInfo;
import com.zentatec.domino.DominoUtils;
import com.zentatec.utils.PropertyList;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

public class DefineMailInDatabaseAction
   extends DatabaseActionBase {

   private static Logger logger =
      Logger.getLogger("com.zentatec.nbinstaller.DefineMailInDatabaseAction");

   /**
    * Keys read from the action's simple properties. DESCRIPTION doubles as the item name written
    * to the document and used in the search.
    */
   private static final String MAIL_IN_NAME = "MailInName";

   private static final String DESCRIPTION = "Description";

   private static final String FILE_NAME = "FileName";

   private static final String INTERNET_ADDRESS = "InternetAddress";

   public boolean performAction(PropertyList propList,
                                ZentatecBlueInstaller nbi) {

      DominoServerInfo dsi = nbi.getDominoServerInfo();

      Properties props = propList.getSimpleProperties();

      String mailInName = props.getProperty(MAIL_IN_NAME);

      String description = props.getProperty(DESCRIPTION);

      String fileName = props.getProperty(FILE_NAME);

      String internetAddress = props.getProperty(INTERNET_ADDRESS);

      if (mailInName == null) {
         logger.severe(
            "ZentatecBlueInstaller: DefineMailInDatabaseAction: " +
            "Missing required parameter: " + MAIL_IN_NAME);
         return false;
      }
      if (description == null) {
         description = "";
      }
      if (fileName == null) {
         logger.severe(
            "ZentatecBlueInstaller: DefineMailInDatabaseAction: " +
            "Missing required parameter: " + FILE_NAME);
         return false;
      }
      // A missing address becomes name@domain using the server's mail domain, and an address
      // ending in "@" has the domain appended. Example: "sales" with domain "example" gives
      // "sales@example", and so does "sales@".
      if (internetAddress == null) {
         internetAddress = mailInName + "@" + dsi.getDominoMailDomainName();
      }

      if (internetAddress.endsWith("@")) {
         internetAddress += dsi.getDominoMailDomainName();
      }

      String logPrefix =
            "ZentatecBlueInstaller: DefineMailInDatabase(" + mailInName +
            ", " + description +
            ", " + fileName +
            ", " + internetAddress +
            "): ";

      boolean alreadyDefined;
      try {
         alreadyDefined = mailInDatabaseAlreadyDefined(
            nbi.getNamesDatabase(), mailInName, description, fileName,
            internetAddress);
      }
      catch (IllegalStateException e) {
         logger.log(Level.SEVERE, logPrefix + "Error searching for definition!", e);

         return false;
      }
      if (alreadyDefined) {
         logger.info(logPrefix + "Definition exists, nothing more to do.");

         return true;
      }

      logger.info(logPrefix + "Creating definition...");

      // Starts as null so the finally block can recycle it on every path, including a failed
      // createDocument.
      Document doc = null;

      try {
         doc = nbi.getNamesDatabase().createDocument();

         ZentatecBlueInstaller.replaceItemValue(
            doc, "Form", "Database",
            "DU");
         ZentatecBlueInstaller.replaceItemValue(
            doc, DESCRIPTION, description,
            "DU");
         ZentatecBlueInstaller.replaceItemValue(
            doc, "FullName", mailInName,
            "NPDU");
         ZentatecBlueInstaller.replaceItemValue(
            doc, "InternetAddress", internetAddress,
            "NDU");
         ZentatecBlueInstaller.replaceItemValue(
            doc, "LocalAdmin", dsi.getCanonicalUsername("LocalDomainAdmins"),
            "ANPDU");
         ZentatecBlueInstaller.replaceItemValue(
            doc, "MailFile", fileName,
            "PDU");
         ZentatecBlueInstaller.replaceItemValue(
            doc, "MailServer", dsi.getCanonicalServerName(),
            "NPDU");
         ZentatecBlueInstaller.replaceItemValue(
            doc, "Owner", dsi.getCanonicalUsername("LocalDomainAdmins"),
            "ANPDU");

         // A false result returns before save, so no incomplete definition is stored.
         if (!doc.computeWithForm(false, true)) {
            logger.severe(
               logPrefix + "Error in computeWithForm!");

            return false;
         }

         doc.save();

         logger.info(logPrefix + "Created definition OK.");
      }
      catch (NotesException e) {
         logger.log(Level.SEVERE, logPrefix + "Error occurred!", e);

         return false;
      }
      finally {
         DominoUtils.safeRecycle(doc);
      }

      return true;
   }

   /**
    * A search error is thrown as an IllegalStateException, so the caller does not create
    * the document.
    */
   private boolean mailInDatabaseAlreadyDefined(
      Database namesDatabase, String mailInName, String description,
      String fileName, String internetAddress) {

      // Matches on the form and the four values that identify the definition. A document with the
      // same description, name, address and file counts as already defined.
      String selectionFormula =
         "Form='Database'&" +
         DESCRIPTION + "='" + description + "'&" +
         "FullName" + "='" + mailInName + "'&" +
         "InternetAddress='" + internetAddress + "'&" +
         "MailFile='" + fileName + "'";

      boolean exists = false;

      try {
         // Only whether any match exists matters, so the search is limited to one document.
         DocumentCollection dc = namesDatabase.search(selectionFormula, null, 1);

         exists = dc.getCount() > 0;

         DominoUtils.safeRecycle(dc);
      }
      catch (NotesException e) {
         throw new IllegalStateException(e);
      }

      return exists;
   }

}
