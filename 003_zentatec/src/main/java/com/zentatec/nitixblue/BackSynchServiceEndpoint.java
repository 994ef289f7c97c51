/*
 * Keeps the users of a UserManagementService in step with the home users reported by a
 * DominoUserManager, and answers login checks from the result, over a local socket service named
 * "NDC:BackSynchService". The static register method installs the endpoint factory, the socket
 * manager and a localhost location, and the access method connects a client. A client endpoint
 * sends an "initialize" command, then "backSynch" commands, and reads a status reply to each. The
 * server endpoint that handles them owns the umsvc and dum handles. Each back-synch pass loads
 * both user sets and sorts service users by a password prefix. It then creates, renames, updates
 * or disables accounts, and rebuilds the maps that authenticateUserImpl and authorizeImpl read.
 */
package com.zentatec.nitixblue;

import com.zentatec.args.ArgDesc;
import com.zentatec.args.ProgramArgs;
import com.zentatec.domino.DominoName;
import com.zentatec.domino.DominoReplicationSetting;
import com.zentatec.domino.DominoSession;
import com.zentatec.domino.DominoUserInfo;
import com.zentatec.domino.DominoUserManager;
import com.zentatec.domino.DominoUtils;
import com.zentatec.endpoint.Endpoint;
import com.zentatec.endpoint.ServiceEndpointFactory;
import com.zentatec.endpoint.ServiceEndpointRegistry;
import com.zentatec.endpoint.ServiceLocationInfo;
import com.zentatec.endpoint.SocketServiceEndpointManager;
import com.zentatec.fas.UserAuthenticationServiceEndpoint;
import com.zentatec.fcs.CoreServiceAccessCredentials;
import com.zentatec.fcs.CoreServiceAccessUnauthenticatedException;
import com.zentatec.fcs.CoreServiceExecutionException;
import com.zentatec.fcs.CoreServices;
import com.zentatec.fcs.LFUserInfo;
import com.zentatec.fcs.UserManagementService;
import com.zentatec.fcs.UserManagementServiceException;
import com.zentatec.uniconf.LanguageCodeMapping;
import com.zentatec.uniconf.ZentatecLocale;
import com.zentatec.utils.AddonProperties;
import com.zentatec.utils.Convert;
import com.zentatec.utils.RandomPassword;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.NotesException;

/**
 * One class plays both roles: the inherited client flag decides whether an instance only sends
 * commands or runs the command loop and does the work. Server state is held per instance, so every
 * endpoint the factory builds has its own service handles, per-pass collections and authentication
 * maps. Only the magic password and the two cached prefixes are static and shared.
 */
class BackSynchServiceEndpoint extends UserAuthenticationServiceEndpoint
{
    /**
     * Logs under the plugin's logger name rather than this class's name, so these messages fall
     * under the same logger configuration as the plugin.
     */
    private static Logger logger = Logger.getLogger("com.zentatec.nitixblue.BackSynchPlugin");

    //-------------------------------------------------------------

    private static final String logPrefix = "BackSynch Service: ";

    //-------------------------------------------------------------

    private static final String BackSynchService = "NDC:BackSynchService";

    /**
     * Set by registerBackSynchServiceEndpoint and read by authorizeImpl, which accepts it for any
     * username. Until registration it is null, and no password string equals null, so that check
     * cannot pass before then.
     */
    private static String magicPassword;

    //-------------------------------------------------------------

    /** Registers a ServiceEndpointFactory, and ServiceEndpointManager
     *  for the BackSynchService.  Also creates and returns the magicPassword
     *  which this service accepts for authorization. */
    public static String registerBackSynchServiceEndpoint()
    {
        // Each call replaces any earlier value, so only the password returned by the latest
        // registration is accepted.
        magicPassword = (new RandomPassword(30, 40)).generate();

        // Each endpoint the registry asks for is a new BackSynchServiceEndpoint around the given
        // streams and role. The serviceName argument is not consulted because this factory is
        // registered under one name only.
        ServiceEndpointFactory serviceEndpointFactory =
                new ServiceEndpointFactory() {
                    public Endpoint createServiceEndpoint(
                        String serviceName,
                        InputStream inputStream,
                        OutputStream outputStream,
                        boolean client)
                    {
                        return new BackSynchServiceEndpoint(inputStream, outputStream, client);
                    }
                };

        ServiceEndpointRegistry.registerFactory(
                BackSynchService,
                serviceEndpointFactory);

        // The manager's name is logPrefix cut before its last colon, so "BackSynch Service: "
        // becomes "BackSynch Service".
        SocketServiceEndpointManager sem =
                new SocketServiceEndpointManager(
                        logPrefix.substring(0, logPrefix.lastIndexOf(":")),
                        -2219);

        // The one service name is listed both as accessible and as provided by this manager, and
        // provision is switched on before the manager is registered.
        sem.addAccessibleServices(new String[] { BackSynchService });
        sem.addProvidedServices(new String[] { BackSynchService });
        sem.provideService(true);

        ServiceEndpointRegistry.registerServiceEndpointManager(sem);

        // The location sends clients to localhost on the port this manager serves, so
        // accessBackSynchServiceEndpoint reaches the socket set up above. The port is read only
        // after provideService(true) has been called.
        ServiceEndpointRegistry.registerServiceLocation(
                new ServiceLocationInfo(
                        BackSynchService,
                        "localhost",
                        new int[] { sem.getServicePort() }));

        // Returns the same value now held in magicPassword, which authorizeImpl accepts.
        return magicPassword;
    }

    /** Accesses a ServiceEndpoint for the BackSynchService, blocking as
     *  necessary while connecting.
     *  @return the ServiceEndpoint */
    public static BackSynchServiceEndpoint accessBackSynchServiceEndpoint()
    {
        // Resolves through the registry, using the location registered by
        // registerBackSynchServiceEndpoint, which must therefore run first. The cast holds because
        // the factory registered for this name only builds BackSynchServiceEndpoint objects.
        return (BackSynchServiceEndpoint)
                ServiceEndpointRegistry.accessService(
                        BackSynchService,
                        null,
                        null,
                        60000,
                        false);
    }

    //-------------------------------------------------------------

    public BackSynchServiceEndpoint(
        InputStream inputStream, OutputStream outputStream, boolean client)
    {
        // The superclass keeps the streams and the client flag, and run and both command handlers
        // branch on that flag.
        super(inputStream, outputStream, client);
    }

    //-------------------------------------------------------------

    /** Runs this ServiceEndpoint.
     *  If this has been entered by a server thread, then this implementation
     *  of run services commands from the client until the connection to the
     *  client is broken.  The BackSynchService is session-oriented, with a
     *  session ending when the client connection is broken.
     *  If this is a client, then this method returns immediately. */
    @Override
    public void run()
    {
        // A client endpoint does no work in run; the calling thread drives its commands through
        // initialize() and backSynch().
        if (client)
        {
            return;
        }

        logger.info(logPrefix + "Server starting");

        // Blocks in the inherited command loop until the client connection breaks.
        super.run();

        // Releases umsvc and dum when the session ends, so a later session starts from null
        // handles and must send "initialize" again.
        terminate();

        logger.info(logPrefix + "Server ending");
    }

    //-------------------------------------------------------------

    private UserManagementService umsvc;
    /**
     * umsvc and dum stay null until doInitialize sets them, and go back to null through terminate
     * or through re-initialization after a pass. The back-synch steps call both directly, and
     * authenticateUserImpl checks dum for null before using it.
     */
    private DominoUserManager dum;

