/*
 * Stands in for a bill filter condition in a rule: the constructor keeps none of its arguments,
 * Compile does nothing, and getVars always returns the same empty list, so a condition adds no
 * query fields.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

/**
 * 单据过滤条件取值：表达式通常是 Base64 序列化的 QFilter（也可能为空或原始公式）。
 * 过滤条件由取数查询直接使用（反序列化 QFilter），此处不向查询字段追加变量，避免改变金额的行粒度。
 */
public class ConditionGetHandle implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<IVariableMode> vars = new ArrayList<>(0);

    /**
     * All three arguments are ignored.
     */
    public ConditionGetHandle(ISingleTaskContext ctx, String expression, Boolean serializedFilter) {
    }

    /** 过滤条件不产生查询变量，无需解析 */
    public void Compile() {
    }

    public List<IVariableMode> getVars() {
        return vars;
    }
}
