/* Stand-in for the host ERP platform (kd.bos): transaction scope handle; the in-memory stand-in has no transactions, so closing does nothing. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

	TXHandle() {
	}

	@Override
	public void close() {
	}
}
