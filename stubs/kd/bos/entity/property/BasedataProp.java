/* Stand-in for the host ERP platform (kd.bos): a base-data reference property (value = referenced pk). */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;

    public BasedataProp(String name, LocaleString displayName, String baseEntityId) {
        super(name, DynamicObject.class, displayName);
        this.baseEntityId = baseEntityId;
    }

    /** 引用的实体标识 */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** 引用实体的元数据（按需加载） */
    public MainEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
