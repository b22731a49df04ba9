/*
 * Describes one kind of error by a numeric error code and a status code, and turns it into an
 * exception through a creator callback that receives this type. Each asException overload
 * delegates to the three-argument form. The shorter forms pass null for the cause, and the
 * shortest also passes null for the message.
 */
package at.bestsolution.rsd.rt;

public class ErrorType<T extends RSDException> {
	@FunctionalInterface
	public interface ExceptionCreator<T extends RSDException> {
		T apply(ErrorType<?> type, String message, Throwable cause, CharSequence errorText);
	}
	
	public final int errorCode;
	public final int statusCode;
	private final ExceptionCreator<T> exceptionSupplier;
	
	public ErrorType(int errorCode, int statusCode, ExceptionCreator<T> exceptionSupplier) {
		this.errorCode = errorCode;
		this.statusCode = statusCode;
		this.exceptionSupplier = exceptionSupplier;
		
	}
	
	public T asException(Throwable exception, String message, CharSequence errorText) {
		return exceptionSupplier.apply(this, message, exception, errorText);
	}
	
	public T asException(String message, CharSequence errorText) {
		return asException(null, message, errorText);
	}
	
	public T asException(CharSequence errorText) {
		return asException(null, null, errorText);
	}
	
}
