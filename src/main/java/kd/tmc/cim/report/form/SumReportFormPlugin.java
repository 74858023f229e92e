/*
 * Drives a tree-style summary report: it checks the filter before a query, builds dimension
 * columns from the chosen statistical dimension, and opens a detail report when a "detail" link is
 * clicked. verifyQuery validates the filter and adds the organization scope. beforeQuery then
 * copies model values into the filter and calls addReportColumn, which reshapes the list control's
 * columns and passes dimension, sum and order field lists to the query as filter items. On a link
 * click, getHyperLinkData picks the clicked leaf row or the leaf rows under a clicked group, and
 * getHyperLinkParam turns those rows and the current filter values into parameters for the detail
 * form.
 */
package kd.tmc.cim.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.cim.report.helper.ReportHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class SumReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Comma-separated column-group keys, used as the hide list when the dimension is "o" or "f". A
     * group whose key matches has every child column hidden.
     */
    private static final String HIDE_GROUP_COLS = "applyamtgroup,redeemamtgroup,surpamtgroup,futureamtgroup,realamtgroup";
    /**
     * Comma-separated plain column keys, used as the hide list for every other known dimension.
     * They are matched against ReportColumn field keys.
     */
    private static final String HIDE_COLS = "amount,redeemamount,surplusamount,futureamount,realrevenue";
    /**
     * Share-count columns. They are hidden only when the redeem way includes amount_redeem and
     * leaves out copies_redeem.
     */
    private static final String HIDE_COPY_COLS = "buycopies,copies,surpluscopies";

    private static Log logger = LogFactory.getLog(SumReportFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same control key is read again in addReportColumn. Without this listener,
        // hyperLinkClick would never be called.
        ReportList reportListAp = this.getView().getControl("reportlistap");
        reportListAp.addHyperClickListener(this);
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // getHyperLinkData expects rows to carry rowid, pid, isgroupnode and sumlevel, which it
        // reads to walk a group's children.
        event.setTreeReportList(true);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据查询选项是否勾选自定义，做相应的处理
        String queryCutOffDate = (String) this.getModel().getValue("filter_querycutoffdate");
        // Any value other than "custom", null included, hides the end date. This sets the first
        // state on bind; propertyChanged applies the same rule when the option changes later.
        if (!"custom".equals(queryCutOffDate)) {
            this.getView().setVisible(false, new String[]{"filter_enddate"});
        } else {
            this.getView().setVisible(true, new String[]{"filter_enddate"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read, and its value is used only by the cutoff-date case
        // below.
        Object newValue = changeData[0].getNewValue();
        if (fieldName.equals("filter_statcurrency")) {
            DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
            if (EmptyUtil.isEmpty(currency)) {
                return;
            }
        }
        switch (fieldName) {
            // A change to any of these three fields runs the query again at once through
            // autoSearch; other filter fields wait for an explicit search.
            case "filter_islinetotal":
            case "filter_banklevel":
            case "filter_statdim":
                this.autoSearch();
                break;
            case "filter_querycutoffdate":
                // 根据查询选项是否勾选自定义，做相应的处理
                if (!"custom".equals(newValue)) {
                    this.getView().setVisible(false, new String[]{"filter_enddate"});
                } else {
                    this.getView().setVisible(true, new String[]{"filter_enddate"});
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        String filterQueryCutOffDate = filter.getString("filter_querycutoffdate");
        Date filterEndDate = filter.getDate("filter_enddate");
        if (EmptyUtil.isEmpty(filterQueryCutOffDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("查询截止日期不能为空。", "DepositDetailFormPlugin_16", "tmc-cim-report", new Object[0]));
            return false;
        }
        if ("custom".equals(filterQueryCutOffDate) && EmptyUtil.isEmpty(filterEndDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("自定义查询截止日期不能为空。", "DepositDetailFormPlugin_1", "tmc-cim-report", new Object[0]));
            return false;
        }

        DynamicObject statCurrency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        if (EmptyUtil.isEmpty(statCurrency)) {
            this.getView().showTipNotification(ResManager.loadKDString("统计币种不能为空。", "DepositDetailFormPlugin_15", "tmc-cim-report", new Object[0]));
            return false;
        }
        String intStart = (String) this.getModel().getValue("filter_intstart");
        if ("custom".equals(intStart)) {
            Date intStartDate = (Date) this.getModel().getValue("selfdefine_startdate");
            Date intEndDate = (Date) this.getModel().getValue("selfdefine_enddate");
            // When the start option is custom, both ends of the range are required; one empty end
            // is enough to reject the query.
            if (EmptyUtil.isAnyoneEmpty(new Object[]{intStartDate, intEndDate})) {
                this.getView().showTipNotification(ReportHelper.loadKDString("当理财起始日为自定义时，自定义范围不能为空。", "SumReportFormPlugin_4"));
                return false;
            }
        }
        String queryWay = (String)this.getModel().getValue("filter_queryway");
        // In the org-view mode, the scope is the root organization of the selected view. In any
        // other mode, it is the organization of the current request.
        if("orgview".equals(queryWay)) {
            DynamicObject orgView = (DynamicObject)queryParam.getFilter().getFilterItem("filter_orgview").getValue();
            queryParam.getFilter().addFilterItem("filter_useorg", TmcOrgDataHelper.getOrgRootId(orgView.getLong("id")));
        } else {
            queryParam.getFilter().addFilterItem("filter_useorg", RequestContext.get().getOrgId());
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        // These values are copied from the model because addReportColumn and the query read them
        // from the filter. filter_statdim must be added before addReportColumn runs, since that
        // method switches on it.
        filter.addFilterItem("filter_statdim", this.getModel().getValue("filter_statdim"));
        filter.addFilterItem("filter_banklevel", this.getModel().getValue("filter_banklevel"));
        filter.addFilterItem("filter_islinetotal", this.getModel().getValue("filter_islinetotal"));
        // 设置报表显示，默认值
        filter.addFilterItem("filter_isshowtotal", this.getModel().getValue("filter_islinetotal"));

        addReportColumn(filter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // Only the "detail" column opens the drill-down. Clicks on other link fields are ignored.
        if (StringUtils.equals(fieldName, "detail")) {
            ReportList reportList = (ReportList)event.getSource();
            ReportShowParameter param = new ReportShowParameter();
            String formId = "cim_detailrpt";
            param.setFormId(formId);
            // 传递超链接数据
            param.setCustomParams(this.getHyperLinkParam(this.getHyperLinkData(reportList, event.getRowIndex())));
            // 设置显示方式
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }

    /**
     * 添加字段列
     * @param filter
     */
    private void addReportColumn(FilterInfo filter) {
        ReportList listTab = this.getControl("reportlistap");
        List<AbstractReportColumn> columns = listTab.getColumns();
        String statdim = filter.getString("filter_statdim");
        String hidCol = "";
        String sumNameField = "";
        String orderByField = "";
        String statDimField = "";
        // Example: "ofc" gives dimension keys org, finorginfo and currency, sums on currency and
        // issuer names, and orders by org name first. The single-key codes "o" and "f" hide whole
        // column groups instead of plain columns.
        switch (statdim) {
            case "ofc":
                statDimField = "org+finorginfo+currency";
                sumNameField = "currencyname,finorginfoname";
                orderByField = "orgname,secondlevel,finorginfoname,sumlevel,currencyname";
                hidCol = HIDE_COLS;
                break;
            case "foc":
                statDimField = "finorginfo+org+currency";
                sumNameField = "currencyname,orgname";
                orderByField = "finorginfoname,secondlevel,orgname,sumlevel,currencyname";
                hidCol = HIDE_COLS;
                break;
            case "oc":
                statDimField = "org+currency";
                sumNameField = "currencyname";
                orderByField = "orgname,sumlevel,currencyname";
                hidCol = HIDE_COLS;
                break;
            case "fc":
                statDimField = "finorginfo+currency";
                sumNameField = "currencyname";
                orderByField = "finorginfoname,sumlevel,currencyname";
                hidCol = HIDE_COLS;
                break;
            case "ic":
                statDimField = "invest+currency";
                sumNameField = "currencyname";
                orderByField = "investname,sumlevel,currencyname";
                hidCol = HIDE_COLS;
                break;
            case "o":
                statDimField = "org";
                sumNameField = "";
                orderByField = "orgname";
                hidCol = HIDE_GROUP_COLS;
                break;
            case "f":
                statDimField = "finorginfo";
                sumNameField = "";
                orderByField = "finorginfoname";
                hidCol = HIDE_GROUP_COLS;
                break;
            case "c":
                statDimField = "currency";
                sumNameField = "";
                orderByField = "currencyname";
                hidCol = HIDE_COLS;
                break;
            default:
                break;
        }
        // Example: "oc" splits into [org, currency].
        String[] colArr = statDimField.split("\\+");
        for(int i = 0; i < colArr.length; ++i) {
            ReportColumn reportColumn = this.createReportColumn(colArr[i] + "name");
            // Each insert at index i keeps the name columns in dimension order at the front. For
            // "oc" this gives orgname, then currencyname, then the existing columns.
            columns.add(i, reportColumn);
        }
        // A second pass inserts hidden key columns at the same indexes, ahead of the name columns.
        // For "oc" the order becomes org, currency, orgname, currencyname. finorginfo uses the key
        // finorginfoid, while other dimensions use the bare key.
        for(int i = 0; i < colArr.length; ++i) {
            ReportColumn srcReportColumn = null;
            if ("finorginfo".equals(colArr[i])) {
                srcReportColumn = this.createReportColumn(colArr[i] + "id");
            } else {
                srcReportColumn = this.createReportColumn(colArr[i]);
            }
            columns.add(i, srcReportColumn);
            // These columns carry the row keys for the query but are not shown. Their captions are
            // empty because getColumnName knows no caption for them.
            srcReportColumn.setHide(true);
        }
        //如果赎回方式未选择份数，隐藏“申购份数、赎回份数、剩余份数”
        String redeemWay = filter.getString("filter_redeemway");
        boolean isHideCopyCol = false;
        if (EmptyUtil.isNoEmpty(redeemWay)) {
            List<String> redeemWayList = Arrays.asList(redeemWay.split(","));
            //&& 一个含有1个不含
            if (redeemWayList.contains("amount_redeem") && !redeemWayList.contains("copies_redeem")) {
                isHideCopyCol = true;
            }
        }
        List<String> hideCopyColList = Arrays.asList(HIDE_COPY_COLS.split(","));
        List<String> hideColList = Arrays.asList(hidCol.split(","));
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn)column;
                logger.info("ReportColumn: fieldKey:{}, dataIndex:{}", col.getFieldKey(), col.getDateIndex());
                // Columns already hidden, including the key columns just added, are left
                // unchanged. A visible column is hidden if its key is in the hide list, and
                // otherwise, when share columns are to be hidden, if its key is in the share list.
                if (!col.isHide()) {
                    col.setHide(hideColList.contains(col.getFieldKey()));
                    if(!col.isHide() && isHideCopyCol) {
                        col.setHide(hideCopyColList.contains(col.getFieldKey()));
                    }
                }
            } else {
                if (column instanceof ReportColumnGroup) {
                    ReportColumnGroup col = (ReportColumnGroup)column;
                    // Every child of a matching group is cast to ReportColumn, so this assumes
                    // group children are plain columns.
                    if (hideColList.contains(col.getFieldKey())) {
                        col.getChildren().forEach(r -> {
                            ((ReportColumn) r).setHide(true);
                            logger.info("ReportColumnGroup: fieldKey:{}, dataIndex:{}", ((ReportColumn) r).getFieldKey(), ((ReportColumn) r).getDateIndex());
                        });
                    }
                }
            }
        }
        // Each query inserts its dimension columns again at the front. The dedup keeps the first
        // column for each key, so the newly inserted ones win over older copies. Clearing and
        // refilling writes the result back into the same list object read from the control.
        List<AbstractReportColumn> tmpColumns = this.removeDuplicatedColumnDataIndex(columns);
        columns.clear();
        columns.addAll(tmpColumns);

        // This loop only logs the final column layout and changes nothing.
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn)column;
                logger.info("newReportColumn: fieldKey:{}, dataIndex:{}", col.getFieldKey(), col.getDateIndex());
            } else {
                if (column instanceof ReportColumnGroup) {
                    ReportColumnGroup col = (ReportColumnGroup)column;
                    if (hideColList.contains(col.getFieldKey())) {
                        col.getChildren().forEach(r -> logger.info("newReportColumnGroup: fieldKey:{}, dataIndex:{}", ((ReportColumn) r).getFieldKey(), ((ReportColumn) r).getDateIndex()));
                    }
                }
            }
        }

        // These three items hand the chosen dimension, sum and order fields to the query side.
        filter.addFilterItem("stat_dimfield", statDimField);
        filter.addFilterItem("stat_sumfield", sumNameField);
        filter.addFilterItem("stat_orderfield", orderByField);
    }

    /**
     * Gives captions only for the four name columns. Any other key, such as the hidden key
     * columns, gets an empty caption.
     */
    private String getColumnName(String field) {
        String name = "";
        switch (field) {
            case "orgname":
                name = ResManager.loadKDString("申购组织", "SumReportFormPlugin_1", "tmc-cim-report", new Object[0]);
                break;
            case "finorginfoname":
                name = ResManager.loadKDString("发行机构", "SumReportFormPlugin_2", "tmc-cim-report", new Object[0]);
                break;
            case "investname":
                name = ResManager.loadKDString("投资品种", "SumReportFormPlugin_3", "tmc-cim-report", new Object[0]);
                break;
            case "currencyname":
                name = ResManager.loadKDString("币种", "DepositDetailFormPlugin_11", "tmc-cim-report", new Object[0]);
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * 根据过滤条件查询
     */
    private void autoSearch() {
        // If the filter control is missing, nothing runs. A business exception from the search is
        // shown as an error notification instead of being thrown further.
        ReportFilter rptFilter = this.getControl("reportfilterap");
        if (!EmptyUtil.isEmpty(rptFilter)) {
            try{
                rptFilter.search();
            } catch (KDBizException bizEx){
                this.getView().showErrorNotification(bizEx.getMessage());
            }
        }
    }

    /**
     * 移除重复字段
     * @param columns
     * @return List<AbstractReportColumn>
     */
    private List<AbstractReportColumn> removeDuplicatedColumnDataIndex(List<AbstractReportColumn> columns) {
        // Keeps the first ReportColumn for each non-empty field key and drops columns whose key is
        // empty. Column groups are always kept, in their original order, and their children are
        // not checked for repeats.
        List<AbstractReportColumn> tmpColumns = new ArrayList<>();
        Set<String> columnFieldKeySet = new HashSet<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn)column;
                logger.info("remove ReportColumn: fieldKey:{}, dataIndex:{}", col.getFieldKey(), col.getDateIndex());
                if (StringUtils.isNotEmpty(col.getFieldKey()) && !columnFieldKeySet.contains(col.getFieldKey())) {
                    tmpColumns.add(col);
                    columnFieldKeySet.add(col.getFieldKey());
                }
            } else {
                if (column instanceof ReportColumnGroup) {
                    ReportColumnGroup col = (ReportColumnGroup)column;
                    tmpColumns.add(col);
                }
            }
        }
        return tmpColumns;
    }


    /**
     * 获取汇总账的超链接参数
     * @param curRowDatas 当前选中的汇总账数据
     * @return Map<String, Object>
     */
    private Map<String, Object> getHyperLinkParam(List<DynamicObject> curRowDatas) {
        // The four id lists build up across all drilled rows. Each helper adds a row's own id when
        // the row has one, and otherwise falls back to the matching filter selection only while
        // its list is still empty.
        Map<String, Object> hyperLinkParam = new HashMap<>(16);
        // 标识跳转来源
        hyperLinkParam.put("skipfromsumrpt", "true");
        List<Object> orgIds = new ArrayList<>();
        List<Object> finOrgInfos = new ArrayList<>();
        List<Object> investVarieties = new ArrayList<>();
        List<Object> currencyIds = new ArrayList<>();
        //当前超链接下钻数据
        for(DynamicObject curRowData : curRowDatas){
            this.addOrgIds(orgIds, curRowData);
            this.addFinOrgIds(finOrgInfos, curRowData);
            this.addInvestIds(investVarieties, curRowData);
            this.addCurrencyIds(currencyIds, curRowData);
        }
        // 查询截至日期
        String queryCutOffDate = (String) this.getModel().getValue("filter_querycutoffdate");
        hyperLinkParam.put("filter_querycutoffdate", queryCutOffDate);
        Date endDate = (Date) this.getModel().getValue("filter_enddate");
        hyperLinkParam.put("filter_enddate", endDate);
        hyperLinkParam.put("filter_org", orgIds);
        hyperLinkParam.put("filter_lfinorginfo", finOrgInfos);
        hyperLinkParam.put("filter_linvestvarieties", investVarieties);
        hyperLinkParam.put("filter_lcurrency", currencyIds);
        boolean isInclude = (boolean) this.getModel().getValue("filter_isinclude");
        hyperLinkParam.put("filter_isinclude", isInclude);
        // 理财起始日
        hyperLinkParam.put("filter_intstart", this.getModel().getValue("filter_intstart"));
        hyperLinkParam.put("selfdefine_startdate", this.getModel().getValue("selfdefine_startdate"));
        hyperLinkParam.put("selfdefine_enddate", this.getModel().getValue("selfdefine_enddate"));
        // 赎回方式
        hyperLinkParam.put("filter_redeemway1",  this.getModel().getValue("filter_redeemway"));
        return hyperLinkParam;
    }

    /**
     * A row with an org id adds that id. Otherwise, if the list is still empty, the whole org
     * scope of the filter is added: the selected organizations in "org" mode, or every org id
     * under the selected org view.
     */
    private void addOrgIds(List<Object> orgIds, DynamicObject curRowData) {
        long orgId = curRowData.getLong("org");
        if(EmptyUtil.isNoEmpty(orgId)){
            orgIds.add(orgId);
        } else {
            if(orgIds.isEmpty()){
                String orgWay = (String) this.getModel().getValue("filter_queryway");
                DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("filter_org");
                if(StringUtils.equals(orgWay, "org")){
                    if(EmptyUtil.isNoEmpty(orgs)){
                        orgIds.addAll(orgs.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
                    }
                } else {
                    DynamicObject orgView = (DynamicObject) this.getModel().getValue("filter_orgview");
                    if(EmptyUtil.isNoEmpty(orgView)){
                        orgIds.addAll(TmcOrgDataHelper.getOrgIds(orgView.getLong("id")));
                    }
                }
            }
        }
    }

    /**
     * Rows that carry a non-empty finorginfo value are treated as detail rows. At bank level "1",
     * the row value is matched against finorginfo.bank_cate on subscription records, and each
     * distinct issuer found is added. If none are found, the row value itself is added. At any
     * other level, the row value is added directly. Summary rows fall back to the selected
     * issuers, but only while the list is still empty.
     */
    private void addFinOrgIds(List<Object> finOrgIds, DynamicObject curRowData) {
        IDataModel model = this.getModel();
        DynamicObjectCollection finOrgInfoCol = (DynamicObjectCollection) model.getValue("filter_finorginfo");
        // The selected issuer filter is read as a collection and is expected to be present even
        // when nothing is selected.
        List<Object> finOrgIdList = finOrgInfoCol.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        if(EmptyUtil.isNoEmpty(curRowData.getDynamicObjectType().getProperty("finorginfo")) && EmptyUtil.isNoEmpty(curRowData.getLong("finorginfo"))){//明细
            Long finOrgInfo = curRowData.getLong("finorginfo");
            String level = (String) model.getValue("filter_banklevel");
            if(StringUtils.equals(level, "1")){//一级
                QFilter qfilter = new QFilter("finorginfo.bank_cate","=", finOrgInfo);
                DataSet dataSet = QueryServiceHelper.queryDataSet("addFinOrgIds.query",
                        "cim_finsubscribe", "finorginfo", new QFilter[]{qfilter}, null);
                Set finSet = new HashSet<>();
                for (Row row : dataSet) {
                    Object id = row.get("finorginfo");
                    // An id is skipped only when issuers are selected and the id is not among
                    // them. Example: selected [10, 11] and query results 10 and 12 keep only 10.
                    // With no selection, every result is kept.
                    if (!EmptyUtil.isEmpty(finOrgIdList) && !(EmptyUtil.isNoEmpty(finOrgIdList) && finOrgIdList.contains(id))) {
                        continue;
                    }
                    finSet.add(id);
                }
                if (finSet.size() > 0){
                    finOrgIds.addAll(finSet);
                } else {
                    finOrgIds.add(finOrgInfo);
                }
                // The query result is closed after it has been read in full.
                dataSet.close();
            }else {//二级
                finOrgIds.add(finOrgInfo);
            }
        }else{//汇总
            if(finOrgIds.isEmpty() && EmptyUtil.isNoEmpty(finOrgInfoCol)){
                finOrgIds.addAll(finOrgIdList);
            }
        }
    }

    private void addInvestIds(List<Object> InvestIds, DynamicObject curRowData) {
        // When the row type has an invest property, only a non-empty row value is added, with no
        // fallback. The filter selection is used only when the property is absent and nothing has
        // been collected yet.
        if(EmptyUtil.isNoEmpty(curRowData.getDynamicObjectType().getProperty("invest"))){
            long investId = curRowData.getLong("invest");
            if(EmptyUtil.isNoEmpty(investId)){
                InvestIds.add(investId);
            }
        }else{
            if(InvestIds.isEmpty()){
                DynamicObjectCollection investCol = (DynamicObjectCollection) this.getModel().getValue("filter_investvarieties");
                if(EmptyUtil.isNoEmpty(investCol)){
                    InvestIds.addAll(investCol.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
                }
            }
        }
    }

    private void addCurrencyIds(List<Object> currencyIds, DynamicObject curRowData) {
        // Currency ids taken from a row are stored as strings. The filter fallback adds the
        // primary key values as they come, so the list can hold different value types.
        if(EmptyUtil.isNoEmpty(curRowData.getDynamicObjectType().getProperty("currency"))){
            DynamicObject currency = curRowData.getDynamicObject("currency");
            if(EmptyUtil.isNoEmpty(currency)){
                currencyIds.add(currency.getPkValue().toString());
            }
        }else {
            if(currencyIds.isEmpty()){
                DynamicObjectCollection currencyCol = (DynamicObjectCollection) this.getModel().getValue("filter_currency");
                if(EmptyUtil.isNoEmpty(currencyCol)){
                    currencyIds.addAll(currencyCol.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList()));
                }
            }
        }
    }

    /**
     * 获取当前选中行数据
     * @param reportList 报表显示控件
     * @param rowIndex 超链接所在行索引
     * @return List<DynamicObject>
     */
    private List<DynamicObject> getHyperLinkData(ReportList reportList, int rowIndex) {
        // A clicked leaf row returns just that row. A clicked group returns its leaf rows found by
        // scanning the rows that follow it; the group rows themselves are never returned.
        List<DynamicObject> hyperLinkData = new ArrayList<>(16);
        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject firstData = reportModel.getRowData(rowIndex);
        //rowIds存放组id
        List<Object> rowIds = new ArrayList<>(16);
        // Seeding with the clicked row's rowid lets its direct children match by pid. Nested group
        // rowids are added during the walk so their children match too.
        rowIds.add(firstData.get("rowid"));
        if(!firstData.getBoolean("isgroupnode")){
            //1.点击明细
            hyperLinkData.add(firstData);
            return hyperLinkData;
        } else {
            //2.点击汇总，获取下钻数据
            int totalRecords = reportList.getTotalRecords();
            // Walks the rows after a clicked group node and collects its leaf rows. It stops at
            // the first row whose sumlevel is not "0", or whose pid is not among the collected
            // group rowids. Example: clicked row 3 has rowid A; row 4 is a group with pid A, so its
            // rowid is added; row 5 is a leaf with pid A and is collected; row 6 has pid Z, so the
            // walk ends.
            for(int i = rowIndex + 1;i <= totalRecords; i++){
                DynamicObject data = reportModel.getRowData(i);
                Object pId = data.get("pid");
                boolean isGroupNode = data.getBoolean("isgroupnode");
                // The walk ends at the first row that fails either test, so it relies on a group's
                // descendants coming straight after the group in row order.
                if(!data.getString("sumlevel").equals("0") || !rowIds.contains(pId)){
                    break;
                }
                if(!isGroupNode){
                    hyperLinkData.add(data);
                } else {
                    rowIds.add(data.get("rowid"));
                }
            }
        }
        return hyperLinkData;
    }

    /**
     * Builds a text column whose caption comes from getColumnName, so only the four name keys get
     * a visible caption.
     */
    private ReportColumn createReportColumn(String fieldKey){
        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldType("text");
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setCaption(new LocaleString(this.getColumnName(fieldKey)));
        return reportColumn;
    }

}
