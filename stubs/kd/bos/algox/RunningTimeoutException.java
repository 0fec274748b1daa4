/* Stand-in for the host ERP platform (kd.bos): AlgoX job ran longer than allowed. */
package kd.bos.algox;

public class RunningTimeoutException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RunningTimeoutException(String message) {
        super(message);
    }
}
