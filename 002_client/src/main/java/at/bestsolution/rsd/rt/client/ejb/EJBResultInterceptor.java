package at.bestsolution.rsd.rt.client.ejb;

/**
 * Intercepts the results of EJB calls
 */
public interface EJBResultInterceptor {
	/**
	 * Returns what the caller receives in place of result. The tracing interceptor returns it
	 * unchanged.
	 */
	Object process(ResultContext context, Object result);

	public interface ResultContext {
	}
}
