/*
 * Turns a reconciliation result into flat detail rows for display or export, keeps running debit
 * and credit totals on both the business and general-ledger sides, and puts both into the result
 * cache under keys built from the task id. storeIntoCache is the entry point. It loads org and
 * entity display names and drops hand vouchers and errors found in the reverse relation set. It
 * then fills rows in a fixed order (business records with no voucher, hand vouchers, then
 * mismatched errors) and clears each source collection once it has been read. Errors carrying both
 * debit and credit are first split by splitErrors into one-sided copies, and a copy left with no
 * details is sent down the hand-voucher path. The task status moves to DOING while rows are cached
 * and to FINISHED once the amount model is stored.
 */
package kd.fi.frm.mservice.gldata;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.frm.common.cache.frm.AppCacheHelper;
import kd.fi.frm.common.model.DetailAmountModel;
import kd.fi.frm.common.model.FrmLogger;
import kd.fi.frm.common.model.ReconciliationParamModel;
import kd.fi.frm.common.model.bizdata.BizDataDetail;
import kd.fi.frm.common.model.bizdata.BizDataKey;
import kd.fi.frm.common.model.bizdata.BizDataTypeEnum;
import kd.fi.frm.common.model2.GLDataParam3Model;
import kd.fi.frm.common.model2.RelationDataParam3;
import kd.fi.frm.common.relation.RelationGLResult;
import kd.fi.frm.common.relation.RelationGLResultDetail;
import kd.fi.frm.common.relation.RelationResult;
import kd.fi.frm.common.relation.RelationServiceAdaptor;
import kd.fi.frm.common.task.TaskInfo;
import kd.fi.frm.common.task.TaskStatusEnum;
import kd.fi.frm.common.util.ReconciliationDetailView;

/**
 * @desc gldata 对账模型明细数据组织类
 */
public class DetailDataFormat {

	/**
	 * Shared source for synthetic entry ids, each built as the current millisecond time plus a
	 * random offset below 1,000,000,000; the sum is not checked for uniqueness.
	 */
	private static final SecureRandom SECURE_RANDOM = new SecureRandom();
	
	/**
	 * Runs the whole pipeline for one task: the row cache and the amount cache are both written
	 * before the task is marked FINISHED. With showAll or a detail export the per-source row cap
	 * is lifted to Integer.MAX_VALUE; otherwise each fill method stops at
	 * RelationDataParam3.getDetailLimit() rows.
	 */
	public static void storeIntoCache(ReconciliationParamModel paramModel, RelationResult result, DynamicObject dataRule,
			boolean showAll) {
		FrmLogger frmLogger = paramModel.getFrmLogger();
		frmLogger.begin("===== storeIntoCache =====");

		// Org labels are keyed by org id and entity labels by entity number; rows whose key is not
		// in a map get a null label.
		Map<Long, String> orgNameMap = DetailDataFormat.getAllOrgName(paramModel);
		Map<String, String> entityNameMap = DetailDataFormat.getEntityName(dataRule);
		Long currencyId = paramModel.getCurrency();
		// Loaded once and held on the amount model, so every row copies the same currency object
		// from there.
		DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency",
				new QFilter[] { new QFilter("id", "=", currencyId) });

		// .......... 设置金额模型 ..........

		DetailAmountModel amountModel = new DetailAmountModel();
		amountModel.setCurrency(currency);

		int detailLimit = RelationDataParam3.getDetailLimit();
		if (result.getParam().isExportDetail() || showAll) {
			detailLimit = Integer.MAX_VALUE;
		}

		// These counts are taken before reverse relations are removed and are only logged; they
		// are recomputed after dealReverseRelation.
		int noRecordsSize = result.getNoRecords().size();
		int errorsSize = result.getErrors().size();
		int handVouchersSize = result.getHandVouchers().size();
		int totalSize = noRecordsSize + errorsSize + handVouchersSize;
		paramModel.log("noRecordsSize_beforeDealReverseRelation: " + noRecordsSize);
		paramModel.log("errorsSize_beforeDealReverseRelation: " + errorsSize);
		paramModel.log("handVouchersSize_beforeDealReverseRelation: " + handVouchersSize);
		paramModel.logWithSerialize("result.getNoRecords()", result.getNoRecords());
		paramModel.logWithSerialize("result.getHandVouchers()", result.getHandVouchers());
		paramModel.logWithSerialize("result.getErrors()", result.getErrors());
		paramModel.logWithSerialize("amountModel", amountModel);
		paramModel.logWithSerialize("orgNameMap", orgNameMap);
		paramModel.logWithSerialize("entityNameMap", entityNameMap);

		// Must run before any fill step so that vouchers in the reverse relation set add neither
		// rows nor GL totals.
		dealReverseRelation(result, paramModel);
		noRecordsSize = result.getNoRecords().size();
		errorsSize = result.getErrors().size();
		handVouchersSize = result.getHandVouchers().size();
		totalSize = noRecordsSize + errorsSize + handVouchersSize;
		
		paramModel.log("noRecordsSize: " + noRecordsSize);
		paramModel.log("errorsSize: " + errorsSize);
		paramModel.log("handVouchersSize: " + handVouchersSize);

		// totalSize is only a capacity hint, since one voucher or error can produce several rows
		// or none.
		List<GLDataParam3Model> listData = new ArrayList<>(totalSize);

