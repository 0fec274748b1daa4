/* Stand-in for the host ERP platform (kd.bos): raw SQL on one in-memory H2 database (same database for every route). */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class DB {
	private static final Log log = LogFactory.getLog(DB.class);
	private static final String URL = "jdbc:h2:mem:kdstub;DB_CLOSE_DELAY=-1";

	private DB() {
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection(URL, "sa", "");
	}

	/** Runs a query and returns its rows as a DataSet; column names are the lower-case labels. */
	public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
		String text = sql.getSql();
		log.debug("DB.queryDataSet[{}] {}: {}", algoKey, route, text);
		// Each call opens a new connection to the one shared in-memory database and reads every
		// row into memory before returning. The route and algoKey do not affect which data is
		// seen; algoKey is only logged.
		try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(text)) {
			bind(ps, sql.getParams());
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				int n = md.getColumnCount();
				Field[] fields = new Field[n];
				int[] sqlTypes = new int[n];
				for (int i = 0; i < n; i++) {
					sqlTypes[i] = md.getColumnType(i + 1);
					fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT), dataType(sqlTypes[i]));
				}
				List<Object[]> rows = new ArrayList<>();
				while (rs.next()) {
					Object[] row = new Object[n];
					for (int i = 0; i < n; i++) {
						row[i] = value(rs, i + 1, sqlTypes[i]);
					}
					rows.add(row);
				}
				return new MemDataSet(new RowMeta(fields), rows);
			}
		} catch (SQLException e) {
			throw new KDException(e, new ErrorCode("DB_QUERY_ERROR", "SQL failed: " + text + " : " + e.getMessage()));
		}
	}

	/** Executes one SQL statement (DDL or DML) with positional parameters; returns true when it ran. */
	public static boolean execute(DBRoute route, String sql, Object... params) {
		try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
			bind(ps, params);
			ps.execute();
			return true;
		} catch (SQLException e) {
			throw new KDException(e, new ErrorCode("DB_EXECUTE_ERROR", "SQL failed: " + sql + " : " + e.getMessage()));
		}
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			if (p instanceof Date && !(p instanceof java.sql.Date) && !(p instanceof java.sql.Timestamp)) {
				p = new java.sql.Timestamp(((Date) p).getTime());
			}
			ps.setObject(i + 1, p);
		}
	}

	private static DataType dataType(int sqlType) {
		switch (sqlType) {
		case Types.BIGINT:
			return DataType.LongType;
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return DataType.IntegerType;
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return DataType.BigDecimalType;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return DataType.StringType;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return DataType.DateType;
		case Types.BOOLEAN:
		case Types.BIT:
			return DataType.BooleanType;
		default:
			return DataType.ObjectType;
		}
	}

	private static Object value(ResultSet rs, int col, int sqlType) throws SQLException {
		Object v = rs.getObject(col);
		if (v == null) {
			return null;
		}
		DataType t = dataType(sqlType);
		if (t == DataType.LongType) {
			return ((Number) v).longValue();
		} else if (t == DataType.IntegerType) {
			return ((Number) v).intValue();
		} else if (t == DataType.BigDecimalType) {
			return v instanceof BigDecimal ? v : new BigDecimal(v.toString());
		} else if (t == DataType.StringType) {
			return rs.getString(col);
		} else if (t == DataType.DateType) {
			if (v instanceof Date) {
				return new Date(((Date) v).getTime());
			}
			if (v instanceof OffsetDateTime) {
				return Date.from(((OffsetDateTime) v).toInstant());
			}
			java.sql.Timestamp ts = rs.getTimestamp(col);
			return ts == null ? null : new Date(ts.getTime());
		}
		return v;
	}
}
