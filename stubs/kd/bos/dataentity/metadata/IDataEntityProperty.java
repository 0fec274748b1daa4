/* Stand-in for the host ERP platform (kd.bos): a property of an entity, entry or plain object type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    /** 拥有此属性的实体或分录类型 */
    IDataEntityType getParent();
}
