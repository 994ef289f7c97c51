// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

import java.util.Vector;
import java.util.Date;
import java.util.Calendar;

/**
 * Declares the session's entry points: factories for dates, names, streams, DXL, registration and
 * admin process objects, plus database lookup, environment variables and password hashing.
 */
public interface Session extends Base {
    AdministrationProcess createAdministrationProcess(String server) throws NotesException;
    DateRange createDateRange(DateTime start, DateTime end) throws NotesException;
    DateTime createDateTime(Calendar c) throws NotesException;
    DateTime createDateTime(Date d) throws NotesException;
    DateTime createDateTime(String s) throws NotesException;
    DxlExporter createDxlExporter() throws NotesException;
    DxlImporter createDxlImporter() throws NotesException;
    Name createName(String name) throws NotesException;
    Registration createRegistration() throws NotesException;
    Stream createStream() throws NotesException;
    Vector evaluate(String formula) throws NotesException;
    Database getDatabase(String server, String path) throws NotesException;
    Database getDatabase(String server, String path, boolean create) throws NotesException;
    DbDirectory getDbDirectory(String server) throws NotesException;
    Directory getDirectory() throws NotesException;
    String getEnvironmentString(String name, boolean system) throws NotesException;
    String getNotesVersion() throws NotesException;
    String getServerName() throws NotesException;
    String getUserName() throws NotesException;
    String hashPassword(String password) throws NotesException;
    boolean isConvertMIME() throws NotesException;
    String sendConsoleCommand(String server, String command) throws NotesException;
    void setConvertMIME(boolean b) throws NotesException;
    void setEnvironmentVar(String name, Object value, boolean system) throws NotesException;
    boolean verifyPassword(String password, String hashed) throws NotesException;
}