		amountModel.setNotAllData(result.isNotAllData());
		fillNoRecordEntry(amountModel, result.getNoRecords(), listData, orgNameMap, entityNameMap, detailLimit);
		paramModel.log("fillNoRecordEntry() invoked, and listData.size: " + listData.size());
		// Each source is cleared right after it is turned into rows; later steps read only the
		// errors and the result totals.
		result.getNoRecords().clear();
		
		fillHandVoucherEntry(amountModel, result.getHandVouchers(), listData, detailLimit);
		paramModel.log("fillHandVoucherEntry() invoked, and listData.size: " + listData.size());
		result.getHandVouchers().clear();
		
		// isError is passed as true, and this call also adds fully matched error amounts onto
		// result's credit and debit totals.
		fillHasRecordEntry(amountModel, result, listData, orgNameMap, entityNameMap, true, detailLimit,
				paramModel.isExportDetail());
		paramModel.log("fillHasRecordEntry() invoked, and listData.size: " + listData.size());
		result.getErrors().clear();

		// .......... 设置总合计 ..........
		amountModel.setBalanceCreditAmount(result.getCredit());
		amountModel.setBalanceDebitAmount(result.getDedit());

		// .......... 数据转换为Row存入缓存 ..........
		TaskInfo taskInfo = paramModel.getTaskInfo();
		DetailDataFormat.transferToCache(listData, result.getParam().isRelation(), amountModel, taskInfo);

		// The amount model is stored as a Base64 serialized string, next to the row cache key
		// written by transferToCache for the same task id.
		AppCacheHelper.putResultCache("ai_gldata3_amountCache_" + taskInfo.getId(),
				SerializationUtils.serializeToBase64(amountModel));

		String batchNo = taskInfo.getBatchNo();
		String taskId = String.valueOf(taskInfo.getId());
		AppCacheHelper.updateTaskStatus(batchNo, taskId, null, null, TaskStatusEnum.FINISHED, null, null);

