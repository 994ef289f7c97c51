/*
 * Builds METHOD_RETURN messages answering the call with the given serial, addressed to
 * destination, with or without a body, flagged NO_REPLY_EXPECTED.
 */
package com.ibm.lf.cadk.unibus;

import java.io.Serializable;

public class OutMethodReturnMessage extends OutgoingMessage
{
    public OutMethodReturnMessage(String destination, UInt32 replySerial, Serializable body)
    {
        init(Message.Type.METHOD_RETURN, NO_REPLY_EXPECTED);

        addHeaderField(MessageHeaderField.Code.DESTINATION, destination);
        addHeaderField(MessageHeaderField.Code.REPLY_SERIAL, replySerial);
        this.body = body;
    }

    /**
     * Without a body argument, the body field keeps its default null.
     */
    public OutMethodReturnMessage(String destination, UInt32 replySerial)
    {
        init(Message.Type.METHOD_RETURN, NO_REPLY_EXPECTED);
        
        addHeaderField(MessageHeaderField.Code.DESTINATION, destination);
        addHeaderField(MessageHeaderField.Code.REPLY_SERIAL, replySerial);
    }
}
