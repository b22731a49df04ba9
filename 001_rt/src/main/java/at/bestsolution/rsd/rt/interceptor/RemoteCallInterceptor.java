/*
 * A named hook consulted before a remote call with a context that exposes the component type and
 * method and accepts properties.
 */
package at.bestsolution.rsd.rt.interceptor;

public interface RemoteCallInterceptor {
	String name();

	default boolean preInvokation(CallContext context) {
		return true;
	}

	public interface CallContext {
		public String getComponentType();
		public void setProperty(String name, Object property);
		public String getMethod();
	}
}
