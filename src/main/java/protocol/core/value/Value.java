/*
 * Holds one decoded value as a kind tag plus its payload and renders it as JSON text. Values
 * builds instances, and the END kind marks the close of a container for ValueBuffer. toString
 * recurses through arrays and maps, quoting map keys that are not byte strings.
 */
package protocol.core.value;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * One decoded value: nil, boolean, integer, floating point, byte string, array or map (keys and
 * values alternating). toString() gives it as JSON text.
 */
public final class Value {

    enum Kind { NIL, BOOLEAN, NUMBER, BYTES, ARRAY, MAP, END }

    final Kind kind;
    /**
     * The payload depends on the kind: Boolean, a number object, byte[], a List of Values, or null
     * for NIL and END.
     */
    final Object data;

    Value(Kind kind, Object data) {
        this.kind = kind;
        this.data = data;
    }

    /**
     * True for the marker that closes an array or map.
     */
    public boolean isEnd() {
        return kind == Kind.END;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        appendJson(out, false);
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private void appendJson(StringBuilder out, boolean quoted) {
        switch (kind) {
            case BYTES:
                // Byte payloads are always decoded as UTF-8 text; malformed sequences become the
                // replacement character.
                appendString(out, new String((byte[]) data, StandardCharsets.UTF_8));
                return;
            case ARRAY:
            case MAP:
                List<Value> items = (List<Value>) data;
                boolean map = kind == Kind.MAP;
                out.append(map ? '{' : '[');
                for (int i = 0; i < items.size(); i++) {
                    // Map items alternate key, value: for [a,1,b,2], i=1 gets ':', i=2 gets ',',
                    // and i=3 gets ':', giving {"a":1,"b":2}.
                    if (i > 0) out.append(map && i % 2 == 1 ? ':' : ',');
                    // JSON keys are strings, so a map key of any other kind is quoted
                    items.get(i).appendJson(out, map && i % 2 == 0);
                }
                out.append(map ? '}' : ']');
                return;
            default:
                // NIL and END both print null; a numeric key prints quoted, so the key 1 appears
                // as "1".
                String text = kind == Kind.NIL ? "null" : String.valueOf(data);
                if (quoted) appendString(out, text); else out.append(text);
        }
    }

    private static void appendString(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        out.append('"');
    }
}
