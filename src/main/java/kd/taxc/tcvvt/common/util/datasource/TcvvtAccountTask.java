/*
 * Computes accounting amounts for tax declaration access projects over the period held by the
 * EngineModel. getValue runs first: it resolves the org ids for each data source table and maps
 * formula names to formula keys, then splits the rules into batches. executor handles one batch.
 * For each rule, every entry setting queries its data source, sums the amount field and signs the
 * sum into one detail record, and the rule's details are totalled into one summary record.
 * Summaries are returned per batch, details gather in the shared detailList, and two lookup caches
 * are filled under a lock on the task.
 */
package kd.taxc.tcvvt.common.util.datasource;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.helper.TaxcCustomSourceDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;
import kd.taxc.tcvvt.common.enums.RuleConfigEnum;
import kd.taxc.tcvvt.common.util.DateUtils;
import kd.taxc.tcvvt.common.util.FilterBuilderUtils;
import kd.taxc.tcvvt.common.util.StringUtil;
import kd.taxc.tcvvt.common.util.engine.EngineModel;
import kd.taxc.tcvvt.common.util.threadpools.Task;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * 会计数据取数计算任务
 *
 */
public class TcvvtAccountTask extends Task<List<DynamicObject>> {

	private static Log logger = LogFactory.getLog(TcvvtAccountTask.class);

	/**
	 * Key template for sbbIdsCache; the %s receives "firstOrgId#startDate#endDate", built in
	 * getMainList.
	 */
	private static final String MAIN_DYO_KEY = "main_dyo_key_%s";
	private static final String logTag = "taxc-account-task: ";

	private static final String SKSSQQ = "skssqq";

	private static final String SKSSQZ = "skssqz";

	private static final String ORG = "org";

	/**
	 * Multiplier applied in fetchData when a setting's datadirection is not "positive", so a sum
	 * of 80 is recorded as -80.
	 */
	private BigDecimal reverse = new BigDecimal(-1);
	/**
	 * Partition size used by getValue, so 25 rules become batches of 10, 10 and 5.
	 */
	private int batchSize = 10;

	private List<DynamicObject> rules;

	/**
	 * Formula name to formula key, filled in getValue; executor reads it with the access project
	 * id as the key.
	 */
	private Map<String, String> formulaKeyMap;

	/**
	 * Lists of tdm_finance_main ids keyed by MAIN_DYO_KEY; synchronized and filled under a lock in
	 * getMainList.
	 */
	private Map<String, List<String>> sbbIdsCache;

	/**
	 * Every detail record of every batch is appended here, while summaries are only returned from
	 * executor.
	 */
	public List<DynamicObject> detailList;

	private Date start;

	private Date end;

	/**
	 * Data source table id to the first entry row whose orgstate is "true". A table with no such
	 * row is never stored, so it is queried again on every call.
	 */
	private Map<Long, DynamicObject > filterMap;

	private String taxLimit;
	/**
	 * Table name to the org ids for that table. It is a plain HashMap, written only in getValue
	 * and read by fetchData.
	 */
	private HashMap<String,List<Long>> heSuanOrgIdsMap;
	private EngineModel model;
	private String userId;

	/**
	 * Parses the model's start and end strings once, so every record of this task carries the same
	 * skssqq, skssqz and taxLimit.
	 */
	public TcvvtAccountTask(EngineModel model, List<DynamicObject> rules, String userId ) {
		this.heSuanOrgIdsMap = new HashMap<>();
		this.detailList = Collections.synchronizedList(new ArrayList<>());
		this.sbbIdsCache = Collections.synchronizedMap(new HashMap<>());
		this.filterMap = Collections.synchronizedMap(new HashMap<>());
		this.rules = rules;
		this.model = model;
		this.userId = userId;
		this.formulaKeyMap = new HashMap<>();
		String startDate = model.getStartDate();
		String endDate = model.getEndDate();
		this.start = DateUtils.stringToDate(startDate);
		this.end = DateUtils.stringToDate(endDate);

		this.taxLimit = DateUtils.getTaxLimit( start , end );
	}

