/* Stand-in for the host ERP platform (kd.bos): database route key; every route reaches the same in-memory H2 database. */
package kd.bos.db;

import java.io.Serializable;

public class DBRoute implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String routeKey;

	private DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	@Override
	public String toString() {
		return "DBRoute[" + routeKey + "]";
	}
}
