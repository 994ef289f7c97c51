/*
 * Implements both sides of a remote user-management service over one input and output stream. Each
 * public client method builds a ProgramArgs command, sends it, reads the reply with receive, and
 * turns an -exception reply into a thrown exception. The matching _handleCommand method reads the
 * same tags on the server side, acts on per-user UniConf keys under cfg/, and sends one reply.
 * Keys are built by replacing ~username~ in templates. The fixed basic templates and the
 * instance's extra templates together decide which keys are fetched, returned and written. Reads
 * use a synchronous multi-key fetch with a time limit, writes use sendSet and sendDel, and rename
 * goes through a remote-control session opened as root.
 */
package com.zentatec.fcs;

import com.zentatec.args.ArgDesc;
import com.zentatec.args.Hexifier;
import com.zentatec.args.ProgramArgs;
import com.zentatec.uniconf.UniConfClient;
import com.zentatec.uniconf.UniConfKeyCacheAdapter;
import com.zentatec.uniconf.UniConfPasswordDecoder;
import com.zentatec.utils.ZentatecRemoteControlClient;
import com.zentatec.utils.UserAccountWaiter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/** This provides an Endpoint for the User Management Service. */
class UserManagementServiceEndpoint extends AuthenticatedCoreServiceEndpoint implements UserManagementService {

    private static Logger logger = Logger.getLogger("com.zentatec.fcs.UserManagementServiceEndpoint");
    /**
     * Put in front of every log line the handlers write, so that this service's messages can be
     * picked out of a shared log.
     */
    private final static String emuLogPrefix = "UserManagementService: ";


 // **************************************************   
 // These are the extra UniConf attributes associated with a user that we know about.
    private String[] extraUserAttributeTemplates = {};
 // **************************************************



 //
 /** Constructor. */
 //
    public UserManagementServiceEndpoint(InputStream is, OutputStream os, boolean client) {
        // The streams and the boolean go to the superclass. Every handler below returns at once,
        // without replying, when the inherited client flag is set.
        super(is, os, client);
    }


 // **************************************************   
 // This method gets the user set (a subset of the user + group set).
    public HashSet getUsers() throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException  {

        // Runs before anything is written to the stream, so a caller that is not authenticated
        // fails without a round trip.
        checkAuth();

        Vector args = new Vector();
        // Sends the command tag followed by the -users switch. Seeing the switch, the handler
        // returns users minus groups; this is the only way this call differs from getGroups.
        args.add(this.getUsersGroups_S_ArgDescs[0].getTag());
        args.add(this.getUsersGroups_S_ArgDescs[1].getTag());
        ProgramArgs pArgs = new ProgramArgs(args, getUsersGroups_S_ArgDescs);
        // Send must come before receive. The reply is read into a new ProgramArgs that replaces
        // the request object.
        this.send(pArgs);

        pArgs = new ProgramArgs();
        this.receive(pArgs, null);

        // The handler reports failure as the throwable's toString text under -exception. It is
        // rethrown here as CoreServiceExecutionException, whatever the server-side type was.
        String exception = pArgs.getArg("-exception");
        if(exception != null) {
            throw new CoreServiceExecutionException(exception);
        }

        // The names arrive as positional args. Copying them into a HashSet drops any order and any
        // duplicates.
        HashSet temp = new HashSet();
        temp.addAll(pArgs.getPositionalArgs());
        return temp;
    }


 // **************************************************   
 // This method gets the group set.
    public HashSet getGroups() throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException  {

        checkAuth();

        Vector args = new Vector();
        // Only the command tag is sent. Without the -users switch the handler returns the full
        // group set.
        args.add(this.getUsersGroups_S_ArgDescs[0].getTag());
        ProgramArgs pArgs = new ProgramArgs(args, getUsersGroups_S_ArgDescs);
        this.send(pArgs);

        pArgs = new ProgramArgs();
        this.receive(pArgs, null);

        String exception = pArgs.getArg("-exception");
        if(exception != null) {
            throw new CoreServiceExecutionException(exception);
        }

        HashSet temp = new HashSet();
        temp.addAll(pArgs.getPositionalArgs());
        return temp;
    }



    // **************************************************
    // **************************************************
    //
    private final static ArgDesc[] setExtraUserAttributeTemplates_S_ArgDescs = {
        new ArgDesc("setExtraUserAttributeTemplates", 18),
        new ArgDesc("-extraUserAttributeTemplates", 32772)
    };
    /**
     * These describe the reply. The handler uses only the command tag and -exception; no -result
     * value is ever added.
     */
    private final static ArgDesc[] setExtraUserAttributeTemplates_C_ArgDescs = {
        new ArgDesc("setExtraUserAttributeTemplates", 18),
        new ArgDesc("-result", 4),
        new ArgDesc("-exception", 32772)
    };

