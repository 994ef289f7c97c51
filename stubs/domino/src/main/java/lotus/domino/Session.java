// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;
import java.util.Date;
import java.util.Calendar;

public interface Session extends Base {
    AdministrationProcess createAdministrationProcess(String arg0) throws NotesException;
    DateRange createDateRange(DateTime arg0, DateTime arg1) throws NotesException;
    DateTime createDateTime(Calendar arg0) throws NotesException;
    DateTime createDateTime(Date arg0) throws NotesException;
    DateTime createDateTime(String arg0) throws NotesException;
    DxlExporter createDxlExporter() throws NotesException;
    DxlImporter createDxlImporter() throws NotesException;
    Name createName(String arg0) throws NotesException;
    Registration createRegistration() throws NotesException;
    Stream createStream() throws NotesException;
    Vector evaluate(String arg0) throws NotesException;
    Database getDatabase(String arg0, String arg1) throws NotesException;
    Database getDatabase(String arg0, String arg1, boolean arg2) throws NotesException;
    DbDirectory getDbDirectory(String arg0) throws NotesException;
    Directory getDirectory() throws NotesException;
    String getEnvironmentString(String arg0, boolean arg1) throws NotesException;
    String getNotesVersion() throws NotesException;
    String getServerName() throws NotesException;
    String getUserName() throws NotesException;
    String hashPassword(String arg0) throws NotesException;
    boolean isConvertMIME() throws NotesException;
    String sendConsoleCommand(String arg0, String arg1) throws NotesException;
    void setConvertMIME(boolean arg0) throws NotesException;
    void setEnvironmentVar(String arg0, Object arg1, boolean arg2) throws NotesException;
    boolean verifyPassword(String arg0, String arg1) throws NotesException;
}
