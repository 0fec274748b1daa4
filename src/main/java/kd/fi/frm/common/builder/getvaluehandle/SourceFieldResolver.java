/*
 * Turns a formula's field text into a SourceBillFieldMode that carries the original text, the full
 * path from the bill root and the resolved property. Segments split on dots are walked from the
 * main entity. An entry property that is not the last segment moves the walk into that entry's
 * item type, and the first segment that is not such an entry ends the walk. Only the first segment
 * may fall back to a search of entries and sub-entries, or to the primary key. Every failure
 * raises KDBizException naming the field.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.SourceBillFieldMode;

/**
 * 把公式中书写的字段文本解析为源单字段变量。
 * <ul>
 * <li>单据头字段：amount → amount</li>
 * <li>分录字段可直接写字段名：amount → entryentity.amount（取第一个含该字段的分录）</li>
 * <li>分录/子分录路径：entryentity.amount、entryentity.subentryentity.qty</li>
 * <li>基础资料路径：customer.masterid，源单属性为 customer</li>
 * </ul>
 */
final class SourceFieldResolver {

    private SourceFieldResolver() {
    }

    static SourceBillFieldMode resolve(ISingleTaskContext ctx, String var) {
        MainEntityType main = ctx == null ? null : ctx.getSrcEntityType();
        if (main == null) {
            throw new KDBizException(new ErrorCode("frm_formula_noentity",
                    String.format("取值公式[%s]未设置源单类型", var)));
        }
        String[] segs = var.trim().split("\\.");
        EntityType current = main;
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i].trim();
            IDataEntityProperty prop = current.getProperty(seg);
            // Later segments must exist on the current entry type itself; the fallback applies
            // only to the first segment.
            if (prop == null && i == 0) {
                // 单据头上没有时在分录、子分录中查找
                prop = main.findProperty(seg);
            }
            // Lets the primary key name resolve when neither the header nor the entries report it
            // as a property.
            if (prop == null && i == 0 && main.getPrimaryKey() != null && seg.equals(main.getPrimaryKey().getName())) {
                prop = main.getPrimaryKey();
            }
            if (prop == null) {
                throw new KDBizException(new ErrorCode("frm_formula_field",
                        String.format("源单[%s]不存在字段[%s]（取值公式变量[%s]）", main.getName(), seg, var)));
            }
            // An entry named as the last segment does not descend; it resolves to the entry
            // property itself.
            if (prop instanceof EntryProp && i < segs.length - 1) {
                current = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                continue;
            }
            // Example: amount found only in entryentity gives owner path [entryentity] plus
            // [amount]. customer.masterid on the header gives [] plus [customer, masterid] with
            // customer as the property, and the segments after it are not resolved further.
            List<String> path = ownerPath(prop.getParent(), main);
            path.addAll(Arrays.asList(segs).subList(i, segs.length));
            // Segments copied from segs are not yet trimmed, so each element is trimmed here.
            for (int k = 0; k < path.size(); k++) {
                path.set(k, path.get(k).trim());
            }
            return new SourceBillFieldMode(var, path.toArray(new String[0]), prop);
        }
        // Reached only when splitting gives no segments, as for "."; otherwise the last segment
        // always returns or throws inside the loop.
        throw new KDBizException(new ErrorCode("frm_formula_field",
                String.format("取值公式变量[%s]不是字段", var)));
    }

    /** 属性所属实体相对单据的路径（分录名、子分录名），单据头为空 */
    private static List<String> ownerPath(IDataEntityType owner, MainEntityType main) {
        List<String> path = new ArrayList<>(2);
        IDataEntityType t = owner;
        // Climbs from the owning type toward the root, putting each name in front, and stops at
        // the main entity or at a type with no parent; a header property yields an empty list.
        while (t != null && t.getParent() != null && !main.getName().equals(t.getName())) {
            path.add(0, t.getName());
            t = t.getParent();
        }
        return path;
    }
}
