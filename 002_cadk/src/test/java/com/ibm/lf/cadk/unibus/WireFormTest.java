package com.ibm.lf.cadk.unibus;

import static org.junit.Assert.assertEquals;

import com.ibm.lf.cadk.ui.KeyValuePair;
import com.ibm.lf.cadk.ui.WidgetRequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.Arrays;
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
        IncomingMessage in = IncomingMessage.createMessage(new ByteArrayInputStream(out.toByteArray()));
        return in.getBody(template);
    }

    @Test
    public void widgetRequestParamsRoundTrip() throws Exception {
        WidgetRequestParams sent = new WidgetRequestParams(Arrays.asList(
                new KeyValuePair("user", "ann"), new KeyValuePair("language", "de_DE")));
        WidgetRequestParams template = new WidgetRequestParams();
        template.createSkeleton();
        List<KeyValuePair> got = ((WidgetRequestParams) roundTrip(sent, template)).getParameters();
        assertEquals(2, got.size());
        assertEquals("user", got.get(0).getKey());
        assertEquals("ann", got.get(0).getValue());
        assertEquals("language", got.get(1).getKey());
        assertEquals("de_DE", got.get(1).getValue());
    }
}
