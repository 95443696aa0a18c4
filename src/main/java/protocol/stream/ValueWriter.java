/*
 * Builds values from parse events. Each ValueHandler call becomes a Values object added to a
 * ValueBuffer. Unsigned inputs are widened so their value stays non-negative, and arrays and maps
 * are opened through the buffer's start calls.
 */
package protocol.stream;

import protocol.core.buffer.ValueBuffer;
import protocol.core.value.Values;

import java.io.IOException;
import java.math.BigInteger;

/**
 * Turns each handler call into a value appended to the current buffer; setBuffer must be called
 * before any write.
 */
final class ValueWriter extends ValueHandler {

    private ValueBuffer buffer = null;

    final void setBuffer(final ValueBuffer buffer) throws IOException {
        this.buffer = buffer;
    }

    @Override
    final void writeBoolean(boolean val) throws IOException {
        buffer.add(Values.ofBoolean(val));
    }

    @Override
    final void writeByte(byte val) throws IOException {
        buffer.add(Values.ofByte(val));
    }

    @Override
    final void writeShort(short val) throws IOException {
        buffer.add(Values.ofShort(val));
    }

    @Override
    final void writeInt(int val) throws IOException {
        buffer.add(Values.ofInt(val));
    }

    @Override
    final void writeLong(long val) throws IOException {
        buffer.add(Values.ofLong(val));
    }

    @Override
    final void writeUnsignedByte(byte val) throws IOException {
        // Masking drops the sign extension, so byte -1 becomes int 255.
        buffer.add(Values.ofInt(val & 0xFF));
    }

    @Override
    final void writeUnsignedShort(short val) throws IOException {
        // Short -1 masks to 65535, which fits in an int.
        writeInt(val & 0xFFFF);
    }

    @Override
    final void writeUnsignedInt(int val) throws IOException {
        // A negative int holds an unsigned value of 2^31 or more. For -1 the mask leaves
        // 2147483647, and adding 2147483648 gives 4294967295 as a long.
        if (val < 0) {
            // based on int being negative when the unsigned value is greater than signed max
            buffer.add(Values.ofLong((val & Integer.MAX_VALUE) + ((long) Integer.MAX_VALUE + 1)));
        } else {
            writeInt(val);
        }
    }

    @Override
    final void writeUnsignedLong(long val) throws IOException {
        // No long can hold these values, so a BigInteger is used. Adding Long.MAX_VALUE + 1 wraps
        // around and clears the sign bit, then setBit(63) adds 2^63 back, so -1 becomes 2^64 - 1.
        if (val < 0) {
            // based on long being negative when the unsigned value is greater than signed max
            final BigInteger uLong = BigInteger.valueOf(val + Long.MAX_VALUE + 1).setBit(63);
            buffer.add(Values.ofBigInteger(uLong));
        } else {
            writeLong(val);
        }
    }

    @Override
    final void writeBytes(byte[] b) throws IOException {
        buffer.add(Values.ofBytes(b));
    }

    @Override
    final void writeNull() throws IOException {
        buffer.add(Values.nil());
    }

    @Override
    final void writeArrayStart(int cnt) throws IOException {
        buffer.startArray(cnt);
    }

    @Override
    final void writeMapStart(int cnt) throws IOException {
        buffer.startMap(cnt);
    }

    @Override
    final void writeEnd() throws IOException {
        // A container is closed by adding an end marker value rather than by a buffer call.
        buffer.add(Values.end());
    }

    @Override
    final void writeFloat(float val) throws IOException {
        buffer.add(Values.ofFloat(val));
    }

    @Override
    final void writeDouble(double val) throws IOException {
        buffer.add(Values.ofDouble(val));
    }
}
