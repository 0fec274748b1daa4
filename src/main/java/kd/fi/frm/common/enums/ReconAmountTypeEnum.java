/*
 * Identifies which balance columns a plan compares, under the stored codes "1" to "4".
 */
package kd.fi.frm.common.enums;

/**
 * 对账金额类型：决定取哪些余额列（借方/贷方/借贷/借贷及期初期末）。
 */
public enum ReconAmountTypeEnum {

    /** 借方发生额 */
    DEBIT("1", "借方"),
    /** 贷方发生额 */
    CREDIT("2", "贷方"),
    /** 借方和贷方发生额 */
    DEBIT_CREDIT("3", "借方和贷方"),
    /** 借方、贷方及期初、期末余额 */
    DEBIT_CREDIT_CLOSE("4", "借贷及余额");

    private final String value;
    private final String name;

    ReconAmountTypeEnum(String value, String name) {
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
    public static ReconAmountTypeEnum getEnum(String value) {
        if (value == null) {
            return null;
        }
        // Accepts the trimmed stored code or, ignoring case, the Enum.name() of a constant. For
        // example "4" or "debit_credit_close" gives DEBIT_CREDIT_CLOSE, while null or an unknown
        // code gives null.
        String v = value.trim();
        for (ReconAmountTypeEnum e : values()) {
            if (e.value.equals(v) || e.name().equalsIgnoreCase(v)) {
                return e;
            }
        }
        return null;
    }
}
