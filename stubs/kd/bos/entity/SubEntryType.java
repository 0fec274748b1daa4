/* Stand-in for the host ERP platform (kd.bos): metadata of a sub-entry (an entry inside an entry). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class SubEntryType extends EntryType {

    public SubEntryType(String name, LocaleString displayName, IDataEntityType parent) {
        super(name, displayName, parent);
    }
}
