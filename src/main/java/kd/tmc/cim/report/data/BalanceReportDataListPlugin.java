/*
 * Builds a balance report of investment subscriptions (cim_finsubscribe) adjusted by their audited
 * redemption (cim_redeem) and revenue (cim_revenue) bills. queryDataSet loads the subscriptions
 * and the related bills, and recomputes redeemed, surplus, planned and realized columns per
 * subscription. It then groups those rows by the chosen statistics dimension and left-joins an
 * account balance for each account or currency key. reDealResultDataSet runs on the tree result
 * and can append per-subscription detail rows. It relies on the fields that initParams and
 * queryDataSet set, so queryDataSet must run first on the same instance.
 */
package kd.tmc.cim.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.report.helper.BalanceReportHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

import org.apache.commons.lang3.tuple.Pair;

public class BalanceReportDataListPlugin extends AbstractTmcTreeReportDataPlugin {
    /**
     * Columns summed when subscriptions are grouped by the statistics dimension; accamount is
     * absent because it is joined in afterwards from getFinaccountAmt.
     */
    private static final String[] AMTSUM_FIELDS = {"accfinamount", "accsurplusamount", "accredamount", "accbuycopies", "accsurpluscopies","accredcopies","accplanamount", "accrealamount"};
    /**
     * Returned by sumAmountFields: the grouped sums plus the joined accamount balance.
     */
    private static final String[] AMTOTAL_FIELDS = {"accfinamount", "accamount", "accsurplusamount", "accredamount", "accbuycopies", "accsurpluscopies","accredcopies","accplanamount", "accrealamount"};
    /**
     * Leading columns of the dataset that queryDataSet returns; acccurrency and the
     * dimension-specific columns are appended after them.
     */
    private static final String[] BASE_FIELDS = {"acccurrencyname", "accamount", "accfinamount", "accsurplusamount", "accredamount", "accbuycopies", "accsurpluscopies","accredcopies","accplanamount", "accrealamount"};
    /**
     * Detail query columns; finorginfomain falls back to the institution's own name when its bank
     * category has no name, and futureamount is exposed as accplanamount.
     */
    private static final String DETAILSFIELDS = "id,finaccount,finaccountf7.id as finaccountid,currency,currency.name currname,finorginfo,case when finorginfo.bank_cate.name is null then finorginfo.name else finorginfo.bank_cate.name end as finorginfomain,org,org.name orgname,investvarieties,investvarieties.name investname,productno,productname,billno as finsubscribeno,amount,amount as bizamount,surplusamount,buycopies,iopv,surpluscopies,purchasedate,redeemway,futureamount as accplanamount";
    /**
     * The same detail columns by their aliased names, used to select from the join of details with
     * per-subscription redemption totals.
     */
    private static final String DETAILSFIELDS_RATE = "id,finaccount,finaccountid,currency,currname,finorginfo,org,orgname,investvarieties,productno,productname,finsubscribeno,amount,bizamount,surplusamount,buycopies,iopv,surpluscopies,purchasedate,finorginfomain,investname,redeemway,accplanamount";
    /**
     * Base column list kept when summary rows are joined to detail rows; the statistics dimension
     * may add more columns.
     */
    private static final String LAST_SELECTfIELD = "acccurrency,accamount,acccurrencyname,accfinamount,accsurplusamount,accredamount,accbuycopies,accsurpluscopies,accredcopies,accplanamount,accrealamount,finorginfo,org,currency,investvarieties,productno,productname,finsubscribeno,amount,bizamount,surplusamount,buycopies,iopv,surpluscopies,purchasedate,totalamount,totalcopies,avgiopv,totalplanamount,realamount,redeemway,sumlevel";
    /**
     * Query parameters from transQueryParam, read later for the currency, the show-total flag and
     * the redemption and revenue date ranges.
     */
    private Map<String, Object> params;
    /**
     * Left side supplies groupFields and the default sumNameField, right side supplies
     * subNameField.
     */
    private Pair<String[], String> allTotalByStatDim;
    private String statDim;
    private String unit;
    /**
     * Column used as the sort key and as an extra selected column, chosen from statDim in
     * initParams.
     */
    private String orderStr;
    private boolean isShowDetail;
    /**
     * Built once in initParams and reused by the detail query, so summary and detail rows come
     * from the same subscriptions.
     */
    private QFilter filter;
    /**
     * Audited redemption rows kept from queryDataSet so the detail phase does not query them
     * again.
     */
    private DataSet redeemSet;
    /**
     * Revenue bill rows plus computed copy-redemption gains, kept for the detail phase.
     */
    private DataSet revenueSet;

