/*
 * Checks that byte values are well-formed UTF-8 by decoding them with a decoder set to report
 * errors, and turns a decoding failure into a ProtocolException. The decoded text is discarded.
 */
package protocol.stream;

import protocol.core.ProtocolException;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

final class Utf8Validator extends ValueHandler {
    /**
     * CharsetDecoder is not thread-safe, and this one instance is reused on every call.
     */
    private CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder().
        onMalformedInput(CodingErrorAction.REPORT).
        onUnmappableCharacter(CodingErrorAction.REPORT);

    public Utf8Validator() {
    }

    @Override
    final void writeBytes(byte[] bytes) {
        try {
            decoder.decode(ByteBuffer.wrap(bytes));
        } catch (CharacterCodingException e) {
            throw new ProtocolException(e);
        }
    }

    @Override
    final void writeNull() {
        // null values need no validation
    }
}
