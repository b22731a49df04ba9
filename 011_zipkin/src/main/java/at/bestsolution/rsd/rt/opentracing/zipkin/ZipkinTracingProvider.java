/*
 * Supplies an OpenTracing tracer backed by Brave that sends spans asynchronously over HTTP to a
 * Zipkin collector, with host, port and service name read from MicroProfile Config. The tracer is
 * built on the first request and then reused, and span-context maps have any uber-trace-id entry
 * rewritten as a traceparent entry.
 */
package at.bestsolution.rsd.rt.opentracing.zipkin;

import at.bestsolution.rsd.rt.opentracing.TraceProvider;

import brave.Tracing;
import brave.opentracing.BraveTracer;

import io.opentracing.Tracer;

import java.util.Map;

import org.eclipse.microprofile.config.ConfigProvider;
import org.osgi.service.component.annotations.Component;

import zipkin2.Span;
import zipkin2.reporter.AsyncReporter;
import zipkin2.reporter.okhttp3.OkHttpSender;

@Component
public class ZipkinTracingProvider implements TraceProvider {
	/**
	 * Holds the tracer after the first getTracer call; volatile so other threads see the fully
	 * built instance.
	 */
	private volatile Tracer tracer;

	@Override
	public String getId() {
		return "zipkin";
	}

	private String getComponentName() {
		return ConfigProvider.getConfig().getOptionalValue("rsd.opentracing.component.name", String.class).orElse("RSD Trace");
	}

	private String getHost() {
		return ConfigProvider.getConfig().getOptionalValue("rsd.opentracing.zipkin.host", String.class).orElse("localhost");
	}

	private Integer getPort() {
		return ConfigProvider.getConfig().getOptionalValue("rsd.opentracing.zipkin.port", Integer.class).orElse(9411);
	}

	@Override
	public synchronized Tracer getTracer() {
		Tracer localTracer = tracer;
		if( localTracer == null ) {
			synchronized (this) {
				localTracer = tracer;
				if( localTracer == null ) {
					// Config is read only while building, so later changes are not picked up; with
					// no settings this targets localhost on port 9411.
					OkHttpSender sender = OkHttpSender.create("http://" + getHost() + ":"+ getPort() +"/api/v2/spans");
					AsyncReporter<Span> spanReporter = AsyncReporter.create(sender);
					Tracing braveTracing = Tracing.newBuilder()
							.localServiceName(getComponentName())
							.spanReporter(spanReporter)
							.build();
					localTracer = tracer = BraveTracer.create(braveTracing);
				}
			}
		}
		return localTracer;
	}

	@Override
	public Map<String,String> spanContextMap( String jsonString ) {
		Map<String,String> map = TraceProvider.super.spanContextMap(jsonString);
		if( map.containsKey("uber-trace-id") ) {
			// trace-id : 66e531cda843402f : 8bdd7c268d33210d : 1
			String uberTraceId = map.remove("uber-trace-id");
			String[] parts = uberTraceId.split(":");
			// Uses the trace id, span id and flags, skipping the third field, and pads each with
			// zeros: trace id 66e531cda843402f gains 16 leading zeros and flags 1 becomes 01.
			map.put("traceparent",String.format("00-%32s-%16s-%2s", parts[0], parts[1], parts[3]).replace(' ', '0'));
		}
		return map;
	}
}
