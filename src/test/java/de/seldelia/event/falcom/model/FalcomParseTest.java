/*
 * Checks the parsers and the whitelist difference without a network. It covers FalcomEvent.parse
 * on padded, empty and malformed text, IdentificationSequence.parse with and without an IMEI, and
 * FalcomUtil.fillPermissionMap.
 */
package de.seldelia.event.falcom.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.seldelia.event.falcom.util.FalcomUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The rules of the event and identification parsers and of the whitelist difference.
 */
public class FalcomParseTest {

    @Test
    public void eventParse() throws Exception {
        // The leading CR LF and space, the '$' and the closing '>' are dropped. The split stops at
        // three parts, so the data keeps its own comma: "52.5200N,13.4050E".
        FalcomEvent event = FalcomEvent.parse("\r\n $12,5,52.5200N,13.4050E>", 0);
        assertEquals(5, event.getMsgCode());
        assertEquals("12,5,52.5200N,13.4050E", event.getMsgId() + "," + event.getMsgCode() + "," + event.getData());
        // Empty text yields an event with null data, not an exception.
        assertNull(FalcomEvent.parse("", 0).getData());
    }

    @Test(expected = FalcomProtocolException.class)
    public void eventParseRefusesAMsgCodeThatIsNoNumber() throws Exception {
        FalcomEvent.parse("1,x,data>", 0);
    }

    @Test
    public void identificationParse() throws Exception {
        assertEquals("351234567890123", IdentificationSequence.parse("ID351234567890123 ").getPartOfIMEI());
        // Text with no run of 15 digits comes back whole, trailing space included.
        assertEquals("junk ", IdentificationSequence.parse("junk ").getPartOfIMEI());
    }

    @Test(expected = FalcomProtocolException.class)
    public void identificationParseRefusesEmptyText() throws Exception {
        IdentificationSequence.parse("");
    }

    @Test
    public void fillPermissionMap() {
        Map<String, List<String>> map = new HashMap<>();
        // Two empty lists add no entry at all to the map.
        FalcomUtil.fillPermissionMap(map, List.of(), List.of());
        assertEquals(Map.of(), map);
        // "a", found only in the user keys, goes to add; "c", found only in the cache, goes to
        // remove; "b", found in both, goes to neither.
        FalcomUtil.fillPermissionMap(map, List.of("a", "b"), List.of("b", "c"));
        assertEquals(Map.of("add", List.of("a"), "remove", List.of("c")), map);
    }
}
