/*
 * Holds the result of one business data fetch: an amount total per summary key in resultSum and
 * the detail lists per key in resultDetail, tagged with the app and org they came from. Both maps
 * are final and have no setters, so callers fill and read them through the getters. toString
 * prints the full totals but only the number of detail keys.
 */
package kd.fi.frm.common.model.bizdata;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个业务取数（或一个规则分录缓存）的结果：按汇总键的金额合计，以及明细。
 * resultSum 为 HashMap（允许 null 值，写入方自行同步）；resultDetail 会被多线程并发读取，用 ConcurrentHashMap。
 */
public class BizDataResult implements Serializable {

    /**
     * Fixed so that serialized instances keep deserializing; changing it makes previously
     * serialized data unreadable.
     */
    private static final long serialVersionUID = 1937532290118433519L;

    private String appId;
    private Long orgId;
    private final HashMap<BizDataKey, BigDecimal> resultSum = new HashMap<>();
    private final ConcurrentHashMap<BizDataKey, List<BizDataDetail>> resultDetail = new ConcurrentHashMap<>();

    public BizDataResult() {
    }

    /**
     * Returns the live map, so a put by any caller is seen by every holder of this object.
     */
    public Map<BizDataKey, BigDecimal> getResultSum() {
        return resultSum;
    }

    public Map<BizDataKey, List<BizDataDetail>> getResultDetail() {
        return resultDetail;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public String toString() {
        return "BizDataResult{appId=" + appId + ", orgId=" + orgId + ", resultSum=" + resultSum
                + ", detailKeys=" + resultDetail.size() + "}";
    }
}
