/*
 * Incoming signal message exposing its path, member and interface header fields, each null when
 * missing. createSignalMessage assembles one in memory with sender, path, interface and member
 * fields, and presets the body so getBody returns args without reading a stream.
 */
package com.ibm.lf.cadk.unibus;

import java.io.Serializable;

public class InSignalMessage extends IncomingMessage {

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

    public static InSignalMessage createSignalMessage(String sender, String path, String iface, String member, Serializable args) {
    	InSignalMessage sigMessage = new InSignalMessage();
        sigMessage.addHeaderField(MessageHeaderField.Code.SENDER, sender);
        // The path string is wrapped so the header value carries the object-path type rather than
        // a plain string.
        sigMessage.addHeaderField(MessageHeaderField.Code.PATH, new ObjectPath(path));
        sigMessage.addHeaderField(MessageHeaderField.Code.INTERFACE, iface);
        sigMessage.addHeaderField(MessageHeaderField.Code.MEMBER, member);
        sigMessage.body = args;
        return sigMessage;
    }
}