    /**
     * Sends the template array hexified under -extraUserAttributeTemplates. A failure comes back
     * as a hexified Throwable object rather than text, so its type survives the trip. The server
     * stores the templates only if every entry passes the check in
     * setExtraUserAttributeTemplatesImpl.
     */
    public void setExtraUserAttributeTemplates(String[] extraUserAttributeTemplates) throws CoreServiceAccessUnauthenticatedException,CoreServiceExecutionException,IOException,UserManagementServiceException {
       
        Vector args = new Vector();

        args.add("setExtraUserAttributeTemplates");

        args.add("-extraUserAttributeTemplates");

        // Hexifier packs the whole String[] into one option value. The handler reads it back as an
        // Object and casts it to String[].
        args.add(Hexifier.hexify(extraUserAttributeTemplates));
        ProgramArgs pArgs = new ProgramArgs(args, setExtraUserAttributeTemplates_S_ArgDescs);
        this.send(pArgs);

        pArgs = new ProgramArgs();
        this.receive(pArgs, null);

        // deal with results

        Throwable t = null;
        try {
            // getArg with an Object default rebuilds the hexified Throwable, and returns the null
            // default when no -exception was sent. ClassNotFoundException means the class is not
            // available on this side, and it is reported as an IOException.
            t = (Throwable)pArgs.getArg("-exception", (Object)null);
        } catch(ClassNotFoundException e) {
            t = new IOException("Unknown exception class received from Endpoint");
        }
        if(t != null) { 
            // The declared checked types are rethrown as they are, tested in this order. Any other
            // Throwable, runtime exceptions included, is wrapped as the cause of a new
            // IOException.
            if(t instanceof CoreServiceAccessUnauthenticatedException) throw (CoreServiceAccessUnauthenticatedException)t;
            if(t instanceof CoreServiceExecutionException         ) throw (CoreServiceExecutionException         )t;
            if(t instanceof IOException                           ) throw (IOException                           )t;
            if(t instanceof UserManagementServiceException        ) throw (UserManagementServiceException        )t;

            IOException e = new IOException("Undeclared exception received from Endpoint");
            e.initCause(t);
            throw e;
        } 
        // void return.
    }
    /**
     * Server side of setExtraUserAttributeTemplates. It decodes the array, applies it, and always
     * answers with the command tag, plus a hexified -exception on failure.
     */
    public boolean setExtraUserAttributeTemplates_handleCommand(ProgramArgs pArgs, OutputStream os) throws IOException {
        // On the client side nothing is done or sent. The method still returns true, as every
        // handler here does.
        if(client) {
            return true;
        }

        Vector returnArgs = new Vector();
        returnArgs.add(setExtraUserAttributeTemplates_C_ArgDescs[0].getTag());
        try {
            // Decodes the array sent by the client method. A failure to decode lands in the catch
            // below, just like a rejection from the implementation.
            String[] extraUserAttributeTemplates = (String[])pArgs.getArg("-extraUserAttributeTemplates", (Object)null);

            setExtraUserAttributeTemplatesImpl(extraUserAttributeTemplates);
            
        } catch(Exception e) {
            // Any Exception goes back as a hexified object, which the client rebuilds and rethrows
            // with its type intact. The InvalidParameter rejections are
            // UserManagementServiceExceptions and come back as that type.
            returnArgs.add("-exception");
            returnArgs.add(Hexifier.hexify(e));
            // the exception itself is sent back hexified and rethrown on the client side
        }
        pArgs = new ProgramArgs(returnArgs, setExtraUserAttributeTemplates_C_ArgDescs);
        this.send(pArgs);
        // void for this one.
        return true;
    }
    /**
     * Rejects a null array and any template without ~username~. It copies into temp first, so one
     * bad entry leaves the old templates in place. For example, {"cfg/X/~username~", "cfg/Y"}
     * fails on the second entry and nothing changes. getKeysForUser and addUserInfo read the
     * stored array on each later getUserInfo request.
     */
    protected void setExtraUserAttributeTemplatesImpl(String[] extraUserAttributeTemplates) throws CoreServiceAccessUnauthenticatedException,CoreServiceExecutionException,IOException,UserManagementServiceException {

        if(extraUserAttributeTemplates == null) {
            throw new UserManagementServiceException("extraUserAttributeTemplates = null", "InvalidParameter");
        }

        // make this robust, 
        // precheck the new String[] for ~username~ keys and do not commit if one not there.
        String[] temp = new String[extraUserAttributeTemplates.length];
        for (int i = 0; i < extraUserAttributeTemplates.length; i++) {
            String template = extraUserAttributeTemplates[i];
            int index = template.indexOf("~username~");
            if(index < 0) {
                throw new UserManagementServiceException("Template missing ~username~: "+template, "InvalidParameter");
            }
            temp[i] = template;
        }
        // Assigned only after the whole loop passes, which makes the update all-or-nothing. Until
        // this runs the field is an empty array, so only the basic keys are fetched.
        this.extraUserAttributeTemplates = temp;
    }
    // **************************************************   


 // **************************************************   
 // Fetches a user's info, or null if the user does not exist.
    public LFUserInfo getUserInfo(String username) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException  {

        checkAuth();

        Vector args = new Vector();
        args.add(getUserInfo_S_ArgDescs[0].getTag());
        // Sends -username and the name. The handler echoes the name back, but the result below
        // uses this method's own argument.
        args.add(getUserInfo_S_ArgDescs[1].getTag());
        args.add(username);
        ProgramArgs pArgs = new ProgramArgs(args, this.getUserInfo_S_ArgDescs);
        this.send(pArgs);

        pArgs = new ProgramArgs();
        this.receive(pArgs, null);

        // Any server-side failure arrives as text under -exception, including a fetch timeout or a
        // missing key.
        String exception = pArgs.getArg("-exception");
        if(exception != null) {
            throw new CoreServiceExecutionException(exception);
        }
        // The handler sets -userexists only when the password key cfg/Users/<name> has a value. A
        // name whose other keys exist but whose password key is empty therefore reads as no user.
        if(!pArgs.getSwitch("-userexists")) {
            return null;
        }
        // user exists, return its info in a LFUserInfo obj

        LFUserInfo ui = new LFUserInfo();
        ui.setUsername(username);
        ui.setPassword(pArgs.getArg("-password")); // may be null
        ui.setFullName(pArgs.getArg("-fullName")); // may be null

            // addUserInfo adds a tag only when its key has a value, so each of these fields stays
            // null when the server had nothing stored.
            ui.setHomeDir(pArgs.getArg("-homeDir"));
            ui.setPrimaryGroup(pArgs.getArg("-primaryGroup"));
            ui.setShell(pArgs.getArg("-shell"));
            ui.setBackupPreference(pArgs.getArg("-backupPreference"));
            ui.setFTPAllow(pArgs.getArg("-FTPAllow"));
            ui.setMountPoint(pArgs.getArg("-mountPoint"));
            ui.setPPTPAllow(pArgs.getArg("-PPTPAllow"));
            ui.setUID(pArgs.getArg("-UID"));
            ui.setDiskQuotaSizeLimitMegabytes(pArgs.getArg("-diskQuotaSizeLimitMegabytes"));
            ui.setMailQuotaSizeLimitMegabytes(pArgs.getArg("-mailQuotaSizeLimitMegabytes"));
            ui.setAdmin(pArgs.getArg("-admin"));
            ui.setLanguage(pArgs.getArg("-language"));
            ui.setMembers(pArgs.getArg("-members"));
            
            // positional args carry the extra user attributes as key=value pairs
            for (int i = 0; i < pArgs.getArgCount(); i++) {
                // Positional args are the extra attributes. Each is split at the first '=' and
                // both halves are trimmed. For example, "cfg/Mail/~username~/fwd = a=b" gives key
                // "cfg/Mail/~username~/fwd" and value "a=b". Keys keep the ~username~ template
                // form that addUserInfo produced.
                String pair = pArgs.getArg(i, "");
                int index = pair.indexOf('=');
                if(index < 0) {
                    // An arg without '=' fails the whole call here. createOrUpdate, by contrast,
                    // logs such an arg and skips it.
                    throw new CoreServiceExecutionException("Invalid return arg: "+pair);
                }
                String key = pair.substring(0, index).trim();
                String value = pair.substring(index+1).trim();
                ui.setExtraUserAttribute(key, value);
            }

        return ui;
    }


