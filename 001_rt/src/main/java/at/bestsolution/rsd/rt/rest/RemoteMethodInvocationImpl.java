/*
 * Performs one remote REST call wrapped by interceptors: invoke first lets every call interceptor
 * inspect the call and write headers onto the shared request, then executes the request and
 * converts the response stream, and finally hands the value or failure to the result interceptors.
 * The request must receive its interceptor headers before execute runs. A failure is rethrown
 * unless a result interceptor marks it recovered.
 */
package at.bestsolution.rsd.rt.rest;

import at.bestsolution.rsd.rt.InterceptorRegistry;
import at.bestsolution.rsd.rt.interceptor.RemoteCallInterceptor;
import at.bestsolution.rsd.rt.interceptor.RemoteResultInterceptor;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

class RemoteMethodInvocationImpl<T> implements RemoteMethodInvocation<T> {
	private final Request request;
	private final InterceptorRegistry registry;
	private final String methodName;
	
	public RemoteMethodInvocationImpl(String methodName, Request request, InterceptorRegistry registry) {
		this.request = request;
		this.registry = registry;
		this.methodName = methodName;
	}
	
	@Override
	public T invoke(Function<ResponseStream, T> streamConverter) {
		// A veto is not thrown directly; it goes through postInvoke as an IllegalStateException,
		// so result interceptors can still recover it and supply a value.
		if (!preInvoke(methodName)) {
			return postInvoke(methodName, null, new IllegalStateException("The call '" + methodName + "' was vetoed by an interceptor"));
		}
		T value;
		try {
			ResponseStream r = request.execute();
			value = streamConverter.apply(r);
		} catch (RuntimeException e) {
			return postInvoke(methodName, null, e);
		}
		return postInvoke(methodName, value, null);
	}
	
	private T postInvoke(String methodName, T value, RuntimeException ex) {
		// Starts true when there is no exception; a result interceptor calling recovered() turns a
		// failure into a normal return of the processed result.
		AtomicBoolean recovered = new AtomicBoolean(ex == null);
		RemoteResultInterceptor.ResultContext context = new RemoteResultInterceptor.ResultContext() {
			@Override
			public Optional<Object> getProperty(String key) {
				return Optional.empty();
			}
	
			@Override
			public String getMethod() {
				return methodName;
			}
	
			@Override
			public void recovered() {
				recovered.set(true);
			}
		};
		T result = registry.processResult(value, ex, context);
		if (ex != null && !recovered.get()) {
			// A CompletionException with an unchecked cause is unwrapped, so callers see the
			// underlying failure.
			if (ex instanceof CompletionException && ex.getCause() instanceof RuntimeException) {
				throw (RuntimeException) ex.getCause();
			} else {
				throw ex;
			}
		} else {
			return result;
		}
	}
	
	private boolean preInvoke(String methodName) {
		RemoteCallInterceptor.CallContext context = new RemoteCallInterceptor.CallContext() {
			@Override
			public void setProperty(String key, Object value) {
				// maps are sent as a JSON-like header value
				if (value instanceof Map) {
					// Keys and values are quoted by escape, so a map with a=1 and b=2 becomes {"a"
					// : "1", "b" : "2"}; a null key or value is written as "null".
					StringBuilder b = new StringBuilder();
					b.append('{');
					boolean flag = false;
					for (Map.Entry<Object, Object> e : ((Map<Object, Object>)value).entrySet()) {
						if( flag ) {
							b.append(", ");
						}
						b.append(escape(Objects.toString(e.getKey())));
						b.append(" : ");
						b.append(escape(Objects.toString(e.getValue())));
						flag = true;
					}
					b.append('}');
					request.setHeader(key, b.toString());
				} else {
					request.setHeader(key, Objects.toString(value));
				}
			}
	
			@Override
			public String getMethod() {
				return methodName;
			}
	
			@Override
			public String getComponentType() {
				return "rest";
			}
		};
		AtomicBoolean proceed = new AtomicBoolean(true);
		// Every interceptor is visited even after one vetoes, so all of them can still set
		// headers; one false result is enough to block the call.
		registry.forEachCallInterceptor(i -> {
			if (!i.preInvokation(context)) {
				proceed.set(false);
			}
		});
		return proceed.get();
	}
	
	static char[] escape(CharSequence val) {
		StringBuilder b = new StringBuilder(val.length() + 2);
		b.append('"');
		for (int i = 0; i < val.length(); i++ ) {
			char c = val.charAt(i);
			switch (c) {
			case '"':
			case '\\':
				b.append('\\');
				b.append(c);
				break;
			case '\b':
				b.append("\\b");
				break;
			case '\f':
				b.append("\\f");
				break;
			case '\n':
				b.append("\\n");
				break;
			case '\r':
				b.append("\\r");
				break;
			case '\t':
				b.append("\\t");
				break;
			default:
				if (c < ' ' || (c >= '\u0080' && c < '\u00a0') || (c >= '\u2000' && c < '\u2100')) {
					b.append("\\u");
					String hex = Integer.toHexString(c);
					b.append("0000", 0, 4 - hex.length());
					b.append(hex);
				} else {
					b.append(c);
				}
			}
		}
		b.append('"');
		char[] rv = new char[b.length()];
		b.getChars(0, b.length(), rv, 0);
		return rv;
	}
}
