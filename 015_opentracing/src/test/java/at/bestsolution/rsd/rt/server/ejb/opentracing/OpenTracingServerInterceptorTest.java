/*
 * Starts a Weld SE container with OpenTracingServerInterceptor, so that calls on the @Traced
 * PersonBean are intercepted, then checks the spans gathered by a shared MockTracer. Methods
 * without their own annotation take the class-level @Traced and are named after the method. A
 * method-level operationName overrides that name, and @Traced(false) produces no span. A method
 * that throws still finishes a span, and the exception reaches the caller unchanged.
 */
package at.bestsolution.rsd.rt.server.ejb.opentracing;

import static org.junit.jupiter.api.Assertions.*;

import at.bestsolution.rsd.rt.ServiceProviderSystem;
import at.bestsolution.rsd.rt.opentracing.TraceProvider;
import at.bestsolution.rsd.rt.opentracing.Traced;

import io.opentracing.Tracer;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;

import java.util.List;
import java.util.Map;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.Test;

class OpenTracingServerInterceptorTest {
	static final MockTracer TRACER = new MockTracer();

	/** The caller's environment: hands in the test's trace provider */
	public static class Services implements ServiceProviderSystem {
		@Override
		public <S> List<S> lookupServices(Class<S> type) {
			return List.of(type.cast(new TraceProvider() {
				@Override
				public String getId() {
					return "jaeger";
				}

				@Override
				public Tracer getTracer() {
					return TRACER;
				}
			}));
		}
	}

	@Traced
	public static class PersonBean {
		public String load() {
			return "loaded";
		}

		@Traced(operationName = "person.save")
		public String save() {
			return "saved";
		}

		@Traced(false)
		public String quiet() {
			return "quiet";
		}

		public String fail() {
			throw new IllegalArgumentException("bad");
		}
	}

	@Test
	void tracesBeans() {
		try (WeldContainer container = new Weld().addBeanClass(OpenTracingServerInterceptor.class).initialize()) {
			// The bean comes from the container rather than new, since only container-made
			// instances are intercepted.
			PersonBean bean = container.select(PersonBean.class).get();
			assertEquals("loaded", bean.load());
			MockSpan span = TRACER.finishedSpans().get(0);
			assertEquals("load", span.operationName());
			assertEquals(Map.of("component", "ejb", "ejb.bean", PersonBean.class.getName(), "span.kind", "server"), span.tags());

			assertEquals("saved", bean.save());
			assertEquals("person.save", TRACER.finishedSpans().get(1).operationName());

			assertEquals("quiet", bean.quiet());
			// Still two spans: quiet() was not traced.
			assertEquals(2, TRACER.finishedSpans().size());

			assertEquals("bad", assertThrows(IllegalArgumentException.class, bean::fail).getMessage());
			// The failing call still produced a finished span, named after the method.
			assertEquals("fail", TRACER.finishedSpans().get(2).operationName());
		}
	}
}
