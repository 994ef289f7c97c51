/*
 * Incoming error message that reads its error name and reply serial from header fields, returning
 * null when either is absent. createErrorMessage builds one locally with sender, reply serial and
 * error name fields and a preset body, so getBody returns the given args directly without parsing
 * any stream.
 */
package com.ibm.lf.cadk.unibus;

import java.io.Serializable;

public class InErrorMessage extends IncomingMessage {

    public String getErrorName() {
        final Variant v = getHeaderField(MessageHeaderField.Code.ERROR_NAME);
        if (v == null) {
            return null;
        }
        return (String)v.getObj();
    }
    

    public UInt32 getReplySerial() {
        final Variant v = getHeaderField(MessageHeaderField.Code.REPLY_SERIAL);
        if (v == null) {
            return null;
        }
        return (UInt32)v.getObj();
    }
    
    public static InErrorMessage createErrorMessage(String sender, UInt32 replySerial, String errorName, Serializable args) {
    	InErrorMessage errMessage = new InErrorMessage();
        errMessage.addHeaderField(MessageHeaderField.Code.SENDER, sender);
        errMessage.addHeaderField(MessageHeaderField.Code.REPLY_SERIAL, replySerial);
        errMessage.addHeaderField(MessageHeaderField.Code.ERROR_NAME, errorName);
        errMessage.body = args;
        return errMessage;
    }
}
