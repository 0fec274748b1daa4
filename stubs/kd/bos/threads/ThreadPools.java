/* Stand-in for the host ERP platform (kd.bos): factory of named fixed thread pools with daemon threads. */
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {
	private ThreadPools() {
	}

	public static ThreadPool newFixedThreadPool(String name, int size) {
		AtomicInteger seq = new AtomicInteger();
		return new ThreadPool(name, Executors.newFixedThreadPool(Math.max(1, size), r -> {
			Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
			t.setDaemon(true);
			return t;
		}));
	}
}