    //-------------------------------------------------------------

    /** Initialize this ServiceEndpoint.  This must be called before
     *  attempting to use the BackSynch service (the backSynch(...) method).
     *  @return true if the BackSynch is successfully initialized. */
    private boolean doInitialize()
    {
        // Each handle is obtained only while it is null, so a repeated "initialize" on one
        // connection reuses whatever is already held.
        if (umsvc == null)
        {
            try
            {
                umsvc = CoreServices.getUserManagementService(
                            null,
                            new CoreServiceAccessCredentials());
            }
            catch (CoreServiceAccessUnauthenticatedException e)
            {
                // The exception is only logged; umsvc stays null and the check below reports the
                // failure.
                logger.severe(logPrefix + "Exception: " + e);
            }

            if (umsvc == null)
            {
                logger.severe(logPrefix + "Failed to get access to UserManagementService!");
                return false;
            }
        }

        if (dum == null)
        {
            dum = new DominoUserManager(9, true);
            if (! dum.init())
            {
                logger.severe(logPrefix + "Failed to init DominoUserManager!");
                return false;
            }
            // This runs only when dum is newly created. backsynchStep1_b_1_createUser makes the
            // same call for each user it creates, with the new service name first and the short
            // name second.
            dum.ensureUsersIDFileIsInBackupDir("root", "root");
        }

        return true;
    }

    /**
     * Detaches umsvc and terminates dum, nulling each one so that doInitialize builds new ones.
     * With both already null it does nothing.
     */
    private void terminate()
    {
        if (umsvc != null)
        {
            CoreServices.detach(umsvc);
            umsvc = null;
        }
        if (dum != null)
        {
            dum.term();
            dum = null;
        }
    }

    //-------------------------------------------------------------

    public static final ArgDesc[]
        initialize_S_ArgDescs =
            {
                new ArgDesc("initialize", 18),
            };

    /**
     * The reply to "initialize" carries the command tag and a "-status" value. The request side,
     * initialize_S_ArgDescs, holds only the tag.
     */
    public static final ArgDesc[]
        initialize_C_ArgDescs =
            {
                new ArgDesc("initialize", 18),
                new ArgDesc("-status", 1044),
            };

    /** Initialize this ServiceEndpoint.  This must be called before
     *  attempting to use the BackSynch service (the backSynch(...) method).
     *  @return true if the BackSynch is successfully initialized. */
    public boolean initialize()
        throws IOException
    {
        // Runs on the client side: it sends a request holding only the command tag, then blocks
        // for the server's reply.
        String label = logPrefix + "initialize[client]: ";
        logger.info(label + "Begin...");

        Vector args = new Vector();
        args.add(initialize_S_ArgDescs[0].getTag());

        ProgramArgs pArgs = new ProgramArgs(args, initialize_S_ArgDescs);

        // Send the command request.
        send(pArgs);

        // Get and interpret the command reply.
        pArgs = new ProgramArgs();
        // Blocks until the reply arrives, and the fresh ProgramArgs receives its parsed values.
        receive(pArgs, /*Endpoint*/null);

        // A reply without "-status" reads as -1, the same value the server sends when
        // initialization fails.
        int status =
                pArgs.getArg(
                        initialize_C_ArgDescs[1].getTag(),
                        -1);

        logger.info(label + "...done, status = " + status);

        // Only status 0 counts as success.
        return status == 0;
    }

    /** Handles the command sent by initialize() on a ServiceEndpoint in client mode. */
    public boolean initialize_handleCommand(
            ProgramArgs pArgs,
            OutputStream os)
            throws IOException
    {
        if (client)
        {
            // Ignore superfluous command reply.
            return true;
        }

        // Received command request.

        String label = logPrefix + "initialize[server]: ";
        logger.info(label + "Begin...");

        // The status is 0 when both handles are ready, otherwise -1.
        int status = doInitialize() ? 0 : -1;

        logger.info(label + "...done, status = " + status);

        // The reply is built as a token list: the command tag, "-status", then the status as text,
        // for example "initialize", "-status", "0".
        Vector args = new Vector();
        args.add(initialize_C_ArgDescs[0].getTag());
        args.add(initialize_C_ArgDescs[1].getTag());
        args.add("" + status);

        pArgs = new ProgramArgs(args, initialize_C_ArgDescs);

        // Send the command reply.
        send(pArgs);

        return true;
    }

    //-------------------------------------------------------------

    public static final ArgDesc[]
        backSynch_S_ArgDescs =
            {
                new ArgDesc("backSynch", 18),
                new ArgDesc("-verbose", 36),
            };

    /**
     * The reply to "backSynch" has the tag and "-status". Any further tokens are positional and
     * carry the localized action messages.
     */
    public static final ArgDesc[]
        backSynch_C_ArgDescs =
            {
                new ArgDesc("backSynch", 18),
                new ArgDesc("-status", 1044),
            };

    /** Requests the BackSynchService to back-synch the Domino users into the Foundations.
     *  @param verbose log the back-synch start/end messages if true.
     *  @param actionsTaken if not null, receives the messages describing the actions taken.
     *  @return zero if the back-synch steps were performed successfully. */
    public int backSynch(boolean verbose, Collection actionsTaken)
        throws IOException
    {
        String label = logPrefix + "backSynch[client]: ";

        // verbose controls only logging on this side. It is also sent along so that the server
        // logs its per-step counts.
        if (verbose)
        {
            logger.info(label + "Begin...");
        }

        Vector args = new Vector();
        args.add(backSynch_S_ArgDescs[0].getTag());
        args.add(backSynch_S_ArgDescs[1].getTag());
        // The flag travels as the text "true" or "false" after the "-verbose" tag, and the server
        // reads it back as a boolean.
        args.add("" + verbose);

        ProgramArgs pArgs = new ProgramArgs(args, backSynch_S_ArgDescs);

        // Send the command request.
        send(pArgs);

        // Get and interpret the command reply.
        pArgs = new ProgramArgs();
        receive(pArgs, /*Endpoint*/null);

        // A missing status reads as -1.
        int status =
                pArgs.getArg(
                        backSynch_C_ArgDescs[1].getTag(),
                        -1);

        if (verbose)
        {
            logger.info(label + "...done, status = " + status);
        }

        if (actionsTaken != null)
        {
            // The positional tokens after the status are the server's action messages from this
            // pass.
            actionsTaken.addAll(pArgs.getPositionalArgs());
        }

        return status;
    }

    /** Handles the command sent by backSynch(...) on a ServiceEndpoint in client mode. */
    public boolean backSynch_handleCommand(
            ProgramArgs pArgs,
            OutputStream os)
            throws IOException
    {
        if (client)
        {
            // Ignore superfluous command reply.
            return true;
        }

        // Received command request.

        boolean verbose = pArgs.getArg(backSynch_S_ArgDescs[1].getTag(), false);

        // Actually do it!
        int status = doUserBackSynching(verbose);

        // The reply tokens are the tag, "-status", the status, and then every message the pass put
        // into actionsTaken. That Vector is created anew at the start of each pass, so messages
        // from an earlier pass are not resent.
        Vector args = new Vector();
        args.add(backSynch_C_ArgDescs[0].getTag());
        args.add(backSynch_C_ArgDescs[1].getTag());
        args.add("" + status);
        args.addAll(actionsTaken);

        pArgs = new ProgramArgs(args, backSynch_C_ArgDescs);

        // Send the command reply.
        send(pArgs);

        return true;
    }