 // **************************************************   
 // createUser and updateUser both go through createUpdateUser.
    
    public void createUser(LFUserInfo ui) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException, UserManagementServiceException {
        // Shares its path with updateUser. The create flag adds the -create switch, which makes
        // the server refuse a name that exists as a user or group and demand a password.
        createUpdateUser(ui, true);
    }
    public void updateUser(LFUserInfo ui) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException, UserManagementServiceException {
        // With create false the server requires the name to exist as a user or a group.
        createUpdateUser(ui, false);
    }
    private void createUpdateUser(LFUserInfo ui, boolean create) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException, UserManagementServiceException {

        checkAuth();

        // Checked here so a nameless request never goes over the stream. The server checks again
        // and also rejects an empty name.
        if(ui.getUsername() == null) {
            throw new UserManagementServiceException("Username field is required but was null", "NotEnoughInfo");
        }

        Vector args = new Vector();
        args.add(createUpdateUser_S_ArgDescs[0].getTag());

        // -create is a bare switch; the server reads it with getSwitch.
        if(create) {
            args.add("-create");
        }

        // Each field is sent only when it is non-null. createOrUpdate writes only what it
        // receives, so on update a null field leaves the stored key unchanged.
        String t;
        if((t = ui.getUsername()) != null) {
            args.add("-username");
            args.add(t);
        }
        if((t = ui.getPassword(true)) != null) {
            args.add("-password");
            args.add(t);
        }
        if((t = ui.getFullName()) != null) {
            args.add("-fullName");
            args.add(t);
        }

        if((t = ui.getFTPAllow()) != null) {
            args.add("-FTPAllow");
            args.add(t);
        }

        if((t = ui.getPPTPAllow()) != null) {
            args.add("-PPTPAllow");
            args.add(t);
        }

        if((t = ui.getDiskQuotaSizeLimitMegabytes()) != null) {
            args.add("-diskQuotaSizeLimitMegabytes");
            args.add(t);
        }
        
        if((t = ui.getMailQuotaSizeLimitMegabytes()) != null) {
            args.add("-mailQuotaSizeLimitMegabytes");
            args.add(t);
        }

    // admin
        if((t = ui.getAdmin()) != null) {
            args.add("-admin");
            args.add(t);
        }


        // language
        if((t = ui.getLanguage()) != null) {
            args.add("-language");
            args.add(t);
        }

        // members
        if((t = ui.getMembers()) != null) {
            args.add("-members");
            args.add(t);
        }
 
        // add the extra user attribute args
        ui.addExtraUserAttributesAsKeyValuePairs(args);
 // **************************************************   

        ProgramArgs pArgs = new ProgramArgs(args, createUpdateUser_S_ArgDescs);

        // The extra attributes travel last as positional key=value args. The handler passes its
        // pArgs on to createOrUpdate, which writes each pair.
        this.send(pArgs);

        pArgs = new ProgramArgs();
        this.receive(pArgs, null);

        // -reasonCode is present only when the server failure was a
        // UserManagementServiceException, so only that case rebuilds the reasoned type. Other
        // failures come back as CoreServiceExecutionException carrying just the text.
        String exception = pArgs.getArg("-exception");
        if(exception != null) {
            String reasonCode = pArgs.getArg("-reasonCode");
            if(reasonCode != null) {
                throw new UserManagementServiceException(exception, reasonCode);
            }
            throw new CoreServiceExecutionException(exception);
        }
    }


 // **************************************************   
 // This method renames an existing user.
    public void renameUser(String oldName, String newName) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException, UserManagementServiceException {

        checkAuth();

        // Only null names are caught locally. The server also rejects empty names and names with
        // whitespace or control characters, and reports them with reason codes.
        if(oldName == null) {
            throw new UserManagementServiceException("Cannot rename, old name not provided", "NotEnoughInfo");
        }
        if(newName == null) {
            throw new UserManagementServiceException("Cannot rename '"+oldName+"', new name not provided", "NotEnoughInfo");
        }

        Vector args = new Vector();
        args.add(renameUser_S_ArgDescs[0].getTag());
        args.add("-oldname");
        args.add(oldName);
        args.add("-newname");
        args.add(newName);
        ProgramArgs pArgs = new ProgramArgs(args, renameUser_S_ArgDescs);

        // renameUser_handleCommand carries out the rename through renameUserImpl, and a reason
        // code comes back only for the validation failures.
        this.send(pArgs);

        pArgs = new ProgramArgs();
        this.receive(pArgs, null);

        String exception = pArgs.getArg("-exception");
        if(exception != null) {
            String reasonCode = pArgs.getArg("-reasonCode");
            if(reasonCode != null) {
                throw new UserManagementServiceException(exception, reasonCode);
            }
            throw new CoreServiceExecutionException(exception);
        }
    }


 // **************************************************   
 // This method deletes an existing user.
    public void deleteUser(String username) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException, UserManagementServiceException {

        checkAuth();

        // Only null is caught here. The server rejects an empty name with NotEnoughInfo.
        if(username == null) {
            throw new UserManagementServiceException("Username field is required but was null", "NotEnoughInfo");
        }

        Vector args = new Vector();
        args.add(deleteUser_S_ArgDescs[0].getTag());
        args.add("-username");
        args.add(username);
        ProgramArgs pArgs = new ProgramArgs(args, deleteUser_S_ArgDescs);

        this.send(pArgs);

        pArgs = new ProgramArgs();
        this.receive(pArgs, null);

        // Reply handling matches createUpdateUser: a reason code rebuilds a
        // UserManagementServiceException, and anything else becomes CoreServiceExecutionException.
        String exception = pArgs.getArg("-exception");
        if(exception != null) {
            String reasonCode = pArgs.getArg("-reasonCode");
            if(reasonCode != null) {
                throw new UserManagementServiceException(exception, reasonCode);
            }
            throw new CoreServiceExecutionException(exception);
        }
    }


