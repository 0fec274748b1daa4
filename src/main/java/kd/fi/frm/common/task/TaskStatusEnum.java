/*
 * Lists the execution states of a reconciliation task with their stored values and display names;
 * isOver separates the three terminal states from WAITING and DOING, and getEnum maps a stored
 * value back to a constant.
 */
package kd.fi.frm.common.task;

/**
 * 对账任务执行状态。
 */
public enum TaskStatusEnum {

    /** 等待执行 */
    WAITING("0", "等待执行"),
    /** 执行中 */
    DOING("1", "执行中"),
    /** 已完成 */
    FINISHED("2", "已完成"),
    /** 执行异常 */
    ERROR("3", "执行异常"),
    /** 用户终止 */
    STOPPED("4", "已终止");

    private final String value;
    private final String name;

    TaskStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 是否终态（已完成、异常、终止） */
    public boolean isOver() {
        return this == FINISHED || this == ERROR || this == STOPPED;
    }

    /** 按存储值（或枚举名）取枚举，未知值返回 null */
    public static TaskStatusEnum getEnum(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        for (TaskStatusEnum e : values()) {
            // Accepts either the stored digit or the constant name ignoring case, so "4" and
            // "stopped" both give STOPPED.
            if (e.value.equals(v) || e.name().equalsIgnoreCase(v)) {
                return e;
            }
        }
        return null;
    }
}
