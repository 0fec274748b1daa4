/* Stand-in for the host ERP platform (kd.bos): application info, answered from the store entity bos_devportal_bizapp. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** 按应用编码取应用信息；不存在返回 null */
    public static AppInfo getAppInfo(String appNumber) {
        for (DynamicObject app : DataStore.list("bos_devportal_bizapp")) {
            if (appNumber != null && appNumber.equals(app.getString("number"))) {
                return new AppInfo(app.getString("id"), app.getString("number"), app.getString("name"));
            }
        }
        return null;
    }
}
