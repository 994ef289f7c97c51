package com.zentatec.fcs;

/** <P>Used to denote an exception occurring in the Core Service domain.</P> */
public class CoreServiceException extends Exception {
    public CoreServiceException() { super(); }
    public CoreServiceException(String msg) { super(msg); }
}
