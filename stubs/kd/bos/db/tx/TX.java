/* Stand-in for the host ERP platform (kd.bos): transaction propagation helpers; no-op handles in the stand-in. */
package kd.bos.db.tx;

public final class TX {
	private TX() {
	}

	/** Suspends the surrounding transaction for the block (no-op here). */
	public static TXHandle notSupported() {
		return new TXHandle();
	}
}
