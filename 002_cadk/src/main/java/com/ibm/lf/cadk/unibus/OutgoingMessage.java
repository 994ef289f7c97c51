/*
 * Base for outgoing messages: subclasses call init for the type and flags, then add header fields
 * and a body, and serialize writes it all to a stream. The body is encoded first with its own
 * Serializer, so its byte length and signature are in the header before the header is encoded.
 * Then the header, zero padding and body are written in that order.
 */
package com.ibm.lf.cadk.unibus;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

public class OutgoingMessage extends Message
{
    protected Serializable body;

    protected void init(Type type, Byte flags)
    {
        header.setMessageType(type.getType());
        header.setFlags(flags);
    }
    
    public void setSerialNumber(UInt32 s)
    {
    	header.setSerial(s);
    }
    
    public void serialize(OutputStream o) throws UniBusException
    {
        Serializer bodySerializer = new Serializer();
        Walker bodyWalker = new Walker(bodySerializer);

        Object b = null;
        bodyWalker.walk(body);
        byte[] buf = bodySerializer.getBuffer();
        
        header.setBodyLength(new UInt32(Long.valueOf(buf.length)));
        
        if (bodySerializer.getSignature().toString().length() > 0)
        {
            addHeaderField(MessageHeaderField.Code.SIGNATURE, bodySerializer.getSignature());
        }

        Serializer serializer = new Serializer();
        Walker walker = new Walker(serializer);
        
        Object a = null;
        walker.walk(header);
        byte[] headerBytes = serializer.getBuffer();
        
        try
        {
             o.write(headerBytes);

            // A 37-byte header gets 3 zeros and a 40-byte one none, so the body, which was encoded
            // from offset 0, starts on an 8-byte boundary.
            int paddingAmount = (8 - headerBytes.length % 8) % 8;
            for (int i = 0; i < paddingAmount; i++) o.write(0x00);
            
            o.write(buf);
        }
        catch (IOException e)
        {
            throw new UniBusException(e);
        }
    }
    
    private String byteToHexString(byte b)
    {
    	StringBuffer s = new StringBuffer();
    	
    	if (b <= 0x0F) s.append("0");
    	
    	s.append(Integer.toHexString(b));
    	
    	return s.toString();
    }
}