    /**
     * Parameters are read first because every later step uses filter, params or statDim.
     */
    public DataSet queryDataSet(ReportQueryParam param) {
        this.initParams(param);
        // Each later consumer receives a copy() of this set, so finsubDateSet stays available for
        // the following steps.
        DataSet finsubDateSet = getFinsubDateSet(param,filter);
        this.redeemSet = getRedeemSetByfin(finsubDateSet.copy(),params);
        DataSet revenSet = getRevenSet(finsubDateSet.copy());
        //累计计划收益加上收益单的计划收益
        DataSet planAmtSet = revenSet.copy().groupBy(new String[]{"finbillno"})
                .sum("totalplanamount").finish().select(new String[]{"finbillno","totalplanamount as planamt"});
        // Planned revenue from revenue bills is added per subscription. A subscription with no
        // revenue bill gets a null planamt from the left join and keeps its own planned amount.
        finsubDateSet = finsubDateSet.leftJoin(planAmtSet).on("id","finbillno")
                .select(finsubDateSet.getRowMeta().getFieldNames(),new String[]{"planamt"}).finish()
                .updateField("accplanamount","case when planamt = null then accplanamount else accplanamount+planamt end");
        // Built from the already adjusted subscription set, so copy-redemption gains are computed
        // on rows that carry the revenue planned amount.
        this.revenueSet = getRevenueSet(finsubDateSet.copy(),redeemSet.copy(),revenSet.copy(),params);
        // Overwrites the redeemed, surplus, planned and realized columns of each subscription with
        // totals from redemptions and revenue.
        finsubDateSet = getTotalPlanRev(finsubDateSet.copy(),redeemSet.copy(),revenueSet.copy());
        String[] statDimGroup = BalanceReportHelper.getStatDim(param);
        DataSet groupDataSet = BalanceReportHelper.groupByAndSum(finsubDateSet, statDimGroup, AMTSUM_FIELDS, new String[0]);
        // One balance row per account and currency, or per currency when the dimension is
        // currency.
        DataSet finaccountAmt = this.getFinaccountAmt(groupDataSet.copy(), this.statDim);
        DataSet baseDateSet = groupDataSet.copy();
        // Example: statDim "org" ends up selecting the base columns, acccurrency, finaccount,
        // finaccountid and finorginfomain. Currency selects no account columns.
        String selFields = String.join(",", BASE_FIELDS)+",acccurrency";
        if (!"currency".equals(this.statDim) && !"finaccount".equals(this.statDim)) {
            selFields = selFields + ",finaccount,finaccountid," + this.orderStr;
        }
        if ("finaccount".equals(this.statDim)) {
            selFields = selFields + ",finaccountid," + this.orderStr;
        }
        // The join key must match the key column that getFinaccountAmt built its rows with.
        String joinStr = "finaccountid";
        if ("currency".equals(this.statDim)) {
            joinStr = "acccurrency";
        }
        // A left join keeps groups that have no balance row.
        baseDateSet = baseDateSet.join(finaccountAmt, JoinType.LEFT).on(joinStr, joinStr).on("acccurrency", "acccurrency").select(selFields.split(",")).finish();
        return baseDateSet;
    }

