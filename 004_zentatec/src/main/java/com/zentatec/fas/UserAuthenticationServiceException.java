/*
 * An authentication service exception that carries a reason code string along with its message,
 * usually one of the four constants.
 */
package com.zentatec.fas;

/** <P>Exception thrown when an error occurs in the user authentication service.</P> */
public class UserAuthenticationServiceException extends AddonServiceException {

    public static final String Unspecified     = "Unspecified";
    public static final String NotEnoughInfo   = "NotEnoughInfo";
    public static final String AlreadyExists   = "AlreadyExists";
    public static final String DoesNotExist    = "DoesNotExist";

    /**
     * Stays Unspecified when the no-argument constructor is used.
     */
    private String reasonCode = Unspecified;

    public UserAuthenticationServiceException() { super(); }

    public UserAuthenticationServiceException(String msg, String reasonCode) {
        super(msg);
        this.reasonCode = reasonCode;
    }

    public String getReasonCode() { return reasonCode; }
}
