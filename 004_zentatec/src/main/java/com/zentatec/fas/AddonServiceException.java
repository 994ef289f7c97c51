package com.zentatec.fas;

/** <P>Used to denote an exception occurring in the Addon Service domain.</P> */
public class AddonServiceException extends Exception {
    public AddonServiceException() { super(); }
    public AddonServiceException(String msg) { super(msg); }
}
