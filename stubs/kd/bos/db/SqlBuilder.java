/* Stand-in for the host ERP platform (kd.bos): builds SQL text with positional bound parameters for DB. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder() {
	}

	/** Appends a SQL fragment; params bind its '?' marks in order. */
	public SqlBuilder append(String fragment, Object... params) {
		sql.append(fragment);
		if (params != null) {
			this.params.addAll(Arrays.asList(params));
		}
		return this;
	}

	/** Appends "column IN (?,?,...)" with the values bound; an empty list matches nothing. */
	public SqlBuilder appendIn(String column, Object[] values) {
		if (values == null || values.length == 0) {
			sql.append(" (1=0) ");
			return this;
		}
		sql.append(' ').append(column).append(" IN (");
		for (int i = 0; i < values.length; i++) {
			sql.append(i == 0 ? "?" : ",?");
			params.add(values[i]);
		}
		sql.append(") ");
		return this;
	}

	String getSql() {
		return sql.toString();
	}

	Object[] getParams() {
		return params.toArray();
	}

	@Override
	public String toString() {
		return sql + " " + params;
	}
}