 // **************************************************   
 // This method caches a password for a user.
    public void cachePassword(String username, String password) throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException, UserManagementServiceException {

        checkAuth();

        // Only null is checked locally. An empty username or password is rejected by the server
        // with reason NotEnoughInfo.
        if(username == null) {
            throw new UserManagementServiceException("Username field is required but was null", "NotEnoughInfo");
        }
        if(password == null) {
            throw new UserManagementServiceException("Password field is required but was null", "NotEnoughInfo");
        }

        Vector args = new Vector();
        args.add(cachePassword_S_ArgDescs[0].getTag());
        args.add("-username");
        args.add(username);
        args.add("-password");
        // The password travels as a plain option value. The server encodes it before storing it.
        args.add(password);
        ProgramArgs pArgs = new ProgramArgs(args, cachePassword_S_ArgDescs);

        this.send(pArgs);

        pArgs = new ProgramArgs();
        this.receive(pArgs, null);

        String exception = pArgs.getArg("-exception");
        if(exception != null) {
            String reasonCode = pArgs.getArg("-reasonCode");
            if(reasonCode != null) {
                throw new UserManagementServiceException(exception, reasonCode);
            }
            throw new CoreServiceExecutionException(exception);
        }
    }




 // **************************************************
 // **************************************************
    private static final ArgDesc[] getUsersGroups_S_ArgDescs = new ArgDesc[] {
        new ArgDesc("getUsersGroups", 18),
        new ArgDesc("-users", 16386)
    };
    /**
     * Describes the reply. Its names travel as positional args, so only the tag and -exception
     * need descriptors.
     */
    private static final ArgDesc[] getUsersGroups_C_ArgDescs = new ArgDesc[] {
        new ArgDesc("getUsersGroups", 18),
        new ArgDesc("-exception", 4)
    };

    /**
     * Server side of both getUsers and getGroups. The presence of the -users switch decides which
     * set is returned.
     */
    public boolean getUsersGroups_handleCommand(ProgramArgs pArgs, OutputStream os) throws IOException {
        if(client) {
            return true;
        }

        // return args; on error "-exception" is added
        Vector args = new Vector();
        args.add(getUsersGroups_C_ArgDescs[0].getTag());

        try {

            // getSwitch on the -users tag is true only when getUsers sent it.
            if(pArgs.getSwitch(getUsersGroups_S_ArgDescs[1].getTag())) {
                HashSet users = getUserSet();
                HashSet groups = getGroupSet(); 

                // Group names are removed from the user key set, so a name listed under both
                // cfg/users/ and cfg/groups/ counts only as a group. For example, users {a, b, g}
                // and groups {g} give {a, b}.
                users.removeAll(groups);
                args.addAll(users);

            } else {
                HashSet groups = getGroupSet(); 

                args.addAll(groups);
            }
        }
        catch(Throwable t) {
            // Any Throwable is logged and reduced to its toString text. The reply below is sent in
            // both paths, so a failure still answers the client's receive.
            logger.log(Level.SEVERE, emuLogPrefix+"Error occurred", t);
        
            args.add("-exception");
            args.add(""+t);
         // when error, in this case, the throwable is converted to string
        }

        // whether error or not, write back with return args
        pArgs = new ProgramArgs(args, getUsersGroups_C_ArgDescs);
        this.send(pArgs);

        return true;
    }
    private HashSet getUserSet() throws CoreServiceException {
        // Both sets come from the inherited getKeySet on a cfg/ prefix.
        return this.getKeySet("cfg/users/");
    }
    private HashSet getGroupSet() throws CoreServiceException {
        return this.getKeySet("cfg/groups/");
    }


    /**
     * The request carries the command tag and -username with the name to look up.
     */
    private static final ArgDesc[] getUserInfo_S_ArgDescs = new ArgDesc[] {
        new ArgDesc("getUserInfo", 18),
        new ArgDesc("-username", 16404)
    };
    /**
     * Describes every tag the handler may send. The per-field tags from -password on follow
     * basicKeyTags in the same order.
     */
    private static final ArgDesc[] getUserInfo_C_ArgDescs = new ArgDesc[] {
            new ArgDesc("getUserInfo", 18),
            new ArgDesc("-userexists", 2),
            new ArgDesc("-exception", 4),
            new ArgDesc("-username", 20),
            new ArgDesc("-password", 4), // set if exists
            new ArgDesc("-fullName", 4)  // set if exists
            ,new ArgDesc("-homeDir", 4) // set if exists
            ,new ArgDesc("-primaryGroup", 4) // set if exists
            ,new ArgDesc("-shell", 4) // set if exists
            ,new ArgDesc("-backupPreference", 4) // set if exists
            ,new ArgDesc("-FTPAllow", 4) // set if exists
            ,new ArgDesc("-mountPoint", 4) // set if exists
            ,new ArgDesc("-PPTPAllow", 4) // set if exists
            ,new ArgDesc("-UID", 4) // set if exists
            ,new ArgDesc("-diskQuotaSizeLimitMegabytes", 4) // set if exists
            ,new ArgDesc("-mailQuotaSizeLimitMegabytes", 4) // set if exists
            ,new ArgDesc("-admin", 4) // set if exists
            ,new ArgDesc("-language", 4) // set if exists
            ,new ArgDesc("-members", 4) // set if exists
    };

