/*
 * Drives a deposit detail report form that serves two report entities, telling them apart only by
 * the form's entity name ("cim_deposit_dtlrpt" or "ifm_deposit_dtlrpt"). registerListener wires
 * hyperlink and F7 callbacks, then beforeBindData and afterBindData seed filter values, including
 * values passed in custom parameters when the form is opened with a non-empty "skipfromsumrpt"
 * flag. verifyQuery blocks incomplete filters, and beforeQuery copies model-only fields into the
 * query filter, adds default institution and variety id lists for the ifm report, and prepends
 * dimension columns. Clicking a bill number loads the deposit bill and opens it read-only in the
 * form type matching the report and the variety's invest type.
 */
package kd.tmc.cim.report.form;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.report.helper.ReportHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款明细表 动态报表插件
 */
public class DepositDetailFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //注册报表超文本链接点击事件
        ReportList reportList = this.getControl("reportlistap");
        // The plugin itself handles hyperlink clicks on "reportlistap"; the same list control
        // later receives the dimension columns inserted by addReportColumn.
        reportList.addHyperClickListener(this);

        //存款组织
        MulBasedataEdit mulOrg = this.getControl("filter_org");
        // All three multi-select filters route to beforeF7Select, but only the institution and
        // variety pickers get extra filters there, and only in the ifm report; the org picker is
        // never narrowed.
        mulOrg.addBeforeF7SelectListener(this);
        //存款机构
        MulBasedataEdit finorginfo = this.getControl("filter_finorginfo");
        finorginfo.addBeforeF7SelectListener(this);
        //存款品种
        MulBasedataEdit investvarieties = this.getControl("filter_investvarieties");
        investvarieties.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        String appId = this.getView().getFormShowParameter().getAppId();
        // Default institutions are looked up by app id and report entity name; an empty result
        // leaves the field as it was.
        DynamicObjectCollection finOrgCols = ReportHelper.getFinOrgDefaultValue(appId, this.getModel().getDataEntityType().getName());
        if (EmptyUtil.isNoEmpty(finOrgCols)) {
            this.getModel().setValue("filter_finorginfo", finOrgCols);
        }
        // Acts only when the form was opened from the summary report; otherwise the interest-start
        // fields keep their own defaults.
        this.setIntStartDefVal();
    }

    @Override
    public void afterBindData(EventObject e) {
        // 从汇总表跳转时初始化查询参数
        super.afterBindData(e);
        // initSkipQueryParam may set the cut-off mode without firing propertyChanged, so end-date
        // visibility is recomputed afterwards from the model value; doing this first would show
        // stale visibility.
        this.initSkipQueryParam();
        // 初始化查询截止日期和截止日期控件显隐状态
        String queryCutOffDate = (String) this.getModel().getValue("filter_querycutoffdate");
        if (!"custom".equals(queryCutOffDate)) {
            this.getView().setVisible(false, "filter_enddate");
        } else {
            this.getView().setVisible(true, "filter_enddate");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String field = evt.getProperty().getName();
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityName = this.getModel().getDataEntityType().getName();
        long currUserId = RequestContext.get().getCurrUserId();
        // The QFilter list is taken from the picker's list parameter and changed in place, so each
        // filter added below narrows the rows the F7 list shows.
        List<QFilter> f7Filter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
        if (StringUtils.equals("filter_finorginfo", field)) {
            if (this.isIfmApp(entityName)) {
                // Same rule as SetFinOrgFilterWhenNullAndIfm: institutions belonging to orgs the
                // current user is authorized for in this app and entity, whose type is an enabled
                // clearing-house type; keep the two in step.
                List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
                f7Filter.add(new QFilter("org", "in", orgIds));
                List<Object> finOrgTypeIds = this.getFinOrgIds();
                f7Filter.add(new QFilter("finorgtype", "in", finOrgTypeIds));
            }

        } else if (StringUtils.equals("filter_investvarieties", field)) {
            if (this.isIfmApp(entityName)){
                // Limits the variety picker to numbers of ifm_ldproduct rows whose service
                // category is A or C.
                Set<String> ldPrdNumbers = this.getInvestVarisNumbers();
                f7Filter.add(new QFilter("number", "in", ldPrdNumbers));
            }
        }

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks run in a fixed order (cut-off mode, custom end date, ifm institution, statistics
        // currency, custom interest-start range); the first failure shows a tip and returns false,
        // so only one message appears per attempt.
        FilterInfo filter = queryParam.getFilter();
        String entityName = this.getModel().getDataEntityType().getName();
        //查询截止日期校验
        String queryCutOffDate = (String) filter.getFilterItem("filter_querycutoffdate").getValue();
        if (EmptyUtil.isEmpty(queryCutOffDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("查询截止日期不能为空。", "DepositDetailFormPlugin_16", "tmc-cim-report", new Object[0]));
            return Boolean.FALSE;
        }

        // The end date is required only when the cut-off mode is "custom"; other modes ignore it.
        Date filterEndDate = filter.getDate("filter_enddate");
        if ("custom".equals(queryCutOffDate) && EmptyUtil.isEmpty(filterEndDate)) {
            this.getView().showTipNotification(ResManager.loadKDString("自定义查询截止日期不能为空。"
                    , "DepositDetailFormPlugin_1", "tmc-cim-report", new Object[0]));
            return Boolean.FALSE;
        }

        if (this.isIfmApp(entityName)) {
            // In the ifm report an institution must be chosen, so the query never runs with this
            // filter empty there.
            DynamicObjectCollection finorginfo = filter.getDynamicObjectCollection("filter_finorginfo");
            if (EmptyUtil.isEmpty(finorginfo)) {
                this.getView().showTipNotification(ResManager.loadKDString("存款机构不能为空。", "DepositDetailFormPlugin_13", "tmc-cim-report", new Object[0]));
                return Boolean.FALSE;
            }
        }

        // Read from the model rather than the filter, since beforeQuery is what copies this field
        // into the filter.
        DynamicObject statCurrency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        if (EmptyUtil.isEmpty(statCurrency)) {
            this.getView().showTipNotification(ResManager.loadKDString("统计币种不能为空。", "DepositDetailFormPlugin_15", "tmc-cim-report", new Object[0]));
            return Boolean.FALSE;
        }
        String intStart = (String) this.getModel().getValue("filter_intstart");
        if ("custom".equals(intStart)) {
            Date intStartDate = (Date) this.getModel().getValue("selfdefine_startdate");
            Date intEndDate = (Date) this.getModel().getValue("selfdefine_enddate");
            // Either self-defined date missing fails the check; a range with one bound is
            // rejected.
            if (EmptyUtil.isAnyoneEmpty(intStartDate, intEndDate)) {
                this.getView().showTipNotification(ReportHelper.loadKDString("当存款起息日为自定义时，自定义范围不能为空。", "DepositSumRptFormListPlugin_4"));
                return Boolean.FALSE;
            }
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FilterInfo filter = queryParam.getFilter();
        // These fields are read from the model and added to the filter so the query side receives
        // them alongside the standard filter items.
        filter.addFilterItem("filter_statdim", this.getModel().getValue("filter_statdim"));
        filter.addFilterItem("filter_statcurrency", this.getModel().getValue("filter_statcurrency"));
        filter.addFilterItem("filter_currencyunit", this.getModel().getValue("filter_currencyunit"));
        filter.addFilterItem("filter_islinetotal", this.getModel().getValue("filter_islinetotal"));
        // The app id travels in the filter under its own key; the default-filter steps that follow
        // also use it for the authorized org lookup.
        filter.addFilterItem("filter_appid", this.getView().getFormShowParameter().getAppId());

        //若【存款品种】字段为空，系统默认过滤为：服务大类为A或C的存款产品
        this.SetInvesFilterWhenNullAndIfm(filter);

        //若【存款机构】字段为空，系统默认为当前用户拥有授权权限的存款机构且机构类型为中央结算中心
        this.SetFinOrgFilterWhenNullAndIfm(filter, RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId());

        //动态添加统计维度列
        this.addReportColumn(filter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        //点击单据编号超链接时
        if (StringUtils.equals("billno", evt.getFieldName())) {
            // The source is the report list control, and the clicked row index selects the row
            // from its report model.
            ReportList reportList = (ReportList) evt.getSource();
            IReportListModel reportModel = reportList.getReportModel();
            DynamicObject rowData = reportModel.getRowData(evt.getRowIndex());
            //查询单据并打开
            this.showDepositBill(rowData);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry's new value is read, and only the cut-off case uses it.
        Object newValue = changeData[0].getNewValue();
        switch (fieldName) {
            case "filter_statdim":
            case "filter_islinetotal":
                // Changing the dimension or line-total option reruns the query at once, so
                // beforeQuery rebuilds the leading dimension columns.
                this.autoSearch();
                break;
            case "filter_querycutoffdate":
                //查询截止日期为自定义时，界面上多一个截止日期的字段
                if (!"custom".equals(newValue)) {
                    // The end-date field is shown only for the "custom" cut-off mode.
                    this.getView().setVisible(false, "filter_enddate");
                } else {
                    this.getView().setVisible(true, "filter_enddate");
                }

                break;
            default:
                break;
        }
    }

    /**
     * 修改字段重新查询报表
     */
    private void autoSearch() {
        // 无过滤控件 不查询
        ReportFilter rptFilter = this.getControl("reportfilterap");
        // Without a filter control nothing runs; a KDBizException from search is shown as an error
        // notification instead of propagating.
        if (!EmptyUtil.isEmpty(rptFilter)) {
            try {
                rptFilter.search();
            } catch (KDBizException bizEx) {
                this.getView().showErrorNotification(bizEx.getMessage());
            }
        }
    }

    /**
     * 根据单据编号，打开对应的定期存款或通知存款单据
     */
    private void showDepositBill(DynamicObject rowData) {
        String billno = rowData.getString("billno");
        if (EmptyUtil.isEmpty(billno)) {
            return;
        }
        // The bill is always looked up in cim_deposit by bill number, whichever report is open;
        // only id and variety are loaded.
        DynamicObject oriBill = TmcDataServiceHelper.loadSingle("cim_deposit", "id,investvarieties", new QFilter[]{new QFilter("billno", "=", billno)});
        if (EmptyUtil.isEmpty(oriBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作。", "DepositDetailFormPlugin_12", "tmc-cim-report", new Object[0]));
            return;
        }
        //根据存款品种的投资类型是定期或通知，确定打开的单据类型
        String investType = Optional.ofNullable(oriBill.getDynamicObject("investvarieties")).map(r -> r.getString("investtype")).orElse("");
        String entityName = "cim_deposit";
        String curEntityName = this.getModel().getDataEntityType().getName();
        // Examples: ifm report with a fixed variety opens ifm_deposit; cim report with a notice
        // variety opens cim_noticedeposit; ifm report with a notice variety opens
        // ifm_notice_deposit; any other case, such as a cim fixed deposit, opens cim_deposit.
        if (this.isIfmApp(curEntityName) && InvestTypeEnum.isFixed(investType)) {
            entityName = "ifm_deposit";
        } else if (this.isCimApp(curEntityName) && InvestTypeEnum.isNotice(investType)) {
            entityName = "cim_noticedeposit";
        } else if (this.isIfmApp(curEntityName) && InvestTypeEnum.isNotice(investType)) {
            entityName = "ifm_notice_deposit";
        }

        IFormView view = this.getView();
        BaseShowParameter parameter = new BaseShowParameter();
        // The primary key loaded from cim_deposit is passed to whichever form is chosen, opened
        // read-only in a new main tab.
        parameter.setPkId(oriBill.getPkValue());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setFormId(entityName);
        view.showForm(parameter);
    }

    /**
     * 根据设置的统计维度字段，动态添加并排序维度列
     */
    private void addReportColumn(FilterInfo filter) {
        ReportList listTab = this.getControl("reportlistap");
        // The returned column list is changed in place, so inserts here alter the displayed
        // report.
        List<AbstractReportColumn> columns = listTab.getColumns();
        String statdim = filter.getString("filter_statdim");
        String columnStr = "";
        // The dimension code picks which column leads and the order of the rest; e.g. "v" gives
        // investvarieties, finorginfo, org, currencyname, and unknown codes fall back to the "f"
        // order.
        switch (statdim) {
            case "f":
                columnStr = "finorginfo,org,investvarieties,currencyname";
                break;
            case "o":
                columnStr = "org,finorginfo,investvarieties,currencyname";
                break;
            case "v":
                columnStr = "investvarieties,finorginfo,org,currencyname";
                break;
            case "c":
                columnStr = "currencyname,finorginfo,org,investvarieties";
                break;
            default:
                columnStr = "finorginfo,org,investvarieties,currencyname";
                break;
        }
        String[] colArr = columnStr.split(",");
        for (int i = 0; i < colArr.length; i++) {
            ReportColumn reportColumn = new ReportColumn();
            reportColumn.setFieldType("text");
            reportColumn.setFieldKey(colArr[i]);
            reportColumn.setCaption(new LocaleString(this.getColumnName(colArr[i])));
            // Inserting at index i keeps the four dimension columns in the chosen order ahead of
            // the list's existing columns.
            columns.add(i, reportColumn);
        }

    }

    private String getColumnName(String field) {
        String name = "";
        // Captions are localized; the variety column is captioned as product in the ifm report,
        // and an unknown key gets an empty caption.
        switch (field) {
            case "finorginfo":
                name = ResManager.loadKDString("存款机构", "DepositDetailFormPlugin_8", "tmc-cim-report", new Object[0]);
                break;
            case "org":
                name = ResManager.loadKDString("存款组织", "DepositDetailFormPlugin_9", "tmc-cim-report", new Object[0]);
                break;
            case "investvarieties":
                name = ResManager.loadKDString("存款品种", "DepositDetailFormPlugin_10", "tmc-cim-report", new Object[0]);
                String entityName = this.getModel().getDataEntityType().getName();
                if (this.isIfmApp(entityName)) {
                    name = ResManager.loadKDString("存款产品", "DepositDetailFormPlugin_14", "tmc-cim-report", new Object[0]);
                }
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
     * 获取服务大类为A或C的存款产品编码
     */
    private Set<String> getInvestVarisNumbers() {
        QFilter ldPrdFilter = new QFilter("servicecategory", "in", new String[]{"A", "C"});
        DynamicObjectCollection ldPrdCols = QueryServiceHelper.query("ifm_ldproduct", "number", ldPrdFilter.toArray());
        // Collected into a set, so repeated product numbers appear once in the resulting "in"
        // filter.
        Set<String> ldPrdNumbers = ldPrdCols.stream().map(r -> r.getString("number")).collect(Collectors.toSet());
        return ldPrdNumbers;
    }

    /**
     * 获取已启用的中央结算中心类型的金融机构类别id
     */
    private List<Object> getFinOrgIds() {
        QFilter finOrgFilter = new QFilter("type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
        // Only enabled types whose type value is the clearing-house enum value qualify.
        finOrgFilter.and("enable", "=", "1");
        List<Object> finOrgTypeIds = QueryServiceHelper.queryPrimaryKeys("bd_finorgtype", finOrgFilter.toArray(), "", -1);
        return finOrgTypeIds;
    }

    /**
     * 若【存款机构】为空，默认为当前用户拥有授权权限的存款机构，且机构类型为中央结算中心
     */
    private void SetFinOrgFilterWhenNullAndIfm(FilterInfo filter, long currUserId, String appId) {
        DynamicObjectCollection finorginfoCols = filter.getDynamicObjectCollection("filter_finorginfo");
        String entityName = this.getModel().getDataEntityType().getName();
        // Runs only when the institution filter is empty and the report is the ifm one; the
        // computed ids go under a separate key so the user's own filter item stays empty.
        if (EmptyUtil.isEmpty(finorginfoCols) && this.isIfmApp(entityName)) {
            List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            QFilter finOrgFilter = new QFilter("org", "in", orgIds);
            List<Object> finOrgTypeIds = this.getFinOrgIds();
            finOrgFilter.and(new QFilter("finorgtype", "in", finOrgTypeIds));
            // Institution ids are those whose org is authorized and whose type is an enabled
            // clearing-house type, combined with AND.
            List<Object> finOrgIds = QueryServiceHelper.queryPrimaryKeys("bd_finorginfo", new QFilter[]{finOrgFilter}, "", -1);
            filter.addFilterItem("filter_finorginfo_ifm", finOrgIds);
        }
    }

    /**
     * 若【存款品种】字段为空，系统默认过滤为：服务大类为A或C的存款产品
     */
    private void SetInvesFilterWhenNullAndIfm(FilterInfo filter) {
        DynamicObjectCollection filterInvCols = filter.getDynamicObjectCollection("filter_investvarieties");
        String entityName = this.getModel().getDataEntityType().getName();
        if (EmptyUtil.isEmpty(filterInvCols) && this.isIfmApp(entityName)){
            Set<String> ldPrdNumbers = this.getInvestVarisNumbers();
            // Product numbers are matched to variety rows by equal number, so a product without a
            // same-numbered variety contributes no id.
            List<Object> investVarIds = QueryServiceHelper.queryPrimaryKeys(
                    "cim_investvarieties", new QFilter[]{new QFilter("number", "in", ldPrdNumbers)}, "", -1);
            // Stored under its own key, leaving the user's empty variety filter untouched.
            filter.addFilterItem("filter_investvarieties_ifm", investVarIds);
        }
    }

    private void initSkipQueryParam() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Everything below applies only when the form was opened from the summary report with a
        // non-empty flag.
        if (EmptyUtil.isNoEmpty(customParams.get("skipfromsumrpt"))) {
            IDataModel model = this.getModel();
            IReportView view = this.getView();

            // The query way is forced to "org" for jumps from the summary report.
            model.setValue("filter_queryway", "org");
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "filter_queryway", "org");
            //存款组织
            List<Object> orgIds = (List) customParams.get("filter_org");
            if (EmptyUtil.isNoEmpty(orgIds)) {
                // Each id list is loaded into full entity objects and assigned without firing
                // change events; empty lists leave the field unchanged.
                this.setMutiPropValue("bos_org", "filter_org", orgIds.toArray());
            }
            //存款机构
            List<Object> finOrgInfos = (List) customParams.get("filter_finorginfo");
            if (EmptyUtil.isNoEmpty(finOrgInfos)) {
                this.setMutiPropValue("bd_finorginfo", "filter_finorginfo", finOrgInfos.toArray());
            }
            //币种
            List<Object> currencys = (List) customParams.get("filter_currency");
            if (EmptyUtil.isNoEmpty(currencys)) {
                this.setMutiPropValue("bd_currency", "filter_currency", currencys.toArray());
            }
            //存款品种
            List<Object> investVarieties = (List) customParams.get("filter_investvarieties");
            // Variety ids take priority; only when they are missing are product ids mapped.
            // Example: a product id whose ifm_ldproduct number is N selects every
            // cim_investvarieties row numbered N.
            if (EmptyUtil.isNoEmpty(investVarieties)) {
                this.setMutiPropValue("cim_investvarieties", "filter_investvarieties", investVarieties.toArray());
            } else {
                List<Object> productIds = (List) customParams.get("filter_product");
                if (EmptyUtil.isNoEmpty(productIds)) {
                    DynamicObjectCollection products = QueryServiceHelper.query(
                            "ifm_ldproduct", "number", new QFilter[]{new QFilter("id", "in", productIds)});
                    if (EmptyUtil.isNoEmpty(products)) {
                        List<String> numbers = products.stream().map(v -> v.getString("number")).collect(Collectors.toList());
                        DynamicObjectCollection invests = QueryServiceHelper.query(
                                "cim_investvarieties", "id", new QFilter[]{new QFilter("number", "in", numbers)});
                        // An empty match gives an empty array, which setMutiPropValue ignores,
                        // leaving the variety filter unset.
                        Object[] inverstIds = invests.stream().map(d -> d.get("id")).toArray();
                        this.setMutiPropValue("cim_investvarieties", "filter_investvarieties", inverstIds);
                    }
                }
            }

            //查询截至日期方式
            String queryCutOffDate = (String) customParams.get("filter_querycutoffdate");
            if (EmptyUtil.isNoEmpty(queryCutOffDate)) {
                // Set without a change event, so propertyChanged does not toggle end-date
                // visibility here; afterBindData does that after this method returns.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "filter_querycutoffdate", queryCutOffDate);
            }
            //截至日期
            String endDateStr = (String) customParams.get("filter_enddate");
            if (EmptyUtil.isNoEmpty(endDateStr)) {
                // The end date arrives as a "yyyy-MM-dd" string and is parsed before being set.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                        "filter_enddate", DateUtils.stringToDate(endDateStr, "yyyy-MM-dd"));
            }
            //是否包含
            boolean isInclude = (boolean) customParams.get("filter_isinclude");
            // The cast unboxes the parameter, so the summary report must always supply
            // filter_isinclude.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "filter_isinclude", isInclude);

            //自动查询
            this.autoSearch();
        }
    }

    private void setMutiPropValue(String entityName, String propName, Object[] ids) {
        // Null or empty ids leave the field unchanged.
        if (EmptyUtil.isEmpty(ids)) {
            return;
        }
        // Objects are loaded by primary key using the metadata of the named entity, so the ids
        // must belong to that entity.
        DynamicObject[] objs = TmcDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityName));
        DynamicObjectCollection objList = new DynamicObjectCollection();
        Arrays.stream(objs).forEach(v -> objList.add(v));
        // Assigned without firing propertyChanged, so filling several filters does not trigger
        // autoSearch for each one.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, objList);
    }

    private boolean isCimApp(String entityName) {
        // The app is inferred from the exact report entity name; any other name is neither cim nor
        // ifm.
        return StringUtils.equals("cim_deposit_dtlrpt", entityName);
    }

    private boolean isIfmApp(String entityName) {
        return StringUtils.equals("ifm_deposit_dtlrpt", entityName);
    }

    private void setIntStartDefVal() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Defaults are taken only when opened from the summary report; otherwise the model keeps
        // its own values.
        if (EmptyUtil.isEmpty(customParams.get("skipfromsumrpt"))) {
            return;
        }
        String intStart = (String) customParams.get("filter_intstart");
        this.getModel().setValue("filter_intstart", intStart);
        if ("custom".equals(intStart)) {
            // The custom range dates are copied only for the "custom" mode, matching the check in
            // verifyQuery.
            this.getModel().setValue("selfdefine_startdate", customParams.get("selfdefine_startdate"));
            this.getModel().setValue("selfdefine_enddate", customParams.get("selfdefine_enddate"));
        }
    }

}