	/**
	 * getValue must run before executor. It fills formulaKeyMap, which executor reads, and heSuanOrgIdsMap,
	 * which fetchData reads. Both are then shared by every batch this task runs.
	 */
	@Override
	public List<List<DynamicObject>> getValue() {
		/**
		 * 根据本方账套取合并账套
		 */
		for (DynamicObject rule : rules) {
			DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");

			for (DynamicObject setting : entryentity) {
				DynamicObject table = setting.getDynamicObject("table");
				// A setting without a table is skipped, as in fetchData.
				if (table == null) {
					continue;
				}
				String entryName = table.getString("name");
				// Org lists are keyed by table name, so the first setting that names a table
				// decides the list used by every later setting on that table.
				if (!this.heSuanOrgIdsMap.containsKey(entryName)) {
					// The model org id must parse as a long, or a NumberFormatException stops
					// getValue.
					List<Long> orgIds = Collections.singletonList(Long.parseLong(this.model.getOrgId()));
					//取合并
					List<Long> listByRelation = this.getOrgListByRelation(orgIds, DateUtils.stringToDate(this.model.getStartDate(), "yyyy-MM-dd"),
							DateUtils.stringToDate(this.model.getEndDate(), "yyyy-MM-dd")
							, table);

					this.heSuanOrgIdsMap.put(entryName, listByRelation);
				}
			}
		}
		// 根据报税项目公式，找到公式关联的标准取数规则，一对一转换（取值公式->对应取数公式）
		QFilter taxTypeFilter = new QFilter("taxtype", "=", model.getDeclareType());
		// Only formulas containing "{P" are loaded. Of those, only the ones whose formulaname
		// passes isOnlyNumber enter formulaKeyMap, keyed by formulaname. executor looks them up by access
		// project id.
		QFilter formulaFilter = new QFilter("formula", "like", "%{P%");
		QFilter formulaTypeFilter = new QFilter("formulatype", "=", "1");
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bdtaxr_formula_edit",
				"id,formulaname,formulakey",
				new QFilter[] { taxTypeFilter, formulaFilter, formulaTypeFilter });
		for (DynamicObject dyo : dynamicObjectCollection) {
			if (StringUtil.isOnlyNumber(dyo.getString("formulaname"))) {
				formulaKeyMap.put(dyo.getString("formulaname"), dyo.getString("formulakey"));
			}
		}