    /**
     * Server side of getUserInfo. It fetches all keys for the name in one go, then reports
     * existence and every stored value.
     */
    public boolean getUserInfo_handleCommand(ProgramArgs pArgs, OutputStream os) throws IOException {
        if(client) {
            return true;
        }

        String username = pArgs.getArg(getUserInfo_S_ArgDescs[1].getTag());

        // return args; on error "-exception" is added
        Vector args = new Vector();
        args.add(getUserInfo_C_ArgDescs[0].getTag());

        // The name is echoed back whether or not the user exists, and whether or not the fetch
        // fails.
        args.add("-username");
        args.add(username);


        try {
           
            // One synchronous fetch covers the basic keys and every extra template for this user,
            // bounded by the 30000L limit. addUserInfo then reads only from this cache.
            UniConfKeyCacheAdapter kca = this.getUniConfClient().synchronousFetch( getKeysForUser(username), 30000L);

            // If any requested key did not arrive, the whole request fails and no partial info is
            // returned.
            if(! kca.areAllKeysAvailable()) {
                throw new CoreServiceException("Timeout while fetching user info for "+username);
            }

            // Existence means the password key has a value. A missing user is not an error: the
            // reply just lacks -userexists, and the client method returns null.
            if(kca.getKeyValue("cfg/Users/" + username) != null) { // if it exists
                args.add("-userexists");
                addUserInfo(kca, username, args);
            } // else we just return nothing, no error
        }
        catch(Throwable t) {
            // Failure text goes under -exception. The -username echo already in args is still
            // sent.
            logger.log(Level.SEVERE, emuLogPrefix+"Error occurred", t);
        
            args.add("-exception");
            args.add("" + t);
        }

        // whether error or not, write back with return args
        pArgs = new ProgramArgs(args, getUserInfo_C_ArgDescs);
        this.send(pArgs);

        return true;
    }

    /**
     * Per-user key templates; insertUsername fills in the name. The -userexists test reads the
     * first entry, cfg/Users/~username~. cfg/Groups/~username~ holds the members value.
     */
    private final static String[] basicKeyTemplates = {
        "cfg/Users/~username~",
        "cfg/Full Names/~username~",
        "cfg/auth/users/~username~/homedir",
        "cfg/auth/users/~username~/prigroup",
        "cfg/auth/users/~username~/shell",
        "cfg/Backup Preferences/~username~",
        "cfg/FTPAllow/~username~",
        "cfg/Mount Points/~username~",
        "cfg/PPTPAllow/~username~",
        "cfg/UIDs/~username~",
        "cfg/Quotas/~username~",
        "cfg/Email Quotas/~username~",
        "cfg/admins/~username~",
        "cfg/User Languages/~username~",
        "cfg/Groups/~username~"
    };

    // return arg tags, parallel to basicKeyTemplates
    private final static String[] basicKeyTags = {
        "-password",
        "-fullName",
        "-homeDir",
        "-primaryGroup",
        "-shell",
        "-backupPreference",
        "-FTPAllow",
        "-mountPoint",
        "-PPTPAllow",
        "-UID",
        "-diskQuotaSizeLimitMegabytes",
        "-mailQuotaSizeLimitMegabytes",
        "-admin",
        "-language",
        "-members"
    };

    /**
     * Builds the fetch list: the basic keys first, then one key per extra template. The array is
     * sized from both lengths, so key ends exactly at keys.length. For user bob with no extra
     * templates it holds the 15 keys from cfg/Users/bob to cfg/Groups/bob.
     */
    private String[] getKeysForUser(String username) { // each call generates its own array

        String[] keys = new String[basicKeyTemplates.length + this.extraUserAttributeTemplates.length];

        int key = 0;
        for (int i = 0; i < basicKeyTemplates.length; i++) {
            keys[key++] = insertUsername(basicKeyTemplates[i], username);
        }
        for (int i = 0; i < this.extraUserAttributeTemplates.length; i++) {
            keys[key++] = insertUsername(this.extraUserAttributeTemplates[i], username);
        }
        return keys;
    }
   
    /**
     * Appends tag and value for each basic key that has a value, taking the tag at the same index
     * in basicKeyTags. It then appends the extra attributes as key=value positional args whose
     * keys keep the template form.
     */
    private void addUserInfo(UniConfKeyCacheAdapter kca, String username, Vector v) {
        for (int i = 0; i < basicKeyTemplates.length; i++) {
            String t = kca.getKeyValue(insertUsername(basicKeyTemplates[i],username));
            if(t != null) {
                v.add(basicKeyTags[i]);
                v.add(t);
            }
        }
        // Add extra user attributes; a template ending in "*" matches all keys with that prefix
        for (int i = 0; i < this.extraUserAttributeTemplates.length; i++) {
            String key = insertUsername(this.extraUserAttributeTemplates[i],username);
            if(key.endsWith("*")) {
                String keyNoStar = key.substring(0, key.length()-1);
                String templateNoStar = this.extraUserAttributeTemplates[i].substring(0, this.extraUserAttributeTemplates[i].length()-1);
                String[] keys = kca.getKeysStartingWith(keyNoStar);
                for (int j = 0; j < keys.length; j++) {
                    String t = kca.getKeyValue(keys[j]);
                    if(t != null) {
                        String subkey = keys[j].substring(keyNoStar.length());
                        v.add(templateNoStar+subkey+"="+t);
                    }
                }
            } else {
                // Without a star, the single key's value is returned under the raw template. For
                // example "cfg/Shells/~username~=x", which createOrUpdate can later resolve back
                // to the user's key.
                String t = kca.getKeyValue(key);
                if(t != null) {
                    v.add(this.extraUserAttributeTemplates[i]+"="+t);
                }
            }
        }
    }


    /**
     * Only these fields can be written. Fields such as homeDir, shell and mountPoint, which
     * getUserInfo returns, have no tag here; extra attributes go as positional pairs.
     */
    private static final ArgDesc[] createUpdateUser_S_ArgDescs = new ArgDesc[] {
        new ArgDesc("createUpdateUser", 18)
        ,new ArgDesc("-create", 2)
        ,new ArgDesc("-username", 4)
        ,new ArgDesc("-password", 4)
        ,new ArgDesc("-fullName", 4)
        ,new ArgDesc("-FTPAllow", 4) 
        ,new ArgDesc("-PPTPAllow", 4)
        ,new ArgDesc("-diskQuotaSizeLimitMegabytes", 4)
        ,new ArgDesc("-mailQuotaSizeLimitMegabytes", 4)
        ,new ArgDesc("-admin", 4)
        ,new ArgDesc("-language", 4)
        ,new ArgDesc("-members", 4)
    };
    /**
     * The reply echoes -username and carries -exception and, for reasoned failures, -reasonCode.
     */
    private static final ArgDesc[] createUpdateUser_C_ArgDescs = new ArgDesc[] {
        new ArgDesc("createUpdateUser", 18),
        new ArgDesc("-username", 4),
        new ArgDesc("-exception", 4),
        new ArgDesc("-reasonCode", 4)
    };

