package com.zentatec.fcs;

/** <P>Marks a service as "auth required". i.e. the connected client must
    authenticate to this service prior to being able to use it.</P> */

interface AuthenticatedCoreService {

    /** Presents authentication credentials to the service. Throws if the
        service does not accept them. */
    public void authenticate(CoreServiceAccessCredentials creds) throws CoreServiceAccessUnauthenticatedException;

}
