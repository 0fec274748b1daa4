/*
 * Static helpers for building value formulas: registering formula variables by their raw text,
 * merging strings without duplicates, and picking the most detailed entity a formula references.
 * ComparerEntity compares entity types by name along their parent chains, through sameType and
 * isAncestor, rather than by object identity.
 */
package kd.fi.frm.common.util;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

/**
 * 取值公式构建辅助：收集变量、比较实体层级。
 */
public class BuildHelper {

    private BuildHelper() {
    }

    /** 按变量名（公式中的原始字段文本）登记变量，已存在则忽略 */
    public static void AddVarToFldList(Map<String, IVariableMode> fldList, IVariableMode var) {
        if (fldList == null || var == null || var.getVar() == null) {
            return;
        }
        // The first variable registered under a name wins; a later variable with the same getVar()
        // text is ignored, not merged.
        if (!fldList.containsKey(var.getVar())) {
            fldList.put(var.getVar(), var);
        }
    }

    public static void AddVarsToFldList(Map<String, IVariableMode> fldList, List<IVariableMode> vars) {
        if (vars == null || vars.isEmpty()) {
            return;
        }
        for (IVariableMode var : vars) {
            AddVarToFldList(fldList, var);
        }
    }

    /**
     * 取两个实体中更明细的一个（单据头 → 分录 → 子分录），即查询的行粒度。
     * 一方为空返回另一方；一方是另一方的上级返回下级；互不相关（两个不同分录）时抛出异常。
     */
    public static EntityType ComparerEntity(EntityType current, EntityType candidate) {
        if (current == null) {
            return candidate;
        }
        // Example: for a header H with an entry E, both (H, E) and (E, H) return E, since the
        // lower level sets the row grain. Two entries E1 and E2 under H are neither equal nor
        // ancestors of each other, so that call throws.
        if (candidate == null || sameType(current, candidate)) {
            return current;
        }
        if (isAncestor(current, candidate)) {
            return candidate;
        }
        if (isAncestor(candidate, current)) {
            return current;
        }
        String msg = String.format("金额取值公式引用了不同分录的字段：%s, %s", current.getName(), candidate.getName());
        throw new KDBizException(new ErrorCode("frm_formula_entity", msg));
    }

    /** 追加不存在的值 */
    public static void AddRange(Collection<String> target, String... values) {
        if (target == null || values == null) {
            return;
        }
        for (String value : values) {
            // Checks before each add, so duplicates inside values are also added only once and
            // first-insertion order is kept on a List.
            if (!target.contains(value)) {
                target.add(value);
            }
        }
    }

    private static boolean sameType(IDataEntityType a, IDataEntityType b) {
        if (a == b) {
            return true;
        }
        // Two types match when their names are equal and their parents match recursively up to the
        // root, so same-named entries under different headers count as different types.
        return a != null && b != null && a.getName() != null && a.getName().equals(b.getName())
                && sameType(a.getParent(), b.getParent());
    }

    /** ancestor 是否为 descendant 的上级（任意层） */
    private static boolean isAncestor(IDataEntityType ancestor, IDataEntityType descendant) {
        // Starts from the descendant's parent, so a type is never its own ancestor.
        IDataEntityType p = descendant.getParent();
        while (p != null) {
            if (sameType(ancestor, p)) {
                return true;
            }
            p = p.getParent();
        }
        return false;
    }
}
