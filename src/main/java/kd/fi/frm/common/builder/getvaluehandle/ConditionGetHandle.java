package kd.fi.frm.common.builder.getvaluehandle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

/**
 * 单据过滤条件取值：表达式通常是 Base64 序列化的 QFilter（也可能为空或原始公式）。
 * 过滤条件由取数查询直接使用（反序列化 QFilter），此处不向查询字段追加变量，避免改变金额的行粒度。
 */
public class ConditionGetHandle implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log logger = LogFactory.getLog(ConditionGetHandle.class);

    private transient ISingleTaskContext ctx;
    private final String expression;
    /** true：表达式已是序列化的过滤条件，不按公式解析 */
    private final boolean serializedFilter;
    private transient QFilter filter;
    private final List<IVariableMode> vars = new ArrayList<>(0);

    public ConditionGetHandle(ISingleTaskContext ctx, String expression, Boolean serializedFilter) {
        this.ctx = ctx;
        this.expression = expression;
        this.serializedFilter = Boolean.TRUE.equals(serializedFilter);
    }

    /** 解析过滤条件；空、空白或无法解析的表达式都不抛异常 */
    public void Compile() {
        filter = null;
        if (expression == null || expression.trim().isEmpty()) {
            return;
        }
        try {
            Object obj = SerializationUtils.deSerializeFromBase64(expression);
            if (obj instanceof QFilter) {
                filter = (QFilter) obj;
            }
        } catch (Throwable e) {
            if (serializedFilter) {
                logger.info("单据过滤条件不是序列化的QFilter，按原始表达式保留: {}", expression);
            }
        }
    }

    public List<IVariableMode> getVars() {
        return vars;
    }

    public String getExpression() {
        return expression;
    }

    /** 已解析的过滤条件（表达式为空或不是序列化 QFilter 时为 null） */
    public QFilter getFilter() {
        return filter;
    }
}
