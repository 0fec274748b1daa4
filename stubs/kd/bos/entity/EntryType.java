/* Stand-in for the host ERP platform (kd.bos): metadata of an entry (row collection of an entity). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class EntryType extends EntityType {

    public EntryType(String name, LocaleString displayName, IDataEntityType parent) {
        super(name, displayName, parent);
    }
}