    //-------------------------------------------------------------

    private static String ActivePrefix, DisabledPrefix;

    /**
     * Built once per process from the addon name and cached in a static field. For example, an
     * addon named X gives "NOLOGIN:a:addon:X:", and the disabled form below differs only in "d".
     */
    private String getActivePrefix()
    {
        if (ActivePrefix == null)
        {
            ActivePrefix = "NOLOGIN:a:addon:" + AddonProperties.getAddonName() + ":";
        }
        return ActivePrefix;
    }

    /**
     * Same lazy caching as getActivePrefix, for the disabled marker.
     */
    private String getDisabledPrefix()
    {
        if (DisabledPrefix == null)
        {
            DisabledPrefix = "NOLOGIN:d:addon:" + AddonProperties.getAddonName() + ":";
        }
        return DisabledPrefix;
    }

    //-------------------------------------------------------------

    private static final int
        FoundationsActiveUser =      1,
        FoundationsDisabledUser =   -1,
        ThisAddonActiveUser =        2,
        ThisAddonDisabledUser =     -2,
        OtherAddonActiveUser =       3,
        OtherAddonDisabledUser =    -3,
        UnknownPasswordStatus =      0;

    /**
     * The order of the checks matters. The exact "NOLOGIN" is tested first, and any other value
     * not starting with "NOLOGIN:" counts as an active user with an ordinary password. This
     * addon's prefixes are tested before the generic "NOLOGIN:a:" and "NOLOGIN:d:", so its own
     * users are not filed under another addon. With addon X, "NOLOGIN:a:addon:X:U1" is
     * ThisAddonActiveUser, "NOLOGIN:a:addon:Y:U1" is OtherAddonActiveUser, and "NOLOGIN:x" or null
     * is UnknownPasswordStatus.
     */
    private int categorizePassword(String password)
    {
        if (password == null)
        {
            return UnknownPasswordStatus;
        }
        if (password.equals("NOLOGIN"))
        {
            return FoundationsDisabledUser;
        }
        if (! password.startsWith("NOLOGIN:"))
        {
            return FoundationsActiveUser;
        }
        if (password.startsWith(getActivePrefix()))
        {
            return ThisAddonActiveUser;
        }
        if (password.startsWith(getDisabledPrefix()))
        {
            return ThisAddonDisabledUser;
        }
        if (password.startsWith("NOLOGIN:a:"))
        {
            return OtherAddonActiveUser;
        }
        if (password.startsWith("NOLOGIN:d:"))
        {
            return OtherAddonDisabledUser;
        }
        return UnknownPasswordStatus;
    }

    /**
     * These helpers rely on the category codes. Positive values mean active and negative values
     * mean disabled, the magnitude 1, 2 or 3 gives the source, and 0 means unknown.
     */
    private boolean isFoundationsUser(String password)
    {
        int cat = categorizePassword(password);
        return cat == FoundationsActiveUser || cat == FoundationsDisabledUser;
    }
    private boolean isThisAddonUser(String password)
    {
        int cat = categorizePassword(password);
        return cat == ThisAddonActiveUser || cat == ThisAddonDisabledUser;
    }
    private boolean isOtherAddonUser(String password)
    {
        int cat = categorizePassword(password);
        return cat == OtherAddonActiveUser || cat == OtherAddonDisabledUser;
    }
    /**
     * Step 7 uses this to leave out admins whose password is a disabled marker such as "NOLOGIN".
     */
    private boolean isActiveUser(String password)
    {
        int cat = categorizePassword(password);
        return cat == FoundationsActiveUser || cat == ThisAddonActiveUser || cat == OtherAddonActiveUser;
    }
    private boolean isDisabledUser(String password)
    {
        int cat = categorizePassword(password);
        return cat == FoundationsDisabledUser || cat == ThisAddonDisabledUser || cat == OtherAddonDisabledUser;
    }
    /**
     * Gives the constant's name for a category code. Any code outside the seven known ones maps to
     * "UnknownPasswordStatus".
     */
    private String nameOfCategory(int passwordCategory)
    {
        switch (passwordCategory)
        {
            case FoundationsActiveUser:
            return "FoundationsActiveUser";
            case FoundationsDisabledUser:
            return "FoundationsDisabledUser";
            case ThisAddonActiveUser:
            return "ThisAddonActiveUser";
            case ThisAddonDisabledUser:
            return "ThisAddonDisabledUser";
            case OtherAddonActiveUser:
            return "OtherAddonActiveUser";
            case OtherAddonDisabledUser:
            return "OtherAddonDisabledUser";
            default:
            case UnknownPasswordStatus:
                return "UnknownPasswordStatus";
        }
    }

    /**
     * A mirrored user's stored password is a marker made of a prefix and a UNID, for example
     * "NOLOGIN:a:addon:X:" + "U1" when active. The real password is kept apart in
     * unidToPasswordMap.
     */
    private String createDominoUserPassword(boolean active, String UNID)
    {
        if (active)
        {
            return getActivePrefix() + UNID;
        }
        else
        {
            return getDisabledPrefix() + UNID;
        }
    }
    /**
     * Reverses createDominoUserPassword by dropping whichever of this addon's prefixes matches, so
     * "NOLOGIN:d:addon:X:U1" yields "U1". Every other category, null included, yields the empty
     * string.
     */
    private String getUNIDFromDominoUserPassword(String password)
    {
        switch (categorizePassword(password))
        {
            case ThisAddonDisabledUser:
                return password.substring(getDisabledPrefix().length());
            case ThisAddonActiveUser:
                return password.substring(getActivePrefix().length());
            case FoundationsActiveUser:
            case FoundationsDisabledUser:
            case OtherAddonActiveUser:
            case OtherAddonDisabledUser:
            case UnknownPasswordStatus:
            default:
                return "";
        }
    }

    //-------------------------------------------------------------

    private String backsynchStatusKey = "";
    private Object[] backsyncStatusArgs;
    private int numUsersCreated, numUsersRenamed, numUsersUpdated, numUsersDisabled;
    /**
     * Records the last message key and arguments in fields, then formats the localized text from
     * the com.zentatec.nitixblue.msgs bundle. The returned string is what callers store in
     * actionsTaken and what the client finally receives.
     */
    private String setBackSynchMsgStatus(String statusKey, Object[] args)
    {
        backsynchStatusKey = statusKey;
        backsyncStatusArgs = args;

        MessageFormat f = ZentatecLocale.getMessageFormat(
                ZentatecLocale.getBundle("com.zentatec.nitixblue.msgs"),
                backsynchStatusKey);

        return f.format(backsyncStatusArgs).toString();
    }

    //-------------------------------------------------------------

