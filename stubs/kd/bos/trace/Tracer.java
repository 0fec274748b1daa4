/* Stand-in for the host ERP platform (kd.bos): per-thread stack of timing spans (telemetry only). */
package kd.bos.trace;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Tracer {
	private static final ThreadLocal<Deque<TraceSpan>> SPANS = ThreadLocal.withInitial(ArrayDeque::new);
	/** 线程上没有打开的 span 时返回的根 span */
	private static final ThreadLocal<TraceSpan> ROOT = ThreadLocal.withInitial(() -> new TraceSpan("root", Thread.currentThread().getName()));

	private Tracer() {
	}

	public static TraceSpan create(String component, String operation) {
		TraceSpan span = new TraceSpan(component, operation);
		SPANS.get().push(span);
		return span;
	}

	/** The innermost open span of this thread, or the thread's root span; never null. */
	public static TraceSpan getCurrentSpan() {
		TraceSpan span = SPANS.get().peek();
		return span != null ? span : ROOT.get();
	}

	public static void addTag(String key, String value, boolean flag) {
		if (key != null && value != null) {
			getCurrentSpan().tags.put(key, value);
		}
	}

	static void closed(TraceSpan span) {
		SPANS.get().remove(span);
	}
}
