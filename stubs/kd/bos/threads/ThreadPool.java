/* Stand-in for the host ERP platform (kd.bos): a named fixed-size pool of daemon threads; workers run with the caller's RequestContext. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {
	private final String name;
	private final ExecutorService executor;

	ThreadPool(String name, ExecutorService executor) {
		this.name = name;
		this.executor = executor;
	}

	/** Runs task on a pool thread with ctx as its current RequestContext. */
	public <T> Future<T> submit(Callable<T> task, RequestContext ctx) {
		return executor.submit(() -> {
			RequestContext.set(ctx);
			try {
				return task.call();
			} finally {
				RequestContext.set(null);
			}
		});
	}

	@Override
	public String toString() {
		return "ThreadPool[" + name + "]";
	}
}
