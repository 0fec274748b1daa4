/* Stand-in for the host ERP platform (kd.bos): a property of a DynamicObjectType (name, value class, caption). */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final Class<?> propertyType;
    private final LocaleString displayName;
    private IDataEntityType parent;

    public DynamicProperty(String name, Class<?> propertyType, LocaleString displayName) {
        this.name = name;
        this.propertyType = propertyType == null ? Object.class : propertyType;
        this.displayName = displayName == null ? new LocaleString(name) : displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    /** 值的 Java 类型（基础资料为 DynamicObject，分录为 DynamicObjectCollection） */
    public Class<?> getPropertyType() {
        return propertyType;
    }

    /** 读取对象上此属性的值（不做转换） */
    public Object getValueFast(DynamicObject obj) {
        return obj == null ? null : obj.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
