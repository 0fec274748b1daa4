/* Stand-in for the host ERP platform (kd.bos): a mutable list of DynamicObjects of one row type
   (entry rows of an entity object, or the plain rows of a query). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType itemType;

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** 行类型 */
    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    /** 新增一行（分录主键为 0，保存时分配） */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
