/*
 * Selects how the detail table is viewed, using the stored codes "1" to "3".
 */
package kd.fi.frm.common.enums;

/**
 * 明细表查看方式。
 */
public enum DetailTypeEnum {

    /** 借方差异：只取凭证借方 */
    DEBIT_DIFF("1", "借方差异"),
    /** 贷方差异：只取凭证贷方 */
    CREDIT_DIFF("2", "贷方差异"),
    /** 按方案对账金额类型取数 */
    STATUS("3", "对账状态");

    private final String value;
    private final String name;

    DetailTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static DetailTypeEnum getEnum(String value) {
        if (value == null) {
            return null;
        }
        // The trimmed code is matched, or the constant name ignoring case, so "status" gives
        // STATUS. The display name field is never compared, and null or unknown input returns
        // null.
        String v = value.trim();
        for (DetailTypeEnum e : values()) {
            if (e.value.equals(v) || e.name().equalsIgnoreCase(v)) {
                return e;
            }
        }
        return null;
    }
}