		frmLogger.end("===== storeIntoCache =====");
	}
	
	/**
	 * Gets the reverse-relation voucher ids for the period and the first org id only, then removes
	 * matching hand vouchers and errors in place through their iterators, which avoids
	 * ConcurrentModificationException. getOrgIds() must be non-empty, or the array access throws.
	 */
	private static void dealReverseRelation(RelationResult result, ReconciliationParamModel paramModel) {
		FrmLogger frmLogger = paramModel.getFrmLogger();
		Set<Long> relationVchIds = RelationServiceAdaptor.getReverRelation(frmLogger, paramModel.getPeriodId(),
				paramModel.getOrgIds().toArray(new Long[0])[0]);

		Iterator<RelationGLResult> handVoucherIt = result.getHandVoucherIterator();
		while (handVoucherIt.hasNext()) {
			if (relationVchIds.contains(handVoucherIt.next().getVoucherId())) {
				handVoucherIt.remove();
			}
		}
		Iterator<RelationGLResult> errors = result.getErrorIterator();
		while (errors.hasNext()) {
			if (relationVchIds.contains(errors.next().getVoucherId())) {
				errors.remove();
			}
		}
	}

	/**
	 * @desc: listData 转换为行数据并写入结果缓存
	 */
	private static void transferToCache(List<GLDataParam3Model> listData, boolean relation,
			DetailAmountModel amountModel, TaskInfo taskInfo) {
		// Converts the models into cache rows. In relation mode ReconDetailRelationRepair receives
		// the rows and the amount model and returns ids of rows to drop. The rows are cached under
		// a header id, and that header id is what goes into the result cache.
		ReconciliationDetailView view = new ReconciliationDetailView();
		List<Row> rows = view.convertToRows(listData);
		if (relation) {
			Set<Long> ignoreIdSet = ReconDetailRelationRepair.execute(rows, amountModel);
			if (!ignoreIdSet.isEmpty()) {
				Iterator<Row> rowIt = rows.iterator();
				while (rowIt.hasNext()) {
					Row row = rowIt.next();
					if (ignoreIdSet.contains(row.getLong("id"))) {
						rowIt.remove();
					}
				}
			}
		}

		String batchNo = taskInfo.getBatchNo();
		String taskId = String.valueOf(taskInfo.getId());
		// Status is DOING while rows are written; storeIntoCache sets FINISHED afterwards.
		AppCacheHelper.updateTaskStatus(batchNo, taskId, null, null, TaskStatusEnum.DOING, null, null);

		if (rows != null) {
			// cacheRowList returns a header id and not the rows, so readers follow
			// ai_gldata3_resultCache_<taskId> to this id to reach the data.
			String cacheHeaderId = view.cacheRowList(rows, view.getReconBodyRowMeta(), "data");
			AppCacheHelper.putResultCache("ai_gldata3_resultCache_" + taskInfo.getId(), cacheHeaderId);
		}

	}

	/**
	 * Builds rows for business documents that have no matching voucher. Every nonzero detail
	 * becomes a business-only row with diff equal to its amount, and its amount is added to the
	 * business debit or credit total according to the key's type. Example with limit 2 and debit
	 * amounts 5, 0, 7, 9: rows are made for 5 and 7, the 0 is skipped, the loop ends before 9, and
	 * the business debit total grows by 12.
	 */
	private static void fillNoRecordEntry(DetailAmountModel amountModel,
			Map<BizDataKey, List<BizDataDetail>> noRecords, List<GLDataParam3Model> ret, Map<Long, String> orgNameMap,
			Map<String, String> entityNameMap, int detailLimit) {
		if (noRecords == null || noRecords.isEmpty()) {
			return;
		}

		List<BizDataDetail> rowDatas = null;
		BizDataKey bizDataKey;
		List<GLDataParam3Model> tempRet = new ArrayList<>();
		int index = 0;
		outer:
		for (Entry<BizDataKey, List<BizDataDetail>> entry : noRecords.entrySet()) {
			bizDataKey = entry.getKey();
			rowDatas = entry.getValue();
			for (BizDataDetail rowData : rowDatas) {
				// The cap is checked before a row is processed, so totals include only rows that
				// were emitted; the labelled break ends both loops.
				if (tempRet.size() == detailLimit) {
					break outer;
				}
				// Zero amounts produce no row and add nothing to the totals.
				if (rowData.getAmount().compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}
				GLDataParam3Model model = new GLDataParam3Model();
				model.setBillOrg(orgNameMap.get(bizDataKey.getBizOrgID()));
				model.setBillEntity(entityNameMap.get(bizDataKey.getEntityKey()));
				model.setEntryName(bizDataKey.getEntityKey());
				model.setBillNo(rowData.getBillno());
				model.setBillId(String.valueOf(rowData.getBillid()));
				model.setBillAssist(bizDataKey.getCatNames());
				model.setBillAmount(rowData.getAmount());
				model.setBizDc(Integer.toString(rowData.getBizDataType().getValue()));
				model.setCurrency(amountModel.getCurrency());
				model.setBizAmt(rowData.getAmount());
				model.setDiff(rowData.getAmount());
				long entryId = rowData.getEntryId();
				// A missing entry id (0) is replaced by a synthetic one so the row still has an
				// entry id.
				if (entryId == 0L) {
					entryId = System.currentTimeMillis() + (long) (SECURE_RANDOM.nextDouble() * 1000000000L);
				}
				model.setEntryId(entryId);
				model.setId(rowData.getBillid());

				// Keys of any type other than Debit or Credit still give a row but add nothing to
				// the totals.
				if (BizDataTypeEnum.Debit == bizDataKey.getType()) {
					amountModel.setBizDebitAmount(amountModel.getBizDebitAmount().add(rowData.getAmount()));
				} else if (BizDataTypeEnum.Credit == bizDataKey.getType()) {
					amountModel.setBizCreditAmount(amountModel.getBizCreditAmount().add(rowData.getAmount()));
				}

				model.setBizAmt(rowData.getAmount());
				model.setDiff(rowData.getAmount());

				if (index < detailLimit) {
					tempRet.add(model);
				}

				index++;
			}
		}

		if (!tempRet.isEmpty()) {
			ret.addAll(tempRet);
		}
	}

	/**
	 * Builds GL-only rows for vouchers that have no business data. A voucher gives a debit row
	 * when its debit is nonzero and a credit row when its credit is nonzero. Each row has business
	 * amount 0 and diff equal to minus the GL amount, and its amount is added to the GL total for
	 * that side. Rows use the voucher id as their id unless a merge is flagged, in which case they
	 * use the hash code of a voucher/side/account string.
	 */
	private static void fillHandVoucherEntry(DetailAmountModel amountModel, List<RelationGLResult> vouchers,
			List<GLDataParam3Model> ret, int detailLimit) {
		if (vouchers == null || vouchers.isEmpty()) {
			return;
		}

		// Maps "voucherId_sideValue" to the hash codes of the side-and-account ids already seen
		// for that voucher side; it lives for one call, so only vouchers in the same list affect
		// each other.
		Map<String, Set<Integer>> speMap = new HashMap<>();
		Set<Integer> deditPreCode = null;
		Set<Integer> creditPreCode = null;

		List<GLDataParam3Model> tempRet = new ArrayList<>();

		boolean hasMerge = false;

		boolean hasDedit = false;
		boolean hasCredit = false;
		String newDeditId = null;
		String newCreditId = null;
		int index = 0;
		for (RelationGLResult vou : vouchers) {
			// Checked once per voucher, so a voucher with both sides can push the list one row
			// past the limit.
			if (tempRet.size() == detailLimit) {
				break;
			}
			// 相同借贷方科目分录不合并
			hasMerge = false;

			// A zero amount on a side means that side produces no row.
			hasDedit = vou.getDedit().compareTo(BigDecimal.ZERO) != 0;
			hasCredit = vou.getCredit().compareTo(BigDecimal.ZERO) != 0;
			newDeditId = String.format("%s_%s", vou.getVoucherId(), BizDataTypeEnum.Debit.getValue() + vou.getAccountId());
			newCreditId = String.format("%s_%s", vou.getVoucherId(),
					BizDataTypeEnum.Credit.getValue() + vou.getAccountId());

			String deditkey = String.format("%s_%s", vou.getVoucherId(), BizDataTypeEnum.Debit.getValue());
			String creditkey = String.format("%s_%s", vou.getVoucherId(), BizDataTypeEnum.Credit.getValue());
			// On the debit side a merge is flagged when the voucher's debit key was seen before
			// without this id hash. On the credit side a merge is flagged when this exact id hash
			// was already recorded. Both hashes are recorded afterwards.
			deditPreCode = speMap.get(deditkey);
			if (deditPreCode != null && deditPreCode.contains(newDeditId.hashCode()) == false) {
				hasMerge = true;
			}
			if (deditPreCode == null) {
				deditPreCode = new HashSet<>();
				speMap.put(deditkey, deditPreCode);
			}
			deditPreCode.add(newDeditId.hashCode());

			creditPreCode = speMap.get(creditkey);
			if (creditPreCode != null && creditPreCode.contains(newCreditId.hashCode())) {
				hasMerge = true;
			}
			if (creditPreCode == null) {
				creditPreCode = new HashSet<>();
				speMap.put(creditkey, creditPreCode);
			}
			creditPreCode.add(newCreditId.hashCode());
			// A voucher with both sides nonzero always merges, so its debit and credit rows get
			// different hash ids instead of sharing the voucher id.
			if (hasDedit && hasCredit) {
				hasMerge = true;
			}

			if (hasDedit) {
				GLDataParam3Model model = new GLDataParam3Model();
				Object idPk;
				if (hasMerge) {
					idPk = newDeditId.hashCode();
				} else {
					idPk = vou.getVoucherId();
				}

				// idPk is either an Integer hash, which may be negative, or the voucher id;
				// toString and parseLong turn both into a long id.
				model.setId(Long.parseLong(idPk.toString()));
				model.setSourceType(vou.getSourceType());
				model.setVchNum(vou.getVchNum());
				model.setVoucherType(vou.getVoucherType());
				model.setAcctNum(String.valueOf(vou.getAccountId()));
				model.setVchId(vou.getVoucherId());
				model.setDc(Integer.toString(BizDataTypeEnum.Debit.getValue()));
				model.setBizAmt(BigDecimal.ZERO);
				model.setGlamt(vou.getDedit());
				model.setDiff(BigDecimal.ZERO.subtract(vou.getDedit()));
				model.setCurrency(amountModel.getCurrency());

				amountModel.setGlDebitAmount(amountModel.getGlDebitAmount().add(vou.getDedit()));

				if (index < detailLimit) {
					tempRet.add(model);
				}

				index++;
			}
			if (hasCredit) {
				GLDataParam3Model model = new GLDataParam3Model();
				Object idPk;
				if (hasMerge) {
					idPk = newCreditId.hashCode();
				} else {
					idPk = vou.getVoucherId();
				}
				model.setId(Long.parseLong(idPk.toString()));
				model.setSourceType(vou.getSourceType());
				model.setVchNum(vou.getVchNum());
				model.setVoucherType(vou.getVoucherType());
				model.setVchId(vou.getVoucherId());
				model.setAcctNum(String.valueOf(vou.getAccountId()));
				model.setDc(Integer.toString(BizDataTypeEnum.Credit.getValue()));
				model.setBizAmt(BigDecimal.ZERO);
				model.setGlamt(vou.getCredit());
				model.setDiff(BigDecimal.ZERO.subtract(vou.getCredit()));
				model.setCurrency(amountModel.getCurrency());

				amountModel.setGlCreditAmount(amountModel.getGlCreditAmount().add(vou.getCredit()));

				if (index < detailLimit) {
					tempRet.add(model);
				}

				index++;
			}
		}

		if (!tempRet.isEmpty()) {
			ret.addAll(tempRet);
		}
	}

	/**
	 * Splits an error whose details hold both sides, or whose debit and credit are both nonzero,
	 * into a debit-only and a credit-only copy. A copy left with no details of its side has its
	 * bill map cleared and is written straight to ret as a hand-voucher row. Example: debit 100,
	 * credit 40, only Debit details: the debit copy keeps those details and is returned, while the
	 * credit copy becomes a GL-only credit row of 40.
	 */
	private static List<RelationGLResult> splitErrors(RelationGLResult tmpError, DetailAmountModel amountModel,
			List<GLDataParam3Model> ret, int detailLimit) {
		// 这里以下代码处理 error中的借贷方同时都有值，拆分成传统模型处理
		List<BizDataTypeEnum> dataTypes = new ArrayList<>(2);
		boolean hasBoth = tmpError.getCredit().compareTo(BigDecimal.ZERO) != 0
				&& tmpError.getDedit().compareTo(BigDecimal.ZERO) != 0;
		for (Entry<BizDataTypeEnum, List<RelationGLResultDetail>> detail : tmpError.getDetails().entrySet()) {
			dataTypes.add(detail.getKey());
		}
		List<RelationGLResult> newErrors = new ArrayList<>(2);
		if (dataTypes.size() > 1 || hasBoth) {
			// 1.1 先 clone
			String errStr = SerializationUtils.serializeToBase64(tmpError);
			// Each copy is deserialized separately from one Base64 string, so changing one copy
			// leaves the other and the original error untouched.
			RelationGLResult debitError = (RelationGLResult) SerializationUtils.deSerializeFromBase64(errStr);
			// 1.1.1处理借方金额
			debitError.setCredit(BigDecimal.ZERO);
			debitError.setBizCredit(BigDecimal.ZERO);
			List<RelationGLResultDetail> newDebitList = new ArrayList<>(debitError.getDetails().size());
			for (Entry<BizDataTypeEnum, List<RelationGLResultDetail>> detail : debitError.getDetails().entrySet()) {
				if (BizDataTypeEnum.Debit == detail.getKey()) {
					newDebitList.addAll(detail.getValue());
				}
			}
			debitError.getDetails().clear();
			if (newDebitList.size() > 0) {
				debitError.getDetails().put(BizDataTypeEnum.Debit, newDebitList);
			} else {
				debitError.getBillMap().clear();
				List<RelationGLResult> handVouchers = new ArrayList<>(1);
				handVouchers.add(debitError);
				fillHandVoucherEntry(amountModel, handVouchers, ret, detailLimit);
			}
			// Only copies that still reference bills are returned for detailed matching.
			if (debitError.getBillMap().size() > 0) {
				newErrors.add(debitError);
			}
			// 1.2处理贷方金额
			RelationGLResult creditError = (RelationGLResult) SerializationUtils.deSerializeFromBase64(errStr);
			creditError.setDedit(BigDecimal.ZERO);
			creditError.setBizDedit(BigDecimal.ZERO);
			List<RelationGLResultDetail> newCreditList = new ArrayList<>(creditError.getDetails().size());
			for (Entry<BizDataTypeEnum, List<RelationGLResultDetail>> detail : creditError.getDetails().entrySet()) {
				if (BizDataTypeEnum.Credit == detail.getKey()) {
					newCreditList.addAll(detail.getValue());
				}
			}
			creditError.getDetails().clear();
			if (newCreditList.size() > 0) {
				creditError.getDetails().put(BizDataTypeEnum.Credit, newCreditList);
			} else {
				creditError.getBillMap().clear();
				List<RelationGLResult> handVouchers = new ArrayList<>(1);
				handVouchers.add(creditError);
				fillHandVoucherEntry(amountModel, handVouchers, ret, detailLimit);
			}
			if (creditError.getBillMap().size() > 0) {
				newErrors.add(creditError);
			}
		}
		// When no copy qualifies, including when no split was needed, the original error is
		// returned unchanged.
		if (newErrors.size() == 0) {
			newErrors.add(tmpError);
		}

		return newErrors;
	}

	/**
	 * Builds rows for vouchers whose amounts differ from the business data. For each one-sided
	 * error from splitErrors, a side where GL equals business is skipped unless exporting, and its
	 * amount is added to result's totals. Each detail entry gives rows carrying bill data and GL
	 * data, plus a companion row for the other GL side when needed. Afterwards, balanced
	 * id-and-side groups are dropped, every row gets its side's business total and diff, and
	 * amounts are added to the model once per distinct id and bill.
	 */
	private static void fillHasRecordEntry(DetailAmountModel amountModel, RelationResult result,
			List<GLDataParam3Model> ret, Map<Long, String> orgNameMap, Map<String, String> entityNameMap, boolean isError,
			int detailLimit, boolean isExportDetail) {
		List<RelationGLResult> errors = result.getErrors();
		if (errors == null || errors.isEmpty()) {
			return;
		}

		// hasDebit and hasCredit are declared outside the loops, so after the detail loop they
		// hold the values set for the last entry processed.
		Boolean hasMerge = Boolean.FALSE;
		// 是否分录真的存在借贷科目，这里要注意金额明细科目类型比如：1001，当期余额为0的时候，他的元素类型其实没有借方属性，但是却被我们标记成借方属性，因为用来承载错误明细的科目需要标注一个借贷方出处。
		Boolean hasDebit = Boolean.FALSE;
		Boolean hasCredit = Boolean.FALSE;

		String newDeditId = null;
		String newCreditId = null;

		// These working collections are reused for every error and cleared at the start of each
		// one.
		Map<String, List<GLDataParam3Model>> mapIds = new HashMap<>(16);
		List<Long> sumedIds = new ArrayList<>(10);
		List<String> sumedBillIds = new ArrayList<>(10);

		// Holds "voucherId_accountId_debitValue" keys, so an error with GL debit but no GL credit
		// gets at most one debit companion row from its credit entries.
		List<String> sameVchEntryIds = new ArrayList<>(10);
		int index = 0;
		for (RelationGLResult tmpError : errors) {
			// 这里以下代码处理 error中的借贷方同时都有值，拆分成传统模型处理
			List<RelationGLResult> newErrors = splitErrors(tmpError, amountModel, ret, detailLimit);

			for (RelationGLResult error : newErrors) {
				hasMerge = Boolean.FALSE;

				BigDecimal debitTotal = BigDecimal.ZERO;
				BigDecimal creditTotal = BigDecimal.ZERO;

				List<GLDataParam3Model> tempRet = new ArrayList<>();
				sameVchEntryIds.clear();
				// Example: debit 100 and business debit 100 add 100 to result's debit total, and
				// when not exporting the error is skipped with no rows. The continue also skips
				// the credit check for this error.
				if (error.getDedit().compareTo(BigDecimal.ZERO) != 0
						&& error.getDedit().compareTo(error.getBizDedit()) == 0) {
					// 'bizdedit' amount is right, set the 'dedit' vouchers' amount to pass check between
					// 'bizdedit' and 'vchamount'
					result.setDedit(result.getDedit().add(error.getDedit()));
					if (!isExportDetail) {
						continue;
					}
				}
				if (error.getCredit().compareTo(BigDecimal.ZERO) != 0
						&& error.getCredit().compareTo(error.getBizCredit()) == 0) {
					// 'bizcredit' amount is right, set the 'credit' vouchers' amount to pass check between
					// 'bizcredit' and 'vchamount'
					result.setCredit(result.getCredit().add(error.getCredit()));
					if (!isExportDetail) {
						continue;
					}
				}
				detailLoop:
				for (Entry<BizDataTypeEnum, List<RelationGLResultDetail>> detail : error.getDetails().entrySet()) {
					// With more than one detail on a side, that side's GL rows take the hash of
					// "voucherId_sideValue" as a shared id; otherwise they use the voucher id.
					hasMerge = detail.getValue().size() > 1;
					for (RelationGLResultDetail entry : detail.getValue()) {
						// The cap applies per error, to the rows built for it.
						if (tempRet.size() == detailLimit) {
							break detailLoop;
						}

						// An entry counts for a side when its detail type matches and either the
						// error's GL amount for that side or the entry's own amount is nonzero.
						hasDebit = BizDataTypeEnum.Debit == detail.getKey() && (error.getDedit().compareTo(BigDecimal.ZERO) != 0 || entry.getAmount().compareTo(BigDecimal.ZERO) != 0);
						hasCredit = BizDataTypeEnum.Credit == detail.getKey() && (error.getCredit().compareTo(BigDecimal.ZERO) != 0 || entry.getAmount().compareTo(BigDecimal.ZERO) != 0);
						newDeditId = hasMerge
								? String.format("%s_%s", error.getVoucherId(), BizDataTypeEnum.Debit.getValue()).hashCode() + ""
								: error.getVoucherId() + "";
						newCreditId = hasMerge
								? String.format("%s_%s", error.getVoucherId(), BizDataTypeEnum.Credit.getValue()).hashCode() + ""
								: error.getVoucherId() + "";

						if (hasDebit) {
							GLDataParam3Model model = new GLDataParam3Model();

							Object idPk = newDeditId;
							model.setCurrency(amountModel.getCurrency());
							model.setBizAmt(entry.getAmount());
							if (hasDebit == null) {
								hasDebit = Boolean.TRUE;
							}
							// Only nonzero entries of the matching type carry bill fields and add
							// to debitTotal; each one gets a fresh synthetic entry id.
							if (entry.getAmount().compareTo(BigDecimal.ZERO) != 0 && BizDataTypeEnum.Debit == detail.getKey()) {
								Long entryId = System.currentTimeMillis()
										+ (long) (SECURE_RANDOM.nextDouble() * 1000000000L);
								model.setEntryId(entryId);
								model.setBillOrg(orgNameMap.get(entry.getOrgId()));
								model.setBillEntity(entityNameMap.get(entry.getEntity()));
								model.setEntryName(entry.getEntity());
								model.setBillAssist(entry.getAssist());
								model.setBillAmount(entry.getAmount());
								model.setBillNo(entry.getBillno());
								model.setBizDc(Integer.toString(BizDataTypeEnum.Debit.getValue()));
								model.setBillId(String.valueOf(entry.getBillId()));
								debitTotal = debitTotal.add(entry.getAmount());
							}
							// If GL debit is nonzero or GL credit is absent or zero, this row
							// carries the GL debit. Otherwise GL debit is zero and credit is
							// nonzero: the row takes the hash id of "voucherId_debitValue", and a
							// companion credit row with the GL credit and the plain id is added
							// ahead of it.
							if ((error.getDedit() != null && BigDecimal.ZERO.compareTo(error.getDedit()) != 0)
									|| (error.getCredit() == null
									|| BigDecimal.ZERO.compareTo(error.getCredit()) == 0)) {
								model.setId(Long.parseLong(idPk.toString()));
								model.setSourceType(error.getSourceType());
								model.setVchNum(error.getVchNum());
								model.setVchId(error.getVoucherId());
								model.setVoucherType(error.getVoucherType());
								model.setAcctNum(String.valueOf(error.getAccountId()));
								model.setGlamt(error.getDedit());
								model.setDc(Integer.toString(BizDataTypeEnum.Debit.getValue()));
							} else {
								// 借方有贷方没有的时候，就需要生成贷方金额分录
								newDeditId = String.format("%s_%s", error.getVoucherId(),
										BizDataTypeEnum.Debit.getValue());
								int idPkM = newDeditId.hashCode();
								model.setId((long) idPkM);

								GLDataParam3Model model2 = new GLDataParam3Model();
								model2.setId(Long.parseLong(idPk.toString()));
								model2.setCurrency(amountModel.getCurrency());
								model2.setAcctNum(String.valueOf(error.getAccountId()));
								model2.setSourceType(error.getSourceType());
								model2.setVchNum(error.getVchNum());
								model2.setVchId(error.getVoucherId());
								model2.setVoucherType(error.getVoucherType());
								model2.setGlamt(error.getCredit());
								model2.setBizAmt(BigDecimal.ZERO);
								model2.setDc(Integer.toString(BizDataTypeEnum.Credit.getValue()));

								if (index < detailLimit) {
									tempRet.add(model2);
								}
								index++;
							}

							if (index < detailLimit) {
								tempRet.add(model);
							}

							index++;
						}

						if (hasCredit) {
							// True when the error has GL debit but no GL credit; together with
							// diffDCKey it limits the debit companion row below to one per voucher
							// and account.
							boolean isDiffDC = (error.getCredit() == null
									|| BigDecimal.ZERO.compareTo(error.getCredit()) == 0)
									&& error.getDedit() != null && BigDecimal.ZERO.compareTo(error.getDedit()) != 0;
							String diffDCKey = error.getVoucherId() + "_" + error.getAccountId() + "_"
									+ BizDataTypeEnum.Debit.getValue();
							GLDataParam3Model model = new GLDataParam3Model();
							Object idPk = newCreditId;
							model.setCurrency(amountModel.getCurrency());
							model.setBizAmt(entry.getAmount());
							if (hasCredit == null) {
								hasCredit = Boolean.TRUE;
							}
							if (entry.getAmount().compareTo(BigDecimal.ZERO) != 0
									&& BizDataTypeEnum.Credit == detail.getKey()) {
								Long entryId = System.currentTimeMillis()
										+ (long) (SECURE_RANDOM.nextDouble() * 1000000000L);
								model.setEntryId(entryId);
								model.setBillOrg(orgNameMap.get(entry.getOrgId()));
								model.setBillEntity(entityNameMap.get(entry.getEntity()));
								model.setEntryName(entry.getEntity());
								model.setBillAssist(entry.getAssist());
								model.setBillAmount(entry.getAmount());
								model.setBillNo(entry.getBillno());
								model.setBizDc(Integer.toString(BizDataTypeEnum.Credit.getValue()));
								model.setBillId(String.valueOf(entry.getBillId()));
								creditTotal = creditTotal.add(entry.getAmount());
							}
							if (!isDiffDC || !sameVchEntryIds.contains(diffDCKey)) {
								sameVchEntryIds.add(diffDCKey);
								// Mirrors the debit branch: with GL credit present, or GL debit
								// absent or zero, the row carries the GL credit; otherwise it gets
								// a hash id and a companion debit row holding the GL debit.
								if ((error.getCredit() != null
										&& BigDecimal.ZERO.compareTo(error.getCredit()) != 0)
										|| (error.getDedit() == null
										|| BigDecimal.ZERO.compareTo(error.getDedit()) == 0)) {
									model.setId(Long.parseLong(idPk.toString()));
									model.setCurrency(amountModel.getCurrency());
									model.setSourceType(error.getSourceType());
									model.setVoucherType(error.getVoucherType());
									model.setVchNum(error.getVchNum());
									model.setVchId(error.getVoucherId());
									model.setAcctNum(String.valueOf(error.getAccountId()));
									model.setGlamt(error.getCredit());
									model.setDc(Integer.toString(BizDataTypeEnum.Credit.getValue()));
								} else {
									// 贷方有借方没有的时候，就需要生成借方金额分录
									newCreditId = String.format("%s_%s", error.getVoucherId(),
											BizDataTypeEnum.Credit.getValue());
									int idPkM = newCreditId.hashCode();
									model.setId((long) idPkM);

									GLDataParam3Model model2 = new GLDataParam3Model();
									model2.setId(Long.parseLong(idPk.toString()));
									model2.setCurrency(amountModel.getCurrency());
									model2.setSourceType(error.getSourceType());
									model2.setVchNum(error.getVchNum());
									model2.setVchId(error.getVoucherId());
									model2.setVoucherType(error.getVoucherType());
									model2.setAcctNum(String.valueOf(error.getAccountId()));
									model2.setGlamt(error.getDedit());
									model2.setBizAmt(BigDecimal.ZERO);
									model2.setDc(Integer.toString(BizDataTypeEnum.Debit.getValue()));

									if (index < detailLimit) {
										tempRet.add(model2);
									}
									index++;
								}
							}

							if (index < detailLimit) {
								tempRet.add(model);
							}

							index++;
						}
					}
				}

				// When the last entry set neither side, one GL-only row is added with the hash id
				// of "voucherId_creditValueNO". It takes the credit amount if that is nonzero and
				// the debit amount otherwise, with diff equal to minus that amount.
				if ((hasDebit == null || !hasDebit) && (hasCredit == null || !hasCredit)) {
					GLDataParam3Model model = new GLDataParam3Model();
					String noId = String.format("%s_%sNO", error.getVoucherId(),
							BizDataTypeEnum.Credit.getValue());
					int idPk = noId.hashCode();
					model.setId((long) idPk);
					model.setCurrency(amountModel.getCurrency());
					model.setSourceType(error.getSourceType());
					model.setVchNum(error.getVchNum());
					model.setVchId(error.getVoucherId());
					model.setVoucherType(error.getVoucherType());
					model.setAcctNum(String.valueOf(error.getAccountId()));
					model.setBizAmt(BigDecimal.ZERO);
					if (error.getCredit().compareTo(BigDecimal.ZERO) != 0) {
						model.setGlamt(error.getCredit());
						model.setDc(Integer.toString(BizDataTypeEnum.Credit.getValue()));
					} else {
						model.setGlamt(error.getDedit());
						model.setDc(Integer.toString(BizDataTypeEnum.Debit.getValue()));
					}

					model.setDiff(BigDecimal.ZERO.subtract(model.getGlamt()));
					if (index < detailLimit) {
						tempRet.add(model);
					}

					index++;
				}

				// Groups rows by "id_side". Each group keeps the sum of business amounts and the
				// last GL amount, since rows sharing an id and side come from one error's GL
				// figure. Example: two debit rows with id X, business 30 and 70, GL 100 give [100,
				// 100]. Null amounts are set to zero here, which the diff step below relies on.
				Map<String, BigDecimal[]> dealMap = new HashMap<>();
				mapIds.clear();
				List<GLDataParam3Model> tempObjs = null;
				Long id = null;
				String strId = null;
				BigDecimal[] amountArray = null;
				for (GLDataParam3Model rowModel : tempRet) {
					id = rowModel.getId();
					strId = String.format("%s_%s", id, rowModel.getDc());
					tempObjs = mapIds.get(strId);
					if (tempObjs == null) {
						tempObjs = new ArrayList<>();
						mapIds.put(strId, tempObjs);
					}
					tempObjs.add(rowModel);
					amountArray = dealMap.get(strId);
					if (amountArray == null) {
						amountArray = new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO };
						dealMap.put(strId, amountArray);
					}
					if (rowModel.getBizAmt() == null) {
						rowModel.setBizAmt(BigDecimal.ZERO);
					}
					amountArray[0] = amountArray[0].add(rowModel.getBizAmt());
					if (rowModel.getGlamt() == null) {
						rowModel.setGlamt(BigDecimal.ZERO);
					}
					amountArray[1] = rowModel.getGlamt();
				}
				// isError is always true from storeIntoCache, so when not exporting every group
				// whose business sum equals its GL amount is removed as reconciled.
				if (isError && !isExportDetail) {
					for (Entry<String, BigDecimal[]> amountEntry : dealMap.entrySet()) {
						if (amountEntry.getValue()[0].compareTo(amountEntry.getValue()[1]) == 0) {
							tempRet.removeAll(mapIds.get(amountEntry.getKey()));
						}
					}
				}
				sumedIds.clear();
				sumedBillIds.clear();
				// A row with no side keeps the previous row's side unless a positive credit or
				// debit total picks one; the first row defaults to debit.
				int dcValue = BizDataTypeEnum.Debit.getValue();
				for (GLDataParam3Model glDataModel : tempRet) {
					if (StringUtils.isNotEmpty(glDataModel.getDc())) {
						dcValue = Integer.parseInt(glDataModel.getDc());
					} else {
						if (creditTotal.compareTo(BigDecimal.ZERO) > 0) {
							dcValue = BizDataTypeEnum.Credit.getValue();
						} else if (debitTotal.compareTo(BigDecimal.ZERO) > 0) {
							dcValue = BizDataTypeEnum.Debit.getValue();
						}
					}

					// Every row's business amount is replaced by its side's total for this error.
					// Example: debitTotal 100 and GL 80 give diff 20.
					glDataModel
							.setBizAmt(BizDataTypeEnum.Credit.getValue() == dcValue ? creditTotal : debitTotal);

					BigDecimal diff = glDataModel.getBizAmt().subtract(glDataModel.getGlamt());
					glDataModel.setDiff(diff);

					boolean isDiffDC = (BizDataTypeEnum.Credit.getValue() == dcValue && creditTotal.compareTo(BigDecimal.ZERO) != 0
							&& error.getCredit().compareTo(BigDecimal.ZERO) == 0)
							|| (BizDataTypeEnum.Debit.getValue() == dcValue && debitTotal.compareTo(BigDecimal.ZERO) != 0
							&& error.getDedit().compareTo(BigDecimal.ZERO) == 0);
					// Totals are added only for a row whose id and bill id are both new in this
					// error, so rows sharing either one are counted once.
					if (isError || isDiffDC) {
						if (!sumedIds.contains(glDataModel.getId()) && !sumedBillIds.contains(glDataModel.getBillId())) {
							sumedIds.add(glDataModel.getId());
							sumedBillIds.add(glDataModel.getBillId());

							if (BizDataTypeEnum.Debit.getValue() == dcValue) {
								amountModel.setBizDebitAmount(amountModel.getBizDebitAmount().add(debitTotal));
								amountModel.setGlDebitAmount(amountModel.getGlDebitAmount().add(glDataModel.getGlamt()));
							} else if (BizDataTypeEnum.Credit.getValue() == dcValue) {
								amountModel.setBizCreditAmount(amountModel.getBizCreditAmount().add(creditTotal));
								amountModel.setGlCreditAmount(amountModel.getGlCreditAmount().add(glDataModel.getGlamt()));
							}
						}
					}
				}

				if (!tempRet.isEmpty()) {
					ret.addAll(tempRet);
				}
			}
		}
	}

	/**
	 * Merges the business org ids and the reconciliation org ids into the set returned by
	 * getBizOrgIds. It then reads each org's number and name from bos_org and labels it as "number
	 * name".
	 */
	private static Map<Long, String> getAllOrgName(ReconciliationParamModel paramModel) {
		Set<Long> idSet = paramModel.getBizOrgIds();
		idSet.addAll(paramModel.getOrgIds());
		Map<Long, String> orgNameMap = new HashMap<>();
		QFilter idFilter = new QFilter("id", "in", idSet);
		// The dataset name gets a millisecond suffix, and try-with-resources closes the dataset
		// after it is read.
		try (DataSet ds = QueryServiceHelper.queryDataSet("DetailDataFormat" + System.currentTimeMillis(),
				"bos_org", "id,number,name", new QFilter[] { idFilter }, null)) {

			for (Row row : ds) {
				orgNameMap.put(row.getLong("id"), String.format("%s %s", row.getString("number"), row.getString("name")));
			}
		}
		return orgNameMap;
	}

	/**
	 * Gathers the business object numbers from the rule's entry rows and maps each one to its name
	 * in bos_entityobject; a null rule gives an empty map.
	 */
	private static Map<String, String> getEntityName(DynamicObject dataRule) {
		Map<String, String> entityNameMap = new HashMap<>(16);
		if (dataRule == null) {
			return entityNameMap;
		}
		Set<String> entitys = new HashSet<>();
		DynamicObjectCollection entryEntitys = dataRule.getDynamicObjectCollection("entryentity");
		for (DynamicObject entry : entryEntitys) {
			entitys.add(entry.getString("bizobj.number"));
		}

		QFilter numberFilter = new QFilter("number", "in", entitys);
		try (DataSet ds = QueryServiceHelper.queryDataSet("detailDataFormat" + System.currentTimeMillis(),
				"bos_entityobject", "number,name", new QFilter[] { numberFilter }, null)) {
			for (Row row : ds) {
				entityNameMap.put(row.getString("number"), row.getString("name"));
			}
		}
		return entityNameMap;
	}

}
