/* Stand-in for the host ERP platform (kd.bos): an entry property (value = DynamicObjectCollection of entry rows). */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

    private final EntryType itemType;

    public EntryProp(String name, LocaleString displayName, EntryType itemType) {
        super(name, DynamicObjectCollection.class, displayName);
        this.itemType = itemType;
    }

    /** 分录行类型 */
    public EntryType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