    private DominoName               thisDominoServerName;
    /**
     * Holds the localized action messages of the current pass. It is recreated at the start of
     * each pass and read by backSynch_handleCommand to build the reply.
     */
    private Vector                   actionsTaken;
    /**
     * Holds the home users from dum, keyed by UNID with LFUserInfo values. Step 1 rewrites the
     * password on each record.
     */
    private HashMap                  homeUsers;
    /**
     * Holds the usernames of all service users. It is kept current as users are created or
     * renamed, so each new name is checked against names taken earlier in the same pass.
     */
    private HashSet                  lfUsers;
    /**
     * Maps a UNID to a LinkedList of service users whose password carries this addon's marker for
     * that UNID. A list longer than one means several accounts claim the same home user.
     */
    private HashMap                  dominoUsers;
    /**
     * These three lists hold users with ordinary or plain "NOLOGIN" passwords, users with another
     * addon's marker, and users whose password fits no category, null included.
     */
    private LinkedList               foundationsUsers;
    private LinkedList               otherAddonUsers;
    private LinkedList               unknownTypeUsers;
    /**
     * Copied from the request at the start of each pass; the step methods log their "Checking ..."
     * lines only when it is true.
     */
    private boolean                  verbose;

    /**
     * Loads both user sets and files every service user into exactly one bucket by password
     * category: own-marker users go into dominoUsers and the rest into the three lists. It changes
     * no accounts, so an exception here aborts the pass before anything is modified.
     */
    private void obtainUserInfoForBackSynch()
        throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException,
               IOException, NotesException
    {
    String username;
    LFUserInfo uiFoundations;
    int retry;
    String msg;

        actionsTaken = new Vector();
        // The server's own name is later compared with each new user's mail server to decide
        // whether to enable replication.
        thisDominoServerName = DominoUtils.getServerInfoFromDominoEnv().getDominoServerName();
        homeUsers = dum.getHomeUsers();
        lfUsers = umsvc.getUsers();

        dominoUsers = new HashMap();
        foundationsUsers = new LinkedList();
        otherAddonUsers = new LinkedList();
        unknownTypeUsers = new LinkedList();
        for (Iterator it = lfUsers.iterator(); it.hasNext(); )
        {
            username = (String)it.next();
            uiFoundations = null;
            // Each user is fetched at most twice; a null result leads to a logged retry before the
            // second attempt.
            for (retry = 0; retry < 2; ++retry)
            {
                if (retry > 0)
                {
                    logger.info("WARNING: Re-fetching info (retry: " + retry + ") for: " + username);
                }

                uiFoundations = umsvc.getUserInfo(username);
                if (uiFoundations != null)
                    break;
            }
            // If the user is still null after two attempts, the pass stops by throwing.
            // doUserBackSynching catches this and responds with a full re-initialization.
            if (uiFoundations == null)
            {
                msg = "User (" + username + ") may have been removed during backsynch...aborting this backsynch pass.";
                throw new CoreServiceExecutionException(msg);
            }

            switch (categorizePassword(uiFoundations.getPassword(true)))
            {
                case FoundationsActiveUser:
                case FoundationsDisabledUser:
                    foundationsUsers.add(uiFoundations);
                    break;

                case ThisAddonActiveUser:
                case ThisAddonDisabledUser:
                    addUserToDominoUsers(uiFoundations);
                    break;

                case OtherAddonActiveUser:
                case OtherAddonDisabledUser:
                    otherAddonUsers.add(uiFoundations);
                    break;

                case UnknownPasswordStatus:
                    unknownTypeUsers.add(uiFoundations);
                    break;
            }
        }
    }

    /**
     * Groups users by the UNID extracted from this addon's marker. A second user with the same
     * UNID lengthens the list, and step 1 then treats all of them as duplicates. User creation
     * also calls this method, so new users join the map during the pass.
     */
    private void addUserToDominoUsers(LFUserInfo ui)
    {
        String UNID = getUNIDFromDominoUserPassword(ui.getPassword(true));
        LinkedList list = (LinkedList)dominoUsers.get(UNID);
        if (list == null)
        {
            list = new LinkedList();
            dominoUsers.put(UNID, list);
        }
        list.add(ui);
    }

    /**
     * Called only after all seven steps succeed. actionsTaken survives because the reply still
     * needs it, and the maps built in steps 1, 6 and 7 stay in use for logins until the next pass.
     */
    private void discardUserInfoForBackSynch()
    {
        homeUsers = null;
        lfUsers = null;
        dominoUsers = null;
        foundationsUsers = null;
        otherAddonUsers = null;
        unknownTypeUsers = null;
    }

    /**
     * Runs one full pass and returns 0, or -1 when re-initialization after the pass fails. Errors
     * during the steps are logged, never rethrown, and do not by themselves change the status.
     */
    private int doUserBackSynching(boolean verbose)
    {

    boolean reInitialize;
    int status;

        this.verbose = verbose;
        // The counters start at zero for each pass and feed the summary line logged at the end.
        numUsersCreated = numUsersRenamed = numUsersUpdated = numUsersDisabled = 0;

        reInitialize = false;
        status = 0;

        try
        {
            obtainUserInfoForBackSynch();                   // Get user info.

            // Step 1 comes first because it rewrites passwords on shared records and adds new
            // users to dominoUsers and lfUsers. Steps 6 and 7 come last because they copy the
            // passwords that steps 1 to 5 left on those records.
            backsynchStep1();   // Back-synch all of the Dominos homeUsers.
            backsynchStep2();   // Disable Foundations-Domino users that are no longer in Dominos.
            backsynchStep3();   // Disable non-admin Foundations users not from Dominos.
            backsynchStep4();   // Disable non-admin users of other addons.
            backsynchStep5();   // Disable unknown-type Foundations users.
            backsynchStep6();   // Build the HashMap to authenticate the Dominos users in this-Foundations.
            backsynchStep7();   // Build the HashMap to authorize the Foundations admin users.

            discardUserInfoForBackSynch();
        }
        catch (CoreServiceAccessUnauthenticatedException coreServiceAccessUnauthenticatedException)
        {
            // Every failure, whatever its type, is logged and marks the handles for full
            // re-initialization. The pass is not retried, and actions already applied stay
            // applied.
            logger.log(Level.SEVERE, logPrefix + "backSynch[server]: Error during back-synch", coreServiceAccessUnauthenticatedException);
            reInitialize = true;
        }
        catch (CoreServiceExecutionException coreServiceExecutionException)
        {
            logger.log(Level.SEVERE, logPrefix + "backSynch[server]: Error during back-synch", coreServiceExecutionException);
            reInitialize = true;
        }
        catch (IOException ioException)
        {
            logger.log(Level.SEVERE, logPrefix + "backSynch[server]: Error during back-synch", ioException);
            reInitialize = true;
        }
        catch (NotesException notesException)
        {
            logger.log(Level.SEVERE, logPrefix + "backSynch[server]: Error during back-synch", notesException);
            reInitialize = true;
        }
        catch (Throwable t)
        {
            logger.log(Level.SEVERE, logPrefix + "backSynch[server]: Error during back-synch", t);
            reInitialize = true;
        }

        // After a successful pass, BackSynchPlugin.reInitUMSVOnEveryBacksynch can still ask for
        // umsvc alone to be refreshed. After a failure the full path is taken whatever the flag
        // says.
        boolean reInitUMSVCOnly = false;
        if (! reInitialize)
        {
            reInitUMSVCOnly = BackSynchPlugin.reInitUMSVOnEveryBacksynch;
        }
        if (reInitialize || reInitUMSVCOnly)
        {
            logger.info(logPrefix + "backSynch[server]: Re-initializing...");
            // The light path detaches only umsvc and keeps dum, while the full path releases both
            // through terminate.
            if (reInitUMSVCOnly)
            {
                if (umsvc != null)
                {
                    CoreServices.detach(umsvc);
                    umsvc = null;
                }
            }
            else
            {
                terminate();
            }
            // doInitialize re-acquires only the handles that are now null. Its failure is the one
            // case in which the pass returns -1.
            if (doInitialize())
            {
                logger.info(logPrefix + "backSynch[server]: Re-initialize succeeded.");
            }
            else
            {
                logger.info(logPrefix + "backSynch[server]: Re-initialize failed.");
                status = -1;
            }
        }

        // The summary is logged when verbose is set or when any counter is non-zero. For example,
        // a single created user logs the line even with verbose false.
        if (verbose ||
            (numUsersCreated + numUsersRenamed + numUsersUpdated + numUsersDisabled != 0))
        {
            logger.info(logPrefix + "backSynch[server]: "
                        + "Created " + Convert.numberOf("user", numUsersCreated) + ", "
                        + "Renamed " + Convert.numberOf("user", numUsersRenamed) + ", "
                        + "Updated " + Convert.numberOf("user", numUsersUpdated) + ", "
                        + "Disabled " + Convert.numberOf("user", numUsersDisabled));
        }

        return status;
    }

