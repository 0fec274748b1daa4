/* Stand-in for the host ERP platform (kd.bos): the platform's unchecked exception, carrying an ErrorCode. */
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public KDException(String message) {
		super(message);
		this.errorCode = null;
	}

	public KDException(ErrorCode code, Object... args) {
		super(format(code, args));
		this.errorCode = code;
	}

	public KDException(Throwable cause, ErrorCode code, Object... args) {
		super(format(code, args), cause);
		this.errorCode = code;
	}


	/** The code's message, formatted with args when there are any and the message takes them. */
	static String format(ErrorCode code, Object[] args) {
		if (code == null) {
			return null;
		}
		String msg = code.getMessage();
		if (msg == null || args == null || args.length == 0) {
			return msg;
		}
		try {
			return String.format(msg, args);
		} catch (IllegalFormatException e) {
			return msg;
		}
	}
}
