/*
 * Stand-in for a Jaeger agent, for tests and tries on this machine: listens on
 * UDP at 127.0.0.1, decodes each batch the Jaeger client sends (thrift compact
 * emitBatch) and prints each span's operation name and trace id.
 */
package stubs;

import io.jaegertracing.agent.thrift.Agent;
import io.jaegertracing.thriftjava.Span;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.transport.TMemoryInputTransport;

public class JaegerAgentStandIn implements AutoCloseable {
	private final DatagramSocket socket;
	private final BlockingQueue<String> spans = new LinkedBlockingQueue<>();

	private JaegerAgentStandIn(int port) throws IOException {
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
		Thread receiver = new Thread(this::receive, "jaeger-agent-stand-in");
		receiver.setDaemon(true);
		receiver.start();
	}

	/** @param port the UDP port, 0 for any free one */
	public static JaegerAgentStandIn start(int port) throws IOException {
		return new JaegerAgentStandIn(port);
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** @return "operationName traceId" of each span received, in order */
	public BlockingQueue<String> spans() {
		return spans;
	}

	private void receive() {
		byte[] buffer = new byte[65_000];
		while (!socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
				TCompactProtocol protocol = new TCompactProtocol(new TMemoryInputTransport(packet.getData(), 0, packet.getLength()));
				protocol.readMessageBegin();
				Agent.emitBatch_args batch = new Agent.emitBatch_args();
				batch.read(protocol);
				for (Span span : batch.getBatch().getSpans()) {
					String high = span.getTraceIdHigh() == 0 ? "" : String.format("%016x", span.getTraceIdHigh());
					String line = span.getOperationName() + " " + high + String.format("%016x", span.getTraceIdLow());
					System.out.println(line);
					spans.add(line);
				}
			} catch (IOException e) {
				// the socket was closed
			} catch (TException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void close() {
		socket.close();
	}

	public static void main(String[] args) throws Exception {
		JaegerAgentStandIn agent = start(args.length > 0 ? Integer.parseInt(args[0]) : 6831);
		System.out.println("Jaeger agent stand-in listening on udp 127.0.0.1:" + agent.port());
		Thread.currentThread().join();
	}
}
