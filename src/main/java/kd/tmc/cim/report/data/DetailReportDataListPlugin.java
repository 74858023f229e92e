/*
 * Builds the row set for a tree report of financial product subscriptions, together with their
 * redemptions and revenue up to a cut-off date. queryDataSet first queries subscriptions that
 * match the report filters and collects their ids. It then uses those ids to fetch audited
 * redemptions, which are left-joined, optionally pruned and summed back to one row per
 * subscription. Audited revenue is summed per subscription and joined on next, and the realized,
 * planned and surplus amounts are derived from both. queryDataSet also stores the chosen
 * statistical dimension in the custom parameters, and the overridden grouping, ordering and
 * total-name getters read it from there.
 */
package kd.tmc.cim.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.report.helper.ReportHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class DetailReportDataListPlugin extends AbstractTmcTreeReportDataPlugin {
	/**
	 * Subscription columns; finorginfomain falls back to the institution's own name when it has no
	 * bank category name, and id is aliased finid so both later joins can key on it.
	 */
	private static final String FINSUBSCRIBE_PROPS = "id as finid,case when finorginfo.bank_cate.name is null then finorginfo.name else finorginfo.bank_cate.name end as finorginfomain,finorginfo.name as finorgname,finorginfo.id as finorginfo,org.id as org,org.name as orgname,finaccount,investvarieties.id as investvarieties,investvarieties.name as investvarietyname,currency.id as currencyid,currency.id as currency,currency.name as currencyname, productno,productname,billno as finsubscribeno,amount,buycopies,iopv,surpluscopies,purchasedate,expiredate,basis,revenuetype,term,'0' as isbreakeven,creator,redeemway,finservicestatus,cleardate";
	/**
	 * finbillid is the subscription id each revenue row belongs to and is the key for the second
	 * left join.
	 */
	private static final String REVENUE_RPOPS = "finbillno.id as finbillid,revenueamount as planamount,amount as realamount";
	/**
	 * realrevenue carries a value only for redemptions whose redeemway is copies_redeem and is 0
	 * otherwise, so only that kind of redemption adds to the income columns later.
	 */
	private static final String REDEEM_RPOPS = "finbillno.id as finbillid,amount as totalamount,redeemdate,copies as totalcopies,iopv as reviopv,case when redeemway='copies_redeem' then realrevenue else 0 end as realrevenue ";

	/**
	 * Sort orders per statistical dimension; each starts with the same display field that
	 * getTotalFieldByDim returns for that dimension, then sumlevel, then finer fields.
	 */
	private static final String[] ORDERBY_DIM_FINORG = new String[]{"finorginfomain", "sumlevel", "finorgname", "orgname"};
	private static final String[] ORDERBY_DIM_ORG = new String[]{"orgname", "sumlevel", "finorginfomain", "finorgname"};
	private static final String[] ORDERBY_DIM_INVESTVARIETIE = new String[]{"investvarietyname", "sumlevel", "finorginfomain", "finorgname", "orgname"};
	private static final String[] ORDERBY_DIM_FINACCT = new String[]{"finaccount", "sumlevel", "finorginfomain", "finorgname", "orgname"};
	private static final String[] ORDERBY_DIM_CURRENCY = new String[]{"currencyname", "sumlevel", "finorginfomain", "finorgname", "orgname"};

	@Override
	public DataSet queryDataSet(ReportQueryParam param) {
		// The dimension is kept in the custom parameters because sumNameField, groupFields and
		// orderByFields take no arguments and read it back from there.
		Map<String, Object> paramMap = this.transQueryParam(param);
		this.getQueryParam().getCustomParam().put("filter_statdim", paramMap.get("filter_statdim"));

		QFilter finSubFilter = buildFinSubQueryFilter(paramMap, this.getQueryOrgIds(param));
		DataSet finSubscribeDS = QueryServiceHelper
				.queryDataSet("finsubscribe", "cim_finsubscribe", FINSUBSCRIBE_PROPS,
						finSubFilter.toArray(), "");
		// An empty result is returned as is, so the redemption and revenue queries never run with
		// an empty id list.
		if(finSubscribeDS.isEmpty()){
			return finSubscribeDS;
		}
		// These ids restrict both the redemption query and the revenue query to the subscriptions
		// found here.
		List<Long> fsIds=getFinSubscribeIds(finSubscribeDS);

		QFilter redeemFilter = buildRedeemQueryFilter(fsIds,paramMap);
		DataSet redeemDs = QueryServiceHelper
				.queryDataSet("queryredeem", "cim_redeem", REDEEM_RPOPS,
						redeemFilter.toArray(), "");

		// Captured before the join so that the later groupBy uses only subscription columns as
		// keys.
		String[] finDsProps = finSubscribeDS.getRowMeta().getFieldNames();
		//关联赎回数据
		DataSet joinedDs = finSubscribeDS.leftJoin(redeemDs).on("finid", "finbillid")
				.select(finDsProps, redeemDs.getRowMeta().getFieldNames())
				.finish();
		// Pruning runs before grouping because it needs each redemption's own redeemdate; the
		// groupBy that follows folds several redemption rows into one subscription row, e.g.
		// redemptions of 100 and 50 give totalamount 150, while reviopv is averaged.
		joinedDs=dealDataSetByIsInclude(joinedDs,paramMap);

		//汇总
		joinedDs = joinedDs.groupBy(finDsProps).sum("totalamount").sum("totalcopies").sum("realrevenue").avg("reviopv").finish();

		// Unlike the redemption filter, this one carries no redeem-way or trade-channel
		// conditions.
		QFilter revenueFilter = buildRevenueQueryFilter(paramMap, fsIds);
		DataSet revenueDs = QueryServiceHelper.queryDataSet("Query_Revenue", "cim_revenue", REVENUE_RPOPS,
				new QFilter[]{revenueFilter}, null);

		// Summing per subscription keeps the second left join at one row per subscription.
		revenueDs = revenueDs.groupBy(new String[]{"finbillid"})
				.sum("realamount").sum("planamount").finish();


		//外联收益数据
		DataSet allJoinedDs = joinedDs.leftJoin(revenueDs).on("finid", "finbillid")
				.select(joinedDs.getRowMeta().getFieldNames(),
						new String[]{"realamount", "planamount"})
				.finish();

		// Nulls from unmatched joins count as 0, and copies-redeem income is added to both
		// realamount and planamount; surplusamount is amount minus total redeemed, e.g. 1000 with
		// 300 redeemed gives 700, or 1000 with no redemption.
		allJoinedDs = allJoinedDs.updateField("realamount", "case when realrevenue is null then 0 else realrevenue end + case when realamount is null then 0 else realamount end")
				.updateField("planamount", "case when realrevenue is null then 0 else realrevenue end + case when planamount is null then 0 else planamount end")
				.addField("amount- case when totalamount is null then 0 else totalamount end", "surplusamount")
				.addField("finid","id");
		return allJoinedDs;
	}

	/**
	 * Adds rate as a copy of exchrate and an operation column that holds the localized detail-link
	 * text only on rows with sumlevel 0; a null or empty set is returned unchanged.
	 */
	@Override
	public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
		if (dataSet != null && !dataSet.isEmpty()) {
			dataSet = dataSet.addField("rate", "exchrate");
			String lvalue = ResManager.loadKDString("查看详情", "DepositSumRptDataListPlugin_1", "tmc-cim-report", new Object[0]);
			dataSet = dataSet.addField("case when sumlevel = 0 then '" + lvalue + "' else '' end as detail", "opercol");
			return dataSet;
		} else {
			return dataSet;
		}
	}

	/**
	 * Iterates a copy so that finSubscribeDS can still be read by the join in queryDataSet.
	 */
	private List<Long> getFinSubscribeIds(DataSet finSubscribeDS){
		DataSet fsDS = finSubscribeDS.copy();
		List<Long> ids=new ArrayList<>(10);
		for (Row row : fsDS) {
			ids.add(row.getLong("finid"));
		}
		return ids;
	}

	/**
	 * Any dimension not listed, including finorginfo, keeps the institution ordering.
	 */
	private String[] getOrderbyByDim(String statdim) {
		String[] ret = ORDERBY_DIM_FINORG;
        switch (statdim) {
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
            case "finorginfo":
            default:
                break;
        }

		return ret;
	}

	/**
	 * Returns the column that names a total row for the dimension, with finorginfomain as the
	 * fallback.
	 */
	private String getTotalFieldByDim(String statdim){
		String field="finorginfomain";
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
	 * Groups by the dimension's display column, with statcurrency always appended as the second
	 * key.
	 */
	private List<String> getGroupFieldsByDim(String statdim){
		List<String> groupFields=new ArrayList<>(4);
		switch(statdim){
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
		groupFields.add("statcurrency");
		return groupFields;
	}

	/**
	 * Combines the shared report filter from ReportHelper, value dates up to the cut-off, a
	 * table-header filter on the subscription number, the interest-start range, and the redeem-way
	 * and trade-channel conditions.
	 */
	private QFilter buildFinSubQueryFilter(Map<String, Object> paramMap, List<Long> queryOrgIds) {
		QFilter finSubFilter =  ReportHelper.initMultiReportFilter(paramMap, queryOrgIds);
		Date endDate = ReportHelper.getCutOffDate(paramMap);
		finSubFilter.and(new QFilter("valuedate", "<=", endDate));
		ReportQueryParam queryParam = getQueryParam();
		if (EmptyUtil.isNoEmpty(queryParam)) {
			List<FilterItemInfo> tableHeadFilters = queryParam.getFilter().getTableHeadFilterItems();
			for (FilterItemInfo filterItemInfo : tableHeadFilters) {
				// The report column is aliased finsubscribeno, but the entity field is billno, so
				// the header filter is rebuilt against billno.
				if ("finsubscribeno".equals(filterItemInfo.getPropName())) {
					finSubFilter.and(filterItemInfoToQFilter("billno", filterItemInfo));
				}
			}
		}
		addIntStartFilter(paramMap, finSubFilter);
		buildCommonFilter(paramMap, finSubFilter);
		return finSubFilter;
	}

	/**
	 * Keeps audited redemptions of the given subscriptions dated up to the cut-off, under the same
	 * redeem-way and trade-channel conditions as the subscriptions.
	 */
	private QFilter buildRedeemQueryFilter(List<Long> fsIds, Map<String, Object> paramMap) {
		QFilter redeem = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
		redeem.and(new QFilter("finbillno.id", "in",fsIds));
		Date endDate = ReportHelper.getCutOffDate(paramMap);
		redeem.and(new QFilter("redeemdate", "<=", endDate));

		buildCommonFilter(paramMap, redeem);
		return redeem;
	}


	/**
	 * Keeps audited revenue rows of the given subscriptions whose datasource is revenue and whose
	 * expiredate falls up to the cut-off.
	 */
	private QFilter buildRevenueQueryFilter(Map<String, Object> paramMap, List<Long> finSubscribeIds) {
		QFilter revenue = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
				.and(new QFilter("finbillno.id", "in",finSubscribeIds));
		Date endDate = ReportHelper.getCutOffDate(paramMap);
		revenue.and(new QFilter("datasource", "=", "revenue"));
		revenue.and(new QFilter("expiredate", "<=", endDate));
		return revenue;
	}

	/**
	 * When filter_isinclude is false, drops a subscription with status subscribe_end whose redeem
	 * date and clear date are both on or before the cut-off. Dates are compared as yyyy-MM-dd
	 * strings, which sort like dates. Matching ids are collected first, so every joined row of
	 * that subscription is removed.
	 */
	private DataSet dealDataSetByIsInclude(DataSet afterJoinDs, Map<String, Object> paraMap) {
		boolean isInclude = (Boolean) paraMap.get("filter_isinclude");
		if (!isInclude) {
			Date endDate = ReportHelper.getCutOffDate(paraMap);
			DataSet needRemoveDs = afterJoinDs.copy().filter("finservicestatus = 'subscribe_end' and to_char(redeemdate,'yyyy-MM-dd') <='"+ DateUtils.formatString(endDate, "yyyy-MM-dd") + "' and to_char(cleardate,'yyyy-MM-dd') <='"+ DateUtils.formatString(endDate, "yyyy-MM-dd") + "'");
			List<String> needRemoveFinsubIds = new ArrayList<>(16);
			needRemoveDs.forEach(r -> needRemoveFinsubIds.add(r.getLong("finid")+""));
			if (EmptyUtil.isNoEmpty(needRemoveFinsubIds)) {
				afterJoinDs = afterJoinDs.filter("finid not in (" + String.join(",", needRemoveFinsubIds) + ")");
			}
		}
		return afterJoinDs;
	}


	/**
	 * Maps the header compare type to a QFilter: LIKE contains, NOT LIKE excludes, <> becomes !=,
	 * lIKE matches a prefix and like a suffix; the switch is case-sensitive, so these last two
	 * differ.
	 */
	private QFilter filterItemInfoToQFilter(String property, FilterItemInfo filterItemInfo) {
		String cp = filterItemInfo.getCompareType();
		QFilter qFilter = null;
		switch (cp) {
			case "LIKE":
				qFilter = new QFilter(property, "like", "%" + filterItemInfo.getValue() + "%");
				break;
			case "NOT LIKE":
				qFilter = new QFilter(property, "not like", "%" + filterItemInfo.getValue() + "%");
				break;
			case "=":
				qFilter = new QFilter(property, "=", filterItemInfo.getValue());
				break;
			case "<>":
				qFilter = new QFilter(property, "!=", filterItemInfo.getValue());
				break;
			case "lIKE":
				qFilter = new QFilter(property, "like", filterItemInfo.getValue() + "%");
				break;
			case "like":
				qFilter = new QFilter(property, "like", "%" + filterItemInfo.getValue());
				break;
			case "ISNULL":
				qFilter = new QFilter(property, "is null", null);
				break;
			case "NOTISNULL":
				qFilter = new QFilter(property, "is not null", null);
				break;
            default:
                break;
		}
		return qFilter;
	}

	/**
	 * Reads the dimension that queryDataSet stored in the custom parameters.
	 */
	@Override
	public String sumNameField(){
		String statdim=(String)this.getQueryParam().getCustomParam().get("filter_statdim");
		return getTotalFieldByDim(statdim);
	}

	/**
	 * Lists the amount columns that queryDataSet produces, including the averaged reviopv.
	 */
	@Override
	protected List<String> orinalAmountField(){
		List<String> amountFields = new ArrayList<>(10);
		amountFields.add("amount");
		amountFields.add("surplusamount");
		amountFields.add("planamount");
		amountFields.add("realamount");
		amountFields.add("iopv");
		amountFields.add("totalamount");
		amountFields.add("reviopv");
		return amountFields;
	}

	/**
	 * Only these five _report columns are summed; iopv and reviopv are not.
	 */
	@Override
	public List<String> sumAmountFields() {
		ArrayList<String> sumFields = new ArrayList<>(10);
		sumFields.add("amount_report");
		sumFields.add("surplusamount_report");
		sumFields.add("planamount_report");
		sumFields.add("realamount_report");
		sumFields.add("totalamount_report");
		return sumFields;
	}

	@Override
	public List<String> groupFields() {
		String statdim=(String)this.getQueryParam().getCustomParam().get("filter_statdim");
		return getGroupFieldsByDim(statdim);
	}

	@Override
	public List<String> orderByFields(){
		String statdim=(String)this.getQueryParam().getCustomParam().get("filter_statdim");
		return Arrays.stream(getOrderbyByDim(statdim)).collect(Collectors.toList());
	}

	/**
	 * Adds a half-open valuedate range [start, end); nothing is added when no option is chosen, or
	 * when custom is chosen and both of its dates are empty.
	 */
	private void addIntStartFilter(Map paramMap, QFilter filter) {
		String intStart = (String) paramMap.get("filter_intstart");
		if(EmptyUtil.isEmpty(intStart)){
			return;
		}

		if("custom".equals(intStart)&&EmptyUtil.isEmpty(paramMap.get("selfdefine_enddate"))&&EmptyUtil.isEmpty(paramMap.get("selfdefine_startdate"))){
			return;
		}

		Date intStartDate, intEndDate;
		Date currentDate = DateUtils.getCurrentDate();
        // thismonth ends at the first day of the next month, thisweek at next Monday and thisday
        // one day later; a custom end date is moved forward one day so that the end date itself is
        // still included.
        switch (intStart) {
            case "thismonth":
                intStartDate = DateUtils.getFirstDayOfMonth(currentDate);
                intEndDate = DateUtils.getFirstDateOfNextMonth(currentDate);
                break;
            case "thisweek":
                intStartDate = DateUtils.getFirstDayOfWeek(currentDate);
                intEndDate = DateUtils.getNextWeekMonday(currentDate);
                break;
            case "thisday":
                intStartDate = currentDate;
                intEndDate = DateUtils.getNextDay(currentDate, 1);
                break;
            default:
                intStartDate = (Date) paramMap.get("selfdefine_startdate");
                intEndDate = DateUtils.getNextDay((Date) paramMap.get("selfdefine_enddate"), 1);
                break;
        }
		filter.and(new QFilter("valuedate", ">=", intStartDate));
		filter.and(new QFilter("valuedate", "<", intEndDate));
	}

	/**
	 * filter_redeemway1 holds comma-separated values, e.g. "a,b" becomes redeemway in (a, b); an
	 * empty value adds no condition.
	 */
	private void addRedeemWayFilter(QFilter filter, Map<String, Object> paramMap) {
		String redeemWay=(String)paramMap.get("filter_redeemway1");
		if(EmptyUtil.isNoEmpty(redeemWay)){
			filter.and("redeemway","in",redeemWay.split(","));
		}
	}

	/**
	 * Offline trades always pass; online trades pass only when bebankstatus equals the TS status
	 * or isrenewal is true.
	 */
	private void addTradeChannelFilter(QFilter filter){
        QFilter offTradeChannelFilter = new QFilter("tradechannel", "=", TradeChannelEnum.OFFLINE.getValue());
        QFilter onlineTradeChannelFilter = new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue());

        onlineTradeChannelFilter.and(new QFilter("bebankstatus", "=", BeBillStatusEnum.TS.getValue()).or(new QFilter("isrenewal", "=", true)));
        QFilter tradeChannelFilter=offTradeChannelFilter.or(onlineTradeChannelFilter);
        filter.and(tradeChannelFilter);
    }

	/**
	 * Shared by the subscription and redemption filters, so both apply the same redeem-way and
	 * channel rules.
	 */
	private void buildCommonFilter(Map<String,Object> paramMap,QFilter filter){
		addRedeemWayFilter(filter,paramMap);
		addTradeChannelFilter(filter);
	}
}
