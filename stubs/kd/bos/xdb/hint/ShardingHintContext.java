/* Stand-in for the host ERP platform (kd.bos): sharding hint holder; the in-memory store is not sharded, so the hint is only held for the current thread. */
package kd.bos.xdb.hint;

import java.util.Arrays;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {
	private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();

	private final String table;
	private final ShardingHintCondition[] conditions;

	private ShardingHintContext(String table, ShardingHintCondition[] conditions) {
		this.table = table;
		this.conditions = conditions == null ? new ShardingHintCondition[0] : conditions.clone();
	}

	public static ShardingHintContext create(String table, ShardingHintCondition... conditions) {
		return new ShardingHintContext(table, conditions);
	}

	/** Activates the hint for the current thread. */
	public void set() {
		CURRENT.set(this);
	}

	/** Deactivates the hint. */
	@Override
	public void close() {
		if (CURRENT.get() == this) {
			CURRENT.remove();
		}
	}

	@Override
	public String toString() {
		return "ShardingHint[" + table + " " + Arrays.toString(conditions) + "]";
	}

	public static class ShardingHintCondition {
		private final String column;
		private final FilterType type;
		private final Object value;

		public ShardingHintCondition(String column, FilterType type, Object value) {
			this.column = column;
			this.type = type;
			this.value = value;
		}

		@Override
		public String toString() {
			return column + " " + type + " " + value;
		}
	}
}
