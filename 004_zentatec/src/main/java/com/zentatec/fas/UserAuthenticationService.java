package com.zentatec.fas;

import java.io.IOException;

/** <P>The interface for the User Authentication Service.</P>
    @see UserAuthenticationServiceException
*/

public interface UserAuthenticationService extends AuthorizedAddonService {

    /** Return value of authenticateUser() meaning the user was authenticated successfully. */
    public static final int AUTH_OK = 0;

    /** Return value of authenticateUser() meaning the user was not authenticated successfully. */
    public static final int AUTH_FAIL = 1;

    /** Return value of authenticateUser() meaning the authentication service was either
        not available, could not determine the user's authentication status, or some other
        unknown condition took place. */
    public static final int AUTH_UNKNOWN = 2;

    /** Used to authenticate the given user and password.
        @param username The name of the user to be authenticated.
        @param password The user's password.
        @param admin    A two element array, where, if AUTH_OK is returned,
                        the service will fill admin[0] with whether the user is an admin,
                        and admin[1] with whether the user has group administration info.
                        If the authentication service does not support the admin or group query
                        capabilities (or AUTH_OK is not returned), then admin is filled with two
                        'false' values.

        @return One of AUTH_OK, AUTH_FAIL or AUTH_UNKNOWN.
        @exception AddonServiceAccessUnauthorizedException Thrown if proper security
           credentials were not supplied.
        @exception AddonServiceExecutionException Thrown for execution-level exceptions.
        @exception IOException Thrown if communication error occurs between the client
           and the server.
    */
    public int authenticateUser(String username, String password, boolean[] admin)
        throws AddonServiceAccessUnauthorizedException,
               AddonServiceExecutionException,
               IOException;

}
