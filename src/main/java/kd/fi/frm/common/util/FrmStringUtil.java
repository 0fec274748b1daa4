/*
 * Joins array elements into one string for display or logging, writing an algo Field as its column
 * name and any other element through StringBuilder.append.
 */
package kd.fi.frm.common.util;

import kd.bos.algo.Field;

/**
 * 字符串工具
 */
public class FrmStringUtil {

    private FrmStringUtil() {
    }

    /**
     * 拼接数组元素；algo Field 取列名，null 元素输出 "null"
     */
    public static String join(Object[] items, String separator) {
        if (items == null) {
            return "";
        }
        // A null separator joins with nothing between items; for example [Field "a", null, 5] with
        // "," gives "a,null,5".
        String sep = separator == null ? "" : separator;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            Object item = items[i];
            if (item instanceof Field) {
                sb.append(((Field) item).getName());
            } else {
                sb.append(item);
            }
        }
        return sb.toString();
    }
}
