/*
 * Builds a preview query over one bill entity type: it works out which fields to select and which
 * filters to apply, then turns the resulting rows into string tables with matching column headers.
 * The constructor loads the bill type and seeds the columns with the primary key and bill number.
 * getSelectString resolves every property named by the filters, the amount expression and the
 * dimension map into query fields through analyzePropertyName, getProperty and the inner column
 * manager. getQueryFilter adds "in" filters built from business assist values, unless a diff
 * filter replaces everything. Set the filters and the dimension map before getSelectString, and
 * call that before handleDataSet so rows and headers cover the same fields.
 */
package kd.fi.frm.mservice.bizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.SingleTaskContext;
import kd.fi.frm.common.builder.getvaluehandle.AmountGetHandle;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;

/**
 * @description: 查询服务预览
 */
public class BizDataServicePreviewHandler {
	/**
	 * Caller's filters; getSelectString reads their properties, nested ones included, and
	 * getQueryFilter returns them plus the dimension filter.
	 */
	private QFilter[] originalFilters;

	private BillEntityType billEntityType;

	/**
	 * Shared by getSelectString, handleDataSet and getColumns so row values and headers line up
	 * field by field.
	 */
	private _ColumnManager columnManager;

	/**
	 * Amount formula, compiled in getSelectString only to find the fields it reads.
	 */
	private String amountExpr;

	/**
	 * When set, getQueryFilter returns only this filter's array, ignoring the original filters and
	 * dimension values.
	 */
	private QFilter diffFilter;

	/**
	 * Rows from the latest handleDataSet call; empty until then.
	 */
	private List<List<Object>> dataLst = new ArrayList<>();

	/**
	 * Row limit kept for callers; only stored and returned here.
	 */
	private int queryTop = 1000;
	/**
	 * Flattened values of dimPropMap, rebuilt by setDimPropMap; getSelectString iterates it, so
	 * that setter must run first.
	 */
	private Set<String> dimPropNames;
	private Map<String, Set<Long>> bizAssistMap;
	private Map<String, Set<String>> dimPropMap;

	/**
	 * Header entry for one preview column: name is the query field with dots swapped for a middle
	 * dot, displayName its label.
	 */
	public static class Column {
		public final String name;
		public final LocaleString displayName;

		private Column(String name, LocaleString displayName) {
			this.name = name;
			this.displayName = displayName;
		}
	}

	/**
	 * Keeps query field names in insertion order with a parallel list of labels; each index in the
	 * set matches the same index in the list because a label is appended only when its name was
	 * newly added.
	 */
	private class _ColumnManager {
		LinkedHashSet<String> fieldNameSet = new LinkedHashSet<>();
		List<LocaleString> fieldDisplayNameLst = new ArrayList<>();

		public _ColumnManager(BillEntityType billEntityType) {
			// 主键
			fieldNameSet.add(billEntityType.getPrimaryKey().getName());
			// The primary key is labelled with its own property name rather than a display name.
			fieldDisplayNameLst.add(new LocaleString(billEntityType.getPrimaryKey().getName()));
			// 单据编号
			String billNoPropName = billEntityType.getBillNo();
			// When the type declares no bill number property, fall back to a property literally
			// named billno, if one exists.
			if (StringUtils.isEmpty(billNoPropName)) {
				DynamicProperty noProp = billEntityType.getProperty("billno");// 有billno单据编号,没有billnumber字段
				if (noProp != null) {
					billNoPropName = noProp.getName();
				}
			}
			if (StringUtils.isNotEmpty(billNoPropName)) {
				fieldNameSet.add(billNoPropName);
				fieldDisplayNameLst.add(billEntityType.getProperty(billNoPropName).getDisplayName());
			}

		}

		// 计算列=主键，单据编号，要计算金额的，按照维度取的业务field，筛选条件中取的业务field

		public List<Column> getColumns() {
			List<Column> lst = new ArrayList<>(fieldNameSet.size());
			// i walks the label list in step with the set's iteration order.
			int i = 0;
			for (String fieldName : fieldNameSet) {
				lst.add(new Column(convertColumnKey(fieldName), fieldDisplayNameLst.get(i)));
				i++;
			}
			return lst;
		}

		public String getSelectFields() {
			// Comma-joined names in insertion order: primary key first, bill number second when
			// present, then resolved fields.
			return String.join(",", fieldNameSet);
		}

