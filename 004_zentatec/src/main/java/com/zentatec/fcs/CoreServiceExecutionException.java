package com.zentatec.fcs;

/** <P>Thrown when any execution exception occurs (i.e. the service server code
    throws an exception on the server side).</P> */
public class CoreServiceExecutionException extends CoreServiceException {
    public CoreServiceExecutionException() { super(); }
    public CoreServiceExecutionException(String msg) { super(msg); }
}
