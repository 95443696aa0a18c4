/*
 * Unchecked exception for breaks of the wire format, built from a message or by wrapping a cause.
 */
package protocol.core;

/**
 * Raised when bytes or values break the wire format's rules.
 */
public class ProtocolException extends RuntimeException {

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(Throwable cause) {
        super(cause);
    }
}
