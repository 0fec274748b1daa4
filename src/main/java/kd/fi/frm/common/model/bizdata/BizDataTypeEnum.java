/*
 * Lists the five balance items a rule entry can feed, each with a stored int code and a display
 * label. getEnum maps a stored code back to a constant.
 */
package kd.fi.frm.common.model.bizdata;

/**
 * 取数规则分录的取值类型：业务金额计入的余额项。
 * value 即取数规则分录 datatype 字段的存储值，也是明细行 dc/bizdc 列的编码（借方 2，贷方 3）。
 */
public enum BizDataTypeEnum {

    /** 初始化期初 */
    Init(0, "初始化期初"),
    /** 期初 */
    PeriodStart(1, "期初"),
    /** 借方 */
    Debit(2, "借方"),
    /** 贷方 */
    Credit(3, "贷方"),
    /** 期末 */
    Close(4, "期末");

    private final int value;
    /**
     * getName returns this label, not Enum.name(), which gives the constant name such as Debit.
     */
    private final String name;

    BizDataTypeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 按存储值取枚举，未知值返回 null */
    public static BizDataTypeEnum getEnum(int value) {
        // Scans all five constants in turn. An unknown code such as 5 or -1 yields null, so
        // callers must check before switching on the result.
        for (BizDataTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
