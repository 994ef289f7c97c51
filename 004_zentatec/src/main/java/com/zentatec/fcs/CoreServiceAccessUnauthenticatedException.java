package com.zentatec.fcs;

/** <p>Thrown when a user tries to access a service without being correctly
    authenticated - usually due to the lack of a call to the authenticate method
    of the service.  This is not related to the User Authentication service, which
    the User Management service might use.</P>

    @see com.zentatec.fas.UserAuthenticationServiceException */
public class CoreServiceAccessUnauthenticatedException extends CoreServiceException {
    public CoreServiceAccessUnauthenticatedException() { super(); }
    public CoreServiceAccessUnauthenticatedException(String msg) { super(msg); }
}
