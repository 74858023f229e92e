/*
 * Builds a revenue-estimate report from audited deposit bills and financial subscription bills in
 * the selected organisations. Each kind is queried with its own filters, and each row gets a
 * revenue window clipped to the filter dates and the bill's expiry. The interest services then
 * calculate interest for that window. The results are left-joined back by id and unioned into one
 * dataset, and rows with zero interest can be dropped. queryDataSet stores the statistic
 * dimension, and sumNameField and groupFields read it afterwards to choose the single grouping
 * column.
 */
package kd.tmc.cim.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.cim.mservice.api.BatchCalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcBillIntReq;
import kd.tmc.cim.mservice.api.CalcDepositIntService;
import kd.tmc.cim.mservice.api.CalcFinsubIntService;
import kd.tmc.cim.mservice.interest.CalcDepositIntServiceImpl;
import kd.tmc.cim.mservice.interest.CalcFinsubIntServiceImpl;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class RevEstimateReportDataPlugin extends AbstractTmcTreeReportDataPlugin {
	/**
	 * Deposit columns aliased so they line up with FINSUBSCRIBE_SELECT in name and order: the two
	 * datasets are unioned later, so changing one list means changing the other.
	 */
	private static final String DEPOSIT_SELECT = "id, org, billno, finorginfo, investvarieties, currency as oricurrency, org.name as orgname, finorginfo.name as finorginfoname, investvarieties.name as investvarietyname,"
			+ "investvarieties.investtype as busitype, currency.name as currencyname, interestrate as revrate, intdate, expiredate, org.id as orgid, currency.id as currencyid";
	
	/**
	 * Uses planrevenue as the rate, and falls back to valuedate when intdate is null, so later
	 * window logic always reads an intdate column.
	 */
	private static final String FINSUBSCRIBE_SELECT = "id, org, billno, finorginfo, investvarieties, currency as oricurrency, org.name as orgname, finorginfo.name as finorginfoname, investvarieties.name as investvarietyname,"
			+ "investvarieties.investtype as busitype, currency.name as currencyname, planrevenue as revrate, (case when intdate is null then valuedate else intdate end) as intdate, expiredate, org.id as orgid, currency.id as currencyid";

	/**
	 * Statistic dimension taken from filter_statdim in queryDataSet; sumNameField and groupFields
	 * depend on it having been stored there first.
	 */
	private String statDim;
	
	/**
	 * Merges the transformed and custom parameters, runs both bill queries, and drops
	 * zero-interest rows unless filter_showzeroint is true. An empty result returns the one-column
	 * placeholder dataset before statDim is assigned.
	 */
	@Override
	public DataSet queryDataSet(ReportQueryParam queryParam) {
		Map<String, Object> paramMap = this.transQueryParam(queryParam);
		paramMap.putAll(queryParam.getCustomParam());
		List<Long> queryOrgIds = getQueryOrgIds(queryParam);

		DataSet resultDataSet = queryWithBusiType(paramMap, queryOrgIds);
		if(resultDataSet.isEmpty()){
			return createEmptyDS();
		}
		
		Boolean isShowZeroInt = (Boolean) paramMap.get("filter_showzeroint");
		if(!isShowZeroInt){
			resultDataSet = filterZeroIntData(resultDataSet);
		}
		this.statDim = (String) paramMap.get("filter_statdim");
		return resultDataSet;
	}
	
	@Override
	protected String getCurrencyField() {
		return "currencyid";
	}

	/**
	 * Original-currency amounts; getReportField maps each one to its report column.
	 */
	@Override
	protected List<String> orinalAmountField() {
		return Arrays.asList("oriestimateint", "startdayamount");
	}
	
	/**
	 * Maps oriestimateint to statestimateint by replacing "ori", so sumAmountFields can sum it.
	 * startdayamount keeps the parent's mapping because the replacement would not apply to it.
	 */
	@Override
	protected String getReportField(String field) {
		if("startdayamount".equals(field)) {
			return super.getReportField(field);
		}
		return field.replace("ori", "stat");
	}
	
	@Override
	public String sumNameField() {
		return getSumFieldNameByDim(statDim);
	}

	@Override
	public List<String> groupFields() {
		return getGroupFieldsByDim(statDim);
	}

	/**
	 * Only the converted estimated interest is summed; the principal and day counts are not
	 * totalled.
	 */
	@Override
	public List<String> sumAmountFields() {
		List<String> sumFields = new ArrayList<>(8);
		sumFields.add("statestimateint");
		return sumFields;
	}
	
	/**
	 * 按业务类型分别查询存款与理财申购并计算预估收益
	 * @param paramMap 查询参数
	 * @param orgIds 组织id
	 * @return 合并后的结果集
	 */
	private DataSet queryWithBusiType(Map<String, Object> paramMap, List<Long> orgIds) {
		// The common filters are built once and copied for each branch, so the deposit and
		// subscription filters added later stay separate.
		List<QFilter> commonFilterList = buildCommonFilter(paramMap, orgIds);
		
		// 将按父业务类型匹配的子业务类型查询时有,F7选属，查询时只需传子业务类型
		String busitypeFilterStr = (String) paramMap.get("filter_busitype");
		List<String> busitypeFilterList = new ArrayList<>();
		// 默认全部子业务类型
		List<String> investList = new ArrayList<>(8);
		{
			if(EmptyUtil.isNotEmpty(busitypeFilterStr)){
				busitypeFilterList = Arrays.asList(busitypeFilterStr.split(","));
				if(busitypeFilterList.contains("noticedeposit")){
					investList.add(InvestTypeEnum.notice.getValue());
				}
				if(busitypeFilterList.contains("deposit")){
					investList.add(InvestTypeEnum.fixed.getValue());	
				}
				if(busitypeFilterList.contains("structuredeposit")){
					investList.add(InvestTypeEnum.structure.getValue());
				}
				if(busitypeFilterList.contains("hugedeposit")){
					investList.add(InvestTypeEnum.huge.getValue());
				}
			}else{
	    		investList = Arrays.asList(InvestTypeEnum.notice.getValue(), InvestTypeEnum.fixed.getValue(), InvestTypeEnum.structure.getValue(), InvestTypeEnum.huge.getValue());
	    	}
		}
		
		// The placeholder has a single "empty" column, so it is replaced rather than unioned; only
		// the two real datasets, which share a schema, are unioned.
		DataSet resultDataSet = createEmptyDS();
		// A filter holding only "finsubscribe" leaves investList empty, so no deposit query runs.
		if (EmptyUtil.isNoEmpty(investList)) {
			// 1.通知/定期存款
			DataSet noticeDepositDataSet = queryDeposit(paramMap, new ArrayList<>(commonFilterList), investList);
			if (!noticeDepositDataSet.isEmpty()) {
				if (resultDataSet.isEmpty()) {
					resultDataSet = noticeDepositDataSet;
				} else {
					resultDataSet = resultDataSet.union(noticeDepositDataSet);
				}
			}	
		}
		
		// 2.查询理财申购单
		if(busitypeFilterList.isEmpty() || busitypeFilterList.contains("finsubscribe")){
			DataSet finsubscribeDataSet = queryFinSubscribe(paramMap, new ArrayList<>(commonFilterList));
			if (!finsubscribeDataSet.isEmpty()) {
				if (resultDataSet.isEmpty()) {
					resultDataSet = finsubscribeDataSet;
				} else {
					resultDataSet = resultDataSet.union(finsubscribeDataSet);
				}
			}	
		}

		return resultDataSet;
	}

	/**
	 * Queries the deposits and computes each row's revenue window. It then asks the deposit
	 * interest service for interest per bill id and left-joins those figures back, so rows without
	 * a result keep null amounts.
	 */
	private DataSet queryDeposit(Map<String, Object> paramMap, List<QFilter> commonFilterList, List<String> investList) {
		// 过滤条件
		List<QFilter> depositFilterList = buildDepositQueryFilter(commonFilterList, paramMap, investList);
		DataSet noticeDepositDataSet = queryDepositDataset(depositFilterList, paramMap);
		if(noticeDepositDataSet.isEmpty()){
			return noticeDepositDataSet;
		}

		// 构建计息请求
		List<CalcBillIntReq> reqList = new ArrayList<>(10);
		// The loop reads a copy, which leaves the original dataset available for the join below.
		for (Row row : noticeDepositDataSet.copy()) {
			reqList.add(CalcBillIntReq.build(row.getLong("id"), row.getDate("revstartdate"), row.getDate("revenddate")));
		}
		BatchCalcBillIntReq batchIntReq = new BatchCalcBillIntReq(reqList);
		CalcDepositIntService intService = new CalcDepositIntServiceImpl();
		Map<Long, IntBillInfo> intBillInfoMap = intService.batchCalcDepositInt(batchIntReq);
		DataSet intBillDataSet = getIntBillDataSet(intBillInfoMap);
		// The select keeps every deposit column plus the interest columns except the duplicate id.
		noticeDepositDataSet = noticeDepositDataSet.leftJoin(intBillDataSet)
		.on("id", "id")
		.select(noticeDepositDataSet.getRowMeta().getFieldNames(),
		        Arrays.stream(intBillDataSet.getRowMeta().getFieldNames()).filter(item->!StringUtils.equals("id", item)).toArray(String[]::new))
		      .finish();		
		return noticeDepositDataSet;
	}

	
	/**
	 * Converts the service results into rows of id, starting principal, interest and days. Bills
	 * with a null result or no detail lines get no row, so after the left join their interest is
	 * null. filterZeroIntData removes those rows when zero interest is hidden.
	 */
	private DataSet getIntBillDataSet(Map<Long, IntBillInfo> intBillInfoMap){
		List<Field> field = new ArrayList<>();
		field.add(new Field("id", DataType.LongType));
		field.add(new Field("startdayamount", DataType.BigDecimalType));
		field.add(new Field("oriestimateint",  DataType.BigDecimalType));
		field.add(new Field("revdays",  DataType.IntegerType));
		RowMeta rowMeta = new RowMeta(field.toArray(new Field[]{}));
		Algo algo = Algo.create("");
		DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
		for(Map.Entry<Long, IntBillInfo> entry : intBillInfoMap.entrySet()){
			Long depositId = entry.getKey();
			IntBillInfo intBillInfo = entry.getValue();
			if(null == intBillInfo){
				continue;
			}
			
			List<IntBillDetailInfo> details = intBillInfo.getDetails();
			if(EmptyUtil.isNoEmpty(details)){
				// 起始日本金
				BigDecimal startdayamount = details.get(0).getPrinciple();
				// 收益金额
				BigDecimal revenueamount = intBillInfo.getAmount() != null ? intBillInfo.getAmount() : BigDecimal.ZERO;
				// 计息天数
				Integer reventrydays = 0;
				// Days are summed over all detail lines; lines of 30 and 31 days give 61.
				for(IntBillDetailInfo billDetailInfo : details){
					reventrydays += billDetailInfo.getDays();
				}
				Object[] obj = new Object[]{depositId, startdayamount, revenueamount, reventrydays};
				dsBuilder.append(obj);
			}
		}

		return dsBuilder.build();
	}
	
	/**
	 * Placeholder returned when nothing matches.
	 */
	private DataSet createEmptyDS() {
		RowMeta rowMeta = new RowMeta(new String[]{"empty"}, new DataType[]{DataType.StringType});
		Algo algo = Algo.create("EmptyDataSet");
		return algo.createDataSetBuilder(rowMeta).build();
	}
	
	private DataSet queryDepositDataset(List<QFilter> filterList, Map<String, Object> paraMap) {
		String entityname = "cim_deposit";
		
		DataSet finSubDs = QueryServiceHelper.queryDataSet("RevEstimateReportDataPlugin_QueryDeposit", entityname, DEPOSIT_SELECT,
				filterList.toArray(new QFilter[0]), "");

		// 起息日晚于起始日期时按起息日计算收益
		if(paraMap.get("filter_revstartdate") != null){
			String filterRevStartDateString = DateUtils.formatString((Date) paraMap.get("filter_revstartdate"), "yyyy-MM-dd");
			finSubDs = finSubDs.addField("cast('" + filterRevStartDateString + "' as Timestamp)", "filter_revstartdate")
					.addField("(case when filter_revstartdate > intdate then filter_revstartdate else intdate end)", "revstartdate");
		} else {
			finSubDs = finSubDs.addField("intdate", "revstartdate");
		}

		// The revenue end is the earlier of the filter end and expiredate, or the filter end when
		// there is no expiry.
		String filterRevEndDateString = DateUtils.formatString((Date) paraMap.get("filter_revenddate"), "yyyy-MM-dd");
		finSubDs = finSubDs.addField("cast('" + filterRevEndDateString + "' as Timestamp)", "filter_revenddate")
				.addField("(case when expiredate is null then filter_revenddate " +
						"when filter_revenddate < expiredate then filter_revenddate else expiredate end)", "revenddate");

		// Drops bills whose window is empty, such as deposits that expired before the filter
		// start.
		finSubDs = finSubDs.filter("revstartdate <= revenddate");
		return finSubDs;
	}
	
	/**
	 * Same flow as queryDeposit, but it uses the subscription interest service and the
	 * subscription filters.
	 */
	private DataSet queryFinSubscribe(Map<String, Object> paramMap, List<QFilter> commonFilterList) {

		// 过滤条件
		List<QFilter> finsubscribeFilterList = buildFinSubscribeQueryFilter(commonFilterList, paramMap);
		DataSet finsubscribeDataSet = queryFinSubscribeDataset(finsubscribeFilterList, paramMap);
		if(finsubscribeDataSet.isEmpty()){
			return finsubscribeDataSet;
		}

		// 构建计息请求
		List<CalcBillIntReq> reqList = new ArrayList<>(10);
		for (Row row : finsubscribeDataSet.copy()) {
			reqList.add(CalcBillIntReq.build(row.getLong("id"), row.getDate("revstartdate"), row.getDate("revenddate")));
		}
		BatchCalcBillIntReq batchIntReq = new BatchCalcBillIntReq(reqList);
		CalcFinsubIntService service = new CalcFinsubIntServiceImpl();
		Map<Long, IntBillInfo> intBillInfoMap = service.batchCalcFinsubInt(batchIntReq);
		
		DataSet intBillDataSet = getIntBillDataSet(intBillInfoMap);
		finsubscribeDataSet = finsubscribeDataSet.leftJoin(intBillDataSet)
		.on("id", "id")
		.select(finsubscribeDataSet.getRowMeta().getFieldNames(),
		        Arrays.stream(intBillDataSet.getRowMeta().getFieldNames()).filter(item->!StringUtils.equals("id", item)).toArray(String[]::new))
		      .finish();		
		
		return finsubscribeDataSet;
	}

	/**
	 * Window logic matches queryDepositDataset; here intdate has already fallen back to valuedate
	 * in the select.
	 */
	private DataSet queryFinSubscribeDataset(List<QFilter> filterList, Map<String, Object> paraMap) {
		
		DataSet finSubDs = QueryServiceHelper.queryDataSet("RevEstimateReportDataPlugin_QueryFinSubscribe", "cim_finsubscribe", FINSUBSCRIBE_SELECT,
				filterList.toArray(new QFilter[0]), "");

		// 起息日晚于起始日期时按起息日计算收益
		if(paraMap.get("filter_revstartdate") != null){
			String filterRevStartDateString = DateUtils.formatString((Date) paraMap.get("filter_revstartdate"), "yyyy-MM-dd");
			finSubDs = finSubDs.addField("cast('" + filterRevStartDateString + "' as Timestamp)", "filter_revstartdate")
					.addField("(case when filter_revstartdate > intdate then filter_revstartdate else intdate end)", "revstartdate");
		} else {
			finSubDs = finSubDs.addField("intdate", "revstartdate");
		}

		String filterRevEndDateString = DateUtils.formatString((Date) paraMap.get("filter_revenddate"), "yyyy-MM-dd");
		finSubDs = finSubDs.addField("cast('" + filterRevEndDateString + "' as Timestamp)", "filter_revenddate")
				.addField("(case when expiredate is null then filter_revenddate " +
						"when filter_revenddate < expiredate then filter_revenddate else expiredate end)", "revenddate");


		finSubDs = finSubDs.filter("revstartdate <= revenddate");

		return finSubDs;
	}
	
	/**
	 * The organisation filter and the audited status are always applied. Finance organisation,
	 * currency and invest variety are added only when chosen.
	 */
	private List<QFilter> buildCommonFilter(Map<String, Object> paraMap, List<Long> orgIds) {
		List<QFilter> filtersList = new ArrayList<>(8);
		// 主组织过滤
		filtersList.add(new QFilter("org", "in", orgIds));
		// 审核
		filtersList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));

		// 其他维度过滤，非必选项
		addFilter(filtersList, paraMap, "finorginfo", "filter_finorginfo_multi");
		addFilter(filtersList, paraMap, "currency", "filter_currency");
		addFilter(filtersList, paraMap, "investvarieties", "filter_invvarieties_multi");

		return filtersList;
	}
	
	/**
	 * Adds an "in" filter on the ids of the selected objects; an empty or absent selection adds
	 * nothing.
	 */
	private void addFilter(List<QFilter> filtersList, Map<String, Object> paraMap, String field, String filterName){
		DynamicObjectCollection dynCols = (DynamicObjectCollection) paraMap.get(filterName);
		if(EmptyUtil.isNoEmpty(dynCols)){
			List<Long> ids = dynCols.stream().map(r->r.getLong("id")).collect(Collectors.toList());
			filtersList.add(new QFilter(field, "in", ids));
		}
	}
	
	/**
	 * Online deposits count only when the bank status is TS, while offline deposits always count.
	 * Bills whose intdate falls after the filter end are excluded, and the invest type must be in
	 * investList.
	 */
	private List<QFilter> buildDepositQueryFilter(List<QFilter> commonList, Map<String, Object> paraMap, List<String> investList){
		List<QFilter> filterList = new ArrayList<>(commonList);
		
		// 线上且银行审核通过，线下。
		QFilter onlineTradeChannelFilter = new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue());
		QFilter beBankStatusFilter = new QFilter("bebankstatus", "=", BeBillStatusEnum.TS.getValue());
		onlineTradeChannelFilter = onlineTradeChannelFilter.and(beBankStatusFilter);
		QFilter offlineTradeChannelFilter = new QFilter("tradechannel", "=", TradeChannelEnum.OFFLINE.getValue());
		QFilter tradeChannelFilter = onlineTradeChannelFilter.or(offlineTradeChannelFilter);
		filterList.add(tradeChannelFilter);
		
		if(paraMap.get("filter_revstartdate") != null){
			
		}		
		if(paraMap.get("filter_revenddate") != null){
			QFilter intDateFilter = new QFilter("intdate", "<=", paraMap.get("filter_revenddate"));
			filterList.add(intDateFilter);
		}
		filterList.add(new QFilter("investvarieties.investtype", "in", investList));
		return filterList;
	}
	
	/**
	 * Online subscriptions also count when they are renewals, whatever their bank status. Only the
	 * amount_redeem redeem way is included, and valuedate must not be after the filter end.
	 */
	private List<QFilter> buildFinSubscribeQueryFilter(List<QFilter> commonList, Map<String, Object> paraMap){
		List<QFilter> filterList = new ArrayList<>(commonList);
		
		// 线上且银行审核通过/是续作的， 线下
		QFilter onlineTradeChannelFilter = new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue());
		QFilter beBankStatusFilter = new QFilter("bebankstatus", "=", BeBillStatusEnum.TS.getValue()).or(new QFilter("isrenewal", "=", Boolean.TRUE)); 
		onlineTradeChannelFilter = onlineTradeChannelFilter.and(beBankStatusFilter);
		QFilter offlineTradeChannelFilter = new QFilter("tradechannel", "=", TradeChannelEnum.OFFLINE.getValue());
		QFilter tradeChannelFilter = onlineTradeChannelFilter.or(offlineTradeChannelFilter);
		filterList.add(tradeChannelFilter);
		
		if(paraMap.get("filter_revstartdate") != null){
			
		}
		if(paraMap.get("filter_revenddate") != null){
			QFilter intDateFilter = new QFilter("valuedate", "<=", paraMap.get("filter_revenddate"));
			filterList.add(intDateFilter);
		}
		
		QFilter redeemWayFilter = new QFilter("redeemway", "=", RedeemWayEnum.amount_redeem.getValue());
		filterList.add(redeemWayFilter);
		return filterList;
	}

	/**
	 * Grouping uses exactly one column, the same one that sumNameField returns.
	 */
	private List<String> getGroupFieldsByDim(String statdim) {
		List<String> groupFields = new ArrayList<>(4);
		groupFields.add(getSumFieldNameByDim(statdim));
		return groupFields;
	}
	
	/**
	 * Maps the dimension code to the display column, for example "org" to orgname. Unknown codes
	 * give an empty string, and the switch needs a non-null statdim.
	 */
	private String getSumFieldNameByDim(String statdim){
		String sumFieldName = "";
		switch (statdim) {
			case "org":
				sumFieldName = "orgname";
				break;
			case "busitype":
				sumFieldName = "busitype";
				break;
			case "finorginfo":
				sumFieldName = "finorginfoname";
				break;
			case "investvarieties":
				sumFieldName = "investvarietyname";
				break;
			case "currency":
				sumFieldName = "currencyname";
				break;
			default:
				break;
		}
		return sumFieldName;
	}

	/**
	 * The null check also removes rows for which getIntBillDataSet produced no interest.
	 */
	private DataSet filterZeroIntData(DataSet dataSet) {
		return dataSet.filter("oriestimateint is not null and oriestimateint <> 0");
	}
}
