/* Stand-in for the host ERP platform (kd.bos): saves entity objects into the in-memory DataStore. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** 保存（新增或按主键覆盖），为缺少主键的对象与分录行分配主键；返回传入的对象 */
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            DataStore.save(obj);
        }
        return dataEntities;
    }
}
