/*
 * Defines a remote call bound to a method name, request and interceptor registry; its result comes
 * from converting the response stream with a caller-supplied function.
 */
package at.bestsolution.rsd.rt.rest;

import at.bestsolution.rsd.rt.InterceptorRegistry;

import java.util.function.Function;

public interface RemoteMethodInvocation<T> {
	public T invoke(Function<ResponseStream, T> streamConverter);
	
	public static <T> RemoteMethodInvocation<T> wrap(String methodName, Request r, InterceptorRegistry registry) {
		return new RemoteMethodInvocationImpl<>(methodName, r, registry);
	}
}
