/*
 * Builds a revenue detail report for subscription bills. It first queries the subscription
 * headers. It then queries audited revenue bills for subscriptions redeemed by amount and audited
 * redemption bills for subscriptions redeemed by copies, joins each set to its subscriptions and
 * unions the two results. The later hooks add a "view details" column, replace the amounts with
 * their report-currency versions and add subtotal and total rows. In those rows, subscription and
 * remaining amounts are summed again after deduplicating by subscription. The statDim field set in
 * queryDataSet decides the grouping, ordering and join fields that those later hooks read.
 */
package kd.tmc.cim.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.report.helper.ReportHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * @description 收益明细表
 */
public class RevDetailReportDataListPlugin extends AbstractTmcTreeReportDataPlugin {

	/**
	 * Subscription header columns. finorginfomain takes the bank category name when one exists and
	 * otherwise the financial institution's own name, so branches of one bank group together.
	 */
	private static final String FINSUBSCRIBE_HEAD_PROPS =
			"id as finid, case when finorginfo.bank_cate.name is null then finorginfo.name else finorginfo.bank_cate.name end as finorginfomain,finorginfo.name as finorgname," +
					"org.id as orgid, org.name as orgname, "+
					"finaccount,investvarieties.name as investvarietyname, " +
					"currency.id as currencyid, currency.name as currencyname, " +
					"productno,productname, billno as finsubscribeno," +
					"amount,surplusamount,buycopies,iopv,surpluscopies,purchasedate," +
					"expiredate,term,creator,redeemway";

	/**
	 * Redemption bills have no basis, revenue type or days, so constants fill those columns and
	 * revsrctype marks the row as 'redeem'; no plan or real amounts are selected here because they
	 * are derived after the join.
	 */
	private static final String REDEEM_PROPS
			= "'redeem' as revsrctype, id, finbillno.id as finbillid, " +
					"'' as basis, '' as revenuetype, null as revenuedays,  expiredate as revexpiredate, copies as  revcopies, iopv as reviopv ";

	/**
	 * Revenue bills carry planned and actual revenue directly as planamount and realamount.
	 */
	private static final String REVENUE_RPOPS
			= "'rev' as revsrctype, id, finbillno.id as finbillid, " +
					"basis, revenuetype, revenuedays, expiredate as revexpiredate, copies as revcopies, iopv as reviopv, revenueamount as planamount, amount as realamount";

	/**
	 * Subscription-side column names after the header query's aliases; both joins select them so
	 * that the two joined sets share a layout.
	 */
	private static final String REPORT_COLUM_SHENGOU_PROPS
			= "finid,finorginfomain,finorgname," +
					"orgid, orgname, " +
					"finaccount,investvarietyname," +
					"currencyid, currencyname, " +
					"productno,productname, finsubscribeno," +
					"amount,surplusamount,buycopies,iopv,surpluscopies,purchasedate," +
					"expiredate,term,creator,redeemway";

	/**
	 * Lists the same ten column names in the same order as REPORT_COLUM_REDEAM_REV_PROPS, which
	 * the final union depends on.
	 */
	private static final String REPORT_COLUM_REV_PROPS
			= "revsrctype, id, basis, revenuetype, revenuedays, revexpiredate, revcopies, reviopv, planamount, realamount";

	/**
	 * For redemptions, revenue is the unit value gain times the redeemed copies, using iopv from
	 * the joined subscription; e.g. reviopv 1.05, iopv 1.00 and 1000 copies give 50 for both plan
	 * and real amounts.
	 */
	private static final String REPORT_COLUM_REDEAM_REV_PROPS
			= "revsrctype, id, basis, revenuetype, revenuedays, revexpiredate, revcopies, reviopv, (reviopv-iopv)*revcopies as planamount, (reviopv-iopv)*revcopies as realamount";

	//按金融机构排序
	private static final String[] ORDERBY_DIM_FINORG = new String[]{"finorginfomain", "sumlevel","finorgname","orgname"};
	//按核算单位排序
	private static final String[] ORDERBY_DIM_ORG = new String[]{"orgname", "sumlevel", "finorginfomain", "finorgname"};
	//按投资品种排序
	private static final String[] ORDERBY_DIM_INVESTVARIETIE = new String[]{"investvarietyname", "sumlevel", "finorginfomain", "finorgname","orgname"};
	// 账号排序
	private static final String[] ORDERBY_DIM_FINACCT = new String[]{"finaccount", "sumlevel", "finorginfomain", "finorgname","orgname"};
	// 币种排序
	private static final String[] ORDERBY_DIM_CURRENCY = new String[]{"currencyname", "sumlevel", "finorginfomain", "finorgname","orgname"};

	/**
	 * Set by queryDataSet from filter_statdim and read by the grouping, ordering and total hooks
	 * that run afterwards.
	 */
	private String statDim;

