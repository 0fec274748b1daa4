/*
 * Reads org-level parameters of the frm app from the platform's parameter cache and can flatten a
 * multi-valued one into a set of strings. getParam resolves the app id through getFrmAppId.
 * getMultiParam feeds the raw value to addValues, which recurses through collections, arrays and
 * maps down to text.
 */
package kd.fi.frm.common.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 对账应用（frm）系统参数读取
 */
public class SystemParamHelper {

    private static final Log logger = LogFactory.getLog(SystemParamHelper.class);

    /** 组织级参数视图 */
    private static final String ORG_VIEW_TYPE = "10";

    private SystemParamHelper() {
    }

    /**
     * frm 应用组织级参数原值
     */
    public static Object getParam(String paramKey, Long orgId) {
        // A null org is passed as 0L.
        AppParam appParam = new AppParam(getFrmAppId(), ORG_VIEW_TYPE, orgId == null ? 0L : orgId, 0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
    }

    /**
     * 多值参数（如 enablebiz：走 MQ 分布式取数的应用编码），拆分为集合，从不返回 null
     */
    public static Collection<String> getMultiParam(String paramKey, Long orgId) {
        // LinkedHashSet keeps values in first-seen order and drops repeats; any failure is logged
        // and whatever was collected is returned.
        Set<String> values = new LinkedHashSet<>();
        try {
            addValues(values, getParam(paramKey, orgId));
        } catch (Throwable e) {
            logger.warn("读取系统参数[" + paramKey + "]失败: " + e.getMessage());
        }
        return values;
    }

    private static void addValues(Set<String> values, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                addValues(values, v);
            }
            return;
        }
        if (value instanceof Object[]) {
            for (Object v : (Object[]) value) {
                addValues(values, v);
            }
            return;
        }
        if (value instanceof Map) {
            // {"ar":true,"ap":false} 形式：取值为真的键
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // A null value counts as selected, so {"ar":true,"ap":false,"gl":null} gives ar
                // and gl; keys then go through the same splitting as plain text.
                if (e.getValue() == null || "true".equalsIgnoreCase(String.valueOf(e.getValue()))) {
                    addValues(values, e.getKey());
                }
            }
            return;
        }
        // Plain values are split on commas, semicolons and whitespace, with brackets and quotes
        // stripped, so the text ["ar", "ap"] yields ar and ap.
        for (String part : String.valueOf(value).split("[,;\\s]+")) {
            String v = part.replace("[", "").replace("]", "").replace("\"", "").replace("'", "").trim();
            if (!v.isEmpty()) {
                values.add(v);
            }
        }
    }

    /** frm 应用 id（找不到应用时用编码代替） */
    static String getFrmAppId() {
        try {
            var info = AppMetadataCache.getAppInfo("frm");
            if (info != null && info.getId() != null) {
                return info.getId();
            }
        } catch (Throwable e) {
            logger.warn("frm app info not found: " + e.getMessage());
        }
        // The literal "frm" is returned when the app has no info or id, or the lookup throws; only
        // the thrown case is logged.
        return "frm";
    }
}
