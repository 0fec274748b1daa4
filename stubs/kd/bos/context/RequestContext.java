/* Stand-in for the host ERP platform (kd.bos): holder of the current request context (per thread, handed to pool workers). */
package kd.bos.context;

import java.io.Serializable;

public class RequestContext implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 进程级默认上下文：没有显式设置时返回它 */
	private static final RequestContext ROOT = new RequestContext();
	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	public static RequestContext get() {
		RequestContext ctx = CURRENT.get();
		return ctx != null ? ctx : ROOT;
	}

	/** Makes ctx the current context of this thread (null resets to the default). */
	public static void set(RequestContext ctx) {
		if (ctx == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(ctx);
		}
	}
}
