/* Stand-in for the host ERP platform (kd.bos): application system parameters, read from the store entity
   bos_sysparameter (appid, viewtype, org, paramkey, paramvalue); an org without its own value gets the org-0 value. */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.DataStore;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** 参数值（文本），未设置返回 null */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        long orgId = param.getOrgId() == null ? 0L : param.getOrgId();
        String orgValue = null;
        String globalValue = null;
        for (DynamicObject row : DataStore.list("bos_sysparameter")) {
            if (!eq(param.getAppId(), row.getString("appid")) || !eq(key, row.getString("paramkey"))
                    || (param.getViewType() != null && !eq(param.getViewType(), row.getString("viewtype")))) {
                continue;
            }
            long rowOrg = row.getLong("org");
            if (rowOrg == orgId) {
                orgValue = row.getString("paramvalue");
            } else if (rowOrg == 0L) {
                globalValue = row.getString("paramvalue");
            }
        }
        return orgValue != null ? orgValue : globalValue;
    }

    private static boolean eq(String a, String b) {
        return a != null && a.equals(b);
    }
}
