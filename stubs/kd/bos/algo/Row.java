/* Stand-in for the host ERP platform (kd.bos): one row of a DataSet, with lenient typed getters. */
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    BigDecimal getBigDecimal(String field);

    Integer getInteger(String field);
}