	@Override
	public DataSet queryDataSet(ReportQueryParam queryParam) {
		Map<String, Object> paramMap = transQueryParam(queryParam);
		// The currency entry is dropped from the parameter map before the map is handed to the
		// filter builders below.
		paramMap.remove("filter_currency");

		// 按照日期类型过滤
		QFilter finSubFilter = ReportHelper.initReportFilter(paramMap, getQueryOrgIds(queryParam));
		// 统计维度
		statDim = (String) paramMap.get("filter_statdim");
		// 查询认购单据
		DataSet finSubscribeDS = QueryServiceHelper
				.queryDataSet("finsubscribe", "cim_finsubscribe", FINSUBSCRIBE_HEAD_PROPS, finSubFilter.toArray(), null);
		// With no matching subscriptions, a one-column placeholder set is returned and the revenue
		// and redemption queries are skipped.
		if (finSubscribeDS.isEmpty()) {
			return createEmptyDS();
		}

		// 查询收益计划单据
		List<Long> fsRevIds = getFinSubscribeIds(finSubscribeDS, "amount_redeem");
		QFilter revQF = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
		revQF.and(new QFilter("finbillno.id",QCP.in,fsRevIds));

		//筛选时间区间
		String revexpireRanges =  (String) paramMap.get("frevranges");
		// The same expiry-date range filter is applied to both the revenue bills here and the
		// redemption bills below.
		ReportHelper.buildDateSearchRanges(revQF, "frevranges", revexpireRanges, "expiredate",paramMap);

		DataSet revenueDS = QueryServiceHelper.queryDataSet("finsubscribe", "cim_revenue",
				REVENUE_RPOPS, revQF.toArray(), null);
		// 查询按份赎回单据
		fsRevIds = getFinSubscribeIds(finSubscribeDS, "copies_redeem");
		QFilter revRedeemQF = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
		revRedeemQF.and(new QFilter("finbillno.id",QCP.in,fsRevIds));
		ReportHelper.buildDateSearchRanges(revRedeemQF, "frevranges", revexpireRanges, "expiredate",paramMap);
		DataSet revRedeemDS = QueryServiceHelper.queryDataSet("finsubscribe", "cim_redeem",
				REDEEM_PROPS, revRedeemQF.toArray(), null);

		// 按金额赎回DS
		DataSet amountJoinedDS = finSubscribeDS
				.filter("redeemway='amount_redeem'")
				.join(revenueDS).on("finid", "finbillid")
				.select(REPORT_COLUM_SHENGOU_PROPS.split(","), REPORT_COLUM_REV_PROPS.split(",")).finish();
		// 按份赎回DS
		DataSet copiesJoinedDS = finSubscribeDS
				.filter("redeemway='copies_redeem'")
				.join(revRedeemDS).on("finid", "finbillid")
				.select(REPORT_COLUM_SHENGOU_PROPS.split(","), REPORT_COLUM_REDEAM_REV_PROPS.split(",")).finish();

		// The union works because both selects produce identical column names in the same order.
		return amountJoinedDS.union(copiesJoinedDS);
	}