    /**
     * Must run before anything reads params, statDim, unit, orderStr, isShowDetail or filter.
     */
    private void initParams(ReportQueryParam param) {
        this.params = transQueryParam(param);
        this.allTotalByStatDim = BalanceReportHelper.getAllTotalByStatDim(param);
        this.statDim = (String)param.getCustomParam().get("filter_statdim");
        this.unit = (String)param.getCustomParam().get("filter_currencyunit");
        this.orderStr = "finorginfomain";
        if ("finaccount".equals(this.statDim)) {
            this.orderStr = "finaccount";
        } else if ("currency".equals(this.statDim)) {
            this.orderStr = "acccurrency";
        }

        this.isShowDetail = (Boolean)param.getCustomParam().get("filter_isshowdetail");
        this.filter = BalanceReportHelper.initBalanceQfilter(this.params, this.getQueryOrgIds(param));
    }

    /**
     * A null or empty dataset is returned unchanged.
     */
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        if (dataSet != null && !dataSet.isEmpty()) {
            Long accCurrency = (Long)((DynamicObject)this.params.get("filter_currency")).getPkValue();
            // Rows with sumlevel other than 0 get the filter currency id, spliced into the
            // expression as a number. Rows at level 0 keep their own currency.
            dataSet = dataSet.updateField("acccurrency", "case when sumlevel!=0 then " + accCurrency + " else acccurrency end");
            if (this.isShowDetail) {
                // Uses the same filter as queryDataSet and is ordered by purchase date. With no
                // details, the summary is returned without a totallevel column.
                DataSet finsubDateSetDetails = QueryServiceHelper.queryDataSet("BalanceReportDataListPlugindetail", "cim_finsubscribe", DETAILSFIELDS, new QFilter[]{this.filter}, "purchasedate");
                if (finsubDateSetDetails.isEmpty()) {
                    return dataSet;
                }
                // totallevel is 1 only for sumlevel 2 rows. When totals are shown it becomes the
                // first sort key.
                dataSet = dataSet.addField("case when sumlevel!=2 then 0 else 1 end", "totallevel");

                // Depends on redeemSet and revenueSet saved by queryDataSet in this instance.
                DataSet redeemAmtSet = getRedeemSet(finsubDateSetDetails,redeemSet,this.revenueSet,this.params);
                // Nulls are zeroed before the arithmetic. surplusamount is derived before
                // totalamount is rewritten: amount 1000 and totalamount 300 give 700. For copies
                // redemption, 100 copies at avgiopv 1.05 give totalamount 105 and surplus 0.
                // Buying 500 copies and redeeming 100 leaves 400 surplus copies.
                DataSet finsubAndRedeem = finsubDateSetDetails.join(redeemAmtSet,JoinType.LEFT)
                        .on("id","id").select((DETAILSFIELDS_RATE + ",totalplanamount,totalamount,totalcopies,avgiopv,realamount").split(",")).finish()
                        .updateField("totalamount","case when totalamount = null then 0 else totalamount end")
                        .updateField("totalcopies","case when totalcopies = null then 0 else totalcopies end")
                        .updateField("surplusamount","case when redeemway ='copies_redeem' then 0 else amount-totalamount end")
                        .updateField("totalamount","case when redeemway ='copies_redeem' then totalcopies*avgiopv else totalamount end")
                        .updateField("surpluscopies","buycopies-totalcopies");
                // Amount columns are scaled to the display unit. Dropping accplanamount leaves the
                // summary side as the only source of that column in the joined selection.
                DataSet detailSet = this.converAmtByUnitRate(finsubAndRedeem, this.unit).removeFields(new String[]{"accplanamount"});
                // The joined selection keeps LAST_SELECTfIELD plus totallevel when totals are
                // shown, and the account or institution columns the dimension needs.
                String groupField = LAST_SELECTfIELD;
                if ((Boolean)this.params.get("filter_isshowtotal")) {
                    groupField = groupField + ",totallevel";
                }

                if (!"currency".equals(this.statDim) && !"finaccount".equals(this.statDim)) {
                    groupField = groupField + ",finorginfomain,finaccount,finaccountid";
                }

                if ("finaccount".equals(this.statDim)) {
                    groupField = groupField + ",finaccount,finaccountid";
                }

                // Currency joins on the currency name. Account joins on account id and currency.
                // Other dimensions match the summary's finorginfomain column against orgname,
                // investname or finorginfomain, together with account and currency.
                String joinName;
                if ("currency".equals(this.statDim)) {
                    joinName = "acccurrencyname";
                    dataSet = dataSet.join(detailSet, JoinType.LEFT).on(joinName, "currname").select(groupField.split(",")).finish();
                } else if ("finaccount".equals(this.statDim)) {
                    joinName = "finaccountid";
                    dataSet = dataSet.join(detailSet, JoinType.LEFT).on("finaccountid", joinName).on("acccurrency", "currency").select(groupField.split(",")).finish();
                } else {
                    joinName = "finorginfomain";
                    if ("org".equals(this.statDim)) {
                        joinName = "orgname";
                    } else if ("investvarieties".equals(this.statDim)) {
                        joinName = "investname";
                    }

                    dataSet = dataSet.join(detailSet, JoinType.LEFT).on("finorginfomain", joinName).on("finaccountid", "finaccountid").on("acccurrency", "currency").select(groupField.split(",")).finish();
                }

                // Sorting by the dimension column and then sumlevel keeps each summary row next to
                // its detail rows. totallevel leads when totals are shown.
                String[] orders = new String[]{this.orderStr, "sumlevel"};
                if ((Boolean)this.params.get("filter_isshowtotal")) {
                    orders = new String[]{"totallevel", this.orderStr, "sumlevel"};
                }

                dataSet = dataSet.orderBy(orders);
            }
            return dataSet;
        } else {
            return dataSet;
        }
    }

    @Override
    protected boolean isNeedDimCurrency() {
        return false;
    }

    @Override
    protected List<String> orinalAmountField() {
        return Arrays.asList("accamount", "accfinamount", "accsurplusamount", "accredamount","accplanamount", "accrealamount");
    }

    @Override
    public String subNameField() {
        return this.allTotalByStatDim.getRight();
    }

    @Override
    public String sumNameField() {
        // Defaults to the first group field. The currency dimension names its summary rows by
        // acccurrencyname.
        String totalField = this.allTotalByStatDim.getLeft()[0];
        if ("currency".equals(this.statDim)) {
            totalField = "acccurrencyname";
        }

        return totalField;
    }

    @Override
    public List<String> groupFields() {
        // A fresh mutable list, so callers can change it without touching the array held in
        // allTotalByStatDim.
        return new ArrayList(Arrays.asList(this.allTotalByStatDim.getLeft()));
    }

    @Override
    public List<String> sumAmountFields() {
        return Arrays.asList(BalanceReportDataListPlugin.AMTOTAL_FIELDS);
    }

    /**
     * Iterates a copy so the caller's dataset is not read here. It returns one id per row in row
     * order.
     */
    private static List<Long> getFinSubscribeIds(DataSet finSubscribeDS){
        DataSet fsDS = finSubscribeDS.copy();
        List<Long> ids = new ArrayList(16);
        for (Row row : fsDS) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * Sums redemption amount and copies per subscription, adds summed revenue, then rewrites the
     * accumulated columns. The left join and "id as finbillno" give every subscription a row keyed
     * by its own id, with null totals when it has no redemption.
     */
    private static DataSet getTotalPlanRev(DataSet finsubDateSetDetails,DataSet redeemSet,DataSet revSet){
        DataSet finsubAndRedeem = finsubDateSetDetails.join(redeemSet,JoinType.LEFT)
                .on("id","finbillno")
                .select("id,id as finbillno,redeemway,realrevenue,iopv,totalamount,totalcopies,avgiopv".split(","))
                .finish();
        // Only amount-redeemed rows are kept here. Rows with any other redeemway value fall out of
        // both branches and end with zero totals after the final join.
        DataSet finsubAndRedeemAndRevAmt = finsubAndRedeem.copy().filter("redeemway='amount_redeem'")
                .addField("totalamount","revamount").addField("totalcopies","totalcopies")
                .groupBy(new String[]{"finbillno"})
                .sum("revamount").sum("totalcopies").finish()
                .select(new String[]{"finbillno","revamount","totalcopies"});
        // The same per-subscription sums for copies-redeemed subscriptions.
        DataSet finsubAndRedeemAndRevCop = finsubAndRedeem.copy().filter("redeemway='copies_redeem'")
                .addField("totalamount","revamount").addField("totalcopies","totalcopies")
                .groupBy(new String[]{"finbillno"})
                .sum("revamount").sum("totalcopies").finish()
                .select(new String[]{"finbillno","revamount","totalcopies"});
        DataSet redeemRec = finsubAndRedeemAndRevAmt.union(finsubAndRedeemAndRevCop);
        DataSet revenueGroups = BalanceReportHelper.groupByAndSum(revSet, new String[]{"finbillno"},
                new String[]{"realamount","totalplanamount"}, new String[0]);
        // The left join keeps subscriptions without revenue bills, with null revenue columns.
        DataSet finsubAndRedeemAndRev = redeemRec.leftJoin(revenueGroups)
                .on("finbillno","finbillno")
                .select(new String[]{"finbillno","realamount","revamount","totalcopies","totalplanamount"}).finish();
        String[] fieldNames = finsubDateSetDetails.getRowMeta().getFieldNames();
        // Example: accfinamount 1000 and redeemed revenamount 300 give accsurplusamount 700.
        // Buying 500 copies and redeeming 120 gives accsurpluscopies 380. For copies redemption
        // the planned amount becomes the realized revenue sum.
        DataSet details = finsubDateSetDetails.leftJoin(finsubAndRedeemAndRev).on("id","finbillno")
                .select(fieldNames,new String[]{"realamount","revamount","totalcopies","totalplanamount"}).finish()
                .updateField("accredamount","revamount")
                .updateField("realamount","case when realamount = null then 0 else realamount end")
                .updateField("revamount","case when revamount = null then 0 else revamount end")
                .updateField("totalcopies","case when totalcopies = null then 0 else totalcopies end")
                .updateField("accsurplusamount","accfinamount-revamount")
                .updateField("accredcopies","totalcopies").updateField("accsurpluscopies","accbuycopies-totalcopies")
                .updateField("accplanamount","case when redeemway='copies_redeem' then realamount else accplanamount end")
                .updateField("accrealamount","realamount");
        return details;
    }

    /**
     * Returns audited redemptions of the given subscriptions. A fredranges end date adds an
     * exclusive upper bound on expiredate taken from DateUtils.getNextDay(end, 1).
     */
    private static DataSet getRedeemSetByfin(DataSet finsubDateSetDetails,Map<String, Object> params){
        List<Long> finSubscribeIds = getFinSubscribeIds(finsubDateSetDetails.copy());
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("finbillno.id", "in", finSubscribeIds));
        Pair<Date, Date> dateSearchRanges = BalanceReportHelper.getDateSearchRanges("fredranges", params);
        if(dateSearchRanges != null && dateSearchRanges.getRight() != null){
            filter.and(new QFilter("expiredate", "<",DateUtils.getNextDay(dateSearchRanges.getRight(),1)));
        }

        DataSet redeemSet = QueryServiceHelper.queryDataSet("BalanceReportDataListPlugindetailGetRedeemSet",
                "cim_redeem",
                "finbillno,expiredate,redeemway,amount as totalamount,copies as totalcopies,iopv as avgiopv,realrevenue",
                new QFilter[]{filter}, null);
        return redeemSet;
    }

    /**
     * Produces redemption and revenue totals per subscription id for the detail rows. Range start
     * dates filter the held redemption and revenue sets before grouping.
     */
    private static DataSet getRedeemSet(DataSet finsubDateSetDetails,DataSet redeemSet,DataSet revSet,Map<String, Object> params){
        Pair<Date, Date> dateSearchRed = BalanceReportHelper.getDateSearchRanges("fredranges", params);
        if(dateSearchRed != null && dateSearchRed.getLeft() != null){
            // yyyyMMdd strings sort in date order, so this text comparison keeps rows whose
            // expiredate is after the day from DateUtils.getLastDay of the range start.
            redeemSet = redeemSet.filter("to_char(expiredate, 'yyyyMMdd')>"
                    + DateUtils.formatString(DateUtils.getLastDay(dateSearchRed.getLeft(),1),"yyyyMMdd"));
        }
        Pair<Date, Date> dateSearchRev = BalanceReportHelper.getDateSearchRanges("frevranges", params);
        if(dateSearchRev != null && dateSearchRev.getLeft() != null){
            revSet =  revSet.filter("to_char(expiredate, 'yyyyMMdd')>"
                    + DateUtils.formatString(DateUtils.getLastDay(dateSearchRev.getLeft(),1),"yyyyMMdd"));
        }
        // Left join keeps subscriptions without redemptions, with null totals, so every detail row
        // gets a group below.
        DataSet finsubAndRedeem = finsubDateSetDetails.copy().join(redeemSet,JoinType.LEFT)
                .on("id","finbillno")
                .select("id,finbillno,redeemway,iopv,totalamount,totalcopies,avgiopv"
                        .split(","))
                .finish();
        DataSet revenueGroups = BalanceReportHelper.groupByAndSum(revSet, new String[]{"finbillno"},
                new String[]{"realamount","totalplanamount"}, new String[0]);
        DataSet redeemGroups = BalanceReportHelper.groupByAndSum(finsubAndRedeem, new String[]{"id"},
                new String[]{"iopv","totalamount","totalcopies"}, new String[]{"avgiopv"});
        // Left join keeps subscriptions without revenue, with null totalplanamount and realamount.
        DataSet finsubAndRedeemAndRev = redeemGroups.join(revenueGroups,JoinType.LEFT)
                .on("id","finbillno")
                .select("id,iopv,totalamount,totalcopies,avgiopv,totalplanamount,realamount".split(","))
                .finish();
        return finsubAndRedeemAndRev;
    }

    /**
     * Adds the gain of copies redemptions to the revenue rows, so later sums treat it like
     * revenue. A frevranges end date caps both sets by comparing yyyyMMdd strings with
     * DateUtils.getNextDay of that end.
     */
    private static DataSet getRevenueSet(DataSet finsubDateSetDetails,DataSet redeemSet,DataSet revenSet,Map<String, Object> params){
        redeemSet = redeemSet.filter("redeemway='copies_redeem'");
        Pair<Date, Date> dateSearchRanges = BalanceReportHelper.getDateSearchRanges("frevranges", params);
        if(dateSearchRanges != null && dateSearchRanges.getRight() != null){
            redeemSet = redeemSet.filter("to_char(expiredate, 'yyyyMMdd')<"
                    + DateUtils.formatString(DateUtils.getNextDay(dateSearchRanges.getRight(),1),"yyyyMMdd")
            );
            revenSet = revenSet.filter("to_char(expiredate, 'yyyyMMdd')<"
                    + DateUtils.formatString(DateUtils.getNextDay(dateSearchRanges.getRight(),1),"yyyyMMdd")
            );
        }
        //份额赎回至截止时间计算累计收益
        DataSet reveCop = finsubDateSetDetails.filter("redeemway='copies_redeem'").leftJoin(redeemSet).on("id","finbillno")
                .select(new String[]{"finbillno","expiredate","totalcopies","avgiopv","iopv"}).finish()
                .addField("totalcopies*(avgiopv-iopv)","realamount").addField("totalcopies*(avgiopv-iopv)","totalplanamount")
                .select("finbillno,expiredate,realamount,totalplanamount");
        return revenSet.union(reveCop);
    }

    /**
     * Returns audited revenue bills of the given subscriptions; amount becomes realamount and
     * revenueamount becomes totalplanamount.
     */
    private static DataSet getRevenSet(DataSet finsubDateSetDetails){
        List<Long> finSubscribeIds = getFinSubscribeIds(finsubDateSetDetails.copy());
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("finbillno.id", "in", finSubscribeIds));
        DataSet revenueSet = QueryServiceHelper.queryDataSet("BalanceReportDataListPlugindetailGetRedeemSet",
                "cim_revenue",
                "finbillno,expiredate,amount as realamount,revenueamount as totalplanamount",
                new QFilter[]{filter}, null);
        return revenueSet;
    }

    /**
     * The unit text is spliced into each expression, so it must be a numeric literal: a unit of
     * 10000 turns 50000 into 5. Copy counts are not scaled.
     */
    private DataSet converAmtByUnitRate(DataSet detail, String currencyUnit) {
        return detail.updateField("amount", String.format("amount/%s", currencyUnit))
                .updateField("surplusamount", String.format("surplusamount/%s", currencyUnit))
                .updateField("totalamount", String.format("totalamount/%s", currencyUnit))
                .updateField("totalplanamount", String.format("totalplanamount/%s", currencyUnit))
                .updateField("iopv", String.format("iopv/%s", currencyUnit))
                .updateField("avgiopv", String.format("avgiopv/%s", currencyUnit))
                .updateField("realamount", String.format("realamount/%s", currencyUnit));
    }

    /**
     * The helper's select prefix is concatenated directly before "id", so it must be empty or end
     * with a comma. Columns get acc* aliases to match AMTSUM_FIELDS.
     */
    private static DataSet getFinsubDateSet(ReportQueryParam param,QFilter filter){
        Pair<String, String> selectFieldAndOrder = BalanceReportHelper.getSelectFieldAndOrder(param);
        DataSet finsubDateSet = QueryServiceHelper.queryDataSet("BalanceReportDataListPlugin",
                "cim_finsubscribe",
                selectFieldAndOrder.getLeft() +
                        "id,finaccount,redeemway,iopv,"
                        + "finaccountf7 as finaccountid,currency as acccurrency,currency.name as acccurrencyname" +
                        ",amount as accfinamount,surplusamount as accsurplusamount, redeemamount as accredamount, buycopies as accbuycopies" +
                        ",surpluscopies as accsurpluscopies,redeemcopies as accredcopies,futureamount as accplanamount,totalamount as accrealamount",
                new QFilter[]{filter}, selectFieldAndOrder.getRight());
        return finsubDateSet;
    }

    /**
     * Builds one row per distinct key and currency pair with the balance from BalanceReportHelper.
     * Ids are cast to Long, so both columns must hold Long values.
     */
    protected DataSet getFinaccountAmt(DataSet sourceDataSet, String statDim) {
        List<Field> fields = new ArrayList();
        String field = "currency".equals(statDim) ? "acccurrency" : "finaccountid";
        fields.add(new Field(field, DataType.LongType));
        fields.add(new Field("acccurrency", DataType.LongType));
        fields.add(new Field("accamount", DataType.BigDecimalType));
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        Algo algo = Algo.create("");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        Iterator<Row> it = sourceDataSet.copy().iterator();
        // Keyed by the two ids joined as text, so the helper is called and a row appended only the
        // first time a pair appears.
        Map<String, BigDecimal> balanceMap = new HashMap(16);

        while(it.hasNext()) {
            Row data = it.next();
            Object finAccountId = data.get(field);
            Object currencyId = data.get("acccurrency");
            String key = String.valueOf(finAccountId) + currencyId;
            BigDecimal amount = BigDecimal.ZERO;
            if (!balanceMap.containsKey(key)) {
                amount = BalanceReportHelper.getBankAccoutBalance(finAccountId, currencyId);
                balanceMap.put(key, amount);
                Object[] rows = new Object[]{(Long)finAccountId, (Long)currencyId, amount};
                dsBuilder.append(rows);
            }
        }

        return dsBuilder.build();
    }
}
