/*
 * Adapts a ValueParser to an Iterator. hasNext parses into a one-value buffer only when that
 * buffer is empty, and next hands out the buffered value and discards it.
 */
package protocol.stream;

import protocol.core.ProtocolException;
import protocol.core.buffer.ValueBuffer;
import protocol.core.value.Value;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ValueIterator implements Iterator<Value> {

    private final ValueParser source;
    private final ValueBuffer buffer;


    public ValueIterator(ValueParser p) {
        source = p;
        buffer = new ValueBuffer();
    }

    @Override
    public final boolean hasNext() {
        if (buffer.peek() != null)
            return true;
        try {
            // Parsing happens only when nothing is buffered, so repeated hasNext calls consume no
            // extra input. End of input means there are no more values.
            source.parse(buffer);
        } catch (EOFException eof) {
            return false;
        } catch (IOException ioe) {
            // a read error is not the end of the values
            throw new ProtocolException(ioe);
        }
        // A parse that adds nothing also ends the iteration.
        return buffer.peek() != null;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Value next() {
        // hasNext fills the buffer, so next works without a prior hasNext call.
        if (!hasNext())
            throw new NoSuchElementException();
        final Value v = buffer.peek();
        buffer.discard();
        return v;
    }

}
