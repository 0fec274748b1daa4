/*
 * Lists which amounts must agree for a result to count as balanced, keyed by the stored codes "1"
 * to "6".
 */
package kd.fi.frm.common.enums;

/**
 * 平账依据：判断"对平"时需要相等的金额。
 */
public enum BalanceBasisEnum {

    /** 借方相等 */
    DEBIT("1", "借方"),
    /** 贷方相等 */
    CREDIT("2", "贷方"),
    /** 借方和贷方都相等 */
    DEBIT_CREDIT("3", "借方和贷方"),
    /** 期初相等 */
    OPENING("4", "期初"),
    /** 期末相等 */
    CLOSE("5", "期末"),
    /** 期初、借方、贷方、期末都相等 */
    ALL("6", "全部");

    private final String value;
    private final String name;

    BalanceBasisEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 按存储值（或枚举名）取枚举，未知值返回 null */
    public static BalanceBasisEnum getEnum(String value) {
        if (value == null) {
            return null;
        }
        // The input is trimmed, then accepted as the stored code or, ignoring case, as the
        // constant name from Enum.name(), not the display name field. So " 3 " and "debit_credit"
        // both give DEBIT_CREDIT, and null or unknown input gives null.
        String v = value.trim();
        for (BalanceBasisEnum e : values()) {
            if (e.value.equals(v) || e.name().equalsIgnoreCase(v)) {
                return e;
            }
        }
        return null;
    }
}
