/*
 * Reads one source-bill field from a query row. Compile turns the field text into a single
 * SourceBillFieldMode variable so the field gets queried. GetVchFldValue then looks up the
 * property by the same raw text and returns its value, with a base-data object replaced by its
 * primary key.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;
import kd.fi.frm.common.builder.getvaluemode.SourceBillFieldMode;

/**
 * 源单字段取值：维度、币别、业务组织等单个字段。返回查询结果中的原值（基础资料为ID）。
 *
 * @param <T> 值类型（调用方按需要的类型接收，不做转换）
 */
public class SourceFieldGetHandle<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The context is transient and is used only by Compile.
     */
    private transient ISingleTaskContext ctx;
    private final String fieldKey;
    private final List<IVariableMode> vars = new ArrayList<>(1);

    public SourceFieldGetHandle(ISingleTaskContext ctx, String fieldKey, Object ext) {
        this.ctx = ctx;
        // 变量名保持原文：查询别名按 dimPropMap 等处的原始字段文本查找
        this.fieldKey = fieldKey;
    }

    /** 把字段解析为一个源单字段变量，变量名即字段文本 */
    public void Compile() {
        vars.clear();
        // A null or blank field yields no variables.
        if (fieldKey == null || fieldKey.trim().isEmpty()) {
            return;
        }
        SourceBillFieldMode mode = SourceFieldResolver.resolve(ctx, fieldKey);
        vars.add(mode);
    }

    public List<IVariableMode> getVars() {
        return vars;
    }


    /**
     * 取行上字段的原值；字段未被查询（dic 中没有）时返回 null。
     */
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> dic, DynamicObject row, Object ext) {
        // The lookup uses the raw field text, not the compiled variables, so it works even before
        // Compile has run.
        if (dic == null || row == null || fieldKey == null) {
            return null;
        }
        DynamicProperty prop = dic.get(fieldKey);
        if (prop == null) {
            return null;
        }
        Object value = prop.getValueFast(row);
        // A base-data value comes back as its primary key, never as the object itself.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // The cast is unchecked; asking for the wrong type gives a ClassCastException where the
        // caller uses the value.
        return (T) value;
    }
}
