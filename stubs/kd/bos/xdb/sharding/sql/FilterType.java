/* Stand-in for the host ERP platform (kd.bos): comparison kinds of a sharding hint condition. */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
	in_range, ge, le
}
