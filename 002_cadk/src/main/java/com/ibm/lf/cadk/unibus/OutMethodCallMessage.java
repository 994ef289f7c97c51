/*
 * Builds METHOD_CALL messages addressed by destination, object path and member, with an optional
 * interface name and body. noReplyExpected selects NO_REPLY_EXPECTED as the flags, otherwise 0.
 * The path string is wrapped in an ObjectPath so it is encoded with type code o.
 */
package com.ibm.lf.cadk.unibus;

import java.io.Serializable;

public class OutMethodCallMessage extends OutgoingMessage
{
    /**
     * Delegates to the four-argument form and then adds INTERFACE. So INTERFACE comes after
     * DESTINATION here, but between PATH and MEMBER in the six-argument form. The body keeps its
     * default null.
     */
    public OutMethodCallMessage(String destination, String path, String interfaceName, String member, boolean noReplyExpected)
    {
        this(destination, path, member, noReplyExpected);
        addHeaderField(MessageHeaderField.Code.INTERFACE, interfaceName);
    }

    public OutMethodCallMessage(String destination, String path, String member, boolean noReplyExpected)
    {
        init(Message.Type.METHOD_CALL, noReplyExpected ? NO_REPLY_EXPECTED : 0);
        
        addHeaderField(MessageHeaderField.Code.PATH, new ObjectPath(path));
        addHeaderField(MessageHeaderField.Code.MEMBER, member);
        addHeaderField(MessageHeaderField.Code.DESTINATION, destination);
    }

	public OutMethodCallMessage(String destination, String path, String member, Serializable body, boolean noReplyExpected)
    {
        init(Message.Type.METHOD_CALL, noReplyExpected ? NO_REPLY_EXPECTED : 0);

        this.body = body;
        addHeaderField(MessageHeaderField.Code.PATH, new ObjectPath(path));
        addHeaderField(MessageHeaderField.Code.MEMBER, member);
        addHeaderField(MessageHeaderField.Code.DESTINATION, destination);
    }

	public OutMethodCallMessage(String destination, String path, String interfaceName, String member, Serializable body, boolean noReplyExpected)
    {
        init(Message.Type.METHOD_CALL, noReplyExpected ? NO_REPLY_EXPECTED : 0);

        this.body = body;
        addHeaderField(MessageHeaderField.Code.PATH, new ObjectPath(path));
        addHeaderField(MessageHeaderField.Code.INTERFACE, interfaceName);
        addHeaderField(MessageHeaderField.Code.MEMBER, member);
        addHeaderField(MessageHeaderField.Code.DESTINATION, destination);
    }
}
