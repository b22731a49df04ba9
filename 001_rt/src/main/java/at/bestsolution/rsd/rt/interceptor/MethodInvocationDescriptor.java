/*
 * Describes one intercepted method call: its name, receiver type and instance, parameters, thrown
 * exception, return type and return value. The generic accessors cast without a check, so a wrong
 * expected type fails as a ClassCastException where the result is assigned. Descriptors are built
 * in two ways. The create variant that takes a Method supplier and raw arguments delegates to
 * MethodInvocationDescriptorImpl, while the other factories build a local class capturing their
 * arguments, with the parameters supplied lazily. The void and no-parameter helpers fix returnType
 * to Void.class or the parameters to Array::empty.
 */
package at.bestsolution.rsd.rt.interceptor;

import at.bestsolution.rsd.rt.Array;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.function.Supplier;

public interface MethodInvocationDescriptor {
	public static interface Parameter {
		public Class<?> type();
		public String name();
		public <O> O value();

		/**
		 * Captures the three arguments in a local class; value() casts without a check, so the
		 * caller chooses the type.
		 */
		public static Parameter create(String name, Class<?> type, Object value) {
			class LocalParameterImpl implements Parameter {
				@Override
				public Class<?> type() {
					return type;
				}

				@Override
				public String name() {
					return name;
				}

				@Override
				public <O> O value() {
					return (O) value;
				}

			}
			return new LocalParameterImpl();
		};
	}

	String name();
	Class<?> instanceType();
	<S> S instance();

	Array<Parameter> parameters();

	<T extends Throwable> T exception();
	Type returnType();

	<O> O returnValue();

	/**
	 * The argument order differs from the constructor's, since parameterValues moves ahead of
	 * exception. The Method is passed on as a supplier and looked up only when it is needed.
	 */
	static MethodInvocationDescriptor create(Class<?> instanceType, Object instance, String methodName, Throwable exception, Object returnValue, Supplier<Method> cachedMethod, Object[] parameterValues) {
		return new MethodInvocationDescriptorImpl(instanceType, instance, methodName, parameterValues, exception,returnValue, cachedMethod);
	}
	/**
	 * The return type is fixed to Void.class and the return value to null; the parameters stay
	 * lazy.
	 */
	static MethodInvocationDescriptor createVoid(Class<?> instanceType, Object instance, String methodName, Throwable exception, Supplier<Array<Parameter>> parameters) {
		return create(instanceType, instance, methodName, exception, Void.class, null, parameters);
	}

	static MethodInvocationDescriptor createVoidNoParam(Class<?> instanceType, Object instance, String methodName, Throwable exception) {
		return create(instanceType, instance, methodName, exception, Void.class, null, Array::empty);
	}

	static MethodInvocationDescriptor createNoParam(Class<?> instanceType, Object instance, String methodName, Throwable exception, Class<?> returnType, Object returnValue) {
		return create(instanceType, instance, methodName, exception, returnType, returnValue, Array::empty);
	}

	/**
	 * This overload is told apart from the other create by its Class returnType and its parameter
	 * Supplier in last place.
	 */
	static MethodInvocationDescriptor create(Class<?> instanceType, Object instance, String methodName, Throwable exception, Class<?> returnType, Object returnValue, Supplier<Array<Parameter>> parameters) {
		class LocalMethodInvocationDescriptorImpl implements MethodInvocationDescriptor {
			// FIXME Thread safety
			private Array<Parameter> cachedParameters;

			@Override
			public String name() {
				return methodName;
			}

			@Override
			public Class<?> instanceType() {
				return instanceType;
			}

			@Override
			public <S> S instance() {
				return (S) instance;
			}

			@Override
			public Array<Parameter> parameters() {
				// The supplier runs on the first parameters() call; later calls return the same
				// Array.
				if( cachedParameters == null ) {
					cachedParameters = parameters.get();
				}
				return cachedParameters;
			}

			@Override
			public <T extends Throwable> T exception() {
				return (T) exception;
			}

			@Override
			public Type returnType() {
				return returnType;
			}

			@Override
			public <O> O returnValue() {
				return (O) returnValue;
			}

		}

		return new LocalMethodInvocationDescriptorImpl();
	}
}
