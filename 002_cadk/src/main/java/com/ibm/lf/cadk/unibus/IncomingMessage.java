/*
 * Builds received messages from a byte stream in two stages. createMessage parses the header with
 * a DeSerializer driven by a Walker over a template header, accepts only version 1 and picks the
 * subclass from the message type byte. It then skips padding to the next 8-byte boundary and
 * copies exactly the announced body length into memory. getBody later parses that buffered body
 * against a caller-supplied template, compares the resulting signature with the header's SIGNATURE
 * field and caches the result.
 */
package com.ibm.lf.cadk.unibus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class IncomingMessage extends Message {

    protected InputStream stream;
    protected Serializable body = null;

    /**
     * Once a body is set or parsed, later calls return it and ignore obj.
     */
    public Serializable getBody(Serializable obj) throws UniBusException {
        if (body != null) {
            return body;
        }
        final DeSerializer deSerializer = new DeSerializer(stream);
        final Walker walker = new Walker(deSerializer);
        walker.walk(obj);
        final Object signature = this.getSignature();
        // A missing SIGNATURE header counts as an empty signature, so it only matches when the
        // parsed signature is empty as well.
        String s_signature = signature == null ? "" : signature.toString();
        String p_signature = deSerializer.getSignature().toString();
        if (!p_signature.equals(s_signature)){
        	throw new UniBusException("Data signatures do not match: expected " + p_signature + " received " + s_signature);
        }
        body = deSerializer.getObj();
        
        return body;
    }

    public static IncomingMessage createMessage(InputStream stream)
        throws UniBusException {

        final DeSerializer deSerializer = new DeSerializer(stream);
        final Walker walker = new Walker(deSerializer);
        
        final MessageHeader messageHeader = new MessageHeader();
        // The template header holds one sample MessageHeaderField, giving the walker an element to
        // take the header-field array's layout from.
        MessageHeaderField headerField = new MessageHeaderField();
        messageHeader.getHeaderFields().add(headerField);
        walker.walk(messageHeader);
        // The result is a new header built by the deserializer, not the template object.
        MessageHeader header = (MessageHeader)deSerializer.getObj();

        IncomingMessage message = null;
        
        byte messageType = header.getMessageType();
        if (header.getProtocolVersion().byteValue() != 1){
        	throw new UniBusException("Unsupported version " + header.getProtocolVersion());
        }
        if (messageType == Type.METHOD_CALL.getType().byteValue()) {
            message = new InMethodCallMessage();
        } else if (messageType == Type.SIGNAL.getType().byteValue()) {
            message = new InSignalMessage();
        } else if (messageType == Type.METHOD_RETURN.getType().byteValue()){
            message = new InMethodReturnMessage();
        } else if (messageType == Type.ERROR.getType().byteValue()){
            message = new InErrorMessage();
        } else {
        	throw new UniBusException("Unknown incoming message type " + messageType);
        } 
        // Replaces the default header created by Message's constructor with the one read from the
        // stream.
        message.header = header;
        //the body starts at the next 8 byte boundary after the header
        int needAlignment = (8 - (deSerializer.getCount() % 8)) % 8;
        int bodyLen = message.header.getBodyLength().intValue();
        if (bodyLen < 0) {
            throw new UniBusException("Invalid body length " + message.header.getBodyLength());
        }
        // Initial capacity is capped at 8192 so a large announced length reserves no memory before
        // data arrives.
        final ByteArrayOutputStream content = new ByteArrayOutputStream(Math.min(bodyLen, 8192));
        final byte[] bytes = new byte[8192];
        int l = 0;
        int k = 0;
        try {
        	//read in needed padding here
        	for(int i = 0; i < needAlignment; i++){
        		// Padding bytes are skipped one at a time; their values and end of stream are not
        		// checked here.
        		stream.read();
        	}
        	if (bodyLen > 0){
	         	// End of stream before the announced length is reached is an error.
	         	while (l < bodyLen) {
	        		k = stream.read(bytes, 0, Math.min(bytes.length, bodyLen - l));
	        		if (k < 0) {
	        			throw new UniBusException("Body truncated: expected " + bodyLen + " bytes, received " + l);
	        		}
	        		content.write(bytes, 0, k);
	        		l += k;
	        	}
        	}
        } catch (IOException e) {
            throw new UniBusException(e);
        }
        // The body is buffered so getBody can parse it later, independent of the source stream's
        // position.
        message.stream = new ByteArrayInputStream(content.toByteArray());
        
        return message;
    }
}
