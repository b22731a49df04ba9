/*
 * Covers three runtime pieces: typed errors built from an ErrorType, file streams that open lazily
 * or come from a response, and descriptors of an intercepted method call. An ErrorType holds an
 * error code, an HTTP status and a constructor reference, and asException and toResultObject carry
 * both codes into the exception and its result object. A response stream gets its file name from
 * the content-disposition header and its mime type from the content-type header.
 */
package at.bestsolution.rsd.rt;

import static org.junit.jupiter.api.Assertions.*;

import at.bestsolution.rsd.rt.interceptor.MethodInvocationDescriptor;
import at.bestsolution.rsd.rt.interceptor.MethodInvocationDescriptor.Parameter;
import at.bestsolution.rsd.rt.interceptor.RSDInterceptedException;
import at.bestsolution.rsd.rt.rest.ResponseStream;
import at.bestsolution.rsd.rt.util.IOHelper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ErrorStreamInvocationTest {
	/**
	 * The four-argument constructor (type, message, cause, errorText) matches the factory
	 * reference that ErrorType is given.
	 */
	static class NotFoundException extends RSDException {
		private static final long serialVersionUID = 1L;

		NotFoundException(ErrorType<?> type, String message, Throwable cause, CharSequence errorText) {
			super(type, message, cause, errorText);
		}
	}

	/**
	 * Error code 17 and status 404; NotFoundException::new is the factory that ErrorType uses to
	 * build each exception.
	 */
	static final ErrorType<NotFoundException> NOT_FOUND = new ErrorType<>(17, 404, NotFoundException::new);

	@Test
	void errors() {
		// Given only text, asException puts "missing" into errorText.
		NotFoundException e = NOT_FOUND.asException("missing");
		assertEquals(17, e.errorCode());
		assertEquals(OptionalInt.of(404), e.statusCode());
		assertEquals("missing", e.errorText());
		RuntimeException cause = new RuntimeException();
		NotFoundException withCause = NOT_FOUND.asException(cause, "msg", "text");
		assertSame(cause, withCause.getCause());
		assertEquals("msg", withCause.getMessage());

		RSDErrorResult result = e.toResultObject();
		assertEquals(404, result.statusCode);
		assertEquals(17, result.errorCode);
		assertEquals("missing", result.errorText);

		// A CharBuffer error text is refused with IllegalArgumentException, while a String is
		// accepted; CharBuffer does not implement Serializable.
		assertThrows(IllegalArgumentException.class, () -> new RSDException(1, CharBuffer.wrap("not serializable")));
		// Constructors that take no status leave statusCode as an empty OptionalInt.
		assertTrue(new RSDException(1, "plain").statusCode().isEmpty());
		assertTrue(new RSDException("m", 1, "plain").statusCode().isEmpty());

		// The anonymous subclass supplies build and reads the fields message, cause, statusCode,
		// errorCode and errorText, which the chained setters fill.
		RSDException built = new RSDException.Builder<RSDException>() {
			@Override
			public RSDException build() {
				return new RSDException(message, cause, statusCode, errorCode, errorText);
			}
		}.statusCode(500).errorCode(3).errorText("t").message("m").build();
		assertEquals(OptionalInt.of(500), built.statusCode());
		assertEquals(3, built.errorCode());
		assertEquals("m", built.getMessage());
	}

	@Test
	void fileStreams() throws Exception {
		AtomicInteger opened = new AtomicInteger();
		// The supplier only counts its calls, so opened shows when and how often the stream is
		// opened.
		FileStream lazy = FileStream.lazyFrom(() -> {
			opened.incrementAndGet();
			return new ByteArrayInputStream("data".getBytes(StandardCharsets.UTF_8));
		}, "a.txt");
		// Creating the FileStream opens nothing; opening waits for the first getStream.
		assertEquals(0, opened.get());
		assertEquals("data", IOHelper.newString(lazy.getStream()));
		lazy.getStream();
		// The second getStream did not call the supplier again, so it ran once in total.
		assertEquals(1, opened.get());
		assertEquals("a.txt", lazy.filename());
		assertEquals(Optional.empty(), lazy.mimeType());
		lazy.close();

		// The file name comes from the quoted filename parameter of content-disposition, and the
		// size parameter after it is ignored; the mime type comes from content-type.
		FileStream named = ResponseStream.toFileStream(response(Map.of("content-type", "text/plain", "content-disposition", "attachment; filename=\"r.txt\"; size=4")));
		assertEquals("r.txt", named.filename());
		assertEquals(Optional.of("text/plain"), named.mimeType());
		assertEquals("äö", IOHelper.newString(named.getStream()));

		// With no headers, the file name is the empty string and the mime type falls back to
		// application/octet-stream.
		FileStream plain = ResponseStream.toFileStream(response(Map.of()));
		assertEquals("", plain.filename());
		assertEquals(Optional.of("application/octet-stream"), plain.mimeType());
	}

	/**
	 * Returns a ResponseStream with the given headers; every getContent call returns a new UTF-8
	 * stream of two umlauts.
	 */
	private static ResponseStream response(Map<String, String> headers) {
		return new ResponseStream() {
			@Override
			public Map<String, String> headers() {
				return headers;
			}

			@Override
			public InputStream getContent() {
				return new ByteArrayInputStream("äö".getBytes(StandardCharsets.UTF_8));
			}
		};
	}

	/**
	 * The call target for the descriptor check; it must be public so that getMethod finds it.
	 */
	public String greet(String name, int times) {
		return name.repeat(times);
	}

	@Test
	void methodInvocationDescriptors() throws Exception {
		Method method = getClass().getMethod("greet", String.class, int.class);
		// The arguments are the declaring class, the instance, the name, null in the slot where
		// createVoidNoParam takes the failure, the return value, a supplier of the Method and the
		// argument array.
		MethodInvocationDescriptor d = MethodInvocationDescriptor.create(getClass(), this, "greet", null, "bobbob", () -> method, new Object[] { "bob", 2 });
		assertEquals(List.of("name", "times"), d.parameters().mapTo(Parameter::name));
		assertEquals(List.of(String.class, int.class), d.parameters().mapTo(Parameter::type));
		assertEquals(List.of("bob", 2), d.parameters().mapTo(Parameter::value));
		assertEquals(String.class, d.returnType());
		assertEquals("bobbob", d.returnValue());
		assertSame(this, d.instance());
		assertEquals("greet", d.name());

		IllegalStateException failure = new IllegalStateException();
		// A void call without parameters reports Void.class as its return type and an empty
		// parameter list.
		MethodInvocationDescriptor v = MethodInvocationDescriptor.createVoidNoParam(getClass(), this, "run", failure);
		assertTrue(v.parameters().isEmpty());
		assertEquals(Void.class, v.returnType());
		assertEquals(5, (Integer) MethodInvocationDescriptor.createNoParam(getClass(), this, "count", null, Integer.class, 5).returnValue());

		// The intercepted exception takes its cause from the failure held by the descriptor, and
		// it keeps the descriptor.
		RSDInterceptedException intercepted = new RSDInterceptedException(v);
		assertSame(failure, intercepted.getCause());
		assertSame(v, intercepted.getInvocationDescriptor());
	}
}
