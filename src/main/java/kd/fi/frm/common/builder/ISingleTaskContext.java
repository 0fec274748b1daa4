/*
 * Holds the source entity type that one fetch task resolves formula fields against.
 */
package kd.fi.frm.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * 单个取数任务的上下文：取值公式按源单类型解析字段。
 */
public interface ISingleTaskContext {

    void setSrcEntityType(MainEntityType type);

    MainEntityType getSrcEntityType();
}
