/*
 * Round-trip tests for the unibus wire form: roundTrip wraps a body in an outgoing method call
 * message, serializes it to bytes, parses the bytes back as an incoming message and reads the body
 * against a template object. The tests cover a list of key-value structs, empty lists at the top
 * level and inside a struct, and arrays nested in an array of structs. The nested types below are
 * local message bodies, one sender class and one template class.
 */
package com.ibm.lf.cadk.unibus;

import static org.junit.Assert.assertEquals;

import com.ibm.lf.cadk.core.HeartbeatStatus;
import com.ibm.lf.cadk.core.StatusMessage;
import com.ibm.lf.cadk.sysinfo.AddonStatusEntry;
import com.ibm.lf.cadk.sysinfo.AddonStatusInfo;
import com.ibm.lf.cadk.ui.KeyValuePair;
import com.ibm.lf.cadk.ui.Language;
import com.ibm.lf.cadk.ui.WidgetRequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

/**
 * The wire form: values written by the Serializer into a message and read back by the DeSerializer.
 */
public class WireFormTest {

    /** Sends body as a method call and reads it back against template. */
    static Serializable roundTrip(Serializable body, Serializable template) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OutMethodCallMessage msg = new OutMethodCallMessage("addon.a", "/addon/a", "f", body, false);
        msg.setSerialNumber(new UInt32(7));
        msg.serialize(out);
        // Parsing starts from the raw bytes alone, so anything the reader needs has to be carried
        // in the serialized message.
        IncomingMessage in = IncomingMessage.createMessage(new ByteArrayInputStream(out.toByteArray()));
        // The template decides the type the body is read into, so the sender's class and the
        // reader's class need not be the same.
        return in.getBody(template);
    }

    @Test
    public void widgetRequestParamsRoundTrip() throws Exception {
        WidgetRequestParams sent = new WidgetRequestParams(Arrays.asList(
                new KeyValuePair("user", "ann"), new KeyValuePair("language", "de_DE")));
        WidgetRequestParams template = new WidgetRequestParams();
        // createSkeleton is called before the template is passed to roundTrip.
        template.createSkeleton();
        List<KeyValuePair> got = ((WidgetRequestParams) roundTrip(sent, template)).getParameters();
        assertEquals(2, got.size());
        assertEquals("user", got.get(0).getKey());
        assertEquals("ann", got.get(0).getValue());
        assertEquals("language", got.get(1).getKey());
        assertEquals("de_DE", got.get(1).getValue());
    }

    /** An empty list keeps its element type on the wire and reads back as an empty list. */
    @Test
    public void emptyListsKeepTheirType() throws Exception {
        WidgetRequestParams template = new WidgetRequestParams();
        template.createSkeleton();
        WidgetRequestParams got = (WidgetRequestParams) roundTrip(
                new WidgetRequestParams(Collections.<KeyValuePair>emptyList()), template);
        assertEquals(0, got.getParameters().size());
        // an empty array of structs inside a struct, followed by another value
        Holder h = new Holder();
        h.entries = new LinkedList<StatusMessage>();
        h.after = "tail";
        // A fresh Holder serves as the template, so its one-element default list stands against
        // the empty list that was sent; after is at position 2 to check that reading goes on
        // correctly past the empty array.
        Holder back = (Holder) roundTrip(h, new Holder());
        assertEquals(0, back.entries.size());
        assertEquals("tail", back.after);
    }

    /** Arrays nested in an array of structs: every entry and every inner element reads back. */
    @Test
    public void nestedArraysInArrayOfStructs() throws Exception {
        Entries sent = new Entries();
        for (int i = 0; i < 3; i++) {
            Entry e = new Entry();
            e.id = "addon" + i;
            e.name = "Add-on number " + i;
            List<StatusMessage> msgs = new LinkedList<StatusMessage>();
            // Entry i gets i + 1 messages, so the last entry (i = 2) has three, and its third
            // message is "m22".
            for (int j = 0; j <= i; j++) {
                msgs.add(new StatusMessage(StatusMessage.SpecificStatus.RUNNING, "m" + i + j));
            }
            e.hbs = new HeartbeatStatus(HeartbeatStatus.GeneralStatus.UP, Language.ENGLISH, msgs);
            sent.entries.add(e);
        }
        // The body is sent as Entries but read into AddonStatusInfo; the round trip works because
        // both classes have the same field positions and types.
        AddonStatusInfo got = (AddonStatusInfo) roundTrip(sent, new AddonStatusInfo());
        assertEquals(3, got.getEntries().size());
        AddonStatusEntry last = got.getEntries().get(2);
        assertEquals("addon2", last.getAddonId());
        assertEquals("Add-on number 2", last.getAddonName());
        assertEquals(HeartbeatStatus.GeneralStatus.UP, last.getHeartbeatStatus().getStatus());
        assertEquals(3, last.getHeartbeatStatus().getMessages().size());
        assertEquals("m22", last.getHeartbeatStatus().getMessages().get(2).getMessage());
    }

    @ParamList
    public static class Holder implements Serializable {
        @StructField(position = 1)
        LinkedList<StatusMessage> entries = new LinkedList<StatusMessage>(Arrays.asList(new StatusMessage()));
        @StructField(position = 2)
        String after = "";
    }

    /** The sender's form of AddonStatusInfo, as the core services build it. */
    @ParamList
    public static class Entries implements Serializable {
        @StructField(position = 1)
        LinkedList<Entry> entries = new LinkedList<Entry>();
    }

    /**
     * The positions match AddonStatusEntry's fields as the test reads them back: id, name and
     * heartbeat status.
     */
    public static class Entry implements Serializable {
        @StructField(position = 1)
        String id;
        @StructField(position = 2)
        String name;
        @StructField(position = 3)
        HeartbeatStatus hbs;
    }
}
