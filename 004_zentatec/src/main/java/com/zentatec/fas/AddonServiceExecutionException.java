package com.zentatec.fas;

/** <P>Thrown when any execution exception occurs (i.e. the service server code
    throws an exception on the server side).</P> */
public class AddonServiceExecutionException extends AddonServiceException {
    public AddonServiceExecutionException() { super(); }
    public AddonServiceExecutionException(String msg) { super(msg); }
}
