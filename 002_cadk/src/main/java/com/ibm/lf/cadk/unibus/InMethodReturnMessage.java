/*
 * Incoming method-return message adding only the reply serial header field, or null when it is
 * absent.
 */
package com.ibm.lf.cadk.unibus;

public class InMethodReturnMessage extends IncomingMessage {

    public UInt32 getReplySerial() {
        final Variant v = getHeaderField(MessageHeaderField.Code.REPLY_SERIAL);
        if (v == null) {
            return null;
        }
        return (UInt32)v.getObj();
    }
}
