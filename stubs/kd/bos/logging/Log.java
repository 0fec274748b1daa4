/* Stand-in for the host ERP platform (kd.bos): logger interface with slf4j-style "{}" placeholders. */
package kd.bos.logging;

public interface Log {

	void info(String msg);

	/** "{}" placeholders take args in order; a trailing Throwable left over is logged with its stack. */
	void info(String fmt, Object... args);

	boolean isDebugEnabled();

	void debug(String fmt, Object... args);

	void warn(String fmt, Object... args);

	void error(String msg);

	void error(String msg, Throwable t);

	void error(String fmt, Object... args);
}