    //-------------------------------------------------------------

    private void backsynchStep1()
        throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException
    {
    String msg;
    Iterator it;
    String UNID;
    LFUserInfo uiDomino;
    LinkedList list;


        // Step 1 also starts a new unidToPasswordMap each pass, so only current home users keep a
        // saved password.
        if (verbose)
        {
            msg = logPrefix + "backSynch[server]: "
                  + "Checking " + Convert.numberOf("Domino user", homeUsers.size()) + " for create/update...";
            logger.info(msg);
        }

        // The keys to this HashMap are the UNIDs of this-Foundations homeUsers, and
        // the values are the original non-modified passwords of the homeUsers.
        unidToPasswordMap = new HashMap();

        // Each home user is matched against dominoUsers by UNID. No match means create, exactly
        // one match means update, and several matches mean every matching account is disabled and
        // the home user is not mirrored in this pass.
        for (it = homeUsers.keySet().iterator(); it.hasNext();)
        {
            UNID = (String)it.next();
            uiDomino = (LFUserInfo)homeUsers.get(UNID);

            // Save the original password.
            unidToPasswordMap.put(UNID, uiDomino.getPassword(true));

            // The home-user record now carries the active marker instead of its real password.
            // That marker is the password new users receive and the value updates compare against,
            // while the original survives only in unidToPasswordMap for authenticateUserImpl.
            uiDomino.setPassword(createDominoUserPassword(true, UNID));

            if ((list = (LinkedList)dominoUsers.get(UNID)) == null)
            {
                backsynchStep1_b_1_createUser(uiDomino);
            }
            else if (list.size() == 1)
            {
                backsynchStep1_b_2_updateUser(uiDomino, (LFUserInfo)list.getFirst());
            }
            else
            {
                // Disable all users which represent the following Domino user.
                disableUsers(list, ThisAddonDisabledUser, "Multiple entries for UNID: " + UNID);
            }
        }
    }

    /**
     * A UNID held by service users but absent from homeUsers belongs to a home user that is gone,
     * so all its accounts get the disabled marker. Users created in step 1 have their UNID in
     * homeUsers and are left alone.
     */
    private void backsynchStep2()
        throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException
    {
    String msg;
    Iterator it;
    String UNID;
    LFUserInfo uiDomino;
    LinkedList list;

        if (verbose)
        {
            msg = logPrefix + "backSynch[server]: "
                  + "Checking " + Convert.numberOf("Foundations Domino user", dominoUsers.size()) + " for disable...";
            logger.info(msg);
        }

        for (it = dominoUsers.keySet().iterator(); it.hasNext();)
        {
            UNID = (String)it.next();
            uiDomino = (LFUserInfo)homeUsers.get(UNID);
            if (uiDomino == null)
            {
                list = (LinkedList)dominoUsers.get(UNID);
                disableUsers(list, ThisAddonDisabledUser, "Former Domino user no longer in Domino");
            }
        }
    }

    /**
     * Non-admin users with ordinary passwords are set to "NOLOGIN". Those already set to "NOLOGIN"
     * are skipped inside disableUser, so repeated passes neither change nor count them.
     */
    private void backsynchStep3()
        throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException
    {
    String msg;

        if (verbose)
        {
            msg = logPrefix + "backSynch[server]: "
                  + "Checking " + Convert.numberOf("Foundations user", foundationsUsers.size()) + " for disable...";
            logger.info(msg);
        }

        for (Iterator it = foundationsUsers.iterator(); it.hasNext();)
        {
            LFUserInfo ui = (LFUserInfo)it.next();
            if (! ui.isAdmin())  // Don't disable admins.
            {
                disableUser(ui, FoundationsDisabledUser, "Non-admin Foundations user");
            }
        }
    }

    /**
     * Non-admin users of another addon keep their own suffix but switch to the disabled form, for
     * example "NOLOGIN:a:addon:Y:Z" becomes "NOLOGIN:d:addon:Y:Z".
     */
    private void backsynchStep4()
        throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException
    {
    String msg;

        if (verbose)
        {
            msg = logPrefix + "backSynch[server]: "
                  + "Checking " + Convert.numberOf("Foundations non-Domino user", otherAddonUsers.size()) + " for disable...";
            logger.info(msg);
        }

        for (Iterator it = otherAddonUsers.iterator(); it.hasNext();)
        {
            LFUserInfo ui = (LFUserInfo)it.next();
            if (! ui.isAdmin())  // Don't disable admins.
            {
                disableUser(ui, OtherAddonDisabledUser, "Other addon user (" + ui.getPassword(true) + ")");
            }
        }
    }

    /**
     * Unlike steps 3 and 4, this step ignores the admin flag. Every unknown-type user, including
     * one with a null password, is set to "NOLOGIN", except root, which disableUser never changes.
     */
    private void backsynchStep5()
        throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException
    {
    String msg;

        if (verbose)
        {
            msg = logPrefix + "backSynch[server]: "
                  + "Checking " + Convert.numberOf("Foundations unknown-type user", unknownTypeUsers.size()) + " for disable...";
            logger.info(msg);
        }

        for (Iterator it = unknownTypeUsers.iterator(); it.hasNext();)
        {
            LFUserInfo ui = (LFUserInfo)it.next();
            disableUser(ui, FoundationsDisabledUser, "Unknown-type user (" + ui.getPassword(true) + ")");
        }
    }

    /**
     * Built from dominoUsers after all changes, so it maps each mirrored username to its current
     * marker, disabled ones included. authenticateUserImpl uses this to report disabled users as
     * AUTH_FAIL rather than AUTH_UNKNOWN.
     */
    private void backsynchStep6()
    {
    Iterator it, lit;
    LFUserInfo ui;
    LinkedList list;

        dominoAuthMap = new HashMap(dominoUsers.size());
        for (it = dominoUsers.values().iterator(); it.hasNext();)
        {
            list = (LinkedList)it.next();
            for (lit = list.iterator(); lit.hasNext();)
            {
                ui = (LFUserInfo)lit.next();
                dominoAuthMap.put(ui.getUsername(), ui.getPassword(true));
            }
        }
    }

