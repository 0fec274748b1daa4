/* Stand-in for the host ERP platform (kd.bos): lenient value conversions shared by the algo rows (stand-in helper, not a host API). */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public final class ValueUtils {
    private ValueUtils() {
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) return null;
        if (v instanceof BigDecimal) return (BigDecimal) v;
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof BigInteger) return new BigDecimal((BigInteger) v);
        if (v instanceof Number) return new BigDecimal(v.toString());
        if (v instanceof Boolean) return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        return new BigDecimal(s);
    }

    public static Long toLong(Object v) {
        if (v == null) return null;
        if (v instanceof Long) return (Long) v;
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return ((Boolean) v) ? 1L : 0L;
        if (v instanceof java.util.Date) return ((java.util.Date) v).getTime();
        String s = v.toString().trim();
        if (s.isEmpty()) return null;
        return new BigDecimal(s).longValue();
    }

    public static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static String toStr(Object v) {
        if (v == null) return null;
        if (v instanceof String) return (String) v;
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        return v.toString();
    }

    /** 分组/关联用的键：数值统一为去掉尾零的 BigDecimal 文本，其它值原样。 */
    public static Object keyOf(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toBigDecimal(v);
            return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        }
        return v;
    }

    /** 关联键：各关联列的 keyOf；任一列为 null 时返回 null（null 不参与关联）。 */
    public static List<Object> joinKey(Object[] row, int[] keyIdx) {
        List<Object> key = new ArrayList<>(keyIdx.length);
        for (int k : keyIdx) {
            if (row[k] == null) return null;
            key.add(keyOf(row[k]));
        }
        return key;
    }
}
