/* Stand-in for the host ERP platform (kd.bos): metadata of an entity or entry (read from metadata/<entity>.json). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name, LocaleString displayName, IDataEntityType parent) {
        super(name, displayName, parent);
    }
}
