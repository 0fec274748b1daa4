/* Stand-in for the host ERP platform (kd.bos): metadata of a main entity (header, entries, sub-entries). */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, LocaleString displayName) {
        super(name, displayName, null);
    }

    /** 在表头及全部分录、子分录中查找属性（先表头，再按定义顺序找分录） */
    public IDataEntityProperty findProperty(String name) {
        for (EntityType t : getAllEntities().values()) {
            DynamicProperty p = t.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** 主实体、分录与子分录，按名称 */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), all);
            }
        }
    }
}
