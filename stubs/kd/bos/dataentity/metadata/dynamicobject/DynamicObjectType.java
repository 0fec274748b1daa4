/* Stand-in for the host ERP platform (kd.bos): the type of a DynamicObject (its properties and primary key);
   entity metadata types extend it, query results use plain instances with one property per column. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final LocaleString displayName;
    private final IDataEntityType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicProperty primaryKey;

    public DynamicObjectType(String name) {
        this(name, null, null);
    }

    public DynamicObjectType(String name, LocaleString displayName, IDataEntityType parent) {
        this.name = name;
        this.displayName = displayName == null ? new LocaleString(name) : displayName;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /** 直接属性，不存在时返回 null */
    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name);
    }

    /** 全部直接属性（按定义顺序） */
    public List<DynamicProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }

    /** 注册属性（同名替换） */
    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    /** 主键属性；纯查询结果对象没有主键时为 null */
    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    /** 设置主键属性（未注册时一并注册） */
    public void setPrimaryKey(DynamicProperty property) {
        if (properties.get(property.getName()) != property) {
            addProperty(property);
        }
        this.primaryKey = property;
    }

    @Override
    public String toString() {
        return name;
    }
}
