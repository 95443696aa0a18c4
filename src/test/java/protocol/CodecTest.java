/*
 * Exercises the wire codec through MessageAdapter and ValueParser. A request map holding strings,
 * a boolean, int, long, negative and double numbers, a null, bytes and a list is written and read
 * back as the same JSON. Separate values are read in turn from one stream, unsigned integers keep
 * their full range, and truncated, malformed or too deeply nested input raises ProtocolException.
 */
package protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import protocol.core.ProtocolException;
import protocol.core.value.Value;
import protocol.stream.ValueParser;

/** Job 8, the wire codec. */
public class CodecTest {

    /**
     * The method takes ints so that bytes above 0x7f can be written without casts; the narrowing
     * keeps each value's low eight bits.
     */
    private static Value read(int... bytes) throws Exception {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        return new MessageAdapter().read(new ByteArrayInputStream(data));
    }

    @Test
    public void aRequestMapReadsBackAsTheSameJson() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("session_id", "s-1");
        params.put("live", true);
        params.put("limit", 1);
        // This value lies beyond the int range.
        params.put("big", 5000000000L);
        params.put("negative", -200);
        params.put("ratio", 0.5);
        params.put("none", null);
        params.put("data", "raw".getBytes(StandardCharsets.UTF_8));
        // A non-ASCII string and a 300-character string cover multi-byte UTF-8 and a string longer
        // than 255 bytes.
        params.put("names", Arrays.asList("é", "x".repeat(300)));
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("jsonrpc", "2.0");
        query.put("method", "submit_query_samples");
        query.put("params", params);
        query.put("id", 123456);

        String json = new MessageAdapter().read(new ByteArrayInputStream(new MessageAdapter().write(query))).toString();
        // Bytes are expected to read back as a string, so the expected map is changed to "raw"
        // before the comparison.
        params.put("data", "raw");
        // Both sides are rebuilt as JSONObject before toString, so the comparison does not depend
        // on how the read Value orders or prints its keys.
        assertEquals(new JSONObject(query).toString(), new JSONObject(json).toString());
    }

    @Test
    public void valuesAreReadOneByOne() throws Exception {
        byte[] data = {0x01, (byte) 0xa3, 't', 'w', 'o', (byte) 0x92, 0x03, (byte) 0xc0, (byte) 0x80};
        List<String> values = new ArrayList<>();
        for (Value v : new ValueParser(new ByteArrayInputStream(data))) values.add(v.toString());
        assertEquals(Arrays.asList("1", "\"two\"", "[3,null]", "{}"), values);

        // The stream gives one byte and then throws, showing that an IOException in mid-stream
        // reaches the caller as ProtocolException, raised from hasNext rather than from next.
        InputStream broken = new InputStream() {
            private int left = 1;

            @Override public int read() throws IOException {
                if (left-- > 0) return 0x01;
                throw new IOException("connection reset");
            }
        };
        Iterator<Value> iterator = new ValueParser(broken).iterator();
        assertEquals("1", iterator.next().toString());
        assertThrows(ProtocolException.class, iterator::hasNext);
    }

    @Test
    public void unsignedValuesAboveTheSignedRange() throws Exception {
        // Each width at its maximum is expected to print as a positive number. The eight-byte
        // case, 18446744073709551615 or 2^64 - 1, exceeds Long.MAX_VALUE and cannot fit in a long.
        assertEquals("255", read(0xcc, 0xff).toString());
        assertEquals("65535", read(0xcd, 0xff, 0xff).toString());
        assertEquals("4294967295", read(0xce, 0xff, 0xff, 0xff, 0xff).toString());
        assertEquals("18446744073709551615", read(0xcf, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff).toString());
        // The same eight 0xff bytes after the other prefix are expected to read as -1.
        assertEquals("-1", read(0xd3, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff, 0xff).toString());
    }

    @Test
    public void brokenInputRaisesProtocolException() {
        assertThrows(ProtocolException.class, () -> read(0x93, 0x01, 0x02));
        assertThrows(ProtocolException.class, () -> read(0x82, 0xa1, 'a', 0x01));
        assertThrows(ProtocolException.class, () -> read(0xa2, 0xc3, 0x28));
        assertThrows(ProtocolException.class, () -> read(0xc1));
        // deep repeats one byte 128 times and is expected to be rejected as nested too deeply.
        int[] deep = new int[128];
        Arrays.fill(deep, 0x91);
        assertThrows(ProtocolException.class, () -> read(deep));
    }
}
