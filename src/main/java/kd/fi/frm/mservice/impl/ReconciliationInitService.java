/*
 * Passes 0 and the model to the base reconciliation service and adds no behavior of its own.
 */
package kd.fi.frm.mservice.impl;

import kd.fi.frm.common.model.ReconciliationParamModel;

/**
 * @Description bos服务，初始化入口
 * 
 */

public class ReconciliationInitService extends AbstractReconciliationService {

	public ReconciliationInitService(ReconciliationParamModel model) {
		super(0, model);
	}

}
