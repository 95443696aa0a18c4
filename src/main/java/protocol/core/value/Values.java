/*
 * Static factories for Value, one per Java type, holding shared NIL and END instances. Integer
 * widths are normalised so that byte, short and int are stored as Long. Floats, doubles and
 * BigIntegers keep their own type.
 */
package protocol.core.value;

import java.math.BigInteger;
import java.util.List;

/**
 * Makes values of each kind.
 */
public final class Values {

    private static final Value NIL = new Value(Value.Kind.NIL, null);
    /**
     * Every end marker is this one instance, and isEnd tests the kind rather than the identity.
     */
    private static final Value END = new Value(Value.Kind.END, null);

    private Values() {
    }

    public static Value nil() { return NIL; }

    public static Value end() { return END; }

    public static Value ofBoolean(boolean v) { return new Value(Value.Kind.BOOLEAN, v); }

    /**
     * Widening to long means Value never tells apart the width the integer was read with;
     * ofByte((byte) -1) holds -1L.
     */
    public static Value ofByte(byte v) { return new Value(Value.Kind.NUMBER, (long) v); }

    public static Value ofShort(short v) { return new Value(Value.Kind.NUMBER, (long) v); }

    public static Value ofInt(int v) { return new Value(Value.Kind.NUMBER, (long) v); }

    public static Value ofLong(long v) { return new Value(Value.Kind.NUMBER, v); }

    public static Value ofBigInteger(BigInteger v) { return new Value(Value.Kind.NUMBER, v); }

    public static Value ofFloat(float v) { return new Value(Value.Kind.NUMBER, v); }

    public static Value ofDouble(double v) { return new Value(Value.Kind.NUMBER, v); }

    /**
     * The array is stored as given, so later changes to it show in the value.
     */
    public static Value ofBytes(byte[] v) { return new Value(Value.Kind.BYTES, v); }

    public static Value ofArray(List<Value> items) { return new Value(Value.Kind.ARRAY, items); }

    /**
     * items holds keys and values alternating.
     */
    public static Value ofMap(List<Value> items) { return new Value(Value.Kind.MAP, items); }
}
