/*
 * Runs a deposit summary tree report form: it checks the filter panel before each query, turns
 * filter values into the query's custom parameter map, and reorders and hides result columns to
 * match the chosen statistic dimensions. Clicking the "detail" link collects the clicked row, or
 * the leaf rows under a clicked group row, and opens the matching deposit detail report in a new
 * tab. That report gets org, institution, variety, currency and product ids taken from those rows,
 * falling back to the current filter values. Entity names starting with "ifm" switch the F7
 * restrictions, the target detail form and the product filter.
 */
package kd.tmc.cim.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.cim.report.helper.DepositReportHelper;
import kd.tmc.cim.report.helper.ReportHelper;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * The same instance serves as hyperlink listener for the report list and as F7 listener for base
 * data filters, so both event paths share the form's model and view.
 */
public class DepositSumRptFormListPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ReportList reportListAp = this.getView().getControl("reportlistap");
        reportListAp.addHyperClickListener(this);
        // Both fields get the listener, but beforeF7Select only adds restrictions for
        // filter_finorginfo; filter_org falls through to the default branch.
        batchAddBeforeF7SelectListener(Arrays.asList("filter_org", "filter_finorginfo"));
    }

    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // getHyperLinkData walks group rows and their children through rowid and pid values, so
        // the report is forced into tree mode here.
        event.setTreeReportList(true);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        // Default deposit institutions depend on the app id and the entity name; they are only
        // written when non-empty, so an empty default leaves the field as it is.
        DynamicObjectCollection finOrgDefaultValue = ReportHelper.getFinOrgDefaultValue(appId, this.getModel().getDataEntityType().getName());
        if (EmptyUtil.isNoEmpty(finOrgDefaultValue)) {
            this.getModel().setValue("filter_finorginfo", finOrgDefaultValue);
        }
    }


    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        Map<String, Object> customParam = queryParam.getCustomParam();
        // Clearing first stops parameters from an earlier query leaking into this one;
        // addCustomFilter runs after addDimFilters, so its puts replace any same-key entries.
        customParam.clear();
        this.addDimFilters(customParam);
        FormShowParameter parameter = getView().getFormShowParameter();
        customParam.put("appid", parameter.getAppId());
        customParam.put("formid", parameter.getFormId());
        this.addCustomFilter(queryParam);
        // Columns are reordered and hidden on the list control before every query, following the
        // current filter_statdim value.
        this.initQueryColumn();
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        String entityName = this.getModel().getDataEntityType().getName();
        // The deposit institution is required only for the ifm_deposit_sumrpt entity; other
        // entities skip this check.
        if (StringUtils.equals(entityName, "ifm_deposit_sumrpt")) {
            DynamicObjectCollection finOrgInfos = (DynamicObjectCollection) filter.getFilterItem("filter_finorginfo").getValue();
            if (EmptyUtil.isEmpty(finOrgInfos)) {
                this.getView().showTipNotification(ReportHelper.loadKDString("存款机构不能为空。", "DepositSumRptFormListPlugin_1"));
                return false;
            }
        }

        // A cutoff mode is always required, and the mode "custom" also requires an explicit
        // filter_enddate.
        String queryCutOffDate = (String) filter.getFilterItem("filter_querycutoffdate").getValue();

        if (EmptyUtil.isEmpty(queryCutOffDate)) {
            this.getView().showTipNotification(ReportHelper.loadKDString("查询截止日期不能为空。", "DepositSumRptFormListPlugin_5"));
            return false;
        }

        Date endDate = (Date) filter.getFilterItem("filter_enddate").getValue();
        if ("custom".equals(queryCutOffDate) && EmptyUtil.isEmpty(endDate)) {
            this.getView().showTipNotification(ReportHelper.loadKDString("自定义查询截止日期不能为空。", "DepositSumRptFormListPlugin_2"));
            return false;
        }

        // Statistic currency is read from the model rather than from the FilterInfo, unlike the
        // checks above.
        DynamicObject statCurrency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        if (EmptyUtil.isEmpty(statCurrency)) {
            this.getView().showTipNotification(ReportHelper.loadKDString("统计币种不能为空。", "DepositSumRptFormListPlugin_3"));
            return false;
        }

        String intStart = (String) this.getModel().getValue("filter_intstart");
        // When the value date start is "custom", both range dates must be set; one empty date is
        // enough to block the query.
        if ("custom".equals(intStart)) {
            Date intStartDate = (Date) this.getModel().getValue("selfdefine_startdate");
            Date intEndDate = (Date) this.getModel().getValue("selfdefine_enddate");

            boolean isAnyoneEmpty = EmptyUtil.isAnyoneEmpty(intStartDate, intEndDate);
            if (isAnyoneEmpty) {
                this.getView().showTipNotification(ReportHelper.loadKDString("当存款起息日为自定义时，自定义范围不能为空。", "DepositSumRptFormListPlugin_4"));
                return false;
            }

        }
        return true;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String propName = evt.getProperty().getName();

        // Filters added to this list are applied to the F7 selection list, narrowing which rows
        // the user can pick.
        List<QFilter> qfilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();

        List<Long> authOrgIds = getAuthOrgIds();

        String entityName = this.getModel().getDataEntityType().getName();

        switch (propName) {
            case "filter_finorginfo":
                // For ifm entities, institutions must belong to an org the user is authorised for
                // and have an enabled clearinghouse institution type.
                if (entityName.startsWith("ifm")) {
                    qfilters.add(new QFilter("org", "in", authOrgIds));
                    List<Object> finOrgTypeIds = getFinOrgIds();
                    qfilters.add(new QFilter("finorgtype", "in", finOrgTypeIds));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns primary keys of bd_finorgtype rows whose type is the CLEARINGHOUSE enum value and
     * whose enable flag is "1".
     */
    private List<Object> getFinOrgIds() {
        QFilter finOrgFilter = new QFilter("type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
        finOrgFilter.and("enable", "=", "1");
        List<Object> finOrgTypeIds = QueryServiceHelper.queryPrimaryKeys("bd_finorgtype", finOrgFilter.toArray(), "", -1);
        return finOrgTypeIds;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // Only the "detail" column opens the detail report; clicks on other link fields are
        // ignored.
        if (StringUtils.equals(fieldName, "detail")) {
            //跳转存款明细报表，携带字段：核算主体，存款机构，投资品种（产品），币种
            ReportList reportList = (ReportList) event.getSource();

            ReportShowParameter param = new ReportShowParameter();

            String entityName = this.getModel().getDataEntityType().getName();
            // The target detail report follows the same entity prefix, so ifm summaries open
            // ifm_deposit_dtlrpt and others open cim_deposit_dtlrpt.
            String formId = entityName.startsWith("ifm") ? "ifm_deposit_dtlrpt" : "cim_deposit_dtlrpt";
            //跳转明细报表
            param.setFormId(formId);
            // Row data is gathered first (one row, or the leaves under a group) and then turned
            // into the detail report's custom parameters.
            param.setCustomParams(this.getHyperLinkParam(this.getHyperLinkData(reportList, event.getRowIndex())));
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // On bind the custom end date field is shown only when the cutoff mode is "custom";
        // propertyChanged keeps this in step on later edits.
        String queryCutOffDate = (String) this.getModel().getValue("filter_querycutoffdate");
        if (!"custom".equals(queryCutOffDate)) {
            this.getView().setVisible(false, "filter_enddate");
        } else {
            this.getView().setVisible(true, "filter_enddate");
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String fieldName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is read, which is enough for single-value filter fields.
        Object newValue = changeData[0].getNewValue();
        switch (fieldName){
            case "filter_statdim":
            case "filter_islinetotal":
            case "filter_level":
                // Changing dimension, line total or level reruns the query at once through the
                // filter control rather than waiting for the user.
                this.autoSearch();
                break;
            case "filter_querycutoffdate":
                if (!"custom".equals(newValue)) {
                    this.getView().setVisible(false, "filter_enddate");
                } else {
                    this.getView().setVisible(true, "filter_enddate");
                }
        }
    }


    /**
     * 转换条件后刷新列表
     * */
    private void autoSearch(){
        // Triggers a search from the filter control; a KDBizException is shown as an error
        // notification rather than raised.
        ReportFilter rptFilter = this.getControl("reportfilterap");
        if (!EmptyUtil.isEmpty(rptFilter)) {
            try {
                rptFilter.search();
            }catch (KDBizException bizEx){
                getView().showErrorNotification(bizEx.getMessage());
            }

        }
    }

    /**
     * Each named control is cast to BasedataEdit, so every name passed must be a base data field
     * on the form.
     */
    private void batchAddBeforeF7SelectListener(List<String> props) {
        for (String prop : props) {
            BasedataEdit control = this.getControl(prop);
            control.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 添加维度字段的币种、统计维度字段
     *
     * @param customParam
     */
    private void addDimFilters(Map<String, Object> customParam) {
        IDataModel model = this.getModel();
        // For filter_statdim "org,currency" this puts [org, orgname, currency, currencyname] under
        // filter_statdim, [org, currency] under order_fields and the raw string under
        // filter_statdimstr.
        customParam.put("filter_statdim", this.buildStatDimArr());
        // filter_statdim is expected to hold a comma-separated value; both its split form and the
        // raw string are passed on.
        String statDimStr = (String) this.getModel().getValue("filter_statdim");
        customParam.put("order_fields", statDimStr.split(","));
        customParam.put("filter_statdimstr", statDimStr);
        //添加维度字段，币种、统计币种、币种单位
        DynamicObject statCurrency = (DynamicObject) model.getValue("filter_statcurrency");

        // Statistic currency is put only when chosen; unit, level and line total flags are put
        // even when empty.
        if (EmptyUtil.isNoEmpty(statCurrency)) {
            customParam.put("filter_statcurrency", statCurrency);
        }
        customParam.put("filter_currencyunit", model.getValue("filter_currencyunit"));
        customParam.put("filter_level", model.getValue("filter_level"));
        customParam.put("filter_islinetotal", model.getValue("filter_islinetotal"));
    }

    /**
     * 添加自定义过滤条件，利用获取的过滤条件自定义参数
     * @param queryParam
     */
    private void addCustomFilter(ReportQueryParam queryParam) {
        Map<String, Object> customParam = queryParam.getCustomParam();
        int size = queryParam.getFilter().getFilterItems().size();
        // With no filter items the method returns before addExRateOrgParam, so exRateOrgId is not
        // set for that query.
        if (size <= 0) {
            return;
        }

        //获取过滤字段，重新构建，便于sql处理
        Iterator it = queryParam.getFilter().getFilterItems().iterator();
        while (it.hasNext()) {
            FilterItemInfo filterItem = (FilterItemInfo) it.next();

            Object filterValue = filterItem.getValue();

            if (EmptyUtil.isEmpty(filterValue)) {
                continue;
            }
            String propName = filterItem.getPropName();

            if (StringUtils.equalsAny(propName, "filter_org", "filter_orgview")) {
                this.addOrgFilter(filterValue, propName, customParam);
                continue;
            }

            if (StringUtils.equalsAny(propName, "filter_currency", "filter_finorginfo", "filter_investvarieties")) {
                this.addMutiPropFilter(filterValue, propName, customParam);
                continue;
            }

            if (StringUtils.equals(propName, "filter_product")) {
                // Products are stored under the filter_investvarieties key, so whichever of
                // filter_product and filter_investvarieties is handled later decides that key.
                this.addProductFilter(filterValue, customParam);
                continue;
            }

            customParam.put(propName, filterValue);
        }
        //添加汇率取值的组织
        this.addExRateOrgParam(customParam);
    }

    /**
     * 添加汇率取值的组织参数，供汇率表获取。
     *
     * @param customParam
     */
    private void addExRateOrgParam(Map<String, Object> customParam) {
        // In "org" query mode the rate org is the request's current org; otherwise it is the root
        // org of the chosen org view, looked up by the view's number and parsed as a Long.
        String orgQueryWay = (String) this.getModel().getValue("filter_queryway");
        Object exRateOrgId;
        if (StringUtils.equals(orgQueryWay, "org")) {
            exRateOrgId = RequestContext.get().getOrgId();
        }else {
            // In that branch filter_orgview must be set, since its number is read directly.
            DynamicObject companyView = (DynamicObject) this.getModel().getValue("filter_orgview");
            String orgRootId = DepositReportHelper.getOrgRootId(companyView.getString("number"));
            exRateOrgId = Long.valueOf(orgRootId);
        }
        customParam.put("exRateOrgId", exRateOrgId);
    }

    private void addMutiPropFilter(Object filterValue, String fieldName, Map<String, Object> customParam) {
        // Filter item values hold the base data objects themselves, so each element's own primary
        // key is taken, unlike model values elsewhere that wrap them in fbasedataid.
        DynamicObjectCollection baseDatas = (DynamicObjectCollection) filterValue;
        List<Object> baseDataIds = baseDatas
                .stream()
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        customParam.put(fieldName, baseDataIds);
    }

    /**
     * 将产品关联到投资品种，供报表过滤使用。
     *
     * @param filterValue
     * @param customParam
     */
    private void addProductFilter(Object filterValue, Map<String, Object> customParam) {
        DynamicObjectCollection products = (DynamicObjectCollection) filterValue;
        // Products are matched to investment varieties by equal number; if no variety matches, no
        // filter_investvarieties key is added here.
        List<String> numbers = products.stream().map(v -> v.getString("number")).collect(Collectors.toList());
        //获取存款类通用产品关联的投资品种。
        Map<Object, DynamicObject> investMap = TmcDataServiceHelper.loadFromCache("cim_investvarieties", new QFilter[]{new QFilter("number", "in", numbers)});
        if (EmptyUtil.isNoEmpty(investMap)) {
            // The loaded map is keyed by primary key, so its keys become the variety ids.
            List<Object> investIds = investMap.entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
            customParam.put("filter_investvarieties", investIds);
        }
    }

    private void addOrgFilter(Object filterValue, String fieldName, Map<String, Object> customParam) {
        List<Object> orgIds = new ArrayList<>(16);
        // A filter_org value is used directly as the id list; a filter_orgview value is expanded
        // to all orgs under that view and the view object is kept as well.
        if (StringUtils.equals(fieldName, "filter_org")) {
            orgIds = (List) filterValue;
        } else if (StringUtils.equals(fieldName, "filter_orgview")) {
            DynamicObject companyView = (DynamicObject) this.getModel().getValue("filter_orgview");
            Long companyViewId = companyView.getLong("id");
            orgIds.addAll(TmcOrgDataHelper.getOrgIds(companyViewId));
            customParam.put("filter_orgview", companyView);
        }
        // Both branches write the filter_org key, so the query always filters by plain org ids
        // whichever way orgs were chosen.
        customParam.put("filter_org", orgIds);
    }

    /**
     * 构造统计维度字段列表
     *
     * @return
     */
    private String[] buildStatDimArr() {
        // For "finorginfo" the result is [finorginfo, finorginfoname, finorgtype]; finorgtype is
        // added only when that is the sole dimension.
        String statDimStr = (String) this.getModel().getValue("filter_statdim");
        List<String> statDims = new ArrayList<>(8);
        for (String statDim : statDimStr.split(",")) {
            statDims.add(statDim);
            statDims.add(String.format("%sname", statDim));
        }
        if (StringUtils.equals(statDimStr, "finorginfo")) {
            statDims.add("finorgtype");
        }
        return statDims.toArray(new String[0]);
    }

    /**
     * 根据当前行维度的数据来查询,支持关联统计币种，投资品种，机构
     *
     * @return
     */
    private Map<String, Object> getHyperLinkParam(List<DynamicObject> curRowDatas) {
        // Ids from all collected rows are merged per dimension, so a group click sends the union
        // of its leaf rows' values.
        Map<String, Object> hyperLinkParam = new HashMap<>(16);
        hyperLinkParam.put("skipfromsumrpt", "true");
        List<Object> orgIds = new ArrayList<>();
        List<Object> finOrgInfos = new ArrayList<>();
        List<Object> investVarieties = new ArrayList<>();
        List<Object> currencyIds = new ArrayList<>();
        List<Object> productIds = new ArrayList<>();

        for (DynamicObject curRowData : curRowDatas) {
            this.addOrgIds(orgIds, curRowData);
            this.addFinOrgIds(finOrgInfos, curRowData);
            this.addInvestIds(investVarieties, curRowData);
            this.addCurrencyIds(currencyIds, curRowData);
            // Product ids come from the filter and not from the row, so this adds the whole
            // product filter once per collected row.
            this.addProductIds(productIds);
        }

        // When neither the rows nor the filter gave any org, the user's authorised orgs are sent
        // instead.
        if (EmptyUtil.isEmpty(orgIds)) {
            orgIds.addAll(getAuthOrgIds());
        }

        hyperLinkParam.put("filter_org", orgIds);
        hyperLinkParam.put("filter_finorginfo", finOrgInfos);
        hyperLinkParam.put("filter_investvarieties", investVarieties);
        hyperLinkParam.put("filter_currency", currencyIds);
        hyperLinkParam.put("filter_product", productIds);

        //携带查询截止日期
        String queryCutOffDate = (String) this.getModel().getValue("filter_querycutoffdate");
        hyperLinkParam.put("filter_querycutoffdate", queryCutOffDate);
        //携带自定义查询截止日期
        Date endDate = (Date) this.getModel().getValue("filter_enddate");
        hyperLinkParam.put("filter_enddate", endDate);
        //携带查询维度
        boolean isInclude = (boolean) this.getModel().getValue("filter_isinclude");
        hyperLinkParam.put("filter_isinclude", isInclude);
        //存款起息日
        hyperLinkParam.put("filter_intstart", this.getModel().getValue("filter_intstart"));
        //起始日期
        hyperLinkParam.put("selfdefine_startdate", this.getModel().getValue("selfdefine_startdate"));
        //结束日期
        hyperLinkParam.put("selfdefine_enddate", this.getModel().getValue("selfdefine_enddate"));
        return hyperLinkParam;
    }

    /**
     * 取消息对象，或者查询过滤对象，都没有则取全部权限机构
     *
     * @param orgIds
     * @param curRowData
     */
    private void addOrgIds(List<Object> orgIds, DynamicObject curRowData) {
        // A row org id is used when present; otherwise, while the list is still empty, orgs from
        // the filter are used, either the picked orgs in "org" mode or every org under the chosen
        // org view.
        long orgId = curRowData.getLong("org");
        if (EmptyUtil.isNoEmpty(orgId)) {
            orgIds.add(orgId);
        } else {
            if (orgIds.isEmpty()) {
                //为空，取过滤条件中的组织，或者为组织视图中的所有组织
                String orgWay = (String) this.getModel().getValue("filter_queryway");
                DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("filter_org");
                if (StringUtils.equals(orgWay, "org")) {
                    if (EmptyUtil.isNoEmpty(orgs)) {
                        // Model collections of multi base data hold entries whose fbasedataid is
                        // the base data object, hence the extra get before taking the key.
                        orgIds.addAll(orgs.stream().map(v -> ((DynamicObject) v.get("fbasedataid")).getPkValue()).collect(Collectors.toList()));
                    }
                } else {
                    //找不到，取查询框
                    DynamicObject orgView = (DynamicObject) this.getModel().getValue("filter_orgview");
                    if (EmptyUtil.isNoEmpty(orgView)) {
                        orgIds.addAll(TmcOrgDataHelper.getOrgIds(orgView.getLong("id")));
                    }
                }


            }
        }
    }

    //本参数处理，引入了过滤条件的参数
    private void addFinOrgIds(List<Object> finOrgIds, DynamicObject curRowData) {
        IDataModel model = this.getModel();
        // The institution filter is read on every call and must be non-null for the stream below.
        DynamicObjectCollection finOrgInfoCol = (DynamicObjectCollection) model.getValue("filter_finorginfo");
        List<Object> finOrgIdList = finOrgInfoCol.stream().map(v -> ((DynamicObject) v.get("fbasedataid")).getPkValue()).collect(Collectors.toList());
        long finOrgInfo = curRowData.getLong("finorginfo");
        if (EmptyUtil.isNoEmpty(finOrgInfo)) {
            String level = (String) model.getValue("filter_level");
            String finorgType = curRowData.getString("finorgtype");
            //总行级 && 为机构分类（可能点击的是核算主题），把底下存款机构找到传回去。
            if (StringUtils.equals(level, "1") && StringUtils.equals(finorgType, "0")) {
                QFilter qfilter = new QFilter("finorginfo.bank_cate", "=", finOrgInfo);
                DataSet dataSet = QueryServiceHelper.queryDataSet("addFinOrgIds.query", "ifm_deposit", "finorginfo", new QFilter[]{qfilter}, null);
                for (Row row : dataSet) {
                    Object id = row.get("finorginfo");
                    // Each matching deposit record adds its institution, so an institution with
                    // several deposits is added several times.
                    if (EmptyUtil.isEmpty(finOrgIdList) || (EmptyUtil.isNoEmpty(finOrgIdList) && finOrgIdList.contains(id))) {
                        finOrgIds.add(id);
                    }
                }
                // The DataSet is closed once it has been iterated.
                dataSet.close();
            } else {
                finOrgIds.add(finOrgInfo);
            }
        } else {
            //为空则取过滤框机构
            if (finOrgIds.isEmpty() && EmptyUtil.isNoEmpty(finOrgInfoCol)) {
                finOrgIds.addAll(finOrgIdList);
            }
        }
    }

    private void addInvestIds(List<Object> InvestIds, DynamicObject curRowData) {
        // Uses the same pattern as addOrgIds: the row's variety id, else the filter's varieties
        // while the list is empty.
        long investId = curRowData.getLong("investvarieties");
        if (EmptyUtil.isNoEmpty(investId)) {
            InvestIds.add(investId);
        } else {
            if (InvestIds.isEmpty()) {
                DynamicObjectCollection investCol = (DynamicObjectCollection) this.getModel().getValue("filter_investvarieties");
                if (EmptyUtil.isNoEmpty(investCol)) {
                    InvestIds.addAll(investCol.stream().map(v -> ((DynamicObject) v.get("fbasedataid")).getPkValue()).collect(Collectors.toList()));
                }
            }
        }
    }

    private void addProductIds(List<Object> productIds) {
        // Only ifm entities pass a product filter on; for other entities the list stays empty.
        if ((this.getModel().getDataEntityType().getName()).startsWith("ifm")) {
            DynamicObjectCollection productCol = (DynamicObjectCollection) this.getModel().getValue("filter_product");
            if (EmptyUtil.isNoEmpty(productCol)) {
                productIds.addAll(productCol.stream().map(v -> ((DynamicObject) v.get("fbasedataid")).getPkValue()).collect(Collectors.toList()));
            }
        }
    }

    private void addCurrencyIds(List<Object> currencyIds, DynamicObject curRowData) {
        // Currency is read as a DynamicObject on the row, unlike the other dimensions, which are
        // read as long ids.
        DynamicObject currency = curRowData.getDynamicObject("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            currencyIds.add(currency.getPkValue());
        } else {
            if (currencyIds.isEmpty()) {
                DynamicObjectCollection currencyCol = (DynamicObjectCollection) this.getModel().getValue("filter_currency");
                if (EmptyUtil.isNoEmpty(currencyCol)) {
                    currencyIds.addAll(currencyCol.stream().map(v -> ((DynamicObject) v.get("fbasedataid")).getPkValue()).collect(Collectors.toList()));
                }
            }
        }
    }


    /**
     * 初始化数据行列
     */
    private void initQueryColumn() {
        ReportList listTable = this.getView().getControl("reportlistap");
        // The control's own column list is passed and changed in place by reOrderColumn.
        List<AbstractReportColumn> columns = listTable.getColumns();
        reOrderColumn(columns);
    }

    /**
     * 排列列序
     *
     * @param columns
     */
    private void reOrderColumn(List<AbstractReportColumn> columns) {
        // The "<dim>name" columns go first in dimension order, then every other column keeps its
        // original order. For "org,currency" and columns [currencyname, orgname, amount] the
        // result is [orgname, currencyname, amount].
        String statDim = (String) this.getModel().getValue("filter_statdim");
        String[] fields = statDim.split(",");
        //根据维度重新放置列顺序
        List<AbstractReportColumn> reBuildColumns = new ArrayList<>(16);
        List<String> addedFields = new ArrayList<>(16);
        for (String field : fields) {
            for (AbstractReportColumn column : columns) {
                if (((ReportColumn) column).getFieldKey().equals(field + "name")) {
                    reBuildColumns.add(column);
                    addedFields.add(field + "name");
                    break;
                }
            }
        }
        List<String> hideCols = getHideCols(statDim);
        //更新第一层级架构
        for (AbstractReportColumn column : columns) {
            boolean isContain = false;
            if (column instanceof ReportColumn) {
                ReportColumn col = (ReportColumn) column;
                // Only visible columns are hidden or shown here; a column already hidden stays
                // hidden. Column groups are moved but never hidden.
                if (!col.isHide()) {
                    col.setHide(hideCols.contains(col.getFieldKey()));
                }
                isContain = addedFields.contains(col.getFieldKey());
            } else if (column instanceof ReportColumnGroup) {
                ReportColumnGroup col = (ReportColumnGroup) column;
                isContain = addedFields.contains(col.getFieldKey());
            }

            if (!isContain) {
                reBuildColumns.add(column);
            }

        }
        // The control's list is replaced only when something was rebuilt, so an empty result
        // leaves the columns untouched.
        if (reBuildColumns.size() > 0) {
            columns.clear();
            columns.addAll(reBuildColumns);
        }

    }


    /**
     * Matching is on the exact string, so another order such as "currency,org" hides no columns.
     */
    private List<String> getHideCols(String statDim){
        List<String> hideCol = new ArrayList<>();
        switch(statDim){
            case "currency":
                hideCol.add("investvarietiesname");
                hideCol.add("finorginfoname");
                hideCol.add("orgname");
                break;
            case "finorginfo":
                hideCol.add("investvarietiesname");
                hideCol.add("currencyname");
                hideCol.add("orgname");
                break;
            case "org":
                hideCol.add("investvarietiesname");
                hideCol.add("finorginfoname");
                hideCol.add("currencyname");
                break;
            case "finorginfo,currency":
                hideCol.add("orgname");
                hideCol.add("investvarietiesname");
                break;
            case "org,currency":
                hideCol.add("finorginfoname");
                hideCol.add("investvarietiesname");
                break;
            case "investvarieties,currency":
                hideCol.add("orgname");
                hideCol.add("finorginfoname");
                break;
            case "org,finorginfo,currency":
            case "finorginfo,org,currency":
                hideCol.add("investvarietiesname");
                break;
        }
        return hideCol;
    }
    /**
     * 获取超链接点击行的数据：非分组行只返回当前行；分组行返回其下的明细行
     *
     * @param reportList
     * @param rowIndex
     * @return
     */
    private List<DynamicObject> getHyperLinkData(ReportList reportList, int rowIndex) {
        List<DynamicObject> hyperLinkData = new ArrayList<>(16);
        IReportListModel reportModel = reportList.getReportModel();
        // The clicked row's rowid seeds the set of group ids whose children count as descendants.
        DynamicObject firstData = reportModel.getRowData(rowIndex);

        List<Object> rowIds = new ArrayList<>(16);
        rowIds.add(firstData.get("rowid"));
        //未分组，直接取当前一行数据
        if (!firstData.getBoolean("isgroupnode")) {
            hyperLinkData.add(firstData);
            return hyperLinkData;
        }
        //分组数据，获取当前及底下子数据，返回一组数据
        int totalRecords = reportList.getTotalRecords();
        // The scan runs from the row after the clicked group. Leaf rows are collected, and child
        // group rows add their rowid. It stops at a group row whose pid is not known or at a row
        // whose sumlevel is not "0". Example: group G (rowid 1), then leaf a, group H (pid 1),
        // leaf b, group K (pid 9) gives [a, b].
        for (int i = rowIndex + 1; i <= totalRecords; i++) {
            DynamicObject data = reportModel.getRowData(i);
            Object pId = data.get("pid");
            boolean isGroupNode = data.getBoolean("isgroupnode");
            //判断 rowId 是否是当前id生成
            if (data.getString("sumlevel").equals("0")) {
                if (!isGroupNode || (isGroupNode && rowIds.contains(pId))) {
                    if (!isGroupNode) {
                        hyperLinkData.add(data);
                    } else {
                        rowIds.add(data.get("rowid"));
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        return hyperLinkData;
    }

    /**
     * 获取有权限的核算主体。
     *
     * @return
     */
    private List<Long> getAuthOrgIds() {
        // Authorised orgs are looked up for the current user, the form's app id, the entity name
        // and the fixed id string passed last.
        String appId = this.getView().getFormShowParameter().getAppId();
        long currUserId = RequestContext.get().getCurrUserId();
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        return orgIds;
    }
}