    /**
     * Server side of createUser and updateUser. It validates the name, checks whether the name
     * already exists, writes through createOrUpdate, and waits for the account before replying.
     */
    public boolean createUpdateUser_handleCommand(ProgramArgs pArgs, OutputStream os) throws IOException {
        if(client) {
            return true;
        }

        // Each option is null when the client left that field out. createOrUpdate treats null as
        // "do not write".
        boolean create = pArgs.getSwitch("-create");
        String username = pArgs.getArg("-username");
        String password = pArgs.getArg("-password");
        String fullName = pArgs.getArg("-fullName");
        String FTPAllow = pArgs.getArg("-FTPAllow");
        String PPTPAllow = pArgs.getArg("-PPTPAllow");
        String diskQuotaSizeLimitMegabytes = pArgs.getArg("-diskQuotaSizeLimitMegabytes");
        String mailQuotaSizeLimitMegabytes = pArgs.getArg("-mailQuotaSizeLimitMegabytes");
        String admin = pArgs.getArg("-admin");
        String language = pArgs.getArg("-language");
        String members = pArgs.getArg("-members");

        logger.info(emuLogPrefix+(create?"Creating":"Updating")+" user '"+username+"'...");

        // return args; on error "-exception" is added
        Vector args = new Vector();
        args.add(createUpdateUser_C_ArgDescs[0].getTag());

        // The name is echoed before validation, so even a rejected request carries it back.
        if(username != null) {
            args.add(createUpdateUser_C_ArgDescs[1].getTag());
            args.add(username);
        }

        try {

            // Empty names are rejected only here; the client side checks just for null.
            if(username == null || username.length() == 0) {
                throw new UserManagementServiceException("Cannot "+(create?"create":"update")+" user, username missing", "NotEnoughInfo");
            }

            // The password key and the members key are fetched together, because the name is taken
            // if it exists as either a user or a group.
            UniConfKeyCacheAdapter kca = this.getUniConfClient().synchronousFetch(
                new String[] {"cfg/Users/"+username, "cfg/Groups/"+username},
                30000L);

            if(! kca.areAllKeysAvailable()) {
                throw new CoreServiceException("Timeout while checking user info for "+username);
            }

            boolean userExists = kca.getKeyValue("cfg/Users/" + username) != null;
            boolean groupExists = kca.getKeyValue("cfg/Groups/" + username) != null;

            // Create fails if the name exists as either a user or a group; update needs one of
            // them. For example, updating a name that exists only as a group passes, and reaches
            // createOrUpdate with userExists false.
            if(create && (userExists||groupExists)) {
                throw new UserManagementServiceException("Cannot create user '"+username+"'", "AlreadyExists");
            }
            if(!create && !userExists && !groupExists) {
                throw new UserManagementServiceException("Cannot update user '"+username+"'", "DoesNotExist");
            }

            String result = createOrUpdate(create, userExists, groupExists, username,
                password, fullName,
                FTPAllow, PPTPAllow,
                diskQuotaSizeLimitMegabytes, mailQuotaSizeLimitMegabytes,
                admin, language, members, pArgs);

            // createOrUpdate reports a precondition failure by returning a reason code. Any
            // non-null value becomes this exception's reason code, for example NotEnoughInfo for a
            // create without a password.
            if(result != null) {
                throw new UserManagementServiceException("Error "+(create?"creating":"updating")+" user '"+username+"'", result);
            }

            logger.info(emuLogPrefix+"Successfully "+(create?"created":"updated")+" user '"+username+"'");

            // Wait until the user account is usable
            UserAccountWaiter uaw = new UserAccountWaiter(30, true, true);
            uaw.setLogPrefix(UserManagementServiceEndpoint.emuLogPrefix);
            // The reply is held back until the waiter returns, so the client's createUser or
            // updateUser blocks for this wait too. A failure here takes the Throwable branch and
            // carries no reason code.
            uaw.waitFor(username);

        }
        catch(UserManagementServiceException e) {
            // This catch must stay ahead of the Throwable one. It is the only path that adds
            // -reasonCode, which the client needs to rebuild a UserManagementServiceException.
            logger.severe(emuLogPrefix+e+" ("+e.getReasonCode()+")");

            args.add("-exception");
            args.add(""+e);
         // when error, in this case, the throwable is converted to string

            args.add(createUpdateUser_C_ArgDescs[3].getTag());
            args.add(e.getReasonCode());

        }
        catch(Throwable t) {
            logger.log(Level.SEVERE, emuLogPrefix+"Error occurred", t);
        
            args.add("-exception");
            args.add(""+t);
         // when error, in this case, the throwable is converted to string
        }

        // whether error or not, write back with return args
        pArgs = new ProgramArgs(args, createUpdateUser_C_ArgDescs);
        this.send(pArgs);

        return true;
    }

    /**
     * Collects the non-null fields into parallel key and value vectors, then writes them in order
     * with sendSet. It returns a reason code on a failed precondition and null otherwise. Nothing
     * is sent until every pair is collected, so the NotEnoughInfo return writes nothing.
     */
    private String createOrUpdate(boolean create, boolean userExists, boolean groupExists,
        String username,
        String password,
        String fullName,
        String FTPAllow,
        String PPTPAllow,
        String diskQuotaSizeLimitMegabytes,
        String mailQuotaSizeLimitMegabytes,
        String admin,
        String language,
        String members,
        ProgramArgs pArgs
    ) throws CoreServiceException, IOException {

        // A new user needs a password because its key, cfg/Users/<name>, is what the getUserInfo
        // handler tests for existence.
        if( create && password == null) {
            return "NotEnoughInfo";
        }

        Vector keys = new Vector();
        Vector vals = new Vector();

        // On update, a null password leaves the existing password key untouched.
        if(password != null) {
            keys.add("cfg/Users/" + username);
            vals.add(password);
        }

        if(fullName != null) {
            keys.add("cfg/Full Names/" + username);
            vals.add(fullName);
        }

        if(FTPAllow != null) {
            keys.add("cfg/FTPAllow/" + username);
            vals.add(FTPAllow);
        }
        if(PPTPAllow != null) {
            keys.add("cfg/PPTPAllow/" + username);
            vals.add(PPTPAllow);
        }

        // Disk and mail quotas share the three-key layout. The prefix "Email " turns cfg/Quotas/
        // into cfg/Email Quotas/, matching basicKeyTemplates.
        addQuotaArgs(username, diskQuotaSizeLimitMegabytes, keys, vals, "");
        addQuotaArgs(username, mailQuotaSizeLimitMegabytes, keys, vals, "Email ");

            // admin only for users, not groups
        if((create && members == null || userExists ) && admin != null) {
            keys.add("cfg/admins/" + username);
            vals.add(admin);
        }
        
        if(language != null) {
            keys.add("cfg/User Languages/" + username);
            vals.add(language);
        }

        // members
        if(members != null) {
            keys.add("cfg/Groups/" + username);
            vals.add(members);
        }

        // positional args are extra user attributes as key=value pairs
        for (int i = 0; i < pArgs.getArgCount(); i++) {
            String pair = pArgs.getArg(i, "");
            int index = pair.indexOf('=');
            if(index < 0) {
                logger.info(emuLogPrefix+"Invalid arg (ignoring): "+pair);
            } else {
                String key = insertUsername(pair.substring(0, index).trim(), username);
                String value = pair.substring(index+1).trim();
                keys.add(key);
                vals.add(value);
            }
        }

        UniConfClient uniConfClient = this.getUniConfClient();

        // keys and vals were filled in step, so index i pairs them. The sets go out in the order
        // they were added.
        for (int i = 0; i < keys.size(); i++) {
            uniConfClient.sendSet((String)keys.elementAt(i), (String)vals.elementAt(i));
        }

        return null;
    }