    /**
     * Only admins among the ordinary-password users are cached, and only while their password is
     * not a disabled marker. They are mapped to getPassword(false), the value authorizeImpl
     * compares with. Mirrored admins and other-addon admins are never added here.
     */
    private void backsynchStep7()
        throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException
    {
    Iterator it;
    LFUserInfo ui;

        foundationsAdminAuthMap = new HashMap(foundationsUsers.size());
        for (it = foundationsUsers.iterator(); it.hasNext();)
        {
            ui = (LFUserInfo)it.next();
            // Only cache active Foundations admin users.
            if (ui.isAdmin() && isActiveUser(ui.getPassword(true)))
            {
                foundationsAdminAuthMap.put(ui.getUsername(), ui.getPassword(false));
            }
        }
    }

    /**
     * Creates a service user from the home-user record under a free name. A creation failure is
     * reported in actionsTaken, and step 1 goes on with the next home user.
     */
    private void backsynchStep1_b_1_createUser(LFUserInfo uiDomino)
        throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException
    {
    String dominoUsername;

    String foundationsNameShouldBe;
    String foundationsUsername;
    int suffix;

    DominoSession session;
    DominoReplicationSetting repl;

        dominoUsername = uiDomino.getUsername();
        // For example, a missing short name for "Ann Lee" becomes "AnnLee".
        if (dominoUsername == null || dominoUsername.length() == 0)
        {
            // Derive a short name from the full name of the user.
            dominoUsername = uiDomino.getFullName().replaceAll(" ", "");
            logger.warning(logPrefix + "backSynch[server]: "
                + "Domino user (" + uiDomino.getFullName() + ") has no short name!"
                + "  Making one from '" + dominoUsername + "'");
        }

        // The loop appends "_2", "_3", ... until the name is unused. For example, with "annlee"
        // and "annlee_2" taken, the user becomes "annlee_3".
        foundationsNameShouldBe = LFUserInfo.fixupUsername(dominoUsername);
        foundationsUsername = foundationsNameShouldBe;
        suffix = 2;
        while (lfUsers.contains(foundationsUsername))
        {
            foundationsUsername = foundationsNameShouldBe + "_" + suffix++;
        }

        logger.info(logPrefix + "backSynch[server]: "
            + "Creating Domino user '" + dominoUsername + "' in Foundations as '" + foundationsUsername + "'...");

        // The home-user record itself becomes the new user, already carrying the active marker set
        // in step 1.
        uiDomino.setUsername(foundationsUsername);
        if (uiDomino.getLanguage() != null)
        {
            // Translate any language code (probably a Domino code) to Zentatec code.
            uiDomino.setLanguage(LanguageCodeMapping.mapAnyToZentatec(uiDomino.getLanguage()));
        }

        try
        {
            // Make sure a backup of the user's ID file exists in the backup directory.
            dum.ensureUsersIDFileIsInBackupDir(foundationsUsername, dominoUsername);
            // Create the Foundations user.
            umsvc.createUser(uiDomino);
            // The counter rises only after createUser returns. If createUser throws
            // UserManagementServiceException, nothing else in this block runs, and lfUsers and
            // dominoUsers do not get the name.
            ++numUsersCreated;

            // bs_msg01 is used when the names match, and bs_msg02 with both names when a fix-up or
            // suffix changed the name.
            if (dominoUsername.equals(foundationsUsername))
            {
                logger.info(logPrefix + "backSynch[server]: "
                    + "Created Foundations user '" + foundationsUsername + "'.");
                actionsTaken.add(setBackSynchMsgStatus("bs_msg01", new Object[] { foundationsUsername }));
            }
            else
            {
                logger.info(logPrefix + "backSynch[server]: "
                    + "Created Foundations user '" + foundationsUsername + "' for Domino user '" + dominoUsername + "'.");
                actionsTaken.add(setBackSynchMsgStatus("bs_msg02", new Object[] { foundationsUsername, dominoUsername }));
            }

            // Add Foundations user to locally-maintained HashSet for quicker reference.
            lfUsers.add(foundationsUsername);
            // Add Foundations user to locally-maintained HashMap for quicker reference.
            addUserToDominoUsers(uiDomino);

            // These values appear in the warning if the lookup fails before they are set.
            String mailServer = "?";
            String mailFile = "?";
            try
            {
                // If appropriate, enable replication on their mail file on this server.
                String[] mailInfo = dum.getUserMailInfo(getUNIDFromDominoUserPassword(uiDomino.getPassword(true)));
                // Element 0 of the lookup result is used as the mail server and element 1 as the
                // mail file.
                mailServer = mailInfo[0];
                mailFile = mailInfo[1];

                // Replication is enabled only when the mail server's DominoName equals this
                // server's name.
                if (new DominoName(mailServer).equals(thisDominoServerName))
                {
                    session = new DominoSession(new DominoUserInfo());
                    try
                    {
                        session.init();
                        repl = new DominoReplicationSetting(session.getSession());
                        repl.setDatabaseNames(new String[] { mailFile });
                        repl.setCommand("-enable");
                        repl.setReplicationSetting();
                    }
                    finally
                    {
                        // The session is ended even when a replication call throws.
                        session.term();
                    }

                    logger.info(logPrefix + "backSynch[server]: "
                        + "Enabled replication on mail database " + mailFile
                        + " for user " + uiDomino.getUsername());
                }
            }
            catch (Exception e)
            {
                // A replication failure is only logged. The user stays created and counted, and no
                // action message is added.
                logger.warning(logPrefix + "backSynch[server]: "
                    + "Failed to enable replication on mail database " + mailFile
                    + " for user " + uiDomino.getUsername() + " (" + e + ")");
            }
        }
        catch (UserManagementServiceException e)
        {
            // bs_msg03 or bs_msg04 is chosen by the same name test as for success, and the
            // exception is only logged here.
            if (dominoUsername.equals(foundationsUsername))
            {
                logger.severe(logPrefix + "backSynch[server]: "
                    + "Failed to create Foundations user '" + foundationsUsername + "'.  (" + e + ")");
                actionsTaken.add(setBackSynchMsgStatus("bs_msg03", new Object[] { foundationsUsername }));
            }
            else
            {
                logger.severe(logPrefix + "backSynch[server]: "
                    + "Failed to create Foundations user '" + foundationsUsername + "' for Domino user '" + dominoUsername + "'.  (" + e + ")");
                actionsTaken.add(setBackSynchMsgStatus("bs_msg04", new Object[] { foundationsUsername, dominoUsername }));
            }
        }
    }