		/**
		 * 将类似"a.b.c"该类属性名形式拆分成“属性标识”+“属性名称”两部分，"a.b."则为属性标识,用于最终查询的字段 "a-name.b-name."则为属性名称，用于显示字段名
		 * 
		 * @param propNamePrefix:属性标识
		 * @param displayNamePrefix:属性名称
		 * @param property:属性
		 */
		public void addProp(String propNamePrefix, String displayNamePrefix, DynamicProperty property) {
			// A basedata reference expands to three columns, e.g. prefix "entry." and property
			// "org" give "entry.org.id", "entry.org." plus the number property's name, and
			// "entry.org." plus the name property's name.
			if (property instanceof BasedataProp) {// 基础资料需要查询number
				BasedataEntityType bdType = (BasedataEntityType) ((BasedataProp) property).getComplexType();
				DynamicProperty bdNumberProp = bdType.getProperty(bdType.getNumberProperty());
				DynamicProperty bdNameProp = bdType.getProperty(bdType.getNameProperty());
				if (fieldNameSet.add(propNamePrefix + property.getName() + ".id"))
					fieldDisplayNameLst.add(
						new LocaleString(displayNamePrefix + property.getDisplayName() + "." + "id"));
				if (fieldNameSet.add(propNamePrefix + property.getName() + "." + bdNumberProp.getName()))
					fieldDisplayNameLst.add(
						new LocaleString(displayNamePrefix + property.getDisplayName() + "." + bdNumberProp.getDisplayName()));
				if (fieldNameSet.add(propNamePrefix + property.getName() + "." + bdNameProp.getName()))
					fieldDisplayNameLst.add(
						new LocaleString(displayNamePrefix + property.getDisplayName() + "." + bdNameProp.getDisplayName()));
			} else {
				// Any other property becomes a single column named prefix plus property name.
				if (fieldNameSet.add(propNamePrefix + property.getName()))
					fieldDisplayNameLst.add(new LocaleString(displayNamePrefix + property.getDisplayName()));
			}
		}
	}

	/**
	 * 将类似"a.b.c"该类属性名形式拆分成，属性 "a.b."，"a-name.b-name."则为属性名称，用于显示字段名
	 * 
	 * @param propertyName:属性名
	 */
	private void analyzePropertyName(_ColumnManager columnManager, BillEntityType billEntityType, String propertyName) {
		// The joiners collect path segments and their localized labels, which become the prefixes
		// passed to addProp.
		StringJoiner propNamejoiner = new StringJoiner(".");
		StringJoiner displayNamejoiner = new StringJoiner(".");
		if (propertyName.contains(".")) {// 如果是多层级属性
			String[] split = propertyName.split("\\.");
			EntityType currentType = billEntityType;
			DynamicProperty property;
			// Each segment but the last is resolved against the type reached so far; for "a.b.c"
			// this visits a and b, leaving c for the lookup after the loop.
			for (int i = 0; i < split.length - 1; i++) {// 循环处理 a.b.c，处理a.b
				String propName = split[i];
				property = getProperty(currentType, propName, propNamejoiner, displayNamejoiner);
				// An unresolvable intermediate segment aborts the whole select build with a
				// business exception naming the path and index.
				if (property == null) {
					String errMsg = String.format(
							"Property not found. billEntityType: %s, propertyName: %s, index: %s, _propName: %s",
							billEntityType.getName(), propertyName, i, propName);
					throw new KDBizException(errMsg);
				}
				propNamejoiner.add(propName);
				displayNamejoiner.add(property.getDisplayName().getLocaleValue());
				// An entry property moves the lookup into its row type, a basedata property into
				// the referenced type; any other property leaves currentType unchanged.
				if (property instanceof EntryProp) {// 分录只用加名称
					currentType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
				} else if (property instanceof BasedataProp) {// 基础资料，取出主属性类型
					currentType = (EntityType) ((BasedataProp) property).getComplexType();
				}
			}
			// Prefixes end with a dot so addProp can append the final property name directly.
			String propNamePrefix = propNamejoiner.toString() + '.';
			String displayNamePrefix = displayNamejoiner.toString() + '.';

			propertyName = split[split.length - 1];
			property = currentType.getProperty(propertyName);// 处理c
			// The retry uses the type fetched from the metadata cache under the current type's
			// name.
			if (property == null) {// 最后一个找不到属性
				EntityType rootEntityType = EntityMetadataCache.getDataEntityType(currentType.getName());
				property = rootEntityType.getProperty(propertyName);
			}
			columnManager.addProp(propNamePrefix, displayNamePrefix, property);
		} else {
			// A plain name may still gain a prefix: getProperty writes the entry name into the
			// joiners when it finds the property only inside an entry, e.g. "qty" inside entry
			// "entry" becomes "entry.qty".
			DynamicProperty property = getProperty(billEntityType, propertyName, propNamejoiner, displayNamejoiner);
			if (property == null) {
				String errMsg = String.format("Property not found. billEntityType: %s, propertyName: %s",
						billEntityType.getName(), propertyName);
				throw new KDBizException(errMsg);
			}

			String propNamePrefix = "";
			String displayNamePrefix = "";
			// Empty joiners mean the property sits on the bill header, so no prefix is used.
			if (propNamejoiner.length() > 0) {
				propNamePrefix = propNamejoiner.toString() + '.';
				displayNamePrefix = displayNamejoiner.toString() + '.';
			}
			columnManager.addProp(propNamePrefix, displayNamePrefix, property);
		}
	}

