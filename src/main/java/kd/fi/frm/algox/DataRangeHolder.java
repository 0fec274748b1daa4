/*
 * Bundles what an AlgoX fetch over one business entity needs: the rule parameter, which supplies
 * the entity key, the source config, the selected source entity, which supplies the select string,
 * and one filter array per date segment.
 */
package kd.fi.frm.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.model.SelectedSourceEntity;
import kd.fi.frm.common.model.bizdata.BizDataParam;
import kd.fi.frm.common.model.bizdata.BizDataSourceConfig;

/**
 * AlgoX 取数的数据范围：业务实体、查询字段（SelectedSourceEntity 的 select 串与别名）及按日期拆分后的各段过滤条件。
 */
public class DataRangeHolder {

    private final BizDataParam param;
    private final BizDataSourceConfig cfg;
    private final SelectedSourceEntity sourceEntity;
    private final List<QFilter[]> splitFilters;

    public DataRangeHolder(BizDataParam param, BizDataSourceConfig cfg, SelectedSourceEntity sourceEntity,
                           List<QFilter[]> splitFilters) {
        this.param = param;
        this.cfg = cfg;
        this.sourceEntity = sourceEntity;
        // A null filter list becomes an empty list; a non-null one is kept as the same list
        // object, not copied.
        this.splitFilters = splitFilters == null ? new ArrayList<>(0) : splitFilters;
    }

    public BizDataSourceConfig getCfg() {
        return cfg;
    }

    public List<QFilter[]> getSplitFilters() {
        // Returns the stored list itself, so changes made by a caller are seen by every later
        // reader.
        return splitFilters;
    }

    /** 业务实体编码 */
    public String getEntityKey() {
        return param.getEntityKey();
    }

    public String getSelectString() {
        return sourceEntity.getSelectString();
    }
}
