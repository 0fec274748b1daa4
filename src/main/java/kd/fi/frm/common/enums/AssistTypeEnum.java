/*
 * Maps the stored reconciliation-dimension code (1, 2 or 3) to a constant. Both lookups end in the
 * string overload, which also accepts the constant name.
 */
package kd.fi.frm.common.enums;

/**
 * 方案分录的对账维度类型。value 即 MQ 消息中的 reconTab：1 科目、2 科目+核算维度、3 核算维度。
 */
public enum AssistTypeEnum {

    /** 科目 */
    Acct(1, "科目"),
    /** 科目+核算维度 */
    Asstact(2, "科目核算维度"),
    /** 核算维度 */
    Assist(3, "核算维度");

    private final int value;
    private final String name;

    AssistTypeEnum(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 按值取枚举（方案分录存储值），未知值返回 null */
    public static AssistTypeEnum getEnum(String value) {
        if (value == null) {
            return null;
        }
        // The input is trimmed, then matched on the numeric code as text or on Enum.name()
        // ignoring case, so " 2 " and "asstact" both give Asstact. The display name is never
        // compared, and null or unknown input gives null.
        String v = value.trim();
        for (AssistTypeEnum e : values()) {
            if (String.valueOf(e.value).equals(v) || e.name().equalsIgnoreCase(v)) {
                return e;
            }
        }
        return null;
    }

    public static AssistTypeEnum getEnum(int value) {
        // Converting to text lets the int overload reuse the string matching.
        return getEnum(String.valueOf(value));
    }
}
