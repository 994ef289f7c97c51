// Stand-in for the Domino server's Java API (lotus.domino): only the members the project calls.
package lotus.domino;

public interface Registration extends Base {
    boolean crossCertify(String arg0, String arg1) throws NotesException;
    boolean recertify(String arg0, String arg1, String arg2) throws NotesException;
    boolean registerNewServer(String arg0, String arg1, String arg2, String arg3, String arg4) throws NotesException;
    boolean registerNewUser(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9, String arg10) throws NotesException;
    void setCertifierIDFile(String arg0) throws NotesException;
    void setCreateMailDb(boolean arg0) throws NotesException;
    void setExpiration(DateTime arg0) throws NotesException;
    void setIDType(int arg0) throws NotesException;
    void setMailInternetAddress(String arg0) throws NotesException;
    void setMailQuotaSizeLimit(int arg0) throws NotesException;
    void setMailSystem(int arg0) throws NotesException;
    void setMailTemplateName(String arg0) throws NotesException;
    void setMinPasswordLength(int arg0) throws NotesException;
    void setNorthAmerican(boolean arg0) throws NotesException;
    void setRegistrationLog(String arg0) throws NotesException;
    void setRegistrationServer(String arg0) throws NotesException;
    void setShortName(String arg0) throws NotesException;
    void setStoreIDInAddressBook(boolean arg0) throws NotesException;
    void setUpdateAddressBook(boolean arg0) throws NotesException;
}
