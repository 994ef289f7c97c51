/*
 * Builds a SIGNAL with PATH, INTERFACE and MEMBER fields and a body, flagged NO_REPLY_EXPECTED and
 * with no DESTINATION.
 */
package com.ibm.lf.cadk.unibus;

import java.io.Serializable;

public class OutSignalMessage extends OutgoingMessage
{
    public OutSignalMessage(String path, String interfaceName, String name, Serializable body)
    {
        init(Message.Type.SIGNAL, NO_REPLY_EXPECTED);

        addHeaderField(MessageHeaderField.Code.PATH, new ObjectPath(path));
        addHeaderField(MessageHeaderField.Code.INTERFACE, interfaceName);
        addHeaderField(MessageHeaderField.Code.MEMBER, name);
        this.body = body;
    }
}
