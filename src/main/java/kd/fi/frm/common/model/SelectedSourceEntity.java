/*
 * Collects, for one rule entry, the entity that carries the amount fields and three
 * insertion-ordered maps keyed by variable name: field mode, query alias and result-row property.
 * It also holds the assembled select string. The maps are final and returned directly, so callers
 * fill them in place, and LinkedHashMap keeps fields and aliases in the order they were added.
 */
package kd.fi.frm.common.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.fi.frm.common.builder.getvaluemode.SourceBillFieldMode;

/**
 * 取数规则分录的查询描述：金额字段所在的实体（单据/分录/子分录）、查询字段及别名。
 * 仅在内存中使用。
 */
public class SelectedSourceEntity {

    /** 金额字段所在实体：单据、分录或子分录 */
    private EntityType entityType;
    /** 变量名 → 字段模式（保持查询顺序） */
    private final Map<String, SourceBillFieldMode> selectedFields = new LinkedHashMap<>();
    /** 变量名/属性名 → 查询别名（f0, f1…） */
    private final Map<String, String> fldAlias = new LinkedHashMap<>();
    /** 变量名 → 查询结果行上的属性 */
    private final Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
    /** 查询字段串："全路径 别名,…" */
    private String selectString;
    /** 查询结果行上的分录主键属性 */
    private DynamicProperty entryPKProperty;

    public SelectedSourceEntity() {
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public Map<String, SourceBillFieldMode> getSelectedFields() {
        return selectedFields;
    }

    public Map<String, String> getFldAlias() {
        return fldAlias;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    public String getSelectString() {
        return selectString;
    }

    public void setSelectString(String selectString) {
        this.selectString = selectString;
    }

    /**
     * 所选实体主键相对单据的属性路径：
     * 单据为主键名（id）；分录为"分录标识.主键名"；子分录为"子分录标识.主键名"（调用方自行加父分录前缀）。
     */
    public String getEntryPKPropName() {
        // With no entity set there is no path to return.
        if (entityType == null) {
            return null;
        }
        // For a bill, the main entity's declared primary key name is used, falling back to "id"
        // when none is declared.
        if (entityType instanceof MainEntityType) {
            MainEntityType main = (MainEntityType) entityType;
            return main.getPrimaryKey() == null ? "id" : main.getPrimaryKey().getName();
        }
        // 分录、子分录行的主键固定为 id
        return entityType.getName() + ".id";
    }


    public void setEntryPKProperty(DynamicProperty entryPKProperty) {
        this.entryPKProperty = entryPKProperty;
    }

}