    /**
     * Replaces only the first ~username~; 10 is the length of "~username~". "cfg/UIDs/~username~"
     * with bob gives "cfg/UIDs/bob", and a template without the marker comes back unchanged.
     */
    private String insertUsername(String template, String username) {
        int index = template.indexOf("~username~");
        if(index >= 0) {
            template = template.substring(0, index) + username + template.substring(index+10);
        }
        return template;
    }


    /**
     * Adds three keys and three values, keeping the vectors parallel. For disk quota "0" and user
     * bob it sets cfg/Quota Choice/bob=noquota, cfg/Quotas/bob=0 and cfg/Quota Value/bob=0. With
     * prefix "Email " the keys become cfg/Email Quota Choice/bob and so on.
     */
    private void addQuotaArgs(String username, String quota, Vector keys, Vector vals, String prefix) {

        if(quota == null) {
            return;
        }

        keys.add("cfg/"+prefix+"Quota Choice/"+username);

        keys.add("cfg/"+prefix+"Quotas/"+username);
        keys.add("cfg/"+prefix+"Quota Value/"+username);

        // Only the exact text "0" means no quota; any other text, "00" included, is marked
        // specified.
        if(quota.equals("0")) {
            vals.add("noquota");
        } else {
            vals.add("specified");
        }
        vals.add(quota);
        vals.add(quota);
    }






    private static final ArgDesc[] deleteUser_S_ArgDescs = new ArgDesc[] {
        new ArgDesc("deleteUser", 18),
        new ArgDesc("-username", 4),
    };
    /**
     * Describes the reply: the echoed name, plus -exception and -reasonCode on failure.
     */
    private static final ArgDesc[] deleteUser_C_ArgDescs = new ArgDesc[] {
        new ArgDesc("deleteUser", 18),
        new ArgDesc("-username", 4),
        new ArgDesc("-exception", 4),
        new ArgDesc("-reasonCode", 4)
    };

    /**
     * Server side of deleteUser. It validates the name, deletes one key, and always replies.
     */
    public boolean deleteUser_handleCommand(ProgramArgs pArgs, OutputStream os) throws IOException {
        if(client) {
            return true;
        }

        String username = pArgs.getArg("-username");

        logger.info(emuLogPrefix+"Deleting user '"+username+"'...");

        // return args; on error "-exception" is added
        Vector args = new Vector();
        args.add(deleteUser_C_ArgDescs[0].getTag());

        if(username != null) {
            args.add(deleteUser_C_ArgDescs[1].getTag());
            args.add(username);
        }

        try {

            // Only cfg/Users/<name> is deleted, with no existence check first. That is the key
            // getUserInfo tests, so afterwards the user reads as absent, while the other per-user
            // keys are left as they were.
            if(username == null || username.length() == 0) {
                throw new UserManagementServiceException("Cannot delete user, username missing", "NotEnoughInfo");
            }

            // just delete password entry here
            getUniConfClient().sendDel("cfg/Users/" + username);

            logger.info(emuLogPrefix+"Successfully deleted user '"+username+"'");
        }
        catch(UserManagementServiceException e) {
            logger.severe(emuLogPrefix+e+" ("+e.getReasonCode()+")");

            args.add("-exception");
            args.add(""+e);
         // when error, in this case, the throwable is converted to string

            args.add(deleteUser_C_ArgDescs[3].getTag());
            args.add(e.getReasonCode());

        }
        catch(Throwable t) {

            logger.log(Level.SEVERE, emuLogPrefix+"Error occurred", t);
        
            args.add("-exception");
            args.add(""+t);
         // when error, in this case, the throwable is converted to string
  
        }

        // whether error or not, write back with return args
        pArgs = new ProgramArgs(args, deleteUser_C_ArgDescs);
        this.send(pArgs);

        return true;
    }





    private static final ArgDesc[] renameUser_S_ArgDescs = new ArgDesc[] {
        new ArgDesc("renameUser", 18),
        new ArgDesc("-oldname", 20),
        new ArgDesc("-newname", 20)
    };
    /**
     * Unlike the other replies, this one does not echo any name.
     */
    private static final ArgDesc[] renameUser_C_ArgDescs = new ArgDesc[] {
        new ArgDesc("renameUser", 18),
        new ArgDesc("-exception", 4),
        new ArgDesc("-reasonCode", 4)
    };

