/*
 * Builds the rows of a summary report over audited financial subscription bills. It loads
 * subscriptions up to a cutoff date, attaches their audited redemptions and revenue records,
 * converts the amounts into the chosen statistic currency and amount unit, and groups them by the
 * dimension named in stat_dimfield. query hands the organization-step layout to the base class and
 * sends every other layout through queryDataSetByTile. That method calls queryDataSetCommon for
 * the grouped rows, then buildCalAllDataSet for bank-level grouping, subtotals, a total row and
 * the rowid/pid links. Each public entry point rebuilds its parameter map with transQueryParam,
 * and both result paths end in addDetail.
 */
package kd.tmc.cim.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.report.helper.DepositReportHelper;
import kd.tmc.cim.report.helper.ReportHelper;
import kd.tmc.fbp.common.enums.BeBillStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 理财认购汇总报表数据插件
 *
 */
public class SumReportDataPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Columns read from each subscription bill; id is later the join key for redemptions and
     * revenue, and amount is renamed oriamt because it is still in the bill's own currency.
     */
    private static final String FINSUB_SELECT = "id,org,org.name as orgname,finorginfo,finorginfo.name as finorginfoname,investvarieties as invest," +
            "investvarieties.name as investname,currency,currency.name as currencyname,amount as oriamt,buycopies,finservicestatus,iopv,cleardate";
    /**
     * factrevenue keeps realrevenue only for copies_redeem redemptions and is 0 for any other
     * redeem way, so only those redemptions add to realised and remaining revenue later.
     */
    private static final String REDEEM_SELECT = "finbillno,amount as oriredeemamt,copies,redeemdate as lastredeemdate,case when redeemway='copies_redeem' then realrevenue else 0 end as factrevenue";
    /**
     * Revenue-record columns, summed per subscription through finbillno before they are joined
     * back.
     */
    private static final String REVENUE_SELECT = "finbillno,amount as orirealamt,revenueamount as orifutureamt";
    /**
     * One shared column list, so the bank rows, category parents, non-bank rows, subtotals and
     * total in operateFinTreeDataSet have the same columns in the same order when unioned.
     */
    private static final String BANKLEVEL_SELECT = "finorginfoname,finorginfo,rowid,pid,statamt, statredeemamt, statsurpamt, statfutureamt, statrealamt, amount, redeemamount,"
            + "surplusamount, futureamount, realrevenue, buycopies, copies, surpluscopies, sumlevel, secondlevel,isgroupnode,type";

    /**
     * The organization dimension in step layout is built by the base class, and only the
     * target-currency column and the detail label are added here; an empty or null result is
     * returned without them. Every other layout goes through queryDataSetByTile.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam) {
        Map<String, Object> paraMap = transQueryParam(queryParam);
        if ("o".equals(paraMap.get("filter_statdim")) && "step".equals(paraMap.get("filter_showttype"))) {
            DataSet abstractDataSet = super.query(queryParam);
            if (abstractDataSet != null && !abstractDataSet.isEmpty()) {
                // The statistic currency's primary key becomes a constant expression for the
                // tocurrency column, e.g. a key of 123 gives 123 on every row.
                abstractDataSet = abstractDataSet.addField(((DynamicObject) paraMap.get("filter_statcurrency")).getPkValue() + "", "tocurrency");
                return addDetail(abstractDataSet);
            } else {
                return abstractDataSet;
            }
        } else {
            return queryDataSetByTile(queryParam);
        }
    }

    /**
     * 按平铺,不分组或者分区域/总行/机构进行的展示.
     *
     * @param queryParam
     * @return
     */
    public DataSet queryDataSetByTile(ReportQueryParam queryParam) {
        // Grouped rows get subtotals and totals first. Then, except for the finance-org dimension
        // that keeps the rowid/pid its tree was built with, they get a group-derived rowid. The
        // currency and detail columns are added last.
        Map<String, Object> paraMap = transQueryParam(queryParam);
        DataSet dataSet = queryDataSetCommon(queryParam);
        DataSet resultDs = buildCalAllDataSet(dataSet, paraMap);
        if (!"f".equals(paraMap.get("filter_statdim"))) { //非分区域/总行/机构进行的展示
            String dimField = (String) paraMap.get("stat_dimfield");
            List<String> groupList = buildGroupField(dimField);
            resultDs = resultDs.updateField("rowid", getUniqueRow(groupList));  // 树结构才需要唯一且固定的行标识列
        }
        // Same tocurrency column as in query, but with an L suffix so the expression is a long
        // literal, e.g. 123L.
        resultDs = resultDs.addField(((DynamicObject) paraMap.get("filter_statcurrency")).getPkValue() + "L", "tocurrency");
        return addDetail(resultDs);
    }

    public DataSet queryDataSetCommon(ReportQueryParam queryParam) {
        Map<String, Object> paraMap = transQueryParam(queryParam);
        // The org ids resolved from the query are stored under filter_org so buildCommonFilter can
        // read them like any other parameter.
        paraMap.put("filter_org", getQueryOrgIds(queryParam));
        List<QFilter> commonFilters = buildCommonFilter(paraMap);
        List<QFilter> finSubFilters = buildFinSubQueryFilter(commonFilters, paraMap);
        DataSet finSubDs = QueryServiceHelper.queryDataSet("SumReportDataPlugin_QueryFinSub", "cim_finsubscribe",
                FINSUB_SELECT, finSubFilters.toArray(new QFilter[0]), "");
        // Redemptions are restricted to the ids of the subscriptions just loaded, so this query
        // has to follow the subscription query.
        List<QFilter> redeemFilters = buildRedeemQueryFilter(commonFilters, paraMap, finSubDs);
        DataSet redeemDs = QueryServiceHelper.queryDataSet("SumReportDataPlugin_QueryRedeem", "cim_redeem",
                REDEEM_SELECT, redeemFilters.toArray(new QFilter[0]), "");
        // Captured before the joins so later group-bys and selects can name exactly the
        // subscription columns.
        String[] finSubProps = finSubDs.getRowMeta().getFieldNames();
        // [认购+赎回+赎回收益]
        DataSet afterJoinDs = finSubDs.leftJoin(redeemDs).on("id", "finbillno")
                .select(finSubProps, redeemDs.getRowMeta().getFieldNames()).finish();
        // 不含已到期 + 已收益清算（含已到期）的 业务
        afterJoinDs = dealDataSetByIsInclude(afterJoinDs, paraMap);
        // 理财认购根据id重复的赎回信息，要累加
        DataSet distinctDs = afterJoinDs.groupBy(finSubProps).sum("oriredeemamt").sum("copies").sum("factrevenue").finish()
                .select(String.join(",", finSubProps) + ",oriredeemamt,copies,factrevenue");
        // [认购+赎回+实际收益]
        List<QFilter> revenueFilters = buildRevenueQueryFilter(distinctDs, paraMap);
        // Revenue ids come from distinctDs, after dealDataSetByIsInclude, so subscriptions removed
        // there are not looked up by id.
        DataSet revenueDs = QueryServiceHelper.queryDataSet("SumReportDataPlugin_QueryRevenue", "cim_revenue",
                REVENUE_SELECT, revenueFilters.toArray(new QFilter[0]), "");
        // Several revenue records per subscription are summed first, so the left join below adds
        // at most one revenue row and does not duplicate the subscription.
        DataSet distinctRevenueDs = revenueDs.groupBy(new String[]{"finbillno"}).sum("orirealamt").sum("orifutureamt").finish();
        // The left join keeps subscriptions without revenue; their orirealamt and orifutureamt
        // stay null until the select below counts null as 0.
        DataSet dstinctAllDs = distinctDs.leftJoin(distinctRevenueDs).on("id", "finbillno")
                .select(distinctDs.getRowMeta().getFieldNames(), new String[]{"orirealamt", "orifutureamt"}).finish();
        // E.g. revenue 30 plus redemption revenue 5 gives orirealamt 35; a subscription with
        // neither gets 0.
        DataSet afterAddRealDs = dstinctAllDs.select(String.join(",", finSubProps)
                + ",oriredeemamt,copies,factrevenue,"            //实际收益、剩余收益由赎回信息上来
                + "case when orirealamt is not null then orirealamt else 0 end"
                + " +case when factrevenue is null then 0 else factrevenue end as orirealamt," //实际收益要重新计算（原实际收益+赎回收益）
                + "case when orifutureamt is not null then orifutureamt else 0 end"
                + " +case when factrevenue is null then 0 else factrevenue end as orifutureamt"   // 剩余收益要重新计算（原剩余收益+赎回收益）
        );
        // Conversion runs after the revenue sums because it turns the ori* columns into stat* and
        // plain amount columns, which dealDataSetByStatDim then groups.
        DataSet afterExchangedDs = getDsConverEx(afterAddRealDs, paraMap);
        return dealDataSetByStatDim(afterExchangedDs, paraMap);
    }

    /**
     * 处理平铺数据集，需要按是否分银行等级，是否含小计，是否含合计计算数据
     *
     * @param dataSet
     * @param paraMap
     * @return
     */
    private DataSet buildCalAllDataSet(DataSet dataSet, Map<String, Object> paraMap) {
        // Bank-level regrouping applies only to the ofc, foc and fc dimensions and only when
        // filter_banklevel is "1"; the f dimension gets its bank tree in operateFinTreeDataSet
        // instead.
        String statDim = (String) paraMap.get("filter_statdim");
        List<String> finList = Arrays.asList("ofc", "foc", "fc");
        String dimField = (String) paraMap.get("stat_dimfield");
        if (finList.contains(statDim) && "1".equals(paraMap.get("filter_banklevel"))) {
            dataSet = groupByBankLevelDataSet(dataSet, dimField);
        }

        // The thirteen columns summed for totals and subtotals, including the surplus columns
        // derived in dealDataSetByStatDim.
        List<String> sumFields = Arrays.asList("statamt", "statredeemamt", "statsurpamt", "statfutureamt", "statrealamt",
                "amount", "redeemamount", "surplusamount", "futureamount", "realrevenue", "buycopies", "copies", "surpluscopies");
        // The total's label goes into the name column of the first dimension segment, e.g.
        // stat_dimfield finorginfo+currency puts it in finorginfoname. All three branches use this
        // row only when filter_islinetotal is true.
        DataSet allCalDs = addAllTotalDataSet(dataSet, sumFields, null, dimField.split("\\+")[0] + "name");
        // A random integer serves as the total's rowid, and pid 0 puts it at the top level; it is
        // drawn anew on every query.
        allCalDs = allCalDs.updateFields(new String[]{"rowid", "pid"}, new String[]{RandomUtils.nextInt() + "", "0"}); //合计行只显示一行，随便使用一个id
        DataSet resultDs;
        if (isTreeDataSet(paraMap)) {//如果是树结构的，smallcaldataset就不需要额外进行计算了
            resultDs = operateOrgTreeDataSet(allCalDs, dataSet, paraMap, sumFields);
        } else if (isFinTreeDataSet(paraMap)) {
            resultDs = operateFinTreeDataSet(allCalDs, dataSet, paraMap, sumFields);
        } else {//平铺的，需要额外根据是否显示合计小计去加
            resultDs = operateNotTreeDataSet(allCalDs, dataSet, paraMap, sumFields);
        }
        return resultDs;
    }

    private DataSet operateNotTreeDataSet(DataSet allCalDs, DataSet dataSet, Map<String, Object> paraMap, List<String> sumFields) {
        // When filter_islinetotal is false the grouped rows are returned unchanged and the
        // prepared total row is dropped.
        boolean isNeedAllCal = (Boolean) paraMap.get("filter_islinetotal");
        DataSet resultDs = dataSet;
        DataSet baseDs;//存放小计结果
        if (isNeedAllCal) {//如果选择了合计、小计，才进行计算
            // An empty set with the same row meta lets each subtotal level be unioned in without a
            // special first case.
            baseDs = Algo.create("SumReportDataPlugin_EmptyDataSet").createDataSetBuilder(dataSet.getRowMeta()).build();

            int i = 0;
            String tmpStr = (String) paraMap.get("stat_dimfield");
            String sumNameField = (String) paraMap.get("stat_sumfield");
            String orderByField = (String) paraMap.get("stat_orderfield");
            // Each pass drops the last dimension segment and adds one subtotal level, so n
            // segments give n-1 levels. E.g. org+finorginfo+currency gives org+finorginfo (i=0),
            // then org (i=1), and the loop stops once no '+' remains past position 0.
            while (tmpStr.lastIndexOf("+") > 0) {
                tmpStr = tmpStr.substring(0, tmpStr.lastIndexOf("+"));
                List<String> subGroupList = buildGroupField(tmpStr);
                // stat_sumfield lists one label field per level, in the same order, and needs at
                // least as many entries as there are levels or the index runs past its end.
                DataSet smallCalDs = addSubTotalDataSet(dataSet, subGroupList, sumFields, sumNameField.split(",")[i]);

                //pid与rowid的组装逻辑，只记录分组组成的路径信息即可，不要加'_'之类的特殊字符
                // 因为这样子后续才可以通过下级字段的包含父节点标识去查找出子级的记录栏目
                smallCalDs = smallCalDs.updateField("rowid", tmpStr + "+oriamt+copies")
                        .updateField("pid", "0");

                //分组列的顺序也对应了小计的顺序 0、1、2.......
                if (i == sumNameField.split(",").length - 1) {
                    // secondlevel 1 goes only to the level whose index equals the last
                    // stat_sumfield entry; every other level gets 0.
                    smallCalDs = smallCalDs.updateField("secondlevel", "1");
                } else {
                    smallCalDs = smallCalDs.updateField("secondlevel", "0");
                }

                baseDs = baseDs.union(smallCalDs);//将小计union进去
                i++;
            }
            // Detail and subtotal rows are sorted together by stat_orderfield, so that list
            // decides where each subtotal lands among its detail rows.
            resultDs = dataSet.union(baseDs).orderBy(orderByField.split(","));
            resultDs = resultDs.union(allCalDs); //把合计追加到末尾
        }
        return resultDs;
    }

    private DataSet operateFinTreeDataSet(DataSet allCalDs, DataSet dataSet, Map<String, Object> paraMap, List<String> sumFields) {
        // Distinct finance org ids are read from a copy, leaving dataSet whole for the join below.
        DataSet distinctFinDs = dataSet.copy().groupBy(new String[]{"finorginfo"}).finish();
        List<Long> finOrgIdList = new ArrayList<>();
        distinctFinDs.forEach(r -> finOrgIdList.add(r.getLong("finorginfo")));
        DataSet finOrgDs = QueryServiceHelper.queryDataSet("SumReportDataPlugin_QueryFinOrgInfo", "bd_finorginfo",
                "id,bank_cate as bankcg,bank_cate.name bankcgname,finorgtype,finorgtype.name as typename,finorgtype.type as type",
                new QFilter[]{new QFilter("id", "in", finOrgIdList)}, "");
        // Inner join: rows whose finorginfo has no bd_finorginfo record drop out. The finance org
        // type's type value splits banks ('0') from other institutions.
        DataSet afterJoined = dataSet.join(finOrgDs).on("finorginfo", "id")
                .select(dataSet.getRowMeta().getFieldNames(), new String[]{"finorgtype", "typename", "type", "bankcg", "bankcgname"}).finish();
        DataSet bankDs = afterJoined.copy().filter("type='0'"); // 0-银行
        // Bank rows become children: rowid is the finance org id and pid its bank category id, so
        // the category rows built next act as their parents.
        bankDs = bankDs.select("finorginfoname,finorginfo,finorginfo as rowid,bankcg as pid,bankcgname as pname, statamt, statredeemamt, statsurpamt, statfutureamt, statrealamt, amount, redeemamount,"
                + "surplusamount, futureamount, realrevenue, buycopies, copies, surpluscopies, sumlevel, secondlevel,0 as isgroupnode,type");
        // Only banks with a category (pid > 0) are summed into parent rows, one per category;
        // banks without one keep their pid and get no parent row.
        GroupbyDataSet bankGroupDs = bankDs.copy().filter("pid > 0").groupBy(new String[]{"pid", "pname"});
        for (String sumField : sumFields) {
            bankGroupDs = bankGroupDs.sum(sumField);
        }
        // Parent rows use the category id as both finorginfo and rowid, with isgroupnode 1 and pid
        // 0, and carry their banks' summed amounts.
        DataSet parentDs = bankGroupDs.finish().select("pid as finorginfo, pname as finorginfoname,1 as isgroupnode," +
                "pid as rowid, 0 as pid, pname, statamt, statredeemamt,statsurpamt, statfutureamt, statrealamt, amount, redeemamount,"
                + "surplusamount, futureamount, realrevenue,buycopies,copies,surpluscopies, 0 as sumlevel,0 as secondlevel,'0' as type");
        bankDs = bankDs.select(BANKLEVEL_SELECT);
        bankDs = bankDs.union(parentDs.select(BANKLEVEL_SELECT));

        // Non-bank institutions keep the rowid and pid set in dealDataSetByStatDim and are marked
        // as leaf rows.
        DataSet notBankDs = afterJoined.copy().filter("type !='0'").addField("0", "isgroupnode");
        DataSet resultDs = bankDs.union(notBankDs.select(BANKLEVEL_SELECT));

        boolean isNeedAllCal = (Boolean) paraMap.get("filter_islinetotal");
        if (isNeedAllCal) {
            // One subtotal row per finance org type, labelled through getBankSmallCalStr.
            GroupbyDataSet groupbyDataSet = afterJoined.groupBy(new String[]{"finorgtype", "typename", "type"});
            for (String sumField : sumFields) {
                groupbyDataSet.sum(sumField);
            }
            DataSet smallCalDs = groupbyDataSet.finish().select(getBankSmallCalStr());
            // Sorting by type and then secondlevel puts each type's subtotal (secondlevel 1) after
            // its detail and category rows (secondlevel 0).
            resultDs = resultDs.union(smallCalDs.select(BANKLEVEL_SELECT)).orderBy(new String[]{"type", "secondlevel", "finorginfo"});

            // The total gets the type and isgroupnode columns BANKLEVEL_SELECT needs. Without
            // filter_islinetotal no subtotal or total is added and the rows are not sorted.
            allCalDs = allCalDs.addFields(new String[]{"'0'", "0"}, new String[]{"type", "isgroupnode"});
            resultDs = resultDs.union(allCalDs.select(BANKLEVEL_SELECT));
        }
        return resultDs;
    }

    private String  getBankSmallCalStr() {
        // %s becomes the localized subtotal word appended to the type name, and the type id serves
        // as both finorginfo and rowid.
        String str = "finorgtype as finorginfo,finorgtype as rowid,typename as pname, concat(typename,'%s') as finorginfoname, statamt, statredeemamt, statsurpamt,"
                + " statfutureamt, statrealamt, amount, redeemamount, surplusamount, futureamount, realrevenue,"
                + "buycopies,copies,surpluscopies,0 as pid,1 as sumlevel,1 as secondlevel,0 as isgroupnode,type";
        return String.format(str, ResManager.loadKDString("小计", "SumReportDataPlugin_1", "tmc-cim-report"));
    }


    private DataSet operateOrgTreeDataSet(DataSet allCalDs, DataSet dataSet, Map<String, Object> paraMap, List<String> sumFields) {
        // filter_orgview selects the org view whose tree supplies rowid, orgname, pid, isgroupnode
        // and level.
        Long orgView = (Long) paraMap.get("filter_orgview");
        DataSet orgDateSet = TmcOrgDataHelper.getOrgDateSet(orgView);
        String[] fieldNames = dataSet.getRowMeta().getFieldNames();
        List<String> fieldList = new ArrayList<>();
        fieldList.addAll(Arrays.asList(fieldNames));
        // orgname, rowid and pid are taken from the tree side, so they are removed from the data
        // columns to avoid duplicates.
        fieldList.remove("orgname");
        fieldList.remove("rowid");
        fieldList.remove("pid");
        // The left join from the tree keeps every org node, including nodes without business,
        // until removeNoDataTreeDs prunes them.
        DataSet baseTreeDs = orgDateSet.leftJoin(dataSet).on("rowid", "org")
                .select(new String[]{"rowid", "orgname", "pid", "isgroupnode", "level"}, fieldList.toArray(new String[0])).finish();

        // The level roll-up runs on the full tree, labelled by orgname, before nodes without
        // business are removed.
        baseTreeDs = getSumDataSetByLevel(baseTreeDs, sumFields, "orgname");
        //移除明细中没有业务的组织机构树节点
        DataSet resultDs = removeNoDataTreeDs(baseTreeDs, sumFields);

        boolean isNeedAllCal = (Boolean) paraMap.get("filter_islinetotal");
        if (isNeedAllCal) {
            // The total row gets the tree's isgroupnode, level and parentid columns and is
            // reordered to resultDs's column list so the union lines up.
            allCalDs = allCalDs.addField("'0'", "isgroupnode")
                    .addField("0", "level")
                    .addField("0", "parentid")
                    .select(resultDs.getRowMeta().getFieldNames());
            resultDs = resultDs.union(allCalDs); //树结构就不需要在此处加小计，树结构不需要分银行级别
        }
        return resultDs;
    }

    /**
     * 按银行级别进行分组的逻辑
     *
     * @param dataSet
     * @param dimField
     * @return
     */
    private DataSet groupByBankLevelDataSet(DataSet dataSet, String dimField) {
        //金融机构替换为所属银行类别
        dataSet = dealDataSetByBankLevel(dataSet);
        // finorginfo now holds the bank category, so grouping by the same dimension fields merges
        // every bank of one category into one row; e.g. two such banks with statamt 100 and 50
        // become one row with 150.
        List<String> groupList = buildGroupField(dimField);
        GroupbyDataSet groupByDs = dataSet.groupBy(groupList.toArray(new String[0]));
        // All eighteen amount and copy columns are summed. Only ofc, foc and fc reach here, and
        // all contain "c", so the ori* columns exist.
        String needSumStr = "oriamt,oriredeemamt,orisurpamt,orifutureamt,orirealamt,statamt,"
                + "statredeemamt,statsurpamt,statfutureamt,statrealamt,amount,redeemamount,"
                + "surplusamount,futureamount,realrevenue,buycopies,copies,surpluscopies";
        String[] needSumArr = needSumStr.split(",");
        for (String s : needSumArr) {
            groupByDs = groupByDs.sum(s);
        }

        // rowid becomes the dimension fields plus oriamt and copies as one expression, e.g.
        // finorginfo+currency+oriamt+copies. pid, sumlevel and secondlevel start at 0, as on
        // detail rows.
        dimField = dimField + "+oriamt+copies";
        return groupByDs.finish().addFields(new String[]{dimField, "0", "0", "0"},
                new String[]{"rowid", "pid", "sumlevel", "secondlevel"});
    }

    private DataSet dealDataSetByBankLevel(DataSet dataSet) {
        // Distinct finance org ids are read from a copy, so dataSet can still be joined below.
        DataSet bankDs = dataSet.copy().select("finorginfo").distinct();
        Set<Long> bankSet = new HashSet<>();
        bankDs.forEach(r -> bankSet.add(r.getLong("finorginfo")));
        QFilter bankQF = new QFilter("id", "in", bankSet);
        // The ids are looked up on the bank form for each bank's category; ids with no bank record
        // there find no match.
        DataSet bdBankDs = QueryServiceHelper.queryDataSet("SumReportDataPlugin_Finorginfo",
                CreditorTypeEnum.BANK.getFormId(), "id bankid, bank_cate.name bankcgname,bank_cate.id bankcg", bankQF.toArray(), null);
        // finorginfo and finorginfoname are dropped from the left side because the select rebuilds
        // them: the category's name and id when one exists, otherwise the original values.
        List<String> propList = new ArrayList<>();
        List<String> oriPropList = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        propList.addAll(oriPropList);
        propList.remove("finorginfo");
        propList.remove("finorginfoname");
        // 左连接的赋值一定要按顺序
        dataSet = dataSet.leftJoin(bdBankDs).on("finorginfo", "bankid")
                .select(propList.toArray(new String[0]),
                        new String[]{"case when bankcgname !=null then bankcgname else finorginfoname end as finorginfoname",
                                "case when bankcg>0 then bankcg else finorginfo end as finorginfo"})
                .finish();
        return dataSet;
    }

    /**
     * 将关联获取来的理财认购信息集，重新赎回、关联后的数据集（业务id会重复），做去重、求和，按展示维度分组，取得最终的结果集
     *
     * @param threeJoinedDs
     * @return
     */
    private DataSet dealDataSetByStatDim(DataSet threeJoinedDs, Map<String, Object> paraMap) {
        // E.g. stat_dimfield org+currency groups on orgname, currencyname, org and currency,
        // leaving one row per org and currency.
        String statDimField = (String) paraMap.get("stat_dimfield");
        List<String> groupList = buildGroupField(statDimField);
        GroupbyDataSet groupByDs = threeJoinedDs.groupBy(groupList.toArray(new String[0]));
        String needSumStr = "statamt,statredeemamt,statfutureamt,statrealamt,amount,redeemamount,futureamount,realrevenue,buycopies,copies";
        String statdim = (String) paraMap.get("filter_statdim");
        // Dimension codes containing "c" keep the original-currency sums; for the rest orisurpamt
        // is set to 0 below.
        if (statdim.contains("c")) {
            // 原币 列 只有本币或者分币种维度时才加
            needSumStr = needSumStr + "," + "oriamt,oriredeemamt,orifutureamt,orirealamt";
        }
        String[] needSumArr = needSumStr.split(",");
        for (String s : needSumArr) {
            groupByDs = groupByDs.sum(s);
        }
        DataSet afterDimDs = groupByDs.finish();

        // Surplus is purchase minus redemption, with a missing redemption counted as 0: amount
        // 1000 and redeemamount 400 give surplusamount 600, and no redemption gives 1000. rowid
        // takes the dimension expression, and pid, sumlevel and secondlevel 0 mark plain detail
        // rows.
        afterDimDs = afterDimDs.addFields(new String[]{"amount-case when redeemamount is null then 0 else redeemamount end",
                        statdim.contains("c") ? "oriamt- case when oriredeemamt is null then 0 else oriredeemamt end" : "0",
                        "statamt- case when statredeemamt is null then 0 else statredeemamt end",
                        "buycopies- case when copies is null then 0 else copies end", statDimField, "0", "0", "0"},
                new String[]{"surplusamount","orisurpamt", "statsurpamt","surpluscopies" ,"rowid", "pid", "sumlevel", "secondlevel"});
        return afterDimDs;
    }

    private DataSet dealDataSetByIsInclude(DataSet afterJoinDs, Map<String, Object> paraMap) {
        // When filter_isinclude is true every row is kept.
        boolean isInclude = (Boolean) paraMap.get("filter_isinclude");
        //已收益清算 + 已到期 的理财认购业务数据排除
        if (!isInclude) {
            Date endDate = ReportHelper.getCutOffDate(paraMap);
            // A subscription is removed only when its status is subscribe_end and both its
            // redemption date and clear date fall on or before the cutoff; yyyy-MM-dd text
            // compares in date order.
            DataSet needRemoveDs = afterJoinDs.copy().filter("finservicestatus = 'subscribe_end' and to_char(lastredeemdate,'yyyy-MM-dd') <='"
                    + DateUtils.formatString(endDate, "yyyy-MM-dd") + "' and to_char(cleardate,'yyyy-MM-dd') <='"
                    + DateUtils.formatString(endDate, "yyyy-MM-dd") + "'");
            List<String> needRemoveFinsubIds = new ArrayList<>(16);
            // The joined set holds a subscription once per redemption, so an id can repeat here,
            // and the not-in filter removes every row of that subscription.
            needRemoveDs.forEach(r -> needRemoveFinsubIds.add(r.getLong("id") + ""));
            if (EmptyUtil.isNoEmpty(needRemoveFinsubIds)) {
                afterJoinDs = afterJoinDs.filter("id not in (" + String.join(",", needRemoveFinsubIds) + ")");
            }
        }
        return afterJoinDs;
    }

    private boolean isTreeDataSet(Map<String, Object> paraMap) {
        String showtype = (String) paraMap.get("filter_showttype");
        String statDim = (String) paraMap.get("filter_statdim");
        return StringUtils.equals("step", showtype) && StringUtils.equals("o", statDim);
    }

    /**
     * The f dimension gets the bank-category tree of operateFinTreeDataSet.
     */
    private boolean isFinTreeDataSet(Map<String, Object> paraMap) {
        String statDim = (String) paraMap.get("filter_statdim");
        return StringUtils.equals("f", statDim);
    }

    /**
     * Name fields come first, then id fields, e.g. org+finorginfo gives orgname, finorginfoname,
     * org, finorginfo; each segment needs a matching name column.
     */
    private List<String> buildGroupField(String statDimField) {
        String[] splitArr = statDimField.split("\\+");
        List<String> groupList = Arrays.stream(splitArr).map(r -> r + "name").collect(Collectors.toList()); //机构+id；机构+名称 均要进行goup by
        groupList.addAll(Arrays.asList(splitArr));
        return groupList;
    }

    /**
     * 金额进行汇率转换
     *
     * @param joinDs
     * @param paraMap
     * @return
     */
    private DataSet getDsConverEx(DataSet joinDs, Map<String, Object> paraMap) {
        // Rates convert into the chosen statistic currency at today's date, under the root org
        // from filter_useorg, and are looked up per org when filter_queryway is the org value.
        Long tarCurrencyId = (Long) ((DynamicObject) paraMap.get("filter_statcurrency")).getPkValue();
        long orgRootId = Long.parseLong(String.valueOf(paraMap.get("filter_useorg")));
        List<Long> currencyIdList = new ArrayList<>(10);
        // One id is collected per row, so a currency used by several rows appears several times.
        joinDs.copy().iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("currency")));
        String queryWay = (String) paraMap.get("filter_queryway");
        DataSet exchRateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList,
                tarCurrencyId, orgRootId, DateUtils.getCurrentDate(), ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay));
        exchRateDS = exchRateDS.select("rate, tarcurrency");
        String unit = DepositReportHelper.getUnit((String) paraMap.get("filter_currencyunit")); //金额单位
        // The row's currency is matched to the rate set's tarcurrency column; the left join keeps
        // rows that find no rate.
        DataSet exchangedDs = joinDs.leftJoin(exchRateDS).on("currency", "tarcurrency")
                .select(joinDs.getRowMeta().getFieldNames(), new String[]{"tarcurrency", "rate"}).finish();
        // The final projection keeps only dimension and amount columns, so id, status and date
        // columns are gone after this step.
        return exchangedDs.select(getPropAfterDealUnit(unit));
    }

    private String getPropAfterDealUnit(String unit) {

        // Each amount is divided by the unit, and stat* and plain columns receive the same
        // converted value; e.g. unit 10000, oriamt 50000 and rate 7 give oriamt 5 and statamt 35.
        return "org,orgname,finorginfo,finorginfoname,invest,investname,currency,currencyname,buycopies,copies"
                + "," + String.format("oriamt/%s", unit) + " as oriamt"
                + "," + String.format("orifutureamt/%s", unit) + " as orifutureamt"
                + "," + String.format("oriredeemamt/%s", unit) + " as oriredeemamt"
                + "," + String.format("orirealamt/%s", unit) + " as orirealamt"
                + "," + String.format("oriamt*rate/%s", unit) + " as statamt"
                + "," + String.format("oriamt*rate/%s", unit) + " as amount"
                + "," + String.format("oriredeemamt*rate/%s", unit) + " as statredeemamt"
                + "," + String.format("oriredeemamt*rate/%s", unit) + " as redeemamount"
                + "," + String.format("orifutureamt*rate/%s", unit) + " as statfutureamt"
                + "," + String.format("orifutureamt*rate/%s", unit) + " as futureamount"
                + "," + String.format("orirealamt*rate/%s", unit) + " as statrealamt"
                + "," + String.format("orirealamt*rate/%s", unit) + " as realrevenue";
    }

    /**
     * 查询收益记录 QFilter
     *
     * @param afterJoinDs 查询认购记录的结果集
     * @param paraMap     入参
     * @return
     */
    private List<QFilter> buildRevenueQueryFilter(DataSet afterJoinDs, Map<String, Object> paraMap) {
        // Only audited records from the revenue source whose expiry date is on or before the
        // cutoff are counted.
        List<QFilter> filterList = new ArrayList<>(2);
        filterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        filterList.add(new QFilter("datasource", "=", "revenue"));
        Date endDate = ReportHelper.getCutOffDate(paraMap);
        filterList.add(new QFilter("expiredate", "<=", endDate));
        List<Long> finBillIds = new ArrayList<>(16);
        afterJoinDs.copy().forEach(r -> finBillIds.add(r.getLong("id")));
        // Without subscription ids no id condition is added; the later left join on id still
        // attaches revenue only to subscriptions present.
        if (EmptyUtil.isNoEmpty(finBillIds)) {
            filterList.add(new QFilter("finbillno.id", "in", finBillIds));
        }
        return filterList;
    }

    /**
     * 查询赎回记录的filter
     *
     * @param commonList
     * @param paraMap
     * @return
     */
    private List<QFilter> buildRedeemQueryFilter(List<QFilter> commonList, Map<String, Object> paraMap, DataSet finSubDs) {
        // Starts from a copy of the common filters, so redemption bills pass the same org, status,
        // channel and other conditions as subscriptions.
        List<QFilter> filterList = new ArrayList<>(commonList);
        Date endDate = ReportHelper.getCutOffDate(paraMap);
        filterList.add(new QFilter("redeemdate", "<=", endDate));
        filterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));

        // 理财认购记录数据集符合条件的id
        Iterator<Row> iterator = finSubDs.copy().iterator();
        // Ids are read from a copy so finSubDs stays usable for the left join in
        // queryDataSetCommon.
        List<Long> finBillIds = new ArrayList<>(16);
        while (iterator.hasNext()) {
            finBillIds.add(iterator.next().getLong("id"));
        }
        if (EmptyUtil.isNoEmpty(finBillIds)) {
            filterList.add(new QFilter("finbillno.id", "in", finBillIds));
        }
        return filterList;
    }

    /**
     * 查询理财认购的过滤条件
     *
     * @param commonList
     * @param paraMap
     * @return
     */
    private List<QFilter> buildFinSubQueryFilter(List<QFilter> commonList, Map<String, Object> paraMap) {
        List<QFilter> filterList = new ArrayList<>(commonList);
        // Subscriptions must take value on or before the cutoff; the optional window from
        // addIntStartFilter narrows this further.
        filterList.add(new QFilter("valuedate", "<=", ReportHelper.getCutOffDate(paraMap)));
        addFilter(filterList, paraMap, "investvarieties", "filter_investvarieties");
        addIntStartFilter(paraMap, filterList);
        filterList.add(new QFilter("currency", ">", 0)); //过滤掉没币种的业务
        return filterList;
    }

    private List<QFilter> buildCommonFilter(Map<String, Object> paraMap) {
        List<QFilter> qfilters = new ArrayList<>(8);
        // filter_org holds the ids stored by queryDataSetCommon; the same list filters
        // subscriptions and redemptions.
        qfilters.add(new QFilter("org", "in", paraMap.get("filter_org")));
        qfilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        //线下交易，或 银企状态为TS、续作的线上交易
        QFilter offTradeChannelFilter = new QFilter("tradechannel", "=", TradeChannelEnum.OFFLINE.getValue());
        QFilter onlineTradeChannelFilter = new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue());
        onlineTradeChannelFilter.and(new QFilter("bebankstatus", "=", BeBillStatusEnum.TS.getValue()).or(new QFilter("isrenewal", "=", Boolean.TRUE)));
        // Offline deals pass without the bank status check, while online deals need TS status or
        // renewal.
        QFilter tradeChannelFilter = offTradeChannelFilter.or(onlineTradeChannelFilter);
        qfilters.add(tradeChannelFilter);
        String redeemWay = (String) paraMap.get("filter_redeemway");
        if (EmptyUtil.isNoEmpty(redeemWay)) {
            // filter_redeemway is a comma-separated string, each part becoming one value of the
            // in-list.
            qfilters.add(new QFilter("redeemway", "in", redeemWay.split(",")));
        }
        addFilter(qfilters, paraMap, "finorginfo", "filter_finorginfo");
        String statDim = (String) paraMap.get("filter_statdim");
        // The currency selection filters only when the dimension is neither o nor f.
        if (!StringUtils.equals("o", statDim) && !StringUtils.equals("f", statDim)) {
            addFilter(qfilters, paraMap, "currency", "filter_currency");
        }
        return qfilters;
    }

    /**
     * 分析并添加过滤条件
     *
     * @param qfilters
     * @param paraMap
     * @param field
     */
    private void addFilter(List<QFilter> qfilters, Map<String, Object> paraMap, String field, String filterName) {
        // A missing or empty selection adds no condition; otherwise the id of each selected object
        // forms the in-list.
        DynamicObjectCollection dynCols = (DynamicObjectCollection) paraMap.get(filterName);
        if (EmptyUtil.isNoEmpty(dynCols)) {
            List<Long> ids = dynCols.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
            qfilters.add(new QFilter(field, "in", ids));
        }
    }

    protected boolean isNeedDimCurrency() {
        return false;
    }

    protected boolean isNeedCurrencyUnit() {
        return false;
    }

    protected boolean isNeedOrgTree() {
        return true;
    }

    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("org", "orgname");
    }

    /**
     * The same thirteen columns as sumFields in buildCalAllDataSet, in another order.
     */
    public List<String> sumAmountFields() {
        return Arrays.asList(new String[]{"statamt", "statredeemamt", "statsurpamt", "statfutureamt",
                "statrealamt", "amount", "redeemamount", "futureamount", "realrevenue", "buycopies", "copies","surplusamount", "surpluscopies"});
    }

    public String sumNameField() {
        return "orgname";
    }

    /**
     * Original-currency columns, as opposed to the converted stat* and amount columns.
     */
    protected List<String> orinalAmountField() {
        return Arrays.asList("oriamt", "oriredeemamt", "orifutureamt", "orirealamt");
    }

    public DataSet queryDataSet(ReportQueryParam queryParam) {
        // Returns the grouped rows before subtotals, totals and detail labels, without the
        // sumlevel column.
        DataSet dataSet = queryDataSetCommon(queryParam);
        dataSet = dataSet.removeFields(new String[]{"sumlevel"});
        return dataSet;
    }

    protected boolean isOrgNeedAddRootNode() {
        return true;
    }

    /**
     * 增加起息日期过滤
     *
     * @param paramMap
     * @param filterList
     */
    private void addIntStartFilter(Map paramMap, List<QFilter> filterList) {
        String intStart = (String) paramMap.get("filter_intstart");
        // No period choice means no value-date window.
        if (EmptyUtil.isEmpty(intStart)) {
            return;
        }

        Date intStartDate;
        Date intEndDate;
        Date currentDate = DateUtils.getCurrentDate();
        // Each case gives a half-open range [start, end), e.g. thisday covers today up to but not
        // including tomorrow.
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
                // Any other value uses the custom dates, with one day added to the end so the
                // whole chosen end day is included.
                intStartDate = (Date) paramMap.get("selfdefine_startdate");
                intEndDate = DateUtils.getNextDay((Date) paramMap.get("selfdefine_enddate"), 1);
                break;
        }
        filterList.add(new QFilter("valuedate", ">=", intStartDate));
        filterList.add(new QFilter("valuedate", "<", intEndDate));
    }

    /**
     * 增加查看详情列
     *
     * @param resultDS
     * @return
     */
    public DataSet addDetail(DataSet resultDS) {
        String lvalue = ResManager.loadKDString("查看详情", "SumReportDataPlugin_2", "tmc-cim-report");
        // Rows with sumlevel 0 or null get the localized view-details label; subtotal rows with
        // sumlevel 1 get an empty string.
        resultDS = resultDS.addField("case when (sumlevel = 0 or sumlevel=null) then '" + lvalue + "' else '' end as detail", "detail");
        return resultDS;
    }

    private String getUniqueRow(List<String> groupList) {
        // Chains the group fields onto the inherited sumField, e.g. orgname and org give
        // sumField+'_'+'_'+orgname+'_'+org, so rows of different groups get different ids.
        StringBuilder uniqueRow = new StringBuilder(sumField);
        uniqueRow.append("+'_'");
        for (String groupField : groupList) {
            uniqueRow.append("+'_'+").append(groupField);
        }
        return uniqueRow.toString();
    }
}
