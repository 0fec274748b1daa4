/*
 * Holds one formula variable: the variable name, the property path segments that are joined into
 * the ORM query path, and the resolved metadata property, which is left out of serialization.
 */
package kd.fi.frm.common.builder.getvaluemode;

import java.io.Serializable;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 源单字段变量：变量名、解析后的查询路径各段及对应的源单属性（单据头、分录或子分录上的属性）。
 */
public class SourceBillFieldMode implements IVariableMode, Serializable {

    private static final long serialVersionUID = 1L;

    private String var;
    private String[] propNames;
    /** 元数据属性，不参与序列化 */
    private transient IDataEntityProperty sourceField;

    public SourceBillFieldMode(String var, String[] propNames, IDataEntityProperty sourceField) {
        this.var = var;
        // A null path becomes the single segment var; a given array is cloned, so later changes by
        // the caller do not reach this object.
        this.propNames = propNames == null ? new String[]{var} : propNames.clone();
        this.sourceField = sourceField;
    }

    @Override
    public String getVar() {
        return var;
    }


    /** ORM 可查询的完整路径，如 entryentity.amount、customer.masterid */
    public String getFullPropName() {
        return String.join(".", propNames);
    }

    /**
     * After deserialization this is null, because the field is transient.
     */
    public IDataEntityProperty getSourceField() {
        return sourceField;
    }

    @Override
    public String toString() {
        // Example: var amount with path entryentity, amount prints as amount(entryentity.amount).
        return var + "(" + getFullPropName() + ")";
    }
}