    /**
     * Server side of renameUser. It validates both names, then performs the rename through
     * renameUserImpl.
     */
    public boolean renameUser_handleCommand(ProgramArgs pArgs, OutputStream os) throws IOException {
        if(client) {
            return true;
        }

        String oldName = pArgs.getArg("-oldname");
        String newName = pArgs.getArg("-newname");

        logger.info(emuLogPrefix+"Renaming user '"+oldName+"' to '"+newName+"'...");

        // return args; on error "-exception" is added
        Vector args = new Vector();
        args.add(renameUser_C_ArgDescs[0].getTag());

        try {

            if(oldName == null || oldName.length() == 0) {
                throw new UserManagementServiceException("Cannot rename user, old name missing", "NotEnoughInfo");
            }

            if(newName == null || newName.length() == 0) {
                throw new UserManagementServiceException("Cannot rename user, new name missing", "NotEnoughInfo");
            }

            // The names are later joined with spaces into one command line, so a space would split
            // them into extra words. For example, old name "a b" and new name "c" would send
            // "rename a b c".
            if(!isPlainName(oldName) || !isPlainName(newName)) {
                throw new UserManagementServiceException("Cannot rename user, name contains whitespace or control characters", "InvalidParameter");
            }

            renameUserImpl(oldName, newName);

            logger.info(emuLogPrefix+"Successfully renamed user '"+oldName+"' to '"+newName+"'");
        }
        catch(UserManagementServiceException e) {
            logger.severe(emuLogPrefix+e+" ("+e.getReasonCode()+")");

            args.add("-exception");
            args.add(""+e);
         // when error, in this case, the throwable is converted to string

            args.add(renameUser_C_ArgDescs[2].getTag());
            args.add(e.getReasonCode());

        }
        catch(Throwable t) {

            logger.log(Level.SEVERE, emuLogPrefix+"Error occurred", t);
        
            args.add("-exception");
            args.add(""+t);
         // when error, in this case, the throwable is converted to string
  
        }

        // whether error or not, write back with return args
        pArgs = new ProgramArgs(args, renameUser_C_ArgDescs);
        this.send(pArgs);

        return true;
    }
    /**
     * Returns false at the first whitespace, Unicode space or ISO control character; isSpaceChar
     * also catches spaces that isWhitespace does not. An empty name returns true, so callers must
     * reject empty names first.
     */
    private static boolean isPlainName(String name) {
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if(Character.isWhitespace(c) || Character.isSpaceChar(c) || Character.isISOControl(c)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Runs the rename through a remote-control session logged in as root. It reads and decodes the
     * stored cfg/users/root entry, connects, sends one command line, and treats a null reply or
     * one starting with ERROR as failure.
     */
    private void renameUserImpl(String oldName, String newName) throws CoreServiceException, CoreServiceExecutionException {

        // get root's password
        //
        String rootPassword = UniConfPasswordDecoder.decodePassword(this.getKeyValue("cfg/users/root"));
        // A null decode result stops the rename before any connection is opened.
        if(rootPassword == null) {
            throw new CoreServiceExecutionException("Failed to get root's password");
        }

        // connect
        ZentatecRemoteControlClient nrcc = null;
        try {
            nrcc = new ZentatecRemoteControlClient();

            if(! nrcc.connect("root", rootPassword)) {
                throw new CoreServiceExecutionException("Failed to connect to ZentatecRemoteControlClient");
            }

            // send rename request
            if(! nrcc.send("rename " + oldName + " " + newName)) {
                throw new CoreServiceExecutionException("Failed to send 'rename' to ZentatecRemoteControlClient");
            }

            // receive and analyze return
            String result = nrcc.receive();
            if(result == null || result.startsWith("ERROR")) {
                throw new CoreServiceExecutionException("Failed to rename " + oldName + " to " + newName + " using ZentatecRemoteControlClient");
            }

        } finally {
            // disconnect
            if(nrcc != null) {
                // The finally disconnects whenever the client object was created, including after
                // a refused connect or an exception from send or receive.
                nrcc.disconnect();
            }
        }
    }



    private static final ArgDesc[] cachePassword_S_ArgDescs = new ArgDesc[] {
        new ArgDesc("cachePassword", 18),
        new ArgDesc("-username", 4),
        new ArgDesc("-password", 4)
    };
    private static final ArgDesc[] cachePassword_C_ArgDescs = new ArgDesc[] {
        new ArgDesc("cachePassword", 18),
        new ArgDesc("-username", 4),
        new ArgDesc("-exception", 4),
        new ArgDesc("-reasonCode", 4)
    };

    /**
     * Server side of cachePassword. It validates both values and stores the encoded password,
     * replying in both the success and the failure path.
     */
    public boolean cachePassword_handleCommand(ProgramArgs pArgs, OutputStream os) throws IOException {
        if(client) {
            return true;
        }

        String username = pArgs.getArg("-username");
        String password = pArgs.getArg("-password");

        logger.info(emuLogPrefix+"Caching password for user '"+username+"'...");

        // return args; on error "-exception" is added
        Vector args = new Vector();
        args.add(cachePassword_C_ArgDescs[0].getTag());

        if(username != null) {
            args.add(cachePassword_C_ArgDescs[1].getTag());
            args.add(username);
        }

        try {

            // Writes only cfg/Users2/<name>, which is separate from the cfg/Users/<name> key used
            // for existence, and does not check that the user exists.
            if(username == null || username.length() == 0) {
                throw new UserManagementServiceException("Cannot cache password for user, username missing", "NotEnoughInfo");
            }
            // Unlike the username-only commands, both values must be non-empty here.
            if(password == null || password.length() == 0) {
                throw new UserManagementServiceException("Cannot cache password for user, password missing", "NotEnoughInfo");
            }

            // Store the encoded password in the cfg/Users2 space.
            getUniConfClient().sendSet("cfg/Users2/" + username, UniConfPasswordDecoder.encodePassword(password));

            logger.info(emuLogPrefix+"Successfully cached password for user '"+username+"'");
        }
        catch(UserManagementServiceException e) {
            // The reason code goes back under -reasonCode, so the client rethrows a
            // UserManagementServiceException.
            logger.severe(emuLogPrefix+e+" ("+e.getReasonCode()+")");

            args.add("-exception");
            args.add(""+e);
         // when error, in this case, the throwable is converted to string

            args.add(cachePassword_C_ArgDescs[3].getTag());
            args.add(e.getReasonCode());

        }
        catch(Throwable t) {

            logger.log(Level.SEVERE, emuLogPrefix+"Error occurred", t);
        
            args.add("-exception");
            args.add(""+t);
         // when error, in this case, the throwable is converted to string
  
        }

        // whether error or not, write back with return args
        pArgs = new ProgramArgs(args, cachePassword_C_ArgDescs);
        // Sent in both the success and the failure path, so the client's receive always gets a
        // reply unless the send itself throws.
        this.send(pArgs);

        return true;
    }


}
