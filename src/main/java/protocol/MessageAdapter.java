/*
 * Encodes Java objects into the binary wire format and decodes responses. write walks the object
 * recursively, picking a type byte for each kind and the shortest length header through
 * writeHeader. read hands the stream to a new ValueParser for one top-level value. Both directions
 * share one set of type bytes: the header bytes written here for strings, byte arrays, lists and
 * maps are the ones ValueParser dispatches on.
 */
package protocol;

import protocol.core.ProtocolException;
import protocol.core.value.Value;
import protocol.stream.ValueParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Entry of the wire codec: writes a request (maps, lists, strings, integers, booleans, byte
 * arrays, null, floating point) to bytes and reads a response stream back as a value.
 */
public final class MessageAdapter {

    /**
     * The whole value is encoded in memory before any byte is returned; if write throws, the
     * partly filled buffer is dropped.
     */
    public byte[] write(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(new DataOutputStream(bytes), value);
        return bytes.toByteArray();
    }

    /**
     * A new parser per call, so nothing carries over between calls; it throws EOFException when
     * the stream ends before a value starts.
     */
    public Value read(InputStream in) throws IOException {
        return new ValueParser(in).readValue();
    }

    /**
     * The order of the checks matters: Float and Double must be tested before Number, or they
     * would go through writeInteger and lose their fraction, with 1.5 written as 1.
     */
    private static void write(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.write(0xc0);
        } else if (value instanceof Boolean) {
            out.write((Boolean) value ? 0xc3 : 0xc2);
        } else if (value instanceof Float) {
            out.write(0xca);
            out.writeFloat((Float) value);
        } else if (value instanceof Double) {
            out.write(0xcb);
            out.writeDouble((Double) value);
        } else if (value instanceof Number) {
            // Every other Number kind, Integer, Long, Short and Byte included, is written through
            // its longValue.
            writeInteger(out, ((Number) value).longValue());
        } else if (value instanceof String) {
            byte[] utf8 = ((String) value).getBytes(StandardCharsets.UTF_8);
            // The length counts UTF-8 bytes, not chars: "é" is 2 bytes, so the header is 0xa0 | 2
            // = 0xa2; strings of 32 or more bytes use the 0xd9, 0xda or 0xdb forms.
            writeHeader(out, utf8.length, 0xa0, 31, 0xd9, 0xda, 0xdb);
            out.write(utf8);
        } else if (value instanceof byte[]) {
            byte[] data = (byte[]) value;
            // Byte arrays have no fix form, so even an empty array is written as 0xc4 followed by
            // a zero length byte.
            writeHeader(out, data.length, -1, -1, 0xc4, 0xc5, 0xc6);
            out.write(data);
        } else if (value instanceof Collection) {
            Collection<?> items = (Collection<?>) value;
            // Lists have a fix form up to 15 but no 8-bit form: 16 items fail the fix test, skip
            // the -1 head8, and are written as 0xdc followed by the two bytes 0x00 0x10.
            writeHeader(out, items.size(), 0x90, 15, -1, 0xdc, 0xdd);
            for (Object item : items) {
                write(out, item);
            }
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            // The header counts entries, and each entry writes its key and then its value, so 2 ×
            // size values follow.
            writeHeader(out, map.size(), 0x80, 15, -1, 0xde, 0xdf);
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                write(out, entry.getKey());
                write(out, entry.getValue());
            }
        } else {
            // Any other type, such as Character, stops the whole write, even when it sits deep
            // inside a list or map.
            throw new ProtocolException("Cannot write " + value.getClass().getName());
        }
    }

    /**
     * A single byte covers -32..127; out.write keeps the low 8 bits, so -1 becomes 0xff. 200 falls
     * outside and is written as 0xd2 plus 4 bytes, and a value beyond the int range as 0xd3 plus
     * 8.
     */
    private static void writeInteger(DataOutputStream out, long v) throws IOException {
        if (v >= -32 && v <= 127) {
            out.write((int) v);
        } else if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
            out.write(0xd2);
            out.writeInt((int) v);
        } else {
            out.write(0xd3);
            out.writeLong(v);
        }
    }

    /**
     * Writes the shortest header for length: the fix form (fix | length) up to fixMax, then 8, 16
     * and 32 bit lengths; a form given as -1 is not used.
     */
    private static void writeHeader(DataOutputStream out, int length, int fix, int fixMax, int head8,
            int head16, int head32) throws IOException {
        // fix | length is the header only while length fits in the low bits that fixMax allows,
        // for example 0x90 | 15 = 0x9f for a list.
        if (fix >= 0 && length <= fixMax) {
            out.write(fix | length);
        } else if (head8 >= 0 && length <= 0xff) {
            out.write(head8);
            out.write(length);
        } else if (length <= 0xffff) {
            out.write(head16);
            // writeShort writes the low 16 bits, so a length of 40000 goes out as 0x9c40 and must
            // be read back unsigned.
            out.writeShort(length);
        } else {
            out.write(head32);
            out.writeInt(length);
        }
    }
}
