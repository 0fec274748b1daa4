/* Stand-in for the host ERP platform (kd.bos): named locks, exclusive within this process across threads. */
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock {
	/** key → the DLock object that holds it; guarded by OWNERS itself */
	private static final Map<String, DLock> OWNERS = new HashMap<>();

	private final String key;

	private DLock(String key) {
		this.key = key;
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	/** Acquires the lock if free (or already held by this object), without waiting. */
	public boolean tryLock() {
		synchronized (OWNERS) {
			DLock owner = OWNERS.get(key);
			if (owner == null) {
				OWNERS.put(key, this);
				return true;
			}
			return owner == this;
		}
	}

	/** Acquires the lock, waiting up to waitMillis milliseconds. */
	public boolean tryLock(long waitMillis) {
		long deadline = System.currentTimeMillis() + Math.max(0L, waitMillis);
		synchronized (OWNERS) {
			while (true) {
				if (tryLock()) {
					return true;
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				try {
					OWNERS.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
	}

	/** Releases the lock if this object holds it; otherwise does nothing. */
	public void unlock() {
		synchronized (OWNERS) {
			if (OWNERS.get(key) == this) {
				OWNERS.remove(key);
				OWNERS.notifyAll();
			}
		}
	}

	@Override
	public String toString() {
		return "DLock[" + key + "]";
	}
}
