/*
 * Builds the rows of a deposit summary tree report from audited deposit bills, their release
 * (redemption) bills and their revenue bills. queryDataSet is the entry point: it queries and
 * groups deposits first, and in doing so stores their ids and bill numbers in the shared parameter
 * map, which the release and revenue queries then filter on. It left-joins the three grouped sets
 * on the statistic dimensions, derives surplusamount and can fold banks into their bank
 * categories. initFields leaves grouping settings in fieldsMap, and the framework hooks called
 * afterwards (groupFields, sumNameField, addSubRowDataSet) read them. For the institution-only
 * dimension, reDealResultDataSet rebuilds the rows into a tree by institution type, with bank
 * categories, per-type subtotals and a grand total.
 */
package kd.tmc.cim.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.report.helper.ReportHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DepositSumRptDataListPlugin extends AbstractTmcTreeReportDataPlugin {
    /**
     * The three query field lists share the same dimension columns and a constant pid, but each
     * bill type exposes its amount under its own name (amount and planamount, relamount,
     * realrevenue), so the columns stay apart after the joins; billno here feeds addDepositData.
     */
    private static final String DPT_QUERY_FIELDS = "id,0 as pid,org,org.name as orgname,finorginfo,finorginfo.name as finorginfoname,finorginfo.finorgtype.type as finorgtype,investvarieties,investvarieties.name as investvarietiesname,currency,currency.name as currencyname,amount,planamount,billno";
    private static final String REL_QUERY_FIELDS = "id,0 as pid,org,org.name as orgname,finorginfo,finorginfo.name as finorginfoname,finorginfo.finorgtype.type as finorgtype,investvarieties,investvarieties.name as investvarietiesname,currency,currency.name as currencyname,amount as relamount";
    private static final String REV_QUERY_FIELDS = "id,0 as pid,org,org.name as orgname,finorginfo,finorginfo.name as finorginfoname,finorginfo.finorgtype.type as finorgtype,investvarieties,investvarieties.name as investvarietiesname,currency,currency.name as currencyname,actpreinstamt as realrevenue";
    /**
     * Tree bookkeeping columns that getBizSelectFields drops along with the converted sum columns.
     */
    private static final List<String> TREE_LIST_FILTER = Arrays.asList(new String[]{"rowid", "pid", "isgroupnode", "level", "sumlevel"});
    /**
     * Per-instance state filled by initFields inside queryDataSet; hooks that read it depend on
     * queryDataSet having run first on this instance.
     */
    private final Map<String, Object> fieldsMap = new HashMap(16);

    public DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> paramMap = queryParam.getCustomParam();
        // Replaces the chosen statistic currency object with its primary key, so later expressions
        // and the statcurrency column carry the id; a currency must therefore be present in the
        // parameters.
        paramMap.put("filter_statcurrency", ((DynamicObject)paramMap.get("filter_statcurrency")).getPkValue());
        // Must run before the release and revenue queries, because it puts the deposit ids
        // (finbillno) and bill numbers (loanbillno) into paramMap, which those queries filter on.
        DataSet depositBillDS = this.queryDepositBillDS(paramMap);
        // Without any deposit there is nothing to report, so releases and revenue are not queried
        // at all.
        if (ReportHelper.isEmpty(depositBillDS)) {
            return ReportHelper.createEmptyDS();
        } else {
            DataSet releaseBillDS = this.queryReleaseBillDS(paramMap);
            DataSet resultDS;
            if (ReportHelper.isEmpty(releaseBillDS)) {
                // A constant zero relamount keeps the column set the same as on the join path, so
                // addExtFields and later steps can always refer to relamount.
                resultDS = depositBillDS.addFields(new String[]{"0"}, new String[]{"relamount"});
            } else {
                // The left join keeps every deposit group, including groups without a matching
                // release.
                resultDS = this.joinResult(depositBillDS, releaseBillDS, this.getStatDimArr(paramMap), false);
            }

            DataSet reveneBillDS = this.queryRevenueBillDS(paramMap);
            if (ReportHelper.isEmpty(reveneBillDS)) {
                resultDS = resultDS.addFields(new String[]{"0"}, new String[]{"realrevenue"});
            } else {
                // The left side is already the deposit-release result, so passing true adds
                // realrevenue to the selected columns while keeping relamount.
                resultDS = this.joinResult(resultDS, reveneBillDS, this.getStatDimArr(paramMap), true);
            }

            // Runs before returning so the framework hooks that run after this query find their
            // grouping settings in fieldsMap.
            this.initFields(paramMap);
            resultDS = this.addExtFields(resultDS, paramMap);
            return this.dealBankLevel(resultDS, paramMap);
        }
    }

    /**
     * Runs on the framework-processed result. Only the "finorginfo" dimension is rebuilt into a
     * type tree; every case then gets a detail column holding a localized label on detail rows
     * (sumlevel 0) and an empty string on subtotal and total rows.
     */
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        if (dataSet != null && !dataSet.isEmpty()) {
            Map<String, Object> customParam = queryParam.getCustomParam();
            String statDimStr = (String)customParam.get("filter_statdimstr");
            if ("finorginfo".equals(statDimStr)) {
                dataSet = this.dealFinOrgInfoTreeSet(dataSet, customParam);
            }

            String lvalue = ResManager.loadKDString("查看详情", "DepositSumRptDataListPlugin_1", "tmc-cim-report", new Object[0]);
            return dataSet.addField("case when sumlevel = 0 then '" + lvalue + "' else '' end as detail", "detail");
        } else {
            return dataSet;
        }
    }

    /**
     * After the base class adds the exchange rate and stat_ columns, the flat org view and the
     * institution view regroup by the raw filter_statdim, which lacks the currency that
     * getStatDimArr appended. Rows of one org or institution in several currencies then merge; for
     * example, converted amounts of 100 and 700 become one row with 800.
     */
    protected DataSet addExchangeRateAndCurrencyUnit(DataSet bizDataSet, Map<String, Object> paramMap) {
        bizDataSet = super.addExchangeRateAndCurrencyUnit(bizDataSet, paramMap);
        Map<String, Object> customParam = this.getQueryParam().getCustomParam();
        String statDimStr = (String)customParam.get("filter_statdimstr");
        String showType = (String)customParam.get("filter_showttype");
        if ("org".equals(statDimStr) && "tile".equals(showType) || "finorginfo".equals(statDimStr)) {
            String[] statDimArr = (String[])customParam.get("filter_statdim");
            bizDataSet = this.groupDs(bizDataSet, statDimArr);
        }

        return bizDataSet;
    }

    /**
     * Adds subtotal rows only when line totals are requested and initFields gave first-level group
     * fields; the dimensions "org", "currency" and "finorginfo" leave groupFields empty, so they
     * get none.
     */
    protected DataSet addSubRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        Map<String, Object> customParam = this.getQueryParam().getCustomParam();
        boolean isLineTotal = (Boolean)customParam.get("filter_islinetotal");
        if (isLineTotal && !EmptyUtil.isEmpty(this.fieldsMap.get("groupFields"))) {
            List<String> sumAmountFields = this.sumAmountFields();
            List<String> sGroupByFields = (List)this.fieldsMap.get("sGroupByFields");
            String sumNameField = (String)this.fieldsMap.get("sumNameField");
            String sSumNameField = (String)this.fieldsMap.get("sSumNameField");
            List<String> groupFields = (List)this.fieldsMap.get("groupFields");
            List<String> orderFeilds = (List)this.fieldsMap.get("orderFeilds");
            DataSet smallCalDs = this.addSubTotalDataSet(bizDs, groupFields, sumAmountFields, sumNameField);
            String uniqueRow = this.getUniqueRow(groupFields);
            // Subtotal rows get a string rowid built by getUniqueRow from their group values, with
            // pid and isgroupnode '0', so they sit at the top level of the tree next to the detail
            // rows.
            smallCalDs = smallCalDs.updateFields(new String[]{"rowid", "pid"}, new String[]{"cast(rowid as String)", "cast(pid as String)"}).updateFields(new String[]{"rowid", "pid", "isgroupnode"}, new String[]{uniqueRow, "'0'", "'0'"});
            if (EmptyUtil.isNoEmpty(sGroupByFields)) {
                // Second-level subtotals exist only for the three-part dimensions. A copy is
                // passed so that bizDs can still be read for the union below.
                DataSet smallCalDss = this.addSubTotalDataSet(bizDs.copy(), sGroupByFields, sumAmountFields, sSumNameField);
                uniqueRow = this.getUniqueRow(sGroupByFields);
                smallCalDss = smallCalDss.updateFields(new String[]{"rowid", "pid"}, new String[]{"cast(rowid as String)", "cast(pid as String)"}).updateFields(new String[]{"rowid", "pid", "isgroupnode"}, new String[]{uniqueRow, "'0'", "'0'"});
                smallCalDs = smallCalDs.union(smallCalDss);
            }

            // Sorting by orderFeilds places the subtotals with their groups; in the three-part
            // cases sumlevel is the last sort key, so detail rows come before subtotals.
            return bizDs.union(smallCalDs).orderBy(orderFeilds.toArray(new String[0]));
        } else {
            return bizDs;
        }
    }

    /**
     * The base class adds the grand total row only when line totals are on and the dimension is
     * not "finorginfo"; for that dimension dealFinOrgInfoTreeSet adds its own total.
     */
    protected DataSet addSumRowDataSet(DataSet bizDs, Map<String, Object> paramMap) {
        Map<String, Object> customParam = this.getQueryParam().getCustomParam();
        boolean isLineTotal = (Boolean)customParam.get("filter_islinetotal");
        String statDimStr = (String)customParam.get("filter_statdimstr");
        return isLineTotal && !"finorginfo".equals(statDimStr) ? super.addSumRowDataSet(bizDs, paramMap) : bizDs;
    }

    /**
     * Raw amount columns that the base class converts. getReportField names each converted column,
     * e.g. amount becomes stat_amount, which matches sumAmountFields.
     */
    protected List<String> orinalAmountField() {
        return Arrays.asList("amount", "relamount", "realrevenue", "surplusamount", "planamount");
    }

    protected String getReportField(String field) {
        return "stat_" + field;
    }

    /**
     * Column that labels the grand total row, chosen per dimension by initFields.
     */
    public String sumNameField() {
        return (String)this.fieldsMap.get("allSumField");
    }

    /**
     * The list returned is the one held in fieldsMap, so removing currency also changes what later
     * readers of statDimFields see.
     */
    public List<String> groupFields() {
        List<String> groupFields = (List)this.fieldsMap.get("statDimFields");
        Map<String, Object> customParam = this.getQueryParam().getCustomParam();
        String statDimStr = (String)customParam.get("filter_statdimstr");
        String showType = (String)customParam.get("filter_showttype");
        if ("org".equals(statDimStr) && "tile".equals(showType) || "finorginfo".equals(statDimStr)) {
            groupFields.remove("currency");
        }

        return groupFields;
    }

    /**
     * Business org id field and its display name column, for the base class's org handling.
     */
    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("org", "orgname");
    }

    /**
     * Only the single "org" dimension is shown as an org tree.
     */
    protected boolean isNeedOrgTree() {
        Map<String, Object> customParam = this.getQueryParam().getCustomParam();
        String statDim = (String)customParam.get("filter_statdimstr");
        return "org".equals(statDim);
    }

    public List<String> sumAmountFields() {
        return Arrays.asList("stat_amount", "stat_relamount", "stat_planamount", "stat_realrevenue", "stat_surplusamount");
    }

    /**
     * Keeps every column except the converted sums and the tree bookkeeping columns, without
     * duplicates, joined by commas; for example, org, orgname, stat_amount and rowid give
     * "org,orgname".
     */
    public String getBizSelectFields(DataSet bizDs) {
        List<String> selectFields = new ArrayList();
        String[] fields = bizDs.getRowMeta().getFieldNames();

        for (String field : fields) {
            if (!this.sumAmountFields().contains(field) && !TREE_LIST_FILTER.contains(field) && !selectFields.contains(field)) {
                selectFields.add(field);
            }
        }

        return String.join(",", selectFields.toArray(new String[selectFields.size()]));
    }

    /**
     * Sums the raw and the converted amounts; groupBy drops every other column outside statDimArr.
     */
    private DataSet groupDs(DataSet dataSet, String[] statDimArr) {
        return dataSet.groupBy(statDimArr).sum("amount").sum("planamount").sum("relamount").sum("realrevenue").sum("surplusamount").sum("stat_amount").sum("stat_planamount").sum("stat_relamount").sum("stat_realrevenue").sum("stat_surplusamount").finish();
    }

    private DataSet queryDepositBillDS(Map<String, Object> paramMap) {
        QFilter queryFilter = this.transQFilter(paramMap, "deposit");
        DataSet depositBillDS = QueryServiceHelper.queryDataSet("depositSumRptQuery", "ifm_deposit", DPT_QUERY_FIELDS, new QFilter[]{queryFilter}, null);
        if (ReportHelper.isEmpty(depositBillDS)) {
            return ReportHelper.createEmptyDS();
        } else {
            // rowid starts as a copy of org.
            depositBillDS = depositBillDS.addField("org", "rowid");
            // Reads a copy, so depositBillDS can still be grouped next; the ids and bill numbers
            // are collected here because grouping drops them.
            this.addDepositData(depositBillDS, paramMap);
            // Groups per statistic dimension, summing amount and planamount; id and billno are not
            // carried over.
            depositBillDS = depositBillDS.copy().groupBy(this.getStatDimArr(paramMap)).sum("amount").sum("planamount").finish();
            return depositBillDS;
        }
    }

    /**
     * Builds an expression, not a value: sumField, then "+'_'", then "+'_'+field" for each group
     * field, so for [org, statcurrency] the text is sumField followed by
     * +'_'+'_'+org+'_'+statcurrency. Each subtotal row's rowid then combines its own group values.
     */
    private String getUniqueRow(List<String> groupFields) {
        StringBuilder uniqueRow = new StringBuilder(sumField);
        uniqueRow.append("+'_'");

        for (String groupField : groupFields) {
            uniqueRow.append("+'_'+").append(groupField);
        }

        return uniqueRow.toString();
    }

    /**
     * Filters on the deposit ids stored by queryDepositBillDS, so it only returns releases of the
     * deposits already selected. billno is queried but dropped by the grouping.
     */
    private DataSet queryReleaseBillDS(Map<String, Object> paramMap) {
        QFilter queryFilter = this.transQFilter(paramMap, "release");
        DataSet releaseBillDS = QueryServiceHelper.queryDataSet("depositSumRptQuery", "ifm_release", "billno," + REL_QUERY_FIELDS, new QFilter[]{queryFilter}, null);
        if (ReportHelper.isEmpty(releaseBillDS)) {
            return ReportHelper.createEmptyDS();
        } else {
            releaseBillDS = releaseBillDS.addField("org", "rowid");
            releaseBillDS = releaseBillDS.copy().groupBy(this.getStatDimArr(paramMap)).sum("relamount").finish();
            return releaseBillDS;
        }
    }

    /**
     * Revenue is matched to deposits by bill number (loanbillno from addDepositData), not through
     * transQFilter, so only audited revenue of the selected deposits booked up to the cut-off date
     * is counted.
     */
    private DataSet queryRevenueBillDS(Map<String, Object> paramMap) {
        List<QFilter> filterList = new ArrayList(8);
        filterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        List<String> depNumbers = (List)paramMap.get("loanbillno");
        filterList.add(new QFilter("loanbillno", "in", depNumbers));
        Date endDate = ReportHelper.getCutOffDate(paramMap);
        filterList.add(new QFilter("bizdate", "<=", endDate));
        DataSet dptRevDs = QueryServiceHelper.queryDataSet("depositSumRptQueryRevenue", "ifm_dptrevenue", "billno," + REV_QUERY_FIELDS, filterList.toArray(new QFilter[0]), null);
        if (ReportHelper.isEmpty(dptRevDs)) {
            return ReportHelper.createEmptyDS();
        } else {
            dptRevDs = dptRevDs.addField("org", "rowid");
            dptRevDs = dptRevDs.copy().groupBy(this.getStatDimArr(paramMap)).sum("realrevenue").finish();
            return dptRevDs;
        }
    }

    /**
     * Builds the filter shared by deposit and release queries: audited bills of the queried orgs,
     * with optional institution, variety, currency and product filters. billType "deposit" adds
     * interest-date rules, and any other value adds the deposit-id and redemption-date rules.
     */
    private QFilter transQFilter(Map<String, Object> paramMap, String billType) {
        QFilter qfilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        List<Long> orgIds = this.getQueryOrgIds(this.getQueryParam());
        qfilter.and(new QFilter("org", "in", orgIds));
        List<Object> finOrgInfoList = (List)paramMap.get("filter_finorginfo");
        if (EmptyUtil.isNoEmpty(finOrgInfoList)) {
            qfilter.and(new QFilter("finorginfo", "in", finOrgInfoList));
        }

        List<Object> investVarieties = (List)paramMap.get("filter_investvarieties");
        if (EmptyUtil.isNoEmpty(investVarieties)) {
            qfilter.and(new QFilter("investvarieties", "in", investVarieties));
        }

        Date endDate = ReportHelper.getCutOffDate(paramMap);
        if (StringUtils.equals(billType, "deposit")) {
            qfilter.and(new QFilter("intdate", "<=", endDate));
            Boolean isInclude = (Boolean)paramMap.get("filter_isinclude");
            // When finished subscriptions are excluded, a deposit is still kept if its last
            // redemption comes after the cut-off date, because it was still held on that date.
            if (!isInclude) {
                qfilter.and((new QFilter("bizstatus", "!=", "subscribe_end")).or(new QFilter("lastredeemdate", ">", endDate)));
            }

            this.addIntStartFilter(paramMap, qfilter);
        } else {
            List<Object> depositIds = (List)paramMap.get("finbillno");
            qfilter.and(new QFilter("finbillno", "in", depositIds));
            qfilter.and(new QFilter("redeemdate", "<=", endDate));
        }

        // Online-channel bills count only when their bank status equals the TS value; bills of any
        // other channel are kept regardless of bank status.
        qfilter.and((new QFilter("tradechannel", "!=", TradeChannelEnum.ONLINE.getValue())).or((new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue())).and(new QFilter("bebankstatus", "=", BebankStatusEnum.TS.getValue()))));
        List<Object> currencyIds = (List)paramMap.get("filter_currency");
        if (EmptyUtil.isNoEmpty(currencyIds)) {
            qfilter.and(new QFilter("currency", "in", currencyIds));
        }

        List<Object> productIds = (List)paramMap.get("filter_product");
        if (EmptyUtil.isNoEmpty(productIds)) {
            qfilter.and(new QFilter("product", "in", productIds));
        }

        // Excludes bills whose currency id is 0.
        qfilter.and(new QFilter("currency", "!=", 0));
        return qfilter;
    }

    /**
     * Left-joins on every statistic dimension. For example, a left group (org 1, CNY) with amount
     * 500 and a right group with relamount 200 give one row with both values; an unmatched left
     * group gets a null right-side amount.
     */
    private DataSet joinResult(DataSet depositBillDS, DataSet releaseBillDS, String[] statDimArr, boolean isRevenue) {
        if (ReportHelper.isEmpty(depositBillDS)) {
            return ReportHelper.createEmptyDS();
        } else if (ReportHelper.isEmpty(releaseBillDS)) {
            return depositBillDS;
        } else {
            JoinDataSet jds = depositBillDS.join(releaseBillDS, JoinType.LEFT);

            for (String statDim : statDimArr) {
                jds = jds.on(statDim, statDim);
            }

            List<String> selectFields = new ArrayList(16);
            selectFields.addAll(Arrays.asList(statDimArr));
            if (isRevenue) {
                selectFields.addAll(Arrays.asList("amount", "relamount", "planamount", "realrevenue"));
            } else {
                selectFields.addAll(Arrays.asList("amount", "relamount", "planamount"));
            }

            return jds.select(selectFields.toArray(new String[0])).finish();
        }
    }

    private DataSet addExtFields(DataSet dataSet, Map<String, Object> paramMap) {
        // Treats a null relamount from an unmatched left join as zero: amount 500 with relamount
        // 200 gives 300, and amount 500 with null gives 500.
        DataSet resultDS = dataSet.addField("case when relamount is null then amount else amount - relamount end", "surplusamount");
        resultDS = resultDS.orderBy((String[])paramMap.get("order_fields"));
        return resultDS;
    }

    /**
     * Sets the grouping settings per dimension string. groupFields drive first-level subtotals,
     * sGroupByFields drive second-level subtotals for the three-part dimensions, and orderFeilds
     * sort the subtotals into place. allSumField labels the grand total, while sumNameField and
     * sSumNameField are the columns that carry subtotal labels. An unrecognized string leaves
     * every list and name empty.
     */
    private void initFields(Map<String, Object> param) {
        String statDim = (String)param.get("filter_statdimstr");
        List<String> groupByFields = new ArrayList(10);
        List<String> sGroupByFields = new ArrayList(10);
        List<String> orderFeilds = new ArrayList(10);
        String allSumField = "";
        String sumNameField = "";
        String sSumNameField = "";
        switch(statDim) {
            case "org,finorginfo,currency":
                groupByFields = Arrays.asList("org", "orgname", "statcurrency");
                sGroupByFields = Arrays.asList("org", "orgname", "finorginfo", "finorginfoname", "statcurrency");
                orderFeilds = Arrays.asList("org desc", "finorginfo desc", "sumlevel");
                allSumField = "orgname";
                sumNameField = "finorginfoname";
                sSumNameField = "currencyname";
                break;
            case "finorginfo,org,currency":
                groupByFields = Arrays.asList("finorginfo", "finorginfoname", "statcurrency");
                sGroupByFields = Arrays.asList("finorginfo", "finorginfoname", "org", "orgname", "statcurrency");
                orderFeilds = Arrays.asList("finorginfo desc", "org desc", "sumlevel");
                allSumField = "finorginfoname";
                sumNameField = "orgname";
                sSumNameField = "currencyname";
                break;
            case "finorginfo,currency":
                groupByFields = Arrays.asList("finorginfo", "finorginfoname", "statcurrency");
                orderFeilds.add("finorginfo");
                allSumField = "finorginfoname";
                sumNameField = "currencyname";
                break;
            case "investvarieties,currency":
                groupByFields = Arrays.asList("investvarieties", "investvarietiesname", "statcurrency");
                orderFeilds.add("investvarieties");
                allSumField = "investvarietiesname";
                sumNameField = "currencyname";
                break;
            case "org,currency":
                groupByFields = Arrays.asList("org", "orgname", "statcurrency");
                orderFeilds.add("org");
                allSumField = "orgname";
                sumNameField = "currencyname";
                break;
            case "org":
                orderFeilds.add("org");
                allSumField = "orgname";
                break;
            case "currency":
                orderFeilds.add("currency");
                allSumField = "currencyname";
                break;
            case "finorginfo":
                orderFeilds.add("finorginfo");
                allSumField = "finorginfoname";
                break;
            default:
                break;
        }

        // statDimFields includes the currency that getStatDimArr appends for the "org" and
        // "finorginfo" dimensions.
        this.fieldsMap.put("statDimFields", Arrays.stream(this.getStatDimArr(param)).collect(Collectors.toList()));
        this.fieldsMap.put("groupFields", groupByFields);
        this.fieldsMap.put("allSumField", allSumField);
        this.fieldsMap.put("sumNameField", sumNameField);
        this.fieldsMap.put("sGroupByFields", sGroupByFields);
        this.fieldsMap.put("sSumNameField", sSumNameField);
        this.fieldsMap.put("orderFeilds", orderFeilds);
    }

    /**
     * Both converted and raw amounts are summed for the per-type subtotals in
     * dealFinOrgInfoTreeSet.
     */
    private List<String> getSumFields() {
        List<String> fields = new ArrayList();
        fields.add("stat_relamount");
        fields.add("stat_realrevenue");
        fields.add("stat_amount");
        fields.add("stat_planamount");
        fields.add("stat_surplusamount");
        fields.add("relamount");
        fields.add("realrevenue");
        fields.add("amount");
        fields.add("planamount");
        fields.add("surplusamount");
        return fields;
    }

    /**
     * Splits the rows by institution type, one filtered copy per enabled type. Rows whose type is
     * not enabled fall into no group and do not appear in the result.
     */
    private DataSet dealFinOrgInfoTreeSet(DataSet dataSet, Map<String, Object> param) {
        Set<String> types = this.getFinOrgTypes();
        if (EmptyUtil.isEmpty(types)) {
            return dataSet;
        } else {
            Map<String, DataSet> dataMap = new HashMap(types.size());

            for (String type : types) {
                dataMap.put(type, dataSet.copy().filter(String.format("finorgtype = '%s'", type)));
            }

            // Type "0" rows are built into a bank category tree, unless level 1 has already folded
            // them into categories. The other types are flattened, with pid 0 and their own
            // finorginfo as rowid. result is null when no type "0" rows exist, which is why the
            // loop checks for null.
            DataSet result = "1".equals(param.get("filter_level")) ? null : this.dealBankTypeData(dataMap.remove("0"));
            if (EmptyUtil.isNoEmpty(dataMap)) {
                for (Map.Entry<String, DataSet> map : dataMap.entrySet()) {
                    DataSet data = map.getValue().select("finorginfo, finorginfoname, finorgtype, 0 as amount, stat_amount, 0 as relamount, stat_relamount, 0 as planamount, stat_planamount, 0 as realrevenue, stat_realrevenue, 0 as surplusamount, stat_surplusamount, 0 as isgroupnode, finorginfo as rowid, 0 as pid, '' as pname");
                    result = result == null ? data : result.union(data);
                }
            }

            if (null != result && !result.isEmpty()) {
                // Every row gets sumlevel 0, an orderfield key for its type and the statistic
                // currency id, and is sorted by orderfield so each type's rows stay together.
                result = result.addFields(new String[]{"0", this.getOrderFieldSql(), param.get("filter_statcurrency").toString()}, new String[]{"sumlevel", "orderfield", "statcurrency"}).orderBy(new String[]{"orderfield"});
                boolean isLineTotal = (Boolean)param.get("filter_islinetotal");
                if (!isLineTotal) {
                    return result;
                } else {
                    // Only top-level rows (pid=0) are summed, so banks already counted in a
                    // category parent are not counted twice. Each subtotal gets sumlevel 1, its
                    // type's label as name and its orderfield as rowid, so it sorts among its
                    // type's rows.
                    DataSet subTotalDs = this.addSubTotalDataSet(result.copy().filter("pid=0"), Arrays.asList("finorgtype", "orderfield", "statcurrency"), this.getSumFields(), "finorginfoname").select(new String[]{"finorginfo", this.getFinOrgTypeSql(), "finorgtype", "0 as amount", "stat_amount", "0 as relamount", "stat_relamount", "0 as planamount", "stat_planamount", "0 as realrevenue", "stat_realrevenue", "0 as surplusamount", "stat_surplusamount", "0 as isgroupnode", "orderfield as rowid", "0 as pid", "'' as pname", "1 as sumlevel", "orderfield", "statcurrency"});
                    String allSumField = (String)this.fieldsMap.get("allSumField");
                    // The grand total is also taken over the top-level rows only, per statistic
                    // currency, and labelled with allSumField.
                    DataSet allCalDs = this.addAllTotalDataSet(result.copy().filter("pid=0"), this.sumAmountFields(), Collections.singletonList("statcurrency"), allSumField);
                    allCalDs = allCalDs.updateField("pid", "0 as pid").updateField("rowid", RandomUtils.nextInt() + "");
                    // The total is appended after sorting, so it comes after every type row and
                    // subtotal.
                    return result.union(subTotalDs).orderBy(new String[]{"orderfield"}).union(allCalDs);
                }
            } else {
                return ReportHelper.createEmptyDS();
            }
        }
    }

    /**
     * Builds a CASE expression that maps each enabled type code to a localized label pattern
     * filled with the type's combo display name from the metadata.
     */
    private String getFinOrgTypeSql() {
        DynamicObjectCollection finOrgTypes = QueryServiceHelper.query("bd_finorgtype", "type", new QFilter[]{new QFilter("enable", "=", true)});
        Set<String> types = finOrgTypes.stream().map((v) -> {
            return v.getString("type");
        }).collect(Collectors.toSet());
        ComboProp property = (ComboProp)EntityMetadataCache.getDataEntityType("bd_finorgtype").getProperty("type");
        List<ValueMapItem> comboItems = property.getComboItems();
        Map<String, LocaleString> combMap = comboItems.stream().collect(Collectors.toMap(ValueMapItem::getValue, ValueMapItem::getName));
        StringBuilder sb = new StringBuilder();
        sb.append("case ");

        for (String type : types) {
            sb.append(String.format("when finorgtype = '%s' then '%s' ", type, String.format(ResManager.loadKDString("%s小计", "DepositSumRptDataListPlugin_2", "tmc-cim-report", new Object[0]), combMap.get(type))));
        }

        sb.append("end as finorginfoname");
        return sb.toString();
    }

    /**
     * Builds a CASE expression that gives each enabled type a key: one random base plus 101, 102
     * and so on in iteration order; with base 5000 and two types, the keys are 5101 and 5102.
     */
    private String getOrderFieldSql() {
        int i = RandomUtils.nextInt();
        StringBuilder sb = new StringBuilder();
        sb.append("case ");
        int cardinal = 101;

        for (String finOrgType : this.getFinOrgTypes()) {
            sb.append(String.format("when finorgtype = '%s' then %s ", finOrgType, i + cardinal));
            ++cardinal;
        }

        sb.append("end as orderfield");
        return sb.toString();
    }

    /**
     * Joins the bank rows to their institution records to take the bank category as pid and the
     * category name as pname, with the institution id as rowid. It then appends one parent row per
     * category from getParentSumDs.
     */
    private DataSet addBankTypeCol(DataSet allFinDataSets, DataSet dataSet, Set<Object> ids) {
        DataSet thirdsFinDataSet = allFinDataSets.copy().filter(String.format("id in (%s)", this.getIdStr(ids)));
        dataSet = dataSet.join(thirdsFinDataSet.copy(), JoinType.LEFT).on("finorginfo", "id").select(new String[]{"finorginfo", "finorginfoname", "finorgtype", "amount", "stat_amount", "relamount", "stat_relamount", "planamount", "stat_planamount", "realrevenue", "stat_realrevenue", "surplusamount", "stat_surplusamount", "0 as isgroupnode"}, new String[]{"id as rowid", "bank_cate as pid", "pcatename as pname"}).finish();
        dataSet = dataSet.union(this.getParentSumDs(dataSet));
        return dataSet;
    }

    /**
     * Renders the ids as a comma list, e.g. 1,2,3, for the "id in (...)" filter text.
     */
    private String getIdStr(Set<Object> banks) {
        StringJoiner stringJoiner = new StringJoiner(",");
        banks.stream().map(String::valueOf).forEach(stringJoiner::add);
        return stringJoiner.toString();
    }

    /**
     * Creates one parent row per category (pid > 0), summing the converted amounts and zeroing the
     * raw ones, with isgroupnode 1, rowid set to the category id and pid 0. Two banks of category
     * 9 with 100 and 50 give one row with 150.
     */
    private DataSet getParentSumDs(DataSet bankDs) {
        DataSet pidGroupDataSet = bankDs.copy().filter("pid > 0").groupBy(new String[]{"pid", "pname"}).sum("stat_amount").sum("stat_planamount").sum("stat_realrevenue").sum("stat_surplusamount").sum("stat_relamount").finish();
        return pidGroupDataSet.select("pid as finorginfo, pname as finorginfoname, '0' as finorgtype, 0 as amount, stat_amount, 0 as relamount, stat_relamount, 0 as planamount, stat_planamount, 0 as realrevenue, stat_realrevenue, 0 as surplusamount, stat_surplusamount, 1 as isgroupnode,pid as rowid, 0 as pid, pname");
    }

    /**
     * For the single "org" or "finorginfo" dimension, currency is appended to a copy, e.g. ["org"]
     * becomes ["org","currency"], so the queries group per currency; the other dimension strings
     * are returned as given.
     */
    private String[] getStatDimArr(Map<String, Object> paramMap) {
        String statDimStr = (String)paramMap.get("filter_statdimstr");
        String[] statDimArr = (String[])paramMap.get("filter_statdim");
        if (!"org".equals(statDimStr) && !"finorginfo".equals(statDimStr)) {
            return statDimArr;
        } else {
            int length = statDimArr.length;
            statDimArr = Arrays.copyOf(statDimArr, length + 1);
            statDimArr[length] = "currency";
            return statDimArr;
        }
    }

    /**
     * Returns an empty set when no type is enabled, so dealFinOrgInfoTreeSet then leaves the data
     * unchanged.
     */
    private Set<String> getFinOrgTypes() {
        DynamicObjectCollection finOrgTypes = QueryServiceHelper.query("bd_finorgtype", "type", new QFilter[]{new QFilter("enable", "=", true)});
        return EmptyUtil.isEmpty(finOrgTypes) ? new HashSet() : finOrgTypes.stream().map((v) -> {
            return v.getString("type");
        }).collect(Collectors.toSet());
    }

    /**
     * Returns null for an empty input, which the caller treats as having no bank rows; otherwise
     * it loads each bank's category and builds the category tree.
     */
    private DataSet dealBankTypeData(DataSet bankDS) {
        if (ReportHelper.isEmpty(bankDS)) {
            return null;
        } else {
            Set<Object> bankInfoIds = new HashSet();

            for (Row row : bankDS.copy()) {
                bankInfoIds.add(row.getLong("finorginfo"));
            }

            DataSet banInfoDataSet = QueryServiceHelper.queryDataSet("bd_finorginfo_tree", "bd_finorginfo", "id,bank_cate,bank_cate.name pcatename ,finorgtype,finorgtype.name ptypename", (new QFilter("id", "in", bankInfoIds)).toArray(), "createtime");
            if (EmptyUtil.isNoEmpty(bankInfoIds)) {
                bankDS = this.addBankTypeCol(banInfoDataSet, bankDS, bankInfoIds);
            }

            return bankDS;
        }
    }

    /**
     * Stores the deposit ids and bill numbers in the shared parameter map, where transQFilter and
     * queryRevenueBillDS read them.
     */
    private void addDepositData(DataSet dataSet, Map<String, Object> param) {
        List<Object> depositIds = new ArrayList(16);
        List<String> depNumbers = new ArrayList(16);

        for (Row row : dataSet.copy()) {
            depositIds.add(row.get("id"));
            depNumbers.add(row.getString("billno"));
        }

        param.put("finbillno", depositIds);
        param.put("loanbillno", depNumbers);
    }

    private DataSet dealBankLevel(DataSet dataSet, Map<String, Object> param) {
        String bankLevel = (String)param.get("filter_level");
        // An empty level or "2" keeps institutions as they are, as does a dimension without the
        // institution. Any other level replaces each bank (type '0') by its bank category and sums
        // per category.
        if (!EmptyUtil.isEmpty(bankLevel) && !StringUtils.equals(bankLevel, "2") && Arrays.asList(this.getStatDimArr(param)).contains("finorginfo")) {
            List<Long> finOrgIds = new ArrayList();

            for (Row row : dataSet.copy()) {
                finOrgIds.add(row.getLong("finorginfo"));
            }

            DataSet finOrgDS = QueryServiceHelper.queryDataSet("dealBankLevelQuery", "bd_finorginfo", "id,finorgtype.type as finorgtype, bank_cate.name ptypename,bank_cate.id as bankcateid", new QFilter[]{new QFilter("id", "in", finOrgIds)}, null);
            // The left join adds each institution's type, bank category name and bank category id
            // to the row.
            DataSet reslutDS = dataSet.leftJoin(finOrgDS).on("finorginfo", "id").select(dataSet.getRowMeta().getFieldNames(), new String[]{"finorgtype", "ptypename", "bankcateid"}).finish();
            // For banks (type '0'), the institution id and name are replaced by the category id
            // and name, so grouping merges banks of one category.
            DataSet bankDS = reslutDS.copy().filter("finorgtype = '0'").updateFields(new String[]{"finorginfoname", "finorginfo"}, new String[]{"ptypename", "bankcateid"});
            // Sums the raw amounts per dimension. groupBy drops finorgtype, so '0' is added back;
            // banks A (category 9, 100) and B (category 9, 50) in one currency become one row for
            // category 9 with 150.
            bankDS = bankDS.orderBy(new String[]{"finorgtype"}).groupBy(this.getStatDimArr(param)).sum("amount").sum("relamount").sum("planamount").sum("realrevenue").sum("surplusamount").finish().addField("'0'", "finorgtype");
            // Non-bank rows are projected onto the grouped bank columns so that both sides of the
            // union have the same schema.
            return reslutDS.filter("finorgtype != '0'").select(bankDS.getRowMeta().getFieldNames()).union(bankDS).orderBy(new String[]{"finorgtype"});
        } else {
            return dataSet;
        }
    }

    /**
     * Adds a half-open interest-date range: thismonth runs from the first of the month to the
     * first of the next month, thisweek from the week's first day to next Monday, and thisday from
     * today to tomorrow. Any other value uses the user's dates, with an end day D becoming "< D+1"
     * so day D is included.
     */
    private void addIntStartFilter(Map paramMap, QFilter qfilter) {
        String intStart = (String)paramMap.get("filter_intstart");
        // With no interest-start choice, no interest-date range is added.
        if (!EmptyUtil.isEmpty(intStart)) {
            Date currentDate = DateUtils.getCurrentDate();

            Date intStartDate;
            Date intEndDate;
            switch(intStart) {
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
                    intStartDate = (Date)paramMap.get("selfdefine_startdate");
                    intEndDate = DateUtils.getNextDay((Date)paramMap.get("selfdefine_enddate"), 1);
            }

            qfilter.and(new QFilter("intdate", ">=", intStartDate));
            qfilter.and(new QFilter("intdate", "<", intEndDate));
        }
    }
}
