package at.bestsolution.rsd.rt.interceptor;

/**
 * Special exception that is thrown when an interceptor intercepts the call.
 * <p>
 * This exception helps you to get information about the call that was intercepted.
 */
public class RSDInterceptedException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so a deserialized instance returns null from getInvocationDescriptor.
	 */
	private final transient MethodInvocationDescriptor invocationDescriptor;

	public RSDInterceptedException(MethodInvocationDescriptor invocationDescriptor) {
		// The descriptor's exception becomes the cause.
		super(invocationDescriptor.exception());
		this.invocationDescriptor = invocationDescriptor;
	}

	public MethodInvocationDescriptor getInvocationDescriptor() {
		return invocationDescriptor;
	}
}
