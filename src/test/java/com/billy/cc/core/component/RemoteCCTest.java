/*
 * Checks that a RemoteCC survives Java serialization: one is written to an in-memory object
 * stream, read back, and its names, timeout, call id and parameters are compared.
 */
package com.billy.cc.core.component;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RemoteCCTest {
    @Test
    public void callCrossesProcessesBySerialization() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("name", "piano");
        params.put("count", 3);
        params.put("volume", 0.5f);
        params.put("keys", new ArrayList<>(Arrays.asList(60, 64, 67)));
        // Integer, Float, ArrayList and null parameter values are all included, so each has to
        // come back through the stream.
        params.put("none", null);
        RemoteCC sent = new RemoteCC(new CC("midi", "connect", 3000L, "call-1", params));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(sent);
        }
        RemoteCC received;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            received = (RemoteCC) in.readObject();
        }

        assertEquals("midi", received.getComponentName());
        assertEquals("connect", received.getActionName());
        assertEquals(3000L, received.getTimeout());
        assertEquals("call-1", received.getCallId());
        // Map equality compares every entry, so a lost key, a changed value type or a dropped null
        // entry fails here.
        assertEquals(params, received.getParams());
    }
}
