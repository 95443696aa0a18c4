/*
 * The callback side of ValueParser: one method per wire kind. The parser calls a start method, the
 * item calls, then writeEnd for each container. Subclasses override what they need.
 */
package protocol.stream;

import java.io.IOException;

/**
 * Receives the values that ValueParser reads, one call per value; a container is announced by its
 * start call and closed by writeEnd. Every call does nothing unless overridden.
 */
abstract class ValueHandler {

    void writeBoolean(boolean val) throws IOException { }

    void writeByte(byte val) throws IOException { }

    void writeShort(short val) throws IOException { }

    void writeInt(int val) throws IOException { }

    void writeLong(long val) throws IOException { }

    /**
     * The unsigned methods receive the raw bits in a signed Java type: a byte 0xff arrives as -1,
     * so the handler must reinterpret it.
     */
    void writeUnsignedByte(byte val) throws IOException { }

    void writeUnsignedShort(short val) throws IOException { }

    void writeUnsignedInt(int val) throws IOException { }

    void writeUnsignedLong(long val) throws IOException { }

    /**
     * Used for both strings and byte arrays; the two are not told apart here.
     */
    void writeBytes(byte[] b) throws IOException { }

    void writeNull() throws IOException { }

    /**
     * cnt is the count from the header; for maps it is the number of entries, not the number of
     * values.
     */
    void writeArrayStart(int cnt) throws IOException { }

    void writeMapStart(int cnt) throws IOException { }

    void writeEnd() throws IOException { }

    void writeFloat(float val) throws IOException { }

    void writeDouble(double val) throws IOException { }
}
