// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

/**
 * Declares registration of users and servers and certification of ID files, with setters that
 * shape a registration before those calls.
 */
public interface Registration extends Base {
    boolean crossCertify(String idFile, String certifierPassword) throws NotesException;
    boolean recertify(String idFile, String certifierPassword, String comment) throws NotesException;
    boolean registerNewServer(String server, String idFile, String domain, String serverPassword, String certifierPassword) throws NotesException;
    boolean registerNewUser(String lastName, String idFile, String mailServer, String firstName, String middleInitial, String certifierPassword, String location, String comment, String mailDbPath, String forward, String userPassword) throws NotesException;
    void setCertifierIDFile(String f) throws NotesException;
    void setCreateMailDb(boolean b) throws NotesException;
    void setExpiration(DateTime d) throws NotesException;
    void setIDType(int t) throws NotesException;
    void setMailInternetAddress(String a) throws NotesException;
    void setMailQuotaSizeLimit(int mb) throws NotesException;
    void setMailSystem(int s) throws NotesException;
    void setMailTemplateName(String t) throws NotesException;
    void setMinPasswordLength(int n) throws NotesException;
    void setNorthAmerican(boolean b) throws NotesException;
    void setRegistrationLog(String log) throws NotesException;
    void setRegistrationServer(String server) throws NotesException;
    void setShortName(String s) throws NotesException;
    void setStoreIDInAddressBook(boolean b) throws NotesException;
    void setUpdateAddressBook(boolean b) throws NotesException;
}
