/* Stand-in for the host ERP platform (kd.bos): an entity, entry or plain object type. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {

    String getName();

    LocaleString getDisplayName();

    /** 上级类型（分录的上级是单据或上级分录；主实体为 null） */
    IDataEntityType getParent();
}
