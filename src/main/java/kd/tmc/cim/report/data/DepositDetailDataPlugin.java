/*
 * Builds the rows of the deposit detail report: it reads audited deposit bills that match the
 * user's filters, then the release and revenue bills tied to those deposits, sums each per
 * deposit, left-joins the sums back and derives the remaining amount. queryDataSet drives the
 * flow, and buildCommonFilter supplies the conditions shared by the deposit and release queries.
 * The later queries each get a copy of the deposit data set and collect its keys from it. Only
 * after the data set is built does queryDataSet fill the grouping, ordering and name fields that
 * the overridden getters hand to the tree-report base class, so those getters return null until it
 * has run.
 */
package kd.tmc.cim.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.cim.report.helper.ReportHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * description: 存款明细表-数据查询插件
 */
public class DepositDetailDataPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Columns read from cim_deposit; related names and numbers are aliased (finorginfo.name as
     * finorginfo and so on) so later selects, joins and grouping can use flat column names;
     * deadline is read only to rewrite term.
     */
    private static final String selectOriDepositProp = "id,finorginfo.name as finorginfo,finorginfo.number as finorginfonumber,org.name as org,org.number as orgnumber," +
            "billno,investvarieties.name as investvarieties,investvarieties.number as investvarietiesnumber,currency,currency.name as currencyname,currency.number as currencynamenumber,amount," +
            "bizdate,intdate,expiredate,interestrate,demandrate,planamount,finaccount,settleaccount,interesttype,tradechannel,basis,deadline,term";

    /**
     * Output columns after the joins; redeemamount and totalamount come from the joined sums and
     * are null for a deposit with no matching release or revenue bill, and deadline is no longer
     * carried.
     */
    private static final String selectDepositProp = "id,finorginfo,finorginfonumber,org,orgnumber,billno,investvarieties,investvarietiesnumber,currency,currencyname,currencynamenumber,amount," +
            "bizdate,intdate,expiredate,interestrate,demandrate,planamount,finaccount,settleaccount,interesttype,tradechannel,basis,term,redeemamount,totalamount";

    /**
     * finbillno is matched against the deposit id in the first join.
     */
    private static final String selectReleaseProp = "finbillno,amount";

    /**
     * loanbillno carries the deposit bill number and is matched against billno; actpreinstamt is
     * renamed so its sum can be called totalamount.
     */
    private static final String selectRevenueProp = "loanbillno, actpreinstamt as realrevenue";

    /**
     * Set by buildCalAllDadaParam during queryDataSet and read back through groupFields().
     */
    private List<String> groupFields;

    private List<String> orderByFields;

    private String sumNameField;

    private String subNameField;

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        //1.查询存款原始单据
        List<QFilter> commonfilter = buildCommonFilter(queryParam);
        // Works on its own copy of the common list, which stays unchanged for the release query.
        List<QFilter> depositFilter = buildDepositQueryFilter(commonfilter, queryParam);

        DataSet depositDs = QueryServiceHelper.queryDataSet("DepositDetailDataPlugin_QueryDeposit", "cim_deposit", selectOriDepositProp, depositFilter.toArray(new QFilter[0]), "");
        // Online deposits get a localized label in term chosen by deadline; other rows keep their
        // stored term.
        depositDs = depositDs.updateField("term", this.getUpdateTermStr());

        //2.查询已还款金额
        List<QFilter> releaseFilter = buildReleaseQueryFilter(commonfilter, queryParam, depositDs.copy());
        // The release filter was built from depositDs.copy() because the helper iterates its
        // argument, while depositDs itself is still needed for the joins below.
        DataSet releaseDs = QueryServiceHelper.queryDataSet("DepositDetailDataPlugin_QueryRelease", "cim_release", selectReleaseProp, releaseFilter.toArray(new QFilter[0]), "");
        // One row per deposit id: for example releases of 300 and 200 against deposit 101 give
        // finbillno 101, redeemamount 500.
        DataSet releaseMidDs = releaseDs.groupBy(new String[]{"finbillno"}).sum("amount", "redeemamount").finish().select("finbillno,redeemamount");

        //3.查询已收息金额
        List<QFilter> revenueFilter = buildRevenueQueryFilter(queryParam, depositDs.copy());
        DataSet revenueDs = QueryServiceHelper.queryDataSet("DepositDetailDataPlugin_QueryRevenue", "cim_dptrevenue", selectRevenueProp, revenueFilter.toArray(new QFilter[0]), "");
        // Revenue is summed per deposit bill number, since revenue bills refer to deposits by
        // number rather than id.
        DataSet revenueMidDs = revenueDs.groupBy(new String[]{"loanbillno"}).sum("realrevenue", "totalamount").finish().select("loanbillno,totalamount");

        //4.关联已还款、已收息金额 & 计算剩余未还款金额
        DataSet joinDs = depositDs.leftJoin(releaseMidDs).on("id", "finbillno").
                select(depositDs.getRowMeta().getFieldNames(), releaseMidDs.getRowMeta().getFieldNames()).finish();
        joinDs = joinDs.leftJoin(revenueMidDs).on("billno", "loanbillno").
                select(joinDs.getRowMeta().getFieldNames(), revenueMidDs.getRowMeta().getFieldNames()).finish();
        // A missing redeemamount counts as 0, so a deposit of 1000 with no releases gives
        // surplusamount 1000 instead of null; with 500 redeemed it gives 500.
        DataSet dealSurpAmtDs = joinDs.select(selectDepositProp + ",amount- case when redeemamount is null then 0 else redeemamount end as surplusamount");

        // 5.重新计算汇总、合计数据
        this.buildCalAllDadaParam(queryParam);

        return dealSurpAmtDs;
    }


    @Override
    public List<String> sumAmountFields() {
        return Arrays.asList("amount_report", "redeemamount_report", "surplusamount_report");
    }

    @Override
    public List<String> groupFields() {
        return this.groupFields;
    }

    @Override
    public String sumNameField() {
        return this.sumNameField;
    }

    @Override
    public String subNameField() {
        return this.subNameField;
    }

    @Override
    public List<String> orderByFields() {
        return this.orderByFields;
    }

    @Override
    public List<String> orinalAmountField() {
        return Arrays.asList("amount", "planamount", "redeemamount", "totalamount", "surplusamount");
    }

    /**
     * Copies the line-total switch into both the subtotal and total switches, then picks the
     * grouping by statdim; statcurrency is always the first group field.
     */
    private void buildCalAllDadaParam(ReportQueryParam queryParam) {
        boolean isLineTotal = queryParam.getFilter().getBoolean("filter_islinetotal");
        queryParam.getFilter().getFilterItem("filter_isshowsubtotal").setValue(isLineTotal);
        queryParam.getFilter().getFilterItem("filter_isshowtotal").setValue(isLineTotal);
        String statdim = queryParam.getFilter().getString("filter_statdim");
        this.groupFields = new ArrayList<>(3);
        this.groupFields.add("statcurrency");
        this.orderByFields = new ArrayList<>(2);
        // Example: statdim "o" groups by statcurrency, org and orgnumber, orders by orgnumber,
        // names total rows by org and subtotal rows by finorginfo. Any other value leaves only
        // statcurrency, no order field and the name fields untouched.
        switch (statdim) {
            case "f": //按融资主体
                this.groupFields.add("finorginfo");
                this.groupFields.add("finorginfonumber");
                this.orderByFields.add("finorginfonumber");
                this.subNameField = "org";
                this.sumNameField = "finorginfo";
                break;
            case "o": //按借款机构
                this.groupFields.add("org");
                this.groupFields.add("orgnumber");
                this.orderByFields.add("orgnumber");
                this.subNameField = "finorginfo";
                this.sumNameField = "org";
                break;
            case "v": //按存款品种
                this.groupFields.add("investvarieties");
                this.groupFields.add("investvarietiesnumber");
                this.orderByFields.add("investvarietiesnumber");
                this.subNameField = "finorginfo";
                this.sumNameField = "investvarieties";
                break;
            case "c": //按币种
                this.groupFields.add("currencyname");
                this.groupFields.add("currencynamenumber");
                this.orderByFields.add("currencynamenumber");
                this.subNameField = "finorginfo";
                this.sumNameField = "currencyname";
                break;
            default:
                break;
        }
    }


    /*** 构建公共过滤条件
     * @param queryParam 报表查询参数
     */
    private List<QFilter> buildCommonFilter(ReportQueryParam queryParam) {
        List<QFilter> filterList = new ArrayList<>();
        FilterInfo filter = queryParam.getFilter();

        // Restricts every query built on this list to the organisations the base class allows for
        // this report.
        filterList.add(new QFilter("org", "in", getQueryOrgIds(queryParam)));

        // Each call adds an "in" condition only when the user picked values or, for the first two,
        // when a fallback list is present.
        this.buildQFilter(filterList, filter, "filter_finorginfo", "finorginfo");
        this.buildQFilter(filterList, filter, "filter_investvarieties", "investvarieties");
        this.buildQFilter(filterList, filter, "filter_currency", "currency");

        filterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));

        //过滤线上存款，如果是线上存款，必须是已同步才纳入
        QFilter offTradeChannelFilter = new QFilter("tradechannel", "!=", TradeChannelEnum.ONLINE.getValue());
        QFilter onlineTradeChannelFilter = new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue());
        onlineTradeChannelFilter.and(new QFilter("bebankstatus", "=", BeBillStatusEnum.TS.getValue()));
        // Offline deposits pass regardless of bank status; online ones pass only when bebankstatus
        // equals the TS value.
        QFilter tradeChannelFilter = offTradeChannelFilter.or(onlineTradeChannelFilter);
        filterList.add(tradeChannelFilter);

        return filterList;
    }

    /**
     * 构建存款业务表查询过滤条件
     *
     * @param commonList 基础条件
     * @param queryParam 报表查询参数
     */
    private List<QFilter> buildDepositQueryFilter(List<QFilter> commonList, ReportQueryParam queryParam) {
        List<QFilter> filterList = new ArrayList<>(commonList);

        FilterInfo filter = queryParam.getFilter();

        //起息日 <= 查询日期
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("filter_querycutoffdate", filter.getString("filter_querycutoffdate"));
        paramMap.put("filter_enddate", filter.getDate("filter_enddate"));
        // The same cutoff is computed in each filter builder, so deposits, releases and revenue
        // are all cut at one date.
        Date endDate = ReportHelper.getCutOffDate(paramMap);
        filterList.add(new QFilter("intdate", "<=", endDate));

        boolean isInclude = filter.getBoolean("filter_isinclude");
        // Without the include option, deposits whose bizstatus is subscribe_end are kept only if
        // their last redemption is after the cutoff, so a deposit fully redeemed later still shows
        // as held on the cutoff date.
        if (!isInclude) {
            QFilter bizStatusFilter = new QFilter("bizstatus", "!=", FinServiceStatusEnum.subscribe_end.getValue());
            bizStatusFilter.or("lastredeemdate", ">", endDate);
            filterList.add(bizStatusFilter);
        }

        this.addIntStartFilter(filterList,filter);

        return filterList;
    }

    /**
     * Reuses the common conditions against cim_release fields, then limits releases to redemptions
     * up to the cutoff and to the ids of the deposits already found.
     */
    private List<QFilter> buildReleaseQueryFilter(List<QFilter> commonList, ReportQueryParam queryParam, DataSet depositDs) {
        List<QFilter> filterList = new ArrayList<>(commonList);
        FilterInfo filter = queryParam.getFilter();

        //查询已还款单据
        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("filter_querycutoffdate", filter.getString("filter_querycutoffdate"));
        paramMap.put("filter_enddate", filter.getDate("filter_enddate"));
        Date endDate = ReportHelper.getCutOffDate(paramMap);

        filterList.add(new QFilter("redeemdate", "<=", endDate));
        filterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));

        //仅关联出符合条件的数据
        Iterator<Row> iterator = depositDs.iterator();
        List<Long> depositIds = new ArrayList<>(16);
        while (iterator.hasNext()) {
            depositIds.add(iterator.next().getLong("id"));
        }
        // With no deposits found no id condition is added; such releases still cannot reach the
        // output, because the left join keeps only deposit rows.
        if(EmptyUtil.isNoEmpty(depositIds)){
            filterList.add(new QFilter("finbillno.id", "in", depositIds));
        }

        return filterList;
    }

    /**
     * Unlike the release query this does not reuse the common conditions; it limits revenue only
     * by cutoff date, audit status and deposit bill numbers.
     */
    private List<QFilter> buildRevenueQueryFilter(ReportQueryParam queryParam, DataSet depositDs) {
        List<QFilter> filterList = new ArrayList<>(8);
        FilterInfo filter = queryParam.getFilter();

        Map<String, Object> paramMap = new HashMap<>(2);
        paramMap.put("filter_querycutoffdate", filter.getString("filter_querycutoffdate"));
        paramMap.put("filter_enddate", filter.getDate("filter_enddate"));
        Date endDate = ReportHelper.getCutOffDate(paramMap);

        filterList.add(new QFilter("bizdate", "<=", endDate));
        filterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));

        //仅关联出符合条件的数据
        Iterator<Row> iterator = depositDs.iterator();
        List<String> depNumbers = new ArrayList<>(16);
        while (iterator.hasNext()) {
            depNumbers.add(iterator.next().getString("billno"));
        }
        if(EmptyUtil.isNoEmpty(depNumbers)){
            filterList.add(new QFilter("loanbillno", "in", depNumbers));
        }
        return filterList;
    }

    /**
     * Selected objects contribute their ids. With nothing selected, finorginfo and investvarieties
     * fall back to the raw _ifm value lists, while currency adds nothing, so the query is then
     * unrestricted on that field.
     */
    private void buildQFilter(List<QFilter> filterList, FilterInfo filter, String filterColumn, String prop) {
        DynamicObjectCollection cols = filter.getDynamicObjectCollection(filterColumn);
        if (EmptyUtil.isNoEmpty(cols)) {
            List<Long> idList = cols.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            filterList.add(new QFilter(prop, "in", idList));
        } else if (StringUtils.equals("filter_finorginfo", filterColumn)) {
            List<Object> finorginfoIfm = (List<Object>) filter.getValue("filter_finorginfo_ifm");
            if (EmptyUtil.isNoEmpty(finorginfoIfm)) {
                filterList.add(new QFilter(prop, "in", finorginfoIfm));
            }
        } else if (StringUtils.equals("filter_investvarieties", filterColumn)) {
            List<Object> investVarsIfm = (List<Object>) filter.getValue("filter_investvarieties_ifm");
            if (EmptyUtil.isNoEmpty(investVarsIfm)) {
                filterList.add(new QFilter(prop, "in", investVarsIfm));
            }
        }
    }

    private String getUpdateTermStr() {
        // Deadline codes 1, 3, 6, 12, 24, 36 and 50 map in turn to the labels returned by the
        // getters below, for example an online deposit with deadline '12' shows the one-year
        // label; the labels are spliced into the expression as quoted literals.
        String termStr = "case when tradechannel='online' and deadline='1' then '" + this.getOneMonth() + "' when tradechannel='online' and deadline='3' then '" + this.getThreeMonth() +
                "' when tradechannel='online' and deadline='6' then '" + this.getSixMonth() + "' when tradechannel='online' and deadline='12' then '" + this.getOneYear() + "'" +
                " when tradechannel='online' and deadline='24' then '" + this.getTwoYear() + "' when tradechannel='online' and deadline='36' then '" + this.getThreeYear() + "'" +
                " when tradechannel='online' and deadline='50' then '" + this.getFiveYear() + "' else term end as term";

        return termStr;
    }

    private String getOneMonth() {
        // Each getter loads the string under its key from the tmc-cim-report resource, with the
        // Chinese text as the default.
        return ResManager.loadKDString("一个月", "DepositDetailDataPlugin_1", "tmc-cim-report");
    }

    private String getThreeMonth() {
        return ResManager.loadKDString("三个月", "DepositDetailDataPlugin_2", "tmc-cim-report");
    }

    private String getSixMonth() {
        return ResManager.loadKDString("六个月", "DepositDetailDataPlugin_3", "tmc-cim-report");
    }

    private String getOneYear() {
        return ResManager.loadKDString("一年", "DepositDetailDataPlugin_4", "tmc-cim-report");
    }

    private String getTwoYear() {
        return ResManager.loadKDString("两年", "DepositDetailDataPlugin_5", "tmc-cim-report");
    }

    private String getThreeYear() {
        return ResManager.loadKDString("三年", "DepositDetailDataPlugin_6", "tmc-cim-report");
    }

    private String getFiveYear() {
        return ResManager.loadKDString("五年", "DepositDetailDataPlugin_7", "tmc-cim-report");
    }

    /**
     * Adds a half-open range intStartDate <= intdate < intEndDate; when filter_intstart is empty
     * no range is added.
     */
    private void addIntStartFilter(List<QFilter> filterList, FilterInfo filter) {
        String intStart = filter.getString("filter_intstart");
        if (EmptyUtil.isEmpty(intStart)){
            return;
        }
        Date currentDate = DateUtils.getCurrentDate();
        Date intStartDate;
        Date  intEndDate;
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
                // Example: today gives today <= intdate < tomorrow, covering exactly one calendar
                // day.
                intEndDate = DateUtils.getNextDay(currentDate,1);
                break;
            default: //自定义
                intStartDate = filter.getDate("selfdefine_startdate");
                // The chosen end date is moved one day forward so that deposits starting interest
                // on that end date stay inside the "<" bound.
                intEndDate = DateUtils.getNextDay(filter.getDate("selfdefine_enddate"),1);
                break;
        }
        filterList.add(new QFilter("intdate", ">=",intStartDate));
        filterList.add(new QFilter("intdate", "<",intEndDate));
    }

}
