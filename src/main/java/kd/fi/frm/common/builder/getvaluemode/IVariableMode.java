package kd.fi.frm.common.builder.getvaluemode;

/**
 * 取值公式中的变量。
 */
public interface IVariableMode {

    /** 变量名：公式中书写的字段文本，如 amount、entryentity.amount、customer.masterid */
    String getVar();
}
