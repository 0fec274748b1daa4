/*
 * Input for RelationServiceAdaptor.getRelation. It names the bill entity to link, the voucher
 * entity, the period, and either one accounting organisation or a set of business organisations,
 * plus the way links are found.
 */
package kd.fi.frm.common.relation;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 单据与凭证关联查询参数（RelationServiceAdaptor.getRelation）。
 */
public class RelationParam {

    /** 源单实体（业务单据） */
    private String sourceEntity;
    /** 目标实体，通常为 gl_voucher */
    private String targetEntity;
    private Long periodId;
    private Long acctOrgId;
    /** 业务组织 */
    private Set<Long> bizOrgs = new LinkedHashSet<>();
    /**
     * Defaults to VCH; getRelation switches to DAP only when this is explicitly set to null.
     */
    private RelationTypeEnum relationType = RelationTypeEnum.VCH;

    public RelationParam() {
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    /**
     * With a null source entity, getRelation returns an empty data set.
     */
    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    /**
     * If this is left null, the voucher query falls back to gl_voucher.
     */
    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getAcctOrgId() {
        return acctOrgId;
    }

    public void setAcctOrgId(Long acctOrgId) {
        this.acctOrgId = acctOrgId;
    }

    public Set<Long> getBizOrgs() {
        return bizOrgs;
    }

    /**
     * Null is replaced by an empty set. The voucher query uses bizOrgs only when acctOrgId is
     * null.
     */
    public void setBizOrgs(Set<Long> bizOrgs) {
        this.bizOrgs = bizOrgs == null ? new LinkedHashSet<>() : bizOrgs;
    }

    public RelationTypeEnum getRelationType() {
        return relationType;
    }

    public void setRelationType(RelationTypeEnum relationType) {
        this.relationType = relationType;
    }

    @Override
    public String toString() {
        return "RelationParam{source=" + sourceEntity + ", target=" + targetEntity + ", period=" + periodId
                + ", acctOrg=" + acctOrgId + ", bizOrgs=" + bizOrgs + ", type=" + relationType + "}";
    }
}