		// Partitions are consecutive sublists of rules, and the last one may be shorter; an empty
		// rule list yields no batches.
		return Lists.partition(rules, batchSize);
	}

	/**
	 * 取合并与本企业共用这个共享方法
	 * @param orgList
	 * @param skssqq
	 * @param skssqz
	 * @param dataSourceObject
	 * @return
	 */
	public List<Long> getOrgListByRelation(List<Long> orgList, Date skssqq, Date skssqz, DynamicObject dataSourceObject) {
		Long tableId = dataSourceObject.getLong("id");
		String entryName = dataSourceObject.getString("name");
		// Relation map for the given orgs over the period; it is only used when the table's config
		// has an orgstate field.
		Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(orgList, skssqq, skssqz);
		Map<String, String> fieldMap = RuleConfigUtils.get(tableId);

		// Without an orgstate entry in the table config, the input org list is returned unchanged.
		String orgState = fieldMap.get("orgstate");
		if (null != orgState) {
			String entityKey = entryName;
			String orgFieldName = orgState;
			// A value such as "a.b" splits into entity key "a" and field "b"; any further segments
			// are ignored. A value without a dot uses the table name as the entity key.
			if (orgState.contains(".")) {
				String[] split = orgState.split("\\.");
				entityKey = split[0];
				orgFieldName = split[1];
			}
			orgList = EngineCalcFilterService.getOrgListByRelation(orgRelationMap, orgList, entryName,entityKey, orgFieldName);
		}

		return orgList;
	}

	/**
	 * 查询会计分录
	 * 
	 */
	@Override
	public List<DynamicObject> executor(List<DynamicObject> rules) {
		logger.info("开始分批调用取数配置");
		long startTime = System.currentTimeMillis();
		// Summaries of this batch only; details go to the shared detailList instead.
		List<DynamicObject> summaryList = new ArrayList(16);

		String orgId = model.getOrgId();

		for (DynamicObject rule : rules) {
			// 每条规则流水一条
			String serialNo = UUID.randomUUID().toString();
			// 汇总信息
			DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType("tcvvt_main_account"));
			summary.set(TcvvtAccountTask.ORG, orgId);
			summary.set(TcvvtAccountTask.SKSSQQ, start);
			summary.set(TcvvtAccountTask.SKSSQZ, end);
			summary.set("datasource", "system");
			summary.set("creater",userId);
			// 报表项目
			DynamicObject accessProject = rule.getDynamicObject("accessproject");
			// 规则配置项目为空
			if (accessProject == null) {
				continue;
			}
			// 报表项目ID
			summary.set("accessprojectid", accessProject.getString("id"));
			// 单行项目映射
			if (StringUtils.isEmpty(formulaKeyMap.get(accessProject.getString("id")))) {
				continue;
			}
			// 公式Key
			summary.set("formulakey", formulaKeyMap.get(accessProject.getString("id")));

			summary.set("taxlimit",taxLimit);
			summary.set("datasource", "system");
			// 流水号
			summary.set("serialno", serialNo);

			// 取数明细列表
			List<DynamicObject> accountingList = this.getDetailDyos(serialNo, rule, this.start, this.end);

			// No details, for example when every setting lacks a table or an org field row, means
			// no summary for the rule.
			if(CollectionUtils.isEmpty(accountingList)){
				continue;
			}

			detailList.addAll(accountingList);
			BigDecimal accountingamount = BigDecimal.ZERO;
			accountingamount = accountingamount.add(this.getAccountingAmount(accountingList));
			// Only the summary is rounded: details of 10.004 and 0.001 sum to 10.005 and are
			// stored as 10.01, while the details keep their full scale.
			summary.set("fetchamount", accountingamount.setScale(2, BigDecimal.ROUND_HALF_UP));
			summaryList.add(summary);
		}
		logger.info("{}分批调用取数配置结束，耗时{}", TcvvtAccountTask.logTag, System.currentTimeMillis() - startTime);
		return summaryList;
	}

	/**
	 * Plain sum of the fetchamount of each detail, with zero for an empty list.
	 */
	private BigDecimal getAccountingAmount(List<DynamicObject> accountingList) {
		BigDecimal totalAmount = BigDecimal.ZERO;
		for (DynamicObject detail : accountingList) {
			totalAmount = totalAmount.add(detail.getBigDecimal("fetchamount"));
		}
		return totalAmount;
	}


	/**
	 * 根据输入的开始时间和结束时间、数据源配置id获取明细数据的dyo集合
	 * 
	 * @param serialNo
	 * @param rule
	 * @param start
	 * @param end
	 * @return
	 */
	private List<DynamicObject> getDetailDyos(String serialNo, DynamicObject rule, Date start, Date end) {
		long startTime = System.currentTimeMillis();
		// 取数配置
		DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
		List<DynamicObject> list = new ArrayList<>(entryentity.size());
		// An exception in one setting is logged and rethrown, so the whole run fails and no partial
		// sum of this rule is saved.
		try {
			for (DynamicObject setting : entryentity) {
				// Each setting adds one detail to list, or none when fetchData returns early.
				fetchData(rule, serialNo, start, end, setting, list);
			}
		} catch (Exception e) {
			String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
			logger.error("{}:财务报表取数获取明细数时出现异常:{}", rule.get("number"), exceptionStackTraceMessage);
			throw e;
		}
		long costTime = (System.currentTimeMillis() - startTime);
		logger.info("{}单条取数配置计算结束执行，取数配置:{},耗时：{}", TcvvtAccountTask.logTag, rule.get("number"), costTime);

		return list;
	}

	/**
	 * 会计数据查询和金额计算方法
	 * 
	 * @param rule      规则信息
	 * @param serialNo  流水号
	 * @param start     开始时间
	 * @param end       结束时间
	 * @param setting   项目配置信息
	 * @param list      取数明细结果
	 */
	private void fetchData(DynamicObject rule, String serialNo, Date start, Date end, DynamicObject setting,
			List<DynamicObject> list) {

		// The detail is built before the table check, so an early return just drops it.
		DynamicObject accountDetail = new DynamicObject(EntityMetadataCache.getDataEntityType("tcvvt_main_detail"));
		accountDetail.set("ruleid", String.valueOf(rule.get("id")));
		accountDetail.set(TcvvtAccountTask.ORG, model.getOrgId());
		accountDetail.set("serialno", serialNo);
		accountDetail.set(TcvvtAccountTask.SKSSQQ, start);
		accountDetail.set(TcvvtAccountTask.SKSSQZ, end);
		accountDetail.set("filtercondition", setting.get("filtercondition"));
		// 配置明细
		// 取数配置
		DynamicObject table = setting.getDynamicObject("table");
		if (table == null) {
			return;
		}
		DynamicObject amountfield = setting.getDynamicObject("amountfield");
		// 取数字段
		accountDetail.set("amountfield", amountfield.getLong("id"));
		// 数据来源方向
		accountDetail.set("datadirection", setting.get("datadirection"));
		// 业务名称
		accountDetail.set("bizname", setting.get("bizname"));

		BigDecimal detailTotalAmount = BigDecimal.ZERO;
		// 获取字段name
		String amountField = setting.getDynamicObject("amountfield").getString("fieldname");
		String entryName = table.getString("name");
		// Voucher amounts live on the entries entity, so the field is read through the "entries."
		// prefix in both the select and the row lookup.
		if ("gl_voucher".equalsIgnoreCase(entryName)) {
			amountField = "entries." + amountField;
		}
		// For tdm_finance_main, fieldsubname names the entity that is actually queried and the
		// entity the condition filter is built against.
		String fieldSubName = setting.getDynamicObject("amountfield").getString("fieldsubname");
		// 取金额表
		accountDetail.set("table", table.getLong("id"));

		String conditionJson = setting.getString("conditionjson");
		String advancedconf = setting.getString("advancedconfjson");

		// Dates may be widened or shifted by the advanced config; the voucher and period filters
		// use this pair.
		ImmutablePair<Date, Date> datePair = this.setQueryDateByAdvanceConf(start, end, advancedconf);
		// 获取组织换算字段
		DynamicObject orgstate = this.getFilterEntryEntity(table.getLong("id"));
		if (orgstate == null) {
			return;
		}
		List<QFilter> filterList = new ArrayList<>();
		String tableName = entryName;

		DynamicObjectCollection accountingList = null;
		if (StringUtils.isNotEmpty(conditionJson)) {
			String sourceTableName = !"tdm_finance_main".equals(entryName) ? entryName : fieldSubName;
			// 由于余额表不是实体表，不需要查询条件
			if (!"gl_balance".equals(entryName)) {
				filterList.add(FilterBuilderUtils.buildFilter(conditionJson, sourceTableName));
			}
		}

		// Copied, so that appending group members leaves the list in heSuanOrgIdsMap untouched for
		// later settings.
		List<Long> heSuanOrgs = new ArrayList<>(this.heSuanOrgIdsMap.get(tableName));

        // 企业集团组织替换
		//生效时间
		QFilter effectdate = new QFilter("effectdate", "<=", start);
		//失效时间
		QFilter invaliddate = new QFilter("invaliddate", ">=", end)
				.or(new QFilter("invaliddate", "is null", null));

		QFilter taxtype = new QFilter("taxtype", "=", "cwbb");
		QFilter billstatus = new QFilter("billstatus", "=", "C");
		QFilter status = new QFilter("status", "=", "2");
		QFilter orgid = new QFilter("orgrow.orgid", "=", Long.parseLong(this.model.getOrgId()));
		QFilter declaration = new QFilter("orgrow.declaration", "=", "2");

		String selectProperties = "id";
		DynamicObject group = QueryServiceHelper.queryOne("tctb_org_group_latest", selectProperties, new QFilter[]{effectdate, invaliddate, taxtype, billstatus, status, orgid, declaration});

		List<Long> orgids = new ArrayList();
		Boolean isGroup = false;

		// When such a group exists, the orgid of every row of that group is added to the query
		// orgs. Repeated ids in an "in" filter do not change which rows match.
		if(!ObjectUtils.isEmpty(group)){

			QFilter groupid = new QFilter("id", "=", group.getLong("id"));

			selectProperties = "orgrow.orgid as orgid";
			DynamicObjectCollection orgs = QueryServiceHelper.query("tctb_org_group_latest", selectProperties, new QFilter[]{groupid});
			orgids = orgs.stream().map(o -> o.getLong("orgid")).collect(Collectors.toList());
			isGroup = true;
		}
		// Group member ids are appended to this setting's copy of the list in heSuanOrgIdsMap.
		if(isGroup){
			heSuanOrgs.addAll(orgids);
		}
		// gl_balance receives no filters here, because its sum comes from the helper below.
		if (!"gl_balance".equals(entryName)) {
			if ("gl_voucher".equals(entryName)) {
				// Vouchers are matched by org field and by bookeddate within the adjusted date
				// pair, both ends inclusive.
				filterList.add(new QFilter(orgstate.getString("entryentity.fieldname"), "in", heSuanOrgs));
				filterList.add(new QFilter("bookeddate", ">=", datePair.left));
				filterList.add(new QFilter("bookeddate", "<=", datePair.right));

			} else if ("tdm_balance_new".equals(entryName) || "tdm_recording_voucher_new".equals(entryName)) {
				filterList.add(new QFilter(orgstate.getString("entryentity.fieldname"), "in", heSuanOrgs));
				// The year is taken from the end date, and the months run from the start month to
				// the end month as two-digit strings, so 15 Jan to 31 Mar gives "01", "02" and
				// "03".
				filterList.add(new QFilter("accountyear", "=", DateUtils.format(datePair.right, "yyyy")));
				int monthStart = DateUtils.getMonthOfDate(datePair.left);
				int monthEnd = DateUtils.getMonthOfDate(datePair.right);
				// 当期生效账期
				List<String> accountperiodList = new ArrayList<>(2);
				String monthOfFormat;
				for (int monthInt = monthStart; monthInt <= monthEnd; monthInt++) {
					monthOfFormat = String.format("%02d", monthInt);
					accountperiodList.add(monthOfFormat);
				}
				filterList.add(new QFilter("accountperiod", "in", accountperiodList));
				// 财务报表表单
			} else if ("tdm_finance_main".equals(entryName)) {
				// The query below targets the fieldsubname entity, narrowed to the declaration
				// mains found for the orgs and period.
				tableName = fieldSubName;
				// 财务报表单独处理业务数据范围
				Date lastDateOfDay = DateUtils.getDayLast(datePair.getRight());
				List<String> sbbIds = this.getMainList(heSuanOrgs,datePair.getLeft(), lastDateOfDay);
				// When no mains are found or fieldsubname is empty, "sbbid is null" is used as the
				// filter.
				if ( sbbIds != null && !sbbIds.isEmpty()&&!StringUtils.isEmpty( fieldSubName)) {
					QFilter filter = new QFilter("sbbid", "in", sbbIds);
					filterList.add(filter);
				} else {
					filterList.add(new QFilter("sbbid", "is null", null));
				}
			}
		}
		BigDecimal sum = BigDecimal.ZERO;
		// 根据业务数据范围查询数据
		if ("gl_balance".equals(entryName)) {
			// gl_balance uses only the model org and the unadjusted start and end, and passes the
			// advanced config on to the helper.
			sum = TaxcCustomSourceDataServiceHelper.queryBizDataRetSum(Long.valueOf(Long.parseLong(this.model.getOrgId())), start, end, Long.valueOf(table.getLong("id")), amountField, entryName, conditionJson, advancedconf,null);
		} else if ("tdm_balance_new".equalsIgnoreCase(entryName)) {
			// tdm_balance_new takes its sum from the helper with the merged orgs, so filterList is
			// not used for it.
			sum = TaxcCustomSourceDataServiceHelper.queryBizDataRetSum(heSuanOrgs, start, end, table.getLong("id"), amountField, fieldSubName, conditionJson, advancedconf);
		} else {
			// Every other table is queried with the built filters, and the amount field of each
			// returned row is added up.
			accountingList = QueryServiceHelper.query(tableName, amountField, filterList.toArray(new QFilter[0]));
			for (DynamicObject dyo : accountingList) {
				sum = sum.add(dyo.getBigDecimal(amountField));
			}
		}

		// Absolute runs before direction: a sum of -120 with absolute set becomes 120, and with a
		// non-positive direction it is then stored as -120.
		BigDecimal numAfterPositive = Boolean.TRUE.equals(setting.getBoolean("absolute")) ? sum.abs() : sum;
		String dataDirection = setting.getString("datadirection");
		detailTotalAmount = "positive".equals(dataDirection) ? numAfterPositive : numAfterPositive.multiply(reverse);

		accountDetail.set("fetchamount", detailTotalAmount);
		accountDetail.set("absolute", setting.getString("absolute"));
		list.add(accountDetail);
	}

	/**
	 * 从缓存获取税种认定批次的报税主单
	 * @param orgIds 组织ID
	 * @param start 开始日期
	 * @param lastDateOfDay 结束日期
	 * @return 报税主单批次
	 */
	private List<String> getMainList(List<Long> orgIds,Date start, Date lastDateOfDay) {
		long time = System.currentTimeMillis();
		// The key uses only the first org id and the two dates, so org lists with the same first
		// id share one cache entry.
		String key = orgIds.get(0)+"#" + DateUtils.format(start, "yyyy-MM-dd") + "#"
				+ DateUtils.format(lastDateOfDay, "yyyy-MM-dd");
		List<String> sbbIds = this.sbbIdsCache.get(String.format(TcvvtAccountTask.MAIN_DYO_KEY, key));

		// An empty cached list counts as a miss, so a period with no mains is queried again on
		// every call.
		if (!CollectionUtils.isEmpty(sbbIds)) {
			return sbbIds;
		}

		// The cache is checked again under the lock, so threads that missed together run the query
		// only once.
		synchronized (this) {
			sbbIds = this.sbbIdsCache.get(String.format(TcvvtAccountTask.MAIN_DYO_KEY, key));
			if (CollectionUtils.isEmpty(sbbIds)) {
				// Mains for any of the orgs whose period lies within start through lastDateOfDay.
				QFilter orgFilter = new QFilter(TcvvtAccountTask.ORG, "in", orgIds);
				QFilter skssqqFilter = new QFilter(TcvvtAccountTask.SKSSQQ, ">=", start);
				QFilter skssqzFilter = new QFilter(TcvvtAccountTask.SKSSQZ, "<=", lastDateOfDay);

				DynamicObjectCollection financeMainConList = QueryServiceHelper.query("tdm_finance_main", "id",
						new QFilter[] { orgFilter, skssqqFilter, skssqzFilter });
				sbbIds = financeMainConList.stream().map(m -> m.getString("id"))
						.collect(Collectors.toList());

				// 缓存报税主单
				this.sbbIdsCache.put(String.format(TcvvtAccountTask.MAIN_DYO_KEY, key), sbbIds);
				logger.info("{}初始化sbbid取数条件,耗时:{}", TcvvtAccountTask.logTag,
						System.currentTimeMillis() - time);
			}
			logger.info("{}得到sbbid取数条件：{}", TcvvtAccountTask.logTag, System.currentTimeMillis() - time);
			return sbbIds;
		}
	}

	private DynamicObject getFilterEntryEntity(Long id) {
		if (this.filterMap.containsKey(id)) {
			return this.filterMap.get(id);
		}
		synchronized (this) {
			if (this.filterMap.containsKey(id)) {
				return this.filterMap.get(id);
			}
			QFilter tableid = new QFilter("id", "=", id);
			QFilter filters[] = { tableid };
			DynamicObjectCollection collection = QueryServiceHelper.query("tctb_custom_datasource",
					"entryentity.fieldname,entryentity.orgstate,entryentity.datastate,entryentity.yearstate,entryentity.monthstate", filters);
			for (DynamicObject d : collection) {
				// The query returns one row per entry row, and the first row whose orgstate is the
				// string "true" is cached and returned.
				if ("true".equals(d.getString("entryentity.orgstate"))) {
					this.filterMap.put(id, d);
					return d;
				}
			}
			return null;
		}
	}

	/**
	 * Adjusts the query dates by the advanced config code, using DateUtils. Cumulative moves the
	 * start to the first day of its year. Begin and end limit the range to the month of the start
	 * or of the end date. The previous-period code moves the start back a month and ends at the
	 * last day of that month. Any other code leaves both dates as given.
	 */
	private ImmutablePair<Date, Date> setQueryDateByAdvanceConf(Date startdate, Date enddate, String advancedconf) {
		// 累计
		if (advancedconf.equals(RuleConfigEnum.CUMULATIVE.getRuleConfigCode())) {
			startdate = DateUtils.getFirstDateOfYear(startdate);
		}
		// 期初
		if (advancedconf.equals(RuleConfigEnum.TOBEGIN.getRuleConfigCode())) {
			startdate = DateUtils.getFirstDateOfMonth(startdate);
			enddate = DateUtils.getLastDateOfMonth(startdate);
		}
		// 期末
		if (advancedconf.equals(RuleConfigEnum.TOEND.getRuleConfigCode())) {
			startdate = DateUtils.getFirstDateOfMonth(enddate);
			enddate = DateUtils.getLastDateOfMonth(enddate);
		}
		// 上期
		if (advancedconf.equals(RuleConfigEnum.SQQMS.getRuleConfigCode())) {
			startdate = DateUtils.addMonth(startdate, -1);
			enddate = DateUtils.getLastDateOfMonth(startdate);
		}
		return ImmutablePair.of(startdate, enddate);
	}


}
