/*
 * Supplies an OSGi tracing provider with the id "jaeger" that builds one Jaeger tracer from
 * MicroProfile Config settings the first time it is asked for. It also rewrites a W3C traceparent
 * entry in a span context map into Jaeger's uber-trace-id form.
 */
package at.bestsolution.rsd.rt.opentracing.jaeger;

import at.bestsolution.rsd.rt.opentracing.TraceProvider;

import io.jaegertracing.Configuration;
import io.opentracing.Tracer;

import java.util.Map;
import java.util.Optional;

import org.eclipse.microprofile.config.ConfigProvider;
import org.osgi.service.component.annotations.Component;

@Component
public class JaegerTracingProvider implements TraceProvider {

  /**
   * Stays null until the first getTracer call; volatile so the double-checked locking in getTracer
   * publishes the built tracer to other threads.
   */
  private volatile Tracer tracer;

  @Override
  public String getId() {
    return "jaeger";
  }
  
  /**
   * Config is read only while the tracer is being built, so later changes do not reach the
   * existing tracer.
   */
  private String getComponentName() {
    return ConfigProvider.getConfig()
        .getOptionalValue("rsd.opentracing.component.name", String.class)
        .orElse("RSD Trace");
  }
  
  private String getHost() {
    return ConfigProvider.getConfig()
        .getOptionalValue("rsd.opentracing.jaeger.host", String.class)
        .orElse("localhost");
  }
  
  /**
   * Empty when unset, leaving the sender's own default port.
   */
  private Optional<Integer> getPort() {
    return ConfigProvider.getConfig()
        .getOptionalValue("rsd.opentracing.jaeger.port", Integer.class);
  }

  @Override
  public Tracer getTracer() {
    // Reading into a local avoids a second volatile read; the recheck under the lock ensures only
    // one thread builds the tracer.
    Tracer localTracer = tracer;
    if (localTracer == null) {
      synchronized (this) {
        localTracer = tracer;
        if (localTracer == null) {
          // Constant sampler with param 1: every trace is sampled
          Configuration.SamplerConfiguration samplerConfig = new Configuration.SamplerConfiguration()
              .withType("const").withParam(1);

          // Agent host from the configuration; the port is only set when configured
          Configuration.SenderConfiguration senderConfig = new Configuration.SenderConfiguration()
              .withAgentHost(getHost());
          getPort().ifPresent(senderConfig::withAgentPort);

          // Log reported spans, flush every 1000 ms and buffer up to 10000 spans
          Configuration.ReporterConfiguration reporterConfig = new Configuration.ReporterConfiguration()
              .withLogSpans(true).withFlushInterval(1000).withMaxQueueSize(10000)
              .withSender(senderConfig);

          tracer = localTracer =
              new Configuration(getComponentName()).withSampler(samplerConfig)
                  .withReporter(reporterConfig).getTracer();
        }
      }
    }
    return localTracer;
  }
  
  @Override
  public Map<String, String> spanContextMap(String jsonString) {
    // The inherited map must be mutable, because an entry is removed and another added.
    var map = TraceProvider.super.spanContextMap(jsonString);
    
    if( map.containsKey("traceparent") ) {
      var traceparent = map.remove("traceparent");
      // 00-000000000000000056ccf0a9b3094eff-a5ab9d23d1a5bc24-01
      var parts = traceparent.split("-");
      // For the sample, this gives "000000000000000056ccf0a9b3094eff:a5ab9d23d1a5bc24:0:1".
      map.put("uber-trace-id", parts[1] + ":" + parts[2] + ":" + Integer.parseInt(parts[0], 10) + ":" + Integer.parseInt(parts[3], 10));
      
    }
    
    // Without a traceparent key, the map is returned as the inherited method produced it.
    return map;
  }
}