	/**
	 * 从EntityType中获取属性，如果属性在EntityType中不存在，在billEntityType中尝试所有的分录获取属性
	 * 
	 * @param entityType
	 * @param propertyName
	 * @param propNamejoiner
	 * @param displayNamejoiner
	 * @return
	 */
	private DynamicProperty getProperty(EntityType entityType, String propertyName, StringJoiner propNamejoiner,
			StringJoiner displayNamejoiner) {
		DynamicProperty property = entityType.getProperty(propertyName);
		// The fallback applies only to bill types; entry and basedata types return null directly
		// when the name is missing.
		if (property == null && (entityType instanceof BillEntityType)) {// 如果属性在自身没有找到,尝试分录子单据体
			if (property == null) { // 尝试root进行查找
				// The cached type under the same name is searched first, then its entries.
				entityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityType.getName());
				property = entityType.getProperty(propertyName);
			}
			if (property == null) {
				List<EntityType> entryTypeLst = ((BillEntityType) entityType).getAllEntities()
						.values().stream().filter(v -> v instanceof EntryType).collect(Collectors.toList());
				// Entries are scanned in the order getAllEntities yields them, and the first one
				// declaring the name wins, so same-named fields in later entries are never
				// reached.
				for (EntityType entryType : entryTypeLst) {
					if (entryType.getProperty(propertyName) != null) {
						property = entryType.getProperty(propertyName);
						// For a sub-entry the parent entry's name goes into the path before the
						// sub-entry's own, giving a "parent.sub." prefix.
						if (entryType instanceof SubEntryType) {
							IDataEntityType parent = entryType.getParent();
							propNamejoiner.add(parent.getName());
							displayNamejoiner.add(parent.getDisplayName().getLocaleValue());
						}
						propNamejoiner.add(entryType.getName());
						displayNamejoiner.add(entryType.getDisplayName().getLocaleValue());
						// 只取第一个匹配到的分录
						break;
					}
				}
			}
		}
		// Null when nothing matched; the joiners are then left untouched.
		return property;
	}

	/**
	 * E.g. "entry.qty" becomes "entry·qty"; handleDataSet still reads rows by the dotted names.
	 */
	private String convertColumnKey(String originColumnKey) {
		// 列名不支持"."
		return originColumnKey.replace(".", "·");
	}

	private String obj2Str(Object o) {
		// Nulls become empty strings so preview cells are never null.
		return o != null ? o.toString() : "";
	}

	/**
	 * The cast throws ClassCastException if the name resolves to a non-bill type.
	 */
	public BizDataServicePreviewHandler(String entityName, String amountExpr) {
		this.billEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityName);
		columnManager = new _ColumnManager(billEntityType);
		this.amountExpr = amountExpr;
	}

	public void setOriginalFilters(QFilter[] filters) {
		this.originalFilters = filters;
	}

	// 收集筛选条件、金额公式和维度中用到的业务字段，作为查询字段
	public String getSelectString() {
		// Top-level filters and their nested filters are flattened into one list so every property
		// they touch is selected.
		List<QFilter> filterLst = new ArrayList<>(originalFilters.length + 5);
		for (QFilter qFilter : originalFilters) {
			filterLst.add(qFilter);
			List<QFilter.QFilterNest> nests = qFilter.getNests(true);
			for (QFilter.QFilterNest nest : nests) {
				filterLst.add(nest.getFilter());
			}
		}
		for (QFilter qFilter : filterLst) {
			analyzePropertyName(columnManager, billEntityType, qFilter.getProperty());
			// A filter whose value is a formula also needs the fields that formula references.
			if (qFilter.isExpressValue()) {
				String[] extractVariables = FormulaEngine.extractVariables((String) qFilter.getValue());
				for (String var : extractVariables) {
					analyzePropertyName(columnManager, billEntityType, var);
				}
			}
		}

		// The amount expression is compiled against the bill type only to list the variables it
		// reads, which are then selected.
		ISingleTaskContext taskContext = new SingleTaskContext();
		taskContext.setSrcEntityType(billEntityType);
		AmountGetHandle amountHandle = new AmountGetHandle(taskContext, amountExpr);
		amountHandle.Compile();
		List<IVariableMode> vars = amountHandle.getVars();
		for (IVariableMode var : vars) {
			analyzePropertyName(columnManager, billEntityType, var.getVar());
		}
		// Duplicates across all sources collapse in the column set, so repeated calls add no
		// columns.
		for (String dimPropName : dimPropNames) {
			analyzePropertyName(columnManager, billEntityType, dimPropName);
		}
		return columnManager.getSelectFields();
	}

	/**
	 * 获取查询条件，包含单据过滤器+维度值包含业务辅助项，如果设置了diffFilter则直接返回diffFilter
	 * 
	 * @return
	 */
	public QFilter[] getQueryFilter() {
		// Without a diff filter the result is the original filters plus one filter that ANDs an
		// "in" clause per mapped dimension property.
		if (diffFilter == null) {
			List<QFilter> filterLst = new ArrayList<>();
			filterLst.addAll(Arrays.asList(originalFilters));
			QFilter filter = null;
			// Only dimension keys whose bizAssistMap value is a collection contribute; a key
			// missing from bizAssistMap yields null and is skipped.
			if (bizAssistMap != null) {
				for (Map.Entry<String, Set<String>> dimPropEntry : dimPropMap.entrySet()) {
					Object dimValueObj = bizAssistMap.get(dimPropEntry.getKey());
					if (dimValueObj instanceof Collection) {
						Collection dimValueCol = (Collection) dimValueObj;
						Set<Long> dimValues = new HashSet<>(12);
						for (Object dimValue : dimValueCol) {
							dimValues.add(Long.parseLong(dimValue.toString()));// 维度成员 "1","2" 需要转换为1L,2L，否则查不出数据
						}
						// Every property mapped to the key gets the same value set, e.g. values
						// {1, 2} with properties p1 and p2 add "p1 in {1,2} and p2 in {1,2}".
						for (String propName : dimPropEntry.getValue()) {
							QFilter propFilter = new QFilter(propName, "in", dimValues);
							if (filter == null) {
								filter = propFilter;
							} else {
								filter = filter.and(propFilter);
							}
						}
					}
				}

			}
			filterLst.add(filter);
			return filterLst.toArray(new QFilter[0]);
		} else {
			// The diff filter replaces everything, original filters included.
			return diffFilter.toArray();
		}
	}

	/**
	 * 处理dataSet，每行前两列为行号，其后为各查询字段值的字符串形式
	 * 
	 * @param dataSet
	 */
	public void handleDataSet(DataSet dataSet) {
		List<List<Object>> dataLst = new ArrayList<>();
		// Row numbers start at 1 and fill both leading cells of each row.
		int rowIndex = 1;
		for (Row row : dataSet) {
			List<Object> rowData = new ArrayList<>();
			rowData.add(rowIndex);
			rowData.add(rowIndex);
			// Values follow the column set's order, matching getColumns, so getSelectString must
			// have run for rows to carry the resolved fields.
			rowData.addAll(columnManager.fieldNameSet.stream().map(v -> obj2Str(row.get(v)))
					.collect(Collectors.toList()));
			dataLst.add(rowData);
			rowIndex++;
		}
		// Each call replaces the previous rows instead of appending to them.
		this.dataLst = dataLst;
	}

	public List<List<Object>> getDataLst() {
		return dataLst;
	}

	public List<Column> getColumns() {
		return columnManager.getColumns();
	}

	public QFilter[] getOriginalFilter() {
		return originalFilters;
	}

	public void setQueryTop(int queryTop) {
		this.queryTop = queryTop;
	}

	public int getQueryTop() {
		return queryTop;
	}

	public void setDiffFilter(QFilter diffFilter) {
		this.diffFilter = diffFilter;
	}

	public Map<String, Set<Long>> getBizAssistMap() {
		return bizAssistMap;
	}

	/**
	 * @param bizAssistMap 业务辅助项枚举值 i.e. "fa_direction" : [1, 2]
	 */
	public void setBizAssistMap(Map<String, Set<Long>> bizAssistMap) {
		this.bizAssistMap = bizAssistMap;
	}

	/**
	 * @param dimPropMap 业务辅助项与维度属性映射 i.e. "fa_direction" : ["f7holdertype.方向"]
	 */
	public void setDimPropMap(Map<String, Set<String>> dimPropMap) {
		this.dimPropMap = dimPropMap;
		// Property names from every key merge into one set, e.g. {k1: [p1, p2], k2: [p2]} gives
		// {p1, p2}.
		dimPropNames = dimPropMap.values().stream().flatMap(v -> v.stream()).collect(Collectors.toSet());
	}
}
