/*
 * Decodes one top-level value per parse from a byte stream. parse reads a type byte, and readValue
 * dispatches on it. A container start pushes its count on NestingStack. Each finished value is
 * counted in its container through valueDone, and closeContainer closes the container and counts
 * it in turn one level up. Every value read goes to ValueWriter, which fills the ValueBuffer given
 * to parse, and the loop ends once no container is open. String bytes go through Utf8Validator
 * before the writer receives them.
 */
package protocol.stream;

import protocol.core.ProtocolException;
import protocol.core.buffer.ValueBuffer;
import protocol.core.value.Value;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads values in the binary wire format from a stream, one whole top-level value per parse.
 * Strings are checked by Utf8Validator, open arrays and maps are tracked by NestingStack, and
 * ValueWriter turns what is read into values.
 */
public final class ValueParser implements ValueStream {

    final DataInputStream input;
    private final NestingStack stack = new NestingStack();
    private final Utf8Validator validator = new Utf8Validator();
    private final ValueWriter writer = new ValueWriter();

    public ValueParser(InputStream in) {
        input = new DataInputStream(in);
    }

    /**
     * Reads the next top-level value into out. Throws EOFException when the stream ends before a
     * value starts, and ProtocolException when it ends inside an array or map.
     */
    final void parse(ValueBuffer out) throws IOException {
        // The writer is pointed at the caller's buffer on each parse, so one parser can fill a
        // different buffer per call.
        writer.setBuffer(out);
        // A scalar at the top ends the loop after one pass. For [1,2], 0x92 opens an array of 2,
        // 0x01 leaves 1 to go, 0x02 closes it, and the loop ends.
        do {
            int head = input.read();
            if (head < 0) {
                if (stack.isInArray() || stack.isInMap()) {
                    // For example, [1,2] cut off after the 1 reports "Array is not closed: 1 more
                    // values expected".
                    throw new ProtocolException((stack.isInArray() ? "Array" : "Map") + " is not closed: "
                            + stack.currentCount() + " more values expected");
                }
                throw new EOFException();
            }
            stack.checkComplete();
            readValue(head);
        } while (stack.isInArray() || stack.isInMap());
    }

    private void readValue(int head) throws IOException {
        // Single-byte integers: 0x00–0x7f are 0..127, and 0xe0–0xff become -32..-1 through the
        // byte cast.
        if (head <= 0x7f || head >= 0xe0) {
            writer.writeByte((byte) head);
        } else if (head <= 0x8f) {
            startContainer(false, head & 0x0f);
            // Returning skips valueDone: a container is counted in its parent only when it closes,
            // through closeContainer.
            return;
        } else if (head <= 0x9f) {
            startContainer(true, head & 0x0f);
            return;
        } else if (head <= 0xbf) {
            // The low five bits are the length, so 0xa2 reads a 2-byte string.
            readString(head & 0x1f);
        } else {
            switch (head) {
                case 0xc0: writer.writeNull(); break;
                case 0xc2: writer.writeBoolean(false); break;
                case 0xc3: writer.writeBoolean(true); break;
                case 0xc4: writer.writeBytes(readBytes(input.readUnsignedByte())); break;
                case 0xc5: writer.writeBytes(readBytes(input.readUnsignedShort())); break;
                case 0xc6: writer.writeBytes(readBytes(readLength())); break;
                case 0xca: writer.writeFloat(input.readFloat()); break;
                case 0xcb: writer.writeDouble(input.readDouble()); break;
                // The unsigned forms read signed values, so 0xcc 0xff hands -1 to
                // writeUnsignedByte.
                case 0xcc: writer.writeUnsignedByte(input.readByte()); break;
                case 0xcd: writer.writeUnsignedShort(input.readShort()); break;
                case 0xce: writer.writeUnsignedInt(input.readInt()); break;
                case 0xcf: writer.writeUnsignedLong(input.readLong()); break;
                case 0xd0: writer.writeByte(input.readByte()); break;
                case 0xd1: writer.writeShort(input.readShort()); break;
                case 0xd2: writer.writeInt(input.readInt()); break;
                case 0xd3: writer.writeLong(input.readLong()); break;
                case 0xd9: readString(input.readUnsignedByte()); break;
                case 0xda: readString(input.readUnsignedShort()); break;
                case 0xdb: readString(readLength()); break;
                case 0xdc: startContainer(true, input.readUnsignedShort()); return;
                case 0xdd: startContainer(true, readLength()); return;
                case 0xde: startContainer(false, input.readUnsignedShort()); return;
                case 0xdf: startContainer(false, readLength()); return;
                // Bytes with no case, such as 0xc1, stop the parse.
                default: throw new ProtocolException(String.format("Unknown type byte 0x%02x", head));
            }
        }
        valueDone();
    }

    private void startContainer(boolean array, int count) throws IOException {
        if (array) {
            writer.writeArrayStart(count);
            stack.pushArray(count);
        } else {
            writer.writeMapStart(count);
            stack.pushMap(count);
        }
        // An empty container, such as 0x90, emits its start and end in one step and counts as one
        // value in its parent.
        if (count == 0) {
            closeContainer();
        }
    }

    /**
     * Counts the value just read in its container and closes every container it completes.
     */
    private void valueDone() throws IOException {
        if (stack.isInArray() || stack.isInMap()) {
            stack.decrementCount();
            if (stack.currentCount() == 0) {
                // closeContainer calls valueDone again, so one value can close a chain: in [[1]]
                // the 1 closes the inner array, which in turn closes the outer one.
                closeContainer();
            }
        }
    }

    private void closeContainer() throws IOException {
        // writeEnd goes before pop, so the writer closes the container while the stack still
        // describes it.
        writer.writeEnd();
        stack.pop();
        valueDone();
    }

    private void readString(int length) throws IOException {
        byte[] bytes = readBytes(length);
        // Only strings are validated; byte arrays (0xc4–0xc6) go straight to the writer.
        validator.writeBytes(bytes);
        writer.writeBytes(bytes);
    }

    private int readLength() throws IOException {
        int length = input.readInt();
        if (length < 0) {
            // readInt is signed, so a length of 2^31 or more arrives negative; the mask shows its
            // unsigned value, for example 0xffffffff as 4294967295.
            throw new ProtocolException("Length too large: " + (length & 0xffffffffL));
        }
        return length;
    }

    private byte[] readBytes(int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully throws EOFException when the stream holds fewer than length bytes.
        input.readFully(bytes);
        return bytes;
    }

    @Override
    public Value readValue() throws IOException {
        ValueBuffer buffer = new ValueBuffer();
        parse(buffer);
        // A fresh buffer per call, so the returned value is independent of earlier reads.
        return buffer.peek();
    }

    @Override
    public Iterator<Value> iterator() {
        return new ValueIterator(this);
    }

    @Override
    public void close() throws IOException {
        // Closing the DataInputStream closes the stream passed to the constructor.
        input.close();
    }
}
