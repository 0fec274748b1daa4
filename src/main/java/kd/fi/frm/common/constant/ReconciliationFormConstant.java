/*
 * String keys shared by recon code: the app id, entity and entry identifiers, and an MQ region and
 * queue name.
 */
package kd.fi.frm.common.constant;

/**
 * 对账相关表单/实体标识常量（对账服务与方案、规则、任务实体共用）。
 */
public interface ReconciliationFormConstant {

    /** 应用标识（缓存分区、系统参数） */
    String FRM_APP = "frm";

    /** 对账方案 */
    String ENTITY_RECONPLAN = "frm_reconplan";

    /** 取数规则 */
    String ENTITY_DATARULE = "frm_datarule";

    /** 对账任务 */
    String ENTITY_TASK = "frm_task";

    /** 方案分录 / 取数规则分录 */
    String ENTRY_ENTITY = "entryentity";

    /** 对账业务取数消息队列（region fi） */
    String MQ_REGION = "fi";

    String MQ_QUEUE_RULE_ENTRY = "kd.fi.frm.recon_rule_entry";
}
