/*
 * Passes 1 and the model to the base reconciliation service; execute only delegates to the
 * inherited implementation.
 */
package kd.fi.frm.mservice.impl;

import kd.fi.frm.common.model.ReconciliationParamModel;

/**
 * @Description bos服务，期结对账入口
 * 
 */
public class ReconciliationPeriodCloseService extends AbstractReconciliationService {

	public ReconciliationPeriodCloseService(ReconciliationParamModel model) {
		super(1, model);
	}

	@Override
	public void execute() {
		super.execute();
	}

}
