/* Stand-in for the host ERP platform (kd.bos): AlgoX job did not commit in time. */
package kd.bos.algox;

public class CommitTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CommitTimeoutException(String message) {
        super(message);
    }
}
