/*
 * A descriptor built from raw argument values and a Method supplier. The Method is looked up only
 * when parameter type or name information is requested. parameters() wraps each value in a
 * ParameterImpl on first use and keeps the resulting Array. Every ParameterImpl goes through this
 * descriptor's cachedMethod, so once the supplier yields a Method, all of them reuse it.
 */
package at.bestsolution.rsd.rt.interceptor;

import at.bestsolution.rsd.rt.Array;

import java.lang.reflect.Method;
import java.util.function.Supplier;

final class MethodInvocationDescriptorImpl implements MethodInvocationDescriptor {
	private final String methodName;
	private final Class<?> instanceType;
	private final Object instance;
	private final Throwable exception;
	private final Object returnValue;
	private final Supplier<Method> methodSupplier;
	private final Object[] parameterValues;
	/**
	 * Both fields are filled lazily; null means the value is not yet built or resolved.
	 */
	private Array<Parameter> parameters;
	private Method cachedMethod;

	public MethodInvocationDescriptorImpl(Class<?> instanceType, Object instance, String methodName, Object[] parameterValues, Throwable exception, Object returnValue, Supplier<Method> methodSupplier) {
		this.instanceType = instanceType;
		this.instance = instance;
		this.methodName = methodName;
		this.parameterValues = parameterValues;
		this.exception = exception;
		this.returnValue = returnValue;
		this.methodSupplier = methodSupplier;
	}

	private Method cachedMethod() {
		if( cachedMethod == null ) {
			cachedMethod = methodSupplier.get();
		}
		return cachedMethod;
	}

	@Override
	public Class<?> instanceType() {
		return instanceType;
	}

	@Override
	public String name() {
		return methodName;
	}

	@Override
	public <S> S instance() {
		return (S) instance;
	}

	@Override
	public Array<Parameter> parameters() {
		if( parameters == null ) {
			// There is one entry per argument, and index i refers to the Method's i-th parameter;
			// zero arguments give zero Parameters.
			Parameter[] parameters = new Parameter[parameterValues.length];

			for( int i = 0; i < parameters.length; i++ ) {
				parameters[i] = new ParameterImpl(this::cachedMethod, i, parameterValues[i]);
			}

			this.parameters = Array.of(parameters);
		}
		return parameters;
	}

	@Override
	public <T extends Throwable> T exception() {
		return (T) exception;
	}

	@Override
	public Class<?> returnType() {
		// Unlike parameters, this calls the supplier directly on every invocation instead of going
		// through cachedMethod.
		return methodSupplier.get().getReturnType();
	}

	@Override
	public <O> O returnValue() {
		return (O) returnValue;
	}

	final static class ParameterImpl implements Parameter {
		private final Supplier<Method> methodSupplier;
		private final Object value;
		private final int index;

		public ParameterImpl(Supplier<Method> methodSupplier, int index, Object value) {
			this.methodSupplier = methodSupplier;
			this.value = value;
			this.index = index;
		}

		@Override
		public Class<?> type() {
			// The type is looked up by position on each call; for the argument at index 1 of
			// m(String, int), type() yields int.class.
			return methodSupplier.get().getParameterTypes()[index];
		}

		@Override
		public String name() {
			// Reflection gives names like arg0 unless the class was compiled with its parameter
			// names kept.
			return methodSupplier.get().getParameters()[index].getName();
		}

		@Override
		public <O> O value() {
			return (O) value;
		}
	}
}
