package com.zentatec.fas;

/** <P>Thrown when a user tries to access addon service without authorization.</P> */
public class AddonServiceAccessUnauthorizedException extends AddonServiceException {
    public AddonServiceAccessUnauthorizedException() { super(); }
    public AddonServiceAccessUnauthorizedException(String msg) { super(msg); }
}
