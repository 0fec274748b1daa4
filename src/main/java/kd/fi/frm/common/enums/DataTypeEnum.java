/*
 * Defines the reconciliation output level by the int codes 0 to 2.
 */
package kd.fi.frm.common.enums;

/**
 * 对账输出类型。
 */
public enum DataTypeEnum {

    /** 仅状态：一笔未平即可确定整个任务未平 */
    OnlyStatus(0, "仅状态"),
    /** 汇总：按方案分录/币别/维度汇总的对账结果 */
    Summary(1, "汇总"),
    /** 明细：单据与凭证明细对账 */
    Detail(2, "明细");

    private final int value;
    private final String name;

    DataTypeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static DataTypeEnum getEnum(int value) {
        // A linear scan by int code only; no constant names are accepted, and codes outside 0 to 2
        // return null.
        for (DataTypeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }
}
