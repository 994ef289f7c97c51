/*
 * Incoming method-call message exposing its object path, member and interface header fields; each
 * getter returns null when the field is missing and otherwise casts the stored Variant value to
 * the expected type.
 */
package com.ibm.lf.cadk.unibus;

public class InMethodCallMessage extends IncomingMessage {

    public InMethodCallMessage() {
    
    }

    public ObjectPath getPath() {
        final Variant v = getHeaderField(MessageHeaderField.Code.PATH);
        if (v == null) {
            return null;
        }
        return (ObjectPath)v.getObj();
    }

    public String getMember() {
        final Variant v = getHeaderField(MessageHeaderField.Code.MEMBER);
        if (v == null) {
            return null;
        }
        return (String)v.getObj();
    }

    public String getInterface() {
        final Variant v = getHeaderField(MessageHeaderField.Code.INTERFACE);
        if (v == null) {
            return null;
        }
        return (String)v.getObj();
    }

}
