/*
 * process receives the result and thrown exception and returns an object; its context exposes the
 * method, properties and recovered().
 */
package at.bestsolution.rsd.rt.interceptor;

import java.util.Optional;

public interface RemoteResultInterceptor {
	Object process(ResultContext context, Object result, Throwable exception);

	public interface ResultContext {
		public String getMethod();
		public void recovered();
		public Optional<Object> getProperty(String name);
	}
}
