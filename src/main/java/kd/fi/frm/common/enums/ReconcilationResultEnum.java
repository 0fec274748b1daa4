/*
 * Enumerates the reconciliation outcome codes 0 to 5 with display names; lookup is by numeric
 * index only.
 */
package kd.fi.frm.common.enums;

/**
 * 对账结果编码（任务/结果行）。
 * 与状态字符串的对应：Pass ↔ "1"；fail ↔ "0"；error / noInit / noExecPlan / noExecRule ↔ "3"。
 */
public enum ReconcilationResultEnum {

    /** 对平 */
    Pass(0, "对平"),
    /** 未对平 */
    fail(1, "未对平"),
    /** 执行异常 */
    error(2, "执行异常"),
    /** 无结束初始化的账簿 */
    noInit(3, "组织未结束初始化或无启用的账簿"),
    /** 无对账方案 */
    noExecPlan(4, "无适用的对账方案"),
    /** 无取数规则 */
    noExecRule(5, "对账方案无取数规则");

    /**
     * This numeric code differs from the status strings: Pass has index 0 while its status string
     * is "1", so the two must not be interchanged.
     */
    private final int index;
    private final String name;

    ReconcilationResultEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    /** 按编码取枚举，未知编码返回 null */
    public static ReconcilationResultEnum getEnum(int index) {
        // Scans by index; any code outside 0 to 5 yields null.
        for (ReconcilationResultEnum e : values()) {
            if (e.index == index) {
                return e;
            }
        }
        return null;
    }
}
