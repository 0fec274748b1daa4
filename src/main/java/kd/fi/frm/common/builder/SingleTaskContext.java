/*
 * Plain mutable holder of the source entity type; the value is null until it is set, and
 * SourceFieldResolver rejects a context in that state.
 */
package kd.fi.frm.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * 单个取数任务的上下文：持有源单实体类型。
 */
public class SingleTaskContext implements ISingleTaskContext {

    private MainEntityType srcEntityType;

    public SingleTaskContext() {
    }

    @Override
    public void setSrcEntityType(MainEntityType type) {
        this.srcEntityType = type;
    }

    @Override
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }
}
