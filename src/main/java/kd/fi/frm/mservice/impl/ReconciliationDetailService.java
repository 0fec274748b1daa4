/*
 * Runs detail-table reconciliation by handing a general-ledger parameter, first filled with the
 * model's currency and export-detail flag, to GLDataService3, which fetches the data. Any
 * Throwable from that work is logged and stored as the task's error through ReconServiceHelper
 * instead of being rethrown, so callers of execute see no exception.
 */
package kd.fi.frm.mservice.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.util.ThrowableHelper;
import kd.fi.frm.mservice.gldata.GLDataService3;

/**
 * @Description 明细表对账
 * 
 */
public class ReconciliationDetailService extends AbstractReconciliationService {
	private RelationDataParam3 glParam;
	private ReconciliationParamModel paramModel;

	private static Log logger = LogFactory.getLog(ReconciliationDetailService.class);

	public ReconciliationDetailService(ReconciliationParamModel model, RelationDataParam3 glParam) {
		super(0, model);
		this.paramModel = model;
		// The caller's parameter object is changed in place, so it also carries the model's
		// currency and export flag afterward.
		glParam.setCurrency(model.getCurrency());
		glParam.setExportDetail(model.isExportDetail());
		this.glParam = glParam;
	}

	@Override
	public void execute() {
		try {
			logger.info("beginExec.detailreconcilitation");
			GLDataService3 glService = new GLDataService3(glParam,paramModel);
			glService.getGLData();
			logger.info("endExec.detailreconcilitation");

		} catch (Throwable e) {
			logger.error("明细表对账报错：" + ThrowableHelper.toString(e));
			ReconServiceHelper.setTaskErrorCache(this.paramModel, e);
		}

	}

}
