/*
 * Enumerates the four ways a business document is linked to vouchers, each with a stored parameter
 * value and a display name; getEnum turns a stored parameter back into a constant.
 */
package kd.fi.frm.common.relation;

/**
 * 业务单据与凭证的关联方式（出纳参数 cs105）。
 */
public enum RelationTypeEnum {

    /** 标准：通过 DAP 追踪表（t_ai_daptracker）关联 */
    DAP("0", "标准"),
    /** 精简：通过凭证自身的来源单据关联 */
    VCH("1", "精简"),
    /** 手工匹配归集 */
    HAND("2", "手工匹配归集"),
    /** 精简和手工 */
    MIX("3", "精简和手工");

    private final String value;
    private final String name;

    RelationTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** 按参数值取枚举，未知值返回 null（调用方自行取默认值 VCH） */
    public static RelationTypeEnum getEnum(String value) {
        if (value == null) {
            return null;
        }
        String v = value.trim();
        for (RelationTypeEnum e : values()) {
            // e.name() here is the enum constant name (DAP, VCH, HAND, MIX), not the display-name
            // field, so both "1" and "vch" resolve to VCH.
            if (e.value.equals(v) || e.name().equalsIgnoreCase(v)) {
                return e;
            }
        }
        return null;
    }
}