	@Override
	public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
		if (dataSet.isEmpty()) {
			return dataSet;
		}
		// 查看详情
		String lvalue = ResManager.loadKDString("查看详情", "DepositSumRptDataListPlugin_1", "tmc-cim-report", new Object[0]);
		// Only detail rows (sumlevel 0) get the localized "view details" text in opercol; rate is
		// filled from exchrate.
		dataSet = dataSet.addFields(new String[]{"case when sumlevel = 0 then '" + lvalue + "' else '' end as detail",
				"rate"}, new String[]{"opercol", "exchrate"});
		// Overwrites the source-currency amounts with their converted _report values, so later
		// subtotal code sums report-currency figures.
		dataSet = dataSet.updateFields(
				new String[]{"amount", "surplusamount", "iopv", "planamount", "realamount", "reviopv"},
				new String[]{"amount_report", "surplusamount_report", "iopv_report", "planamount_report", "realamount_report", "reviopv_report"});
		return dataSet;
	}

	@Override
	protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
		Boolean isShowSubTotal = (Boolean) paramMap.get("filter_isshowsubtotal");
		if (isShowSubTotal) {
			//nameFiled是名称字段；groupFields是分组字段名称集合，是名称字段与统计币种的组合；sumFields是待相加的字段集合
			String subNameField = subNameField();
			List<String> groupFields = groupFields();
			List<String> sumFields = new ArrayList<>(5);
			sumFields.add("planamount_report");
			sumFields.add("realamount_report");
			// Plan and real revenue subtotals are taken from the rows whose pid is '0', grouped by
			// the dimension field plus statcurrency.
			DataSet subTotalDS = addSubTotalDataSet(bizDs.copy().filter("pid = '0'"), groupFields, sumFields, subNameField, subDisplayName());
			List<String> fieldNames = getFieldNamesFromRowMeta(bizDs.getRowMeta());
			//按认购单去重后重新汇总认购金额和剩余金额
			String joinField = getJoinFieldByDim(this.statDim);
			// Subscription amounts repeat on each revenue row, so summing them directly would
			// inflate the total; e.g. 10000 with three revenue rows would count as 30000. Keeping
			// one row per subscription per group fixes this, and hej is an empty name column for
			// the helper.
			DataSet finsubDS = bizDs.copy().select("finid,amount,amount_report,surplusamount,surplusamount_report, statcurrency, sumlevel, '' as hej," + joinField).distinct();
			List<String> finsubSumFields = new ArrayList<>(5);
			finsubSumFields.add("amount_report");
			finsubSumFields.add("surplusamount_report");
			DataSet finsubSubTotalDS = addSubTotalDataSet(finsubDS, groupFields, finsubSumFields, "hej");

			// 替换为去重后的汇总金额
			subTotalDS = subTotalDS.removeFields(new String[]{"amount_report", "surplusamount_report"});
			subTotalDS = subTotalDS.join(finsubSubTotalDS)
					.on(joinField, joinField).on("sumlevel", "sumlevel")
					.select(fieldNames.toArray(new String[0]))
					.finish()
					.updateFields(new String[]{"rowid", "pid"}, new String[]{"cast(rowid as String)", "cast(pid as String)"})
					.updateFields(new String[]{"rowid", "pid", "isgroupnode"}, new String[]{uniqueRow, "'0'", "'0'"});
			// Subtotal rows are merged in and everything is sorted so each subtotal falls beside
			// its group, as set by sumlevel in the order arrays.
			bizDs = bizDs.union(subTotalDS).orderBy(orderByFields().toArray(new String[0]));
		}else {
			bizDs = bizDs.orderBy(orderByFields().toArray(new String[0]));
		}
        return bizDs;
	}

	@Override
	protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
		Boolean isShowTotal = (Boolean) paramMap.get("filter_isshowtotal");
		if (isShowTotal) {
			DataSet ds = bizDs.copy();
			String sumNameField = getTotalFieldByDim(this.statDim);
			//sumFields是待相加的字段集合
			List<String> sumFields = new ArrayList<>(5);
			sumFields.add("planamount_report");
			sumFields.add("realamount_report");

			// The grand total sums plan and real revenue over the level 1 rows only.
			DataSet totalDS = addAllTotalDataSet(ds.filter("level=1"), sumFields, sumNameField)
					.updateFields(new String[]{"rowid", "pid","isgroupnode"},new String[]{uniqueRow+"+"+sumNameField,"0","'0'"});
			List<String> fieldNames = getFieldNamesFromRowMeta(ds.getRowMeta());
			String joinField = getJoinFieldByDim(this.statDim);
			// Deduplicates by subscription as the subtotal hook does, so subscription and
			// remaining amounts are counted once in the grand total.
			DataSet finsubDS = ds.select("finid,amount,amount_report,surplusamount,surplusamount_report, statcurrency, sumlevel, '' as hej," + joinField).distinct();
			List<String> finsubSumFields = new ArrayList<>(5);
			finsubSumFields.add("amount_report");
			finsubSumFields.add("surplusamount_report");
			DataSet finsubTotalDS = addAllTotalDataSet(finsubDS, finsubSumFields, sumNameField);

			totalDS = totalDS.removeFields(new String[]{"amount_report", "surplusamount_report"});
			// The join uses only sumlevel because the grand total has no dimension value to match
			// on.
			totalDS = totalDS.join(finsubTotalDS)
					.on("sumlevel", "sumlevel")
					.select(fieldNames.toArray(new String[0]))
					.finish();
			bizDs = ds.union(totalDS.updateFields(new String[]{"rowid", "pid"}, new String[]{"cast(rowid as String)", "cast(pid as String)"}));
		}
		return bizDs;
	}

	@Override
	protected List<String> orinalAmountField() {
		// The same six columns whose _report counterparts reDealResultDataSet swaps in; their
		// currency is read from currencyid.
		return Arrays.asList("amount", "surplusamount",  "planamount", "realamount","iopv", "reviopv");
	}

	@Override
	protected String getCurrencyField() {
		return "currencyid";
	}

	/**
	 * 摘要字段，参与正向汇总
	 */
	@Override
	public String subNameField() {
		// Returns finorgname for the finorginfo dimension and finorginfomain for every other
		// dimension.
		return getSumFieldNameByDim(this.statDim);
	}
	/**
	 * 合计字段，非分组字段
	 */
	@Override
	public String sumNameField() {
		return getTotalFieldByDim(this.statDim);
	}

	/**
	 * 分组字段，正反向汇总都需要指定
	 */
	@Override
	public List<String> groupFields() {
		return getGroupFieldsByDim(this.statDim);
	}

	/**
	 * 汇总金额字段
	 */
	@Override
	public List<String> sumAmountFields() {
		List<String> sumFields = new ArrayList<>(5);
		sumFields.add("planamount");
		sumFields.add("realamount");
		sumFields.add("amount");
		sumFields.add("surplusamount");
		return sumFields;
	}

	@Override
	public List<String> orderByFields() {
		return Arrays.asList(getOrderbyByDim(this.statDim));
	}

	//根据统计维度获取分组字段
	private List<String> getGroupFieldsByDim(String statdim) {
		List<String> groupFields = new ArrayList<>(3);
		// Each grouping is one dimension column plus statcurrency, so subtotals never mix
		// statistical currencies; unknown dimensions fall back to finorginfomain.
		switch (statdim) {
			case "finorginfo":
				groupFields.add("finorginfomain");
				break;
			case "org":
				groupFields.add("orgname");
				break;
			case "investvarieties":
				groupFields.add("investvarietyname");
				break;
			case "finaccount":
				groupFields.add("finaccount");
				break;
			case "currency":
				groupFields.add("currencyname");
				break;
			default:
				groupFields.add("finorginfomain");
				break;
		}
		// statcurrency is added last for every dimension, including the default.
		groupFields.add("statcurrency");
		return groupFields;
	}

	//根据统计维度获取汇总字段名称
	private String getSumFieldNameByDim(String statdim) {
		if ("finorginfo".equals(statdim)) {
			return "finorgname";
		}
		return "finorginfomain";
	}

	//根据统计维度获取排序
	private String[] getOrderbyByDim(String statdim){
		// Defaults to the financial institution ordering, which the finorginfo and unknown cases
		// keep.
		String[] ret = ORDERBY_DIM_FINORG;
		switch (statdim){
			case "finorginfo":
				break;
			case "org":
				ret = ORDERBY_DIM_ORG;
				break;
			case "investvarieties":
				ret = ORDERBY_DIM_INVESTVARIETIE;
				break;
			case "finaccount":
				ret = ORDERBY_DIM_FINACCT;
				break;
			case "currency":
				ret = ORDERBY_DIM_CURRENCY;
				break;
			default:
				break;
		}
		return ret;
	}

	/**
	 * Maps each dimension to the column that labels its total rows, with finorginfomain as the
	 * fallback.
	 */
	private String getTotalFieldByDim(String statdim) {
		String field = "finorginfomain";
		switch (statdim) {
			case "finorginfo":
				field = "finorginfomain";
				break;
			case "org":
				field = "orgname";
				break;
			case "investvarieties":
				field = "investvarietyname";
				break;
			case "finaccount":
				field = "finaccount";
				break;
			case "currency":
				field = "currencyname";
				break;
			default:
				break;
		}
		return field;
	}

	/**
	 * Gives the same mapping as getTotalFieldByDim; the subtotal joins match deduplicated sums
	 * back on this column.
	 */
	private String getJoinFieldByDim(String statdim) {
		String field = "finorginfomain";
		switch (statdim) {
			case "finorginfo":
				field = "finorginfomain";
				break;
			case "org":
				field = "orgname";
				break;
			case "investvarieties":
				field = "investvarietyname";
				break;
			case "finaccount":
				field = "finaccount";
				break;
			case "currency":
				field = "currencyname";
				break;
			default:
				break;

		}
		return field;
	}

	private List<String> getFieldNamesFromRowMeta(RowMeta rowMeta) {
		Field[] fields = rowMeta.getFields();
		List<String> fieldNames = new ArrayList<>(fields.length);
		for (Field f : fields) {
			fieldNames.add(f.getName());
		}
		return fieldNames;
	}

	private DataSet createEmptyDS() {
		// The single placeholder column lets callers receive a non-null, empty set.
		RowMeta rowMeta = new RowMeta(new String[]{"empty"}, new DataType[]{DataType.StringType});
		DataSet emptyDataSet = Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
		return emptyDataSet;
	}

	private List<Long> getFinSubscribeIds(DataSet finSubscribeDS, String redeemway) {
		// Iterates over a copy so finSubscribeDS can still be read for the second id pass and for
		// both joins.
		DataSet fsDS = finSubscribeDS.copy();
		List<Long> ids = new ArrayList<>(10);
		for (Row row : fsDS) {
			// Rows whose redeemway is null or different are skipped, so an empty list results when
			// no subscription uses this redemption way.
			if (redeemway.equals(row.getString("redeemway"))) {
				ids.add(row.getLong("finid"));
			}
		}
		return ids;
	}

}
