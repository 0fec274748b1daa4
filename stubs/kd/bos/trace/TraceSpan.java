/* Stand-in for the host ERP platform (kd.bos): a timing span; it only measures elapsed time and keeps tags. */
package kd.bos.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceSpan implements AutoCloseable {
	private final String component;
	private final String operation;
	private final long start = System.currentTimeMillis();
	final Map<String, String> tags = new ConcurrentHashMap<>();

	TraceSpan(String component, String operation) {
		this.component = component;
		this.operation = operation;
	}

	/** Milliseconds since the span was opened. */
	public int getCost() {
		return (int) (System.currentTimeMillis() - start);
	}

	@Override
	public void close() {
		Tracer.closed(this);
	}

	@Override
	public String toString() {
		return "TraceSpan[" + component + "." + operation + ", cost=" + getCost() + "ms]";
	}
}