    /**
     * Brings one existing mirrored user in line with its home user: it renames first, then copies
     * full name, admin flag, marker and language, and sends a single update if any of them
     * changed.
     */
    private void backsynchStep1_b_2_updateUser(LFUserInfo uiDomino, LFUserInfo uiFoundations)
        throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException
    {
    // Messages for field changes collect here and reach actionsTaken only if updateUser succeeds.
    // Rename messages are added directly by the rename step.
    Vector actions = new Vector();
    boolean changed;
    String oldLanguage, newLanguage, msgKey;

        // Renaming first means the messages and the update below use the new username when the
        // rename succeeded, and the old one when it failed.
        detectAndProcessDominoShortnameChanges(uiDomino, uiFoundations);

        changed = false;
        if (! uiDomino.getFullName().equals(uiFoundations.getFullName()))
        {
            logger.info(logPrefix + "backSynch[server]: "
                        + "Full name of user '" + uiFoundations.getUsername() + "'"
                        + " changed from '" + uiFoundations.getFullName() + "'"
                        + " to '" + uiDomino.getFullName() + "'");
            actions.add(setBackSynchMsgStatus("bs_msg05", new Object[] { uiFoundations.getUsername(),
                                                                         uiFoundations.getFullName(),
                                                                         uiDomino.getFullName() }));
            uiFoundations.setFullName(uiDomino.getFullName());
            changed = true;
        }
        if (uiDomino.isAdmin() != uiFoundations.isAdmin())
        {
            // bs_msg14 is used when the user gains admin status, and bs_msg06 when the user loses
            // it.
            msgKey = uiDomino.isAdmin() ? "bs_msg14" : "bs_msg06";
            logger.info(logPrefix + "backSynch[server]: "
                        + "Admin status of user '" + uiFoundations.getUsername() + "'"
                        + " changed from " + uiFoundations.isAdmin()
                        + " to " + uiDomino.isAdmin() + ".");
            actions.add(setBackSynchMsgStatus(msgKey, new Object[] { uiFoundations.getUsername() }));

            uiFoundations.setAdmin(uiDomino.isAdmin());
            changed = true;
        }
        // uiDomino holds the active marker set in step 1, so any difference means the service user
        // was disabled. For example, "NOLOGIN:d:addon:X:U1" differs from "NOLOGIN:a:addon:X:U1",
        // and copying the marker over re-enables the account.
        if (! uiDomino.getPassword(true).equals(uiFoundations.getPassword(true)))
        {
            logger.info(logPrefix + "backSynch[server]: "
                        + "User '" + uiFoundations.getUsername() + "' re-enabled.");
            actions.add(setBackSynchMsgStatus("bs_msg07", new Object[] { uiFoundations.getUsername() }));

            uiFoundations.setPassword(uiDomino.getPassword(true));
            changed = true;
        }
        // A home user without a language leaves the service user's language as it is. Otherwise
        // the mapped code is compared with the old one, and an old language of null counts as a
        // change.
        if (uiDomino.getLanguage() != null)
        {
            oldLanguage = uiFoundations.getLanguage();
            // Translate any language code (probably a Domino code) to Zentatec code.
            newLanguage = LanguageCodeMapping.mapAnyToZentatec(uiDomino.getLanguage());
            if (! newLanguage.equals(oldLanguage))
            {
                logger.info(logPrefix + "backSynch[server]: "
                            + "Preferred language of user '" + uiFoundations.getUsername() + "'"
                            + " changed from '" + oldLanguage + "'"
                            + " to '" + newLanguage + "'.");
                actions.add(setBackSynchMsgStatus("bs_msg13", new Object[] { uiFoundations.getUsername(), oldLanguage, newLanguage } ));

                uiFoundations.setLanguage(newLanguage);
                changed = true;
            }
        }
        // updateUser is called at most once per user, and only when something changed. A failure
        // adds only bs_msg08, and the collected messages are dropped.
        if (changed)
        {
            logger.info(logPrefix + "backSynch[server]: "
                        + "Updating Domino user '" + uiFoundations.getUsername() + "' in Foundations...");
            try
            {
                umsvc.updateUser(uiFoundations);
                ++numUsersUpdated;

                actionsTaken.addAll(actions);
            }
            catch (UserManagementServiceException e)
            {
                logger.severe(logPrefix + "backSynch[server]: "
                                + "Failed to update user '" + uiFoundations.getUsername() + "' (" + e + ")");
                actionsTaken.add(setBackSynchMsgStatus("bs_msg08", new Object[] { uiFoundations.getUsername() } ));
            }
        }
    }

    /**
     * Renames a service user whose name no longer matches the fixed-up short name, choosing a free
     * name the same way creation does.
     */
    private void detectAndProcessDominoShortnameChanges(LFUserInfo uiDomino, LFUserInfo uiFoundations)
        throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException
    {

    String foundationsNameShouldBe, nameWithoutSuffix;
    String oldFoundationsUsername, newFoundationsUsername;
    int suffix;

        // Check for a Foundations username change because of a Domino short name change.
        // The fixed-up Domino username should equal the Foundations username,
        // except where it collided with another Foundations username
        // and an appended "_" and integer is used.
        foundationsNameShouldBe = LFUserInfo.fixupUsername(uiDomino.getUsername());
        // There is nothing to do when the service name already equals the fixed-up short name.
        if (foundationsNameShouldBe.equals(uiFoundations.getUsername()))
        {
            return;
        }

        // A collision suffix from creation is kept: with "jdoe" wanted, "jdoe_2" stays, while
        // "jsmith" or "jdoe_x" is renamed.
        nameWithoutSuffix = removeNumericSuffix(uiFoundations.getUsername());
        if (nameWithoutSuffix.equals(foundationsNameShouldBe))
        {
            // Foundations user name equals what it should be plus
            // an added "_" and unique numeric suffix in order for it
            // to be unique.
            return;
        }

        oldFoundationsUsername = uiFoundations.getUsername();
        newFoundationsUsername = foundationsNameShouldBe;
        suffix = 2;
        // The search starts with the bare name and moves on to "_2", "_3", ... past the old name
        // and every taken name. For example, wanting "jdoe" while "jdoe" is taken gives "jdoe_2".
        while (newFoundationsUsername.equals(oldFoundationsUsername) || lfUsers.contains(newFoundationsUsername))
        {
            newFoundationsUsername = foundationsNameShouldBe + "_" + suffix++;
        }

        logger.info(logPrefix + "backSynch[server]: "
            + "Renaming Foundations user '" + oldFoundationsUsername + "'"
            + " to '" + newFoundationsUsername + "'...");

        try
        {
            // On success, lfUsers and the in-memory record take the new name, so later collision
            // checks and the update that follows use it.
            umsvc.renameUser(oldFoundationsUsername, newFoundationsUsername);
            ++numUsersRenamed;

            logger.info(logPrefix + "backSynch[server]: "
                + "Renamed Foundations user '" + oldFoundationsUsername + "'"
                + " to '" + newFoundationsUsername + "'.");
            actionsTaken.add(setBackSynchMsgStatus("bs_msg09", new Object[] { oldFoundationsUsername, newFoundationsUsername }));

            // Update the locally-maintained HashSet.
            lfUsers.remove(oldFoundationsUsername);
            lfUsers.add(newFoundationsUsername);

            // Update the LFUserInfo record.
            uiFoundations.setUsername(newFoundationsUsername);
        }
        catch (UserManagementServiceException e)
        {
            // On failure the record keeps the old name, and the pass goes on to update the user
            // under that name.
            logger.severe(logPrefix + "backSynch[server]: "
                + "Failed to rename Foundations user '" + oldFoundationsUsername + "' to '" + newFoundationsUsername + "'.");
            actionsTaken.add(setBackSynchMsgStatus("bs_msg10", new Object[] { oldFoundationsUsername, newFoundationsUsername }));
        }
    }

    /**
     * Strips a trailing "_" followed only by digits, so "jdoe_12" gives "jdoe" while "jdoe_",
     * "j_doe" and "jdoe" come back unchanged. Only the last underscore is considered, so "a_1_2"
     * gives "a_1".
     */
    private String removeNumericSuffix(String name)
    {
    int index, i;
        index = name.lastIndexOf('_');
        if (index < 0 || index == name.length() - 1)
        {
            return name; // No underscore, or underscore is last character.
        }
        for (i = index + 1; i < name.length(); ++i)
        {
            if (! Character.isDigit(name.charAt(i)))
            {
            // This is not the "_suffix" format used by this addon.
                return name;
            }
        }
        return name.substring(0, index);    // Exclude the "_suffix".
    }

