/*
 * Carries a user and password check over an endpoint connection. On the client end,
 * authenticateUser sends the request laid out by authenticateUser_S_ArgDescs, waits for one reply,
 * and turns it into a result code and admin flags. On the server end,
 * authenticateUser_handleCommand reads the same tags, gets the verdict from authenticateUserImpl,
 * and replies using authenticateUser_C_ArgDescs.
 */
package com.zentatec.fas;

import com.zentatec.args.ArgDesc;
import com.zentatec.args.ProgramArgs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The endpoint for the User Authentication Service.
 * <P>
 *
 * @see UserAuthenticationServiceException
 *
 */
public class UserAuthenticationServiceEndpoint extends AuthorizedAddonServiceEndpoint implements UserAuthenticationService {

    private static Logger logger = Logger.getLogger("com.zentatec.fas.UserAuthenticationServiceEndpoint");

    public UserAuthenticationServiceEndpoint (InputStream inStream, OutputStream outStream, boolean clientSide) {
        super(inStream, outStream, clientSide);
    }

    public void run() {
        if (!client) super.run();
    }

// authenticateUser()

    public int authenticateUser(String username, String password, boolean[] admin)
            throws AddonServiceAccessUnauthorizedException,
               AddonServiceExecutionException,
               IOException {
        Vector args = new Vector();
        // The request is the command tag, then each option tag followed by its value, in the order
        // of authenticateUser_S_ArgDescs.
        args.add(authenticateUser_S_ArgDescs[0].getTag());
        args.add(authenticateUser_S_ArgDescs[1].getTag());
        args.add(username);
        args.add(authenticateUser_S_ArgDescs[2].getTag());
        args.add(password);
        ProgramArgs pArgs = new ProgramArgs(args, authenticateUser_S_ArgDescs);
        send(pArgs);
        pArgs = new ProgramArgs();
        receive(pArgs, null);
        // A server-side error arrives as the -exception text and is rethrown here, before any
        // other reply field is read.
        String exception = pArgs.getArg("-exception");
        if (exception != null)
            throw new AddonServiceExecutionException(exception);
        String returnedUsername = pArgs.getArg("-username", "");
        // A reply for a different user is refused, and a null username also fails here because
        // equals(null) is false.
        if (!returnedUsername.equals(username))
            throw new AddonServiceExecutionException("Returned username doesn't match sent username");
        // If the reply has no -result, the result falls back to AUTH_FAIL. The flags are read only
        // on AUTH_OK; any other result clears both, and a null array is left untouched.
        int result = pArgs.getArg("-result", AUTH_FAIL);
        if (admin != null) {
            if (result == AUTH_OK) {
                admin[0] = pArgs.getArg("-admin", false);
                admin[1] = pArgs.getArg("-group", false);
            } else {
                admin[0] = false;
                admin[1] = false;
            }
        }
        return result;
    }

    private static final ArgDesc[] authenticateUser_S_ArgDescs = new ArgDesc[] {
        new ArgDesc("authenticateUser", 18),
        new ArgDesc("-username", 20),
        new ArgDesc("-password", 16404)
    };

    private static final ArgDesc[] authenticateUser_C_ArgDescs = new ArgDesc[] {
        new ArgDesc("authenticateUser", 18),
        new ArgDesc("-exception", 4),
        new ArgDesc("-username", 20),
        new ArgDesc("-result", 20),
        new ArgDesc("-admin", 4),
        new ArgDesc("-group", 4)
    };

    public boolean authenticateUser_handleCommand(ProgramArgs pArgs, OutputStream os) throws IOException {
        // The client end accepts the command without replying; the method returns true in every
        // case.
        if (client) return true;
        String username = pArgs.getArg(authenticateUser_S_ArgDescs[1].getTag());
        String password = pArgs.getArg(authenticateUser_S_ArgDescs[2].getTag());
        Vector args = new Vector();
        args.add(authenticateUser_C_ArgDescs[0].getTag());
        args.add("-username");
        args.add(username);
        try {
            boolean[] admin = new boolean[2];
            int result = authenticateUserImpl(username, password, admin);
            args.add("-result");
            args.add(""+result);
            if (result == AUTH_OK) {
                args.add("-admin");
                args.add(""+admin[0]);
                args.add("-group");
                args.add(""+admin[1]);
            }
        } catch (Throwable t) {
            // Any Throwable from authenticateUserImpl is logged and sent as its toString text. No
            // -result is sent in that case, because it is added only after the call returns.
            logger.log(Level.SEVERE, "Error occurred", t);
            args.add("-exception");
            args.add("" + t);
        }
        pArgs = new ProgramArgs(args, authenticateUser_C_ArgDescs);
        send(pArgs);
        return true;
    }

    /**
     * Gives AUTH_UNKNOWN for every user and leaves admin all false; being protected, it can be
     * overridden by a subclass.
     */
    protected int authenticateUserImpl(String username, String password, boolean[] admin) {
        return AUTH_UNKNOWN;
    }

}
