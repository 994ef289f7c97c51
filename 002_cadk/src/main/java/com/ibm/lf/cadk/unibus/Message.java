/*
 * Shared base for messages that holds the header and stores each header field as a code plus a
 * Variant-wrapped value in the header's field list. The constructor presets a little-endian,
 * version-1 header with an empty field list, which IncomingMessage later replaces with a parsed
 * one. Typed getters scan the list for a code and cast the stored value, returning null when the
 * code is absent.
 */
package com.ibm.lf.cadk.unibus;

import java.io.Serializable;
import java.util.LinkedList;

//superclass defining common components of incoming and outgoing messages 
abstract class Message {

	protected MessageHeader header;
	/**
	 * Wire codes for the message type byte; IncomingMessage compares the header's byte with these
	 * to choose a subclass.
	 */
	public enum Type {  
		
		INVALID((byte)0),
		METHOD_CALL((byte)1),
		METHOD_RETURN((byte)2),
		ERROR((byte)3),
		SIGNAL((byte)4); 
		
		
		private Byte type;
		
		
		private Type(Byte type) {
	            this.type = type;
		}
	    
	    public Byte getType() {
	        return type;
	    }
	}
	/**
	 * Flag bit values 1 and 2, distinct bits so they can be combined with OR.
	 */
	public static byte NO_REPLY_EXPECTED = 1;
	public static byte NO_AUTO_START = 2;
	    
    public Message() {
        header = new MessageHeader();
        header.setEndianness((byte)'l'); // same as D-Bus (little-endian)
        header.setProtocolVersion((byte)1); //same as D-Bus
        header.setHeaderFields(new LinkedList<MessageHeaderField>());
    }

    protected Variant getHeaderField(MessageHeaderField.Code code) {
        
        for (MessageHeaderField field : header.getHeaderFields()) {
            // The first field with a matching code wins; codes are compared with equals.
            if (field.code.equals(code.getCode()) == true) {
                return field.getValue();
            }
        }
        return null;
    }

    protected void addHeaderField(MessageHeaderField.Code code, Serializable value) {
        
        final MessageHeaderField field = new MessageHeaderField();
        field.setCode(code.getCode());
		// A new field is always appended, so setting the same code twice keeps both and
		// getHeaderField keeps returning the earlier value.
		field.setValue(new Variant(value));  //header field values are wrapped in a variant
        header.getHeaderFields().add(field);
    }
    
    
    public UInt32 getSerialNumber(){
    	return this.header.getSerial();
    }
    public String getDestination() {
        final Variant v = getHeaderField(MessageHeaderField.Code.DESTINATION);
        if (v == null) {
            return null;
        }
        // A stored value of another type makes this cast throw ClassCastException.
        return (String)v.getObj();
    }
    public String getSender() {
        final Variant v = getHeaderField(MessageHeaderField.Code.SENDER);
        if (v == null) {
            return null;
        }
        return (String)v.getObj();
    }
    public Signature getSignature() {
        final Variant v = getHeaderField(MessageHeaderField.Code.SIGNATURE);
        if (v == null) {
            return null;
        }
        return (Signature)v.getObj();
    }
    public String getLanguage() {
        final Variant v = getHeaderField(MessageHeaderField.Code.LANGUAGE);
        if (v == null) {
            return null;
        }
        return (String)v.getObj();
    }
    
    public String getContextId() {
        final Variant v = getHeaderField(MessageHeaderField.Code.CONTEXT_ID);
        if (v == null) {
            return null;
        }
        return (String)v.getObj();
    }
    
    public void setContext(String context){
    	this.addHeaderField(MessageHeaderField.Code.CONTEXT_ID, context);
    }
    
    public void setLanguage(String lang){
    	this.addHeaderField(MessageHeaderField.Code.LANGUAGE, lang);
    }
    
    public void setSender(String sender){
    	this.addHeaderField(MessageHeaderField.Code.SENDER, sender);
    }

}
