/*
 * Serializable header of an outgoing message, which OutgoingMessage.serialize walks into bytes.
 * Its StructField positions number the members in this order: endianness, message type, flags,
 * protocol version, body length, serial and header fields. OutgoingMessage.init sets the type and
 * flags, and setSerialNumber sets the serial. OutgoingMessage.serialize fills in the body length
 * just before it walks the header.
 */
package com.ibm.lf.cadk.unibus;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

final class MessageHeader implements Serializable
{
    @StructField(position = 1)
    private Byte endianness;
    @StructField(position = 2)
    private Byte messageType;
    @StructField(position = 3)
    private Byte flags;
    @StructField(position = 4)
    private Byte protocolVersion;
    /**
     * Byte count of the serialized body, set by OutgoingMessage.serialize.
     */
    @StructField(position = 5)
    private UInt32 bodyLength;
    @StructField(position = 6)
    private UInt32 serial;
    /**
     * Starts as an empty list, not null; getHeaderFields returns this same list, so changes made
     * through it change the header.
     */
    @StructField(position = 7)
    private List<MessageHeaderField> headerFields = new LinkedList<MessageHeaderField>();
    
    private static final long serialVersionUID = 1L;
    
    public MessageHeader()
    {
    }

    public Byte getEndianness()
    {
        return endianness;
    }

    public void setEndianness(Byte endianness)
    {
        this.endianness = endianness;
    }

    public Byte getMessageType()
    {
        return messageType;
    }

    public void setMessageType(Byte messageType)
    {
        this.messageType = messageType;
    }

    public Byte getFlags()
    {
        return flags;
    }

    public void setFlags(Byte flags)
    {
        this.flags = flags;
    }

    public Byte getProtocolVersion()
    {
        return protocolVersion;
    }

    public void setProtocolVersion(Byte protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }

    public UInt32 getBodyLength()
    {
        return bodyLength;
    }

    public void setBodyLength(UInt32 bodyLength)
    {
        this.bodyLength = bodyLength;
    }

    public UInt32 getSerial()
    {
        return serial;
    }

    public void setSerial(UInt32 serial)
    {
        this.serial = serial;
    }

    public List<MessageHeaderField> getHeaderFields()
    {
        return headerFields;
    }

    public void setHeaderFields(List<MessageHeaderField> headerFields)
    {
        this.headerFields = headerFields;
    }
}
