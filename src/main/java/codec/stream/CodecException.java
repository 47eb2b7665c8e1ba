/*
 * Unchecked exception whose varargs constructors build the message with String.format, optionally
 * keeping a cause.
 */
package codec.stream;

public class CodecException extends RuntimeException {
	public CodecException(String message) {
		super(message);
	}

	public CodecException(Throwable cause, String message, Object... args) {
		super(String.format(message, args), cause);
	}

	public CodecException(String message, Object... args) {
		super(String.format(message, args));
	}
}
