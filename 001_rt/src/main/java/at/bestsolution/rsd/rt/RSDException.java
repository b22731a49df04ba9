/*
 * Runtime exception carrying a numeric error code, a required serializable error text and an
 * optional status code, where -1 means no status; it can be turned into an RSDErrorResult. The
 * constructors differ only in how message, cause and status are supplied, and an abstract Builder
 * collects the same values for subclasses to build.
 */
package at.bestsolution.rsd.rt;

import java.io.Serializable;
import java.util.Objects;
import java.util.OptionalInt;

public class RSDException extends RuntimeException {
	
	public static abstract class Builder<T extends RSDException> {
		/**
		 * Unset builder fields keep Java defaults, so statusCode starts at 0, not -1.
		 */
		protected int statusCode;
		protected long errorCode;
		protected CharSequence errorText;
		protected String message;
		protected Throwable cause;
		
		public Builder<T> statusCode(int statusCode) {
			this.statusCode = statusCode;
			return this;
		}
		
		public Builder<T> errorCode(long errorCode) {
			this.errorCode = errorCode;
			return this;
		}
		
		public Builder<T> errorText(CharSequence errorText) {
			this.errorText = errorText;
			return this;
		}
		
		public Builder<T> message(String message) {
			this.message = message;
			return this;
		}
		
		public Builder<T> cause(Throwable cause) {
			this.cause = cause;
			return this;
		}
		
		public abstract T build();
	}
	
	private static final long serialVersionUID = 1L;
	private final int statusCode;
	private final long errorCode;
	private final CharSequence errorText;
	
	/**
	 * Null throws NullPointerException and a non-Serializable value throws
	 * IllegalArgumentException, so the stored error text is serializable with the exception.
	 */
	static <T> T assertNonNullAndSerializable(T value) {
		Objects.requireNonNull(value);
		if( ( ! (value instanceof Serializable) ) ) {
			throw new IllegalArgumentException(value.getClass() + " is not serializable.");
		}
		return value;
	}
	
	public RSDException(long errorCode, CharSequence errorText) {
		// The message is built from errorText before the check, so a null text gives a message of
		// "null" here and then fails with NullPointerException.
		super(Objects.toString(errorText));
		this.errorText = assertNonNullAndSerializable(errorText);
		this.errorCode = errorCode;
		this.statusCode = -1;
	}
	
	public RSDException(Throwable cause, long errorCode, CharSequence errorText) {
		super(Objects.toString(errorText), cause);
		this.errorText = assertNonNullAndSerializable(errorText);
		this.errorCode = errorCode;
		this.statusCode = -1;
	}
	
	public RSDException(String message, long errorCode, CharSequence errorText) {
		super(message);
		this.errorText = assertNonNullAndSerializable(errorText);
		this.errorCode = errorCode;
		this.statusCode = -1;
	}
	
	public RSDException(String message, Throwable cause, long errorCode, CharSequence errorText) {
		super(message, cause);
		this.errorText = assertNonNullAndSerializable(errorText);
		this.errorCode = errorCode;
		this.statusCode = -1;
	}
	
	public RSDException(String message, Throwable cause, int statusCode, long errorCode, CharSequence errorText) {
		super(message, cause);
		this.errorText = assertNonNullAndSerializable(errorText);
		this.errorCode = errorCode;
		this.statusCode = statusCode;
	}
	
	public RSDException(ErrorType<?> errorType, String message, Throwable cause, CharSequence errorText) {
		super(message, cause);
		this.errorText = assertNonNullAndSerializable(errorText);
		// A null errorType throws NullPointerException; otherwise its code and status are copied
		// directly.
		this.errorCode = errorType.errorCode;
		this.statusCode = errorType.statusCode;
	}
	
	public long errorCode() {
		return errorCode;
	}
	
	public CharSequence errorText() {
		return errorText;
	}
	
	public OptionalInt statusCode() {
		// Any -1, including one passed explicitly to the status constructor, reads as absent.
		if( statusCode != -1 ) {
			return OptionalInt.of(statusCode);
		}
		else  {
			return OptionalInt.empty();
		}
	}
	
	public RSDErrorResult toResultObject() {
		// The raw status is passed on, so a missing status appears as -1.
		return new RSDErrorResult(statusCode, errorCode, Objects.toString(errorText));
	}
}
