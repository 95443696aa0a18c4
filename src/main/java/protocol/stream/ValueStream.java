/*
 * A closeable source of values that can be read one by one or iterated.
 */
package protocol.stream;

import protocol.core.value.Value;

import java.io.Closeable;
import java.io.IOException;

public interface ValueStream extends Closeable, Iterable<Value> {
    public Value readValue() throws IOException;
}