    /**
     * Writes the disabled password only when it differs from the current one, so a second call on
     * a disabled user changes and counts nothing. This addon's "NOLOGIN:a:addon:X:U1" becomes
     * "NOLOGIN:d:addon:X:U1". Another addon's password keeps everything after its first ten
     * characters behind "NOLOGIN:d:", so an already disabled "NOLOGIN:d:addon:Y:Z" maps to itself.
     */
    private void disableUser(LFUserInfo ui, int disableType, String reason)
        throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException
    {

    String currentPassword, disabledPassword;

        currentPassword = ui.getPassword(true);

        disabledPassword = null;

        switch (disableType)
        {
            case FoundationsDisabledUser:
                disabledPassword = "NOLOGIN";
                break;
            case ThisAddonDisabledUser:
                disabledPassword = createDominoUserPassword(false, getUNIDFromDominoUserPassword(ui.getPassword(true)));
                break;
            case OtherAddonDisabledUser:
                disabledPassword = "NOLOGIN:d:" + ui.getPassword(true).substring("NOLOGIN:a:".length());
                break;
            default:
                disabledPassword = "NOLOGIN";
                break;
        }

        if (disabledPassword.equals(currentPassword))
        {
            return;
        }

        // This check comes after the no-change test, so root is logged only when its password
        // would actually change.
        if ("root".equals(ui.getUsername()))
        {
            logger.info(logPrefix + "backSynch[server]: "
              + "DEBUG: WARNING: Attempt to disable 'root' user! (ignored) [" + reason + "] {" + ui + "}");
            return;                                       // Never disable 'root'.
        }

        logger.info(logPrefix + "backSynch[server]: "
            + "Disabling Foundations user '" + ui.getUsername() + "' [" + reason + "]...");

        try
        {
            // The new password is set on the shared record before updateUser is called, and it
            // stays there even if the update throws. Step 6 therefore sees the disabled marker in
            // both cases.
            ui.setPassword(disabledPassword);
            umsvc.updateUser(ui);
            ++numUsersDisabled;

            logger.info(logPrefix + "backSynch[server]: "
                        + "Disabled Foundations user '" + ui.getUsername() + "'.");
            actionsTaken.add(setBackSynchMsgStatus("bs_msg11", new Object[] { ui.getUsername() }));
        }
        catch (UserManagementServiceException e)
        {
            logger.severe(logPrefix + "backSynch[server]: "
                            + "Failed to disable user '" + ui.getUsername() + "'. (" + e + ")");
            actionsTaken.add(setBackSynchMsgStatus("bs_msg12", new Object[] { ui.getUsername() }));
        }
    }

    /**
     * Disables each user in the list with the same type and reason. A failure on one user is
     * reported and does not stop the rest.
     */
    private void disableUsers(LinkedList list, int disableType, String reason)
        throws CoreServiceAccessUnauthenticatedException, CoreServiceExecutionException, IOException
    {
    Iterator it;
    LFUserInfo ui;

        for (it = list.iterator(); it.hasNext(); )
        {
            ui = (LFUserInfo)it.next();
            disableUser(ui, disableType, reason);
        }
    }

    //-------------------------------------------------------------

    /** This HashMap maps the Foundations usernames of the Foundations users
     *  representing a Domino user to the Domino user's modified password, which
     *  starts with this addon's active or disabled prefix and ends with the
     *  Domino user's UNID. */
    private HashMap dominoAuthMap = new HashMap();

    /** This HashMap maps the UNIDs from this-Foundations homeUsers to their original passwords. */
    private HashMap unidToPasswordMap = new HashMap();

    /** This HashMap maps all Foundations usernames of the Foundations administrative
     *  users who have active passwords, to the Foundations user's password. */
    private HashMap foundationsAdminAuthMap = new HashMap();

    /**
     * Accepts, in this order, the magic password for any username, root with the root password
     * from the global email setup, or an active admin's password cached in step 7. An unknown
     * username finds null in the map and fails, and every rejection is logged as severe.
     */
    protected boolean authorizeImpl(
        String username, String password, boolean admin)
    {
        // Accept the magic password created at registration.
        if (password.equals(magicPassword))
        {
            return true;
        }

        if (username.equals("root") &&
            password.equals(BackSynchPlugin.ndcContext.getUniConfGlobalEmailSetup().getRootPassword()))
        {
            return true;
        }

        // Until the first pass completes step 7 the map is empty, so only the first two checks can
        // succeed.
        if (password.equals((String)foundationsAdminAuthMap.get(username)))
        {
            return true;
        }

        logger.severe("Authorization of user ("
                + username
                + ") for UserAuthenticationService"
                + " failed!  USER LOGONS ARE NOT POSSIBLE!");
        return false;
    }

    /**
     * Looks the username up in dominoAuthMap and decides by the stored marker. An absent username
     * or a marker from another source gives AUTH_UNKNOWN, and the disabled marker gives AUTH_FAIL.
     * The active marker is checked by dum against the original password saved for its UNID in step
     * 1.
     */
    protected int authenticateUserImpl(
        String username,
        String password,
        boolean[] flags)
    {
    String prefixedPassword;
    int result;
    String UNID, hashedPassword;

        // Results: 0 = OK, 1 = failed, 2 = unknown user.
        prefixedPassword = (String)dominoAuthMap.get(username);
        result = AUTH_UNKNOWN;

        switch (categorizePassword(prefixedPassword))
        {
            case ThisAddonDisabledUser:
                  result = AUTH_FAIL;
                  break;

            case ThisAddonActiveUser:
                  // While dum is null, for example between sessions, the result stays
                  // AUTH_UNKNOWN.
                  if (dum != null)
                  {
                      UNID = getUNIDFromDominoUserPassword(prefixedPassword);
                      // A marker with nothing after the prefix has no UNID to look up.
                      if (UNID.length() == 0)
                      {
                          result = AUTH_UNKNOWN;
                          break;
                      }
                      // Expect to find the user in this-Foundations.
                      hashedPassword = (String)unidToPasswordMap.get(UNID);
                      // The stored value is the home user's original password from
                      // unidToPasswordMap, and dum.verifyPassword compares the supplied password
                      // with it.
                      if (dum.verifyPassword(
                                  password, hashedPassword, "for " + username))
                      {
                          result = AUTH_OK;
                      }
                      else
                      {
                          result = AUTH_FAIL;
                      }
                  }
                  break;
        }

        String label = logPrefix + "UserAuth(" + username + "): ";
        switch (result)
        {
            case AUTH_OK:
                logger.info(label + "OK");
                // User has been authenticated, so cache their password for subsequent authentications.
                try
                {
                    // A caching error is logged and does not change the AUTH_OK result, and no
                    // other result ever triggers caching.
                    umsvc.cachePassword(username, password);
                }
                catch (Throwable t)
                {
                    logger.log(Level.SEVERE, "Error caching password", t);
                }
                break;
            case AUTH_FAIL:
                logger.info(label + "FAIL");
                break;
            case AUTH_UNKNOWN:
                logger.info(label + "UNKNOWN");
                break;
        }

        return result;
    }
}
