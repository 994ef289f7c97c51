/*
 * Builds an ERROR message answering the given serial, with DESTINATION, REPLY_SERIAL and
 * ERROR_NAME header fields and a body.
 */
package com.ibm.lf.cadk.unibus;

import java.io.Serializable;

public class OutErrorMessage extends OutgoingMessage
{
    public OutErrorMessage(String destination, UInt32 replySerial, String errorName, Serializable body)
    {
        // An error message is flagged NO_REPLY_EXPECTED.
        init(Message.Type.ERROR, NO_REPLY_EXPECTED);
        
        addHeaderField(MessageHeaderField.Code.DESTINATION, destination);
        addHeaderField(MessageHeaderField.Code.REPLY_SERIAL, replySerial);
        addHeaderField(MessageHeaderField.Code.ERROR_NAME, errorName);
        this.body = body;
    }
}
