/* Stand-in for the host ERP platform (kd.bos): AlgoX entry point — opens an in-process job session. */
package kd.bos.algox;

public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name, String description) {
        return new JobSession(name, description);
    }
}
