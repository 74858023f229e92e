/*
 * Runs a detail report of subscription records whose columns and query filter follow the current
 * filter panel. Before each query, beforeQuery copies the panel values into the query filter and
 * moves the statistics-dimension column to the front of the "finsubscribe" column group. Changing
 * some panel fields starts a new search. Clicking a "finsubscribeno" link opens the matching
 * "cim_finsubscribe" bill. When the form is opened with the custom parameter "skipfromsumrpt",
 * beforeBindData and afterBindData fill the panel from the caller's parameters and then search on
 * their own.
 */
package kd.tmc.cim.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.filter.ReportFilter;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DetailReportFormListPlugin extends AbstractCimBaseReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        ReportList reportListAp = this.getView().getControl("reportlistap");
        reportListAp.addHyperClickListener(this);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        //设置统计维度显示
        String statdim = (String) this.getModel().getValue("filter_statdim");
        // The panel values are added as filter items so that the query side can read them from the
        // filter instead of from the form.
        queryParam.getFilter().addFilterItem("filter_statdim", statdim);
        //设置统计币种
        DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        queryParam.getFilter().addFilterItem("filter_statcurrency", currency);
        //是否显示合计
        Boolean isLineTotal = (Boolean) this.getModel().getValue("filter_islinetotal");
        queryParam.getFilter().addFilterItem("filter_islinetotal", isLineTotal);
        // One checkbox drives three filter items, so line totals, subtotals and the grand total
        // are always switched on or off together.
        queryParam.getFilter().addFilterItem("filter_isshowsubtotal", isLineTotal);
        queryParam.getFilter().addFilterItem("filter_isshowtotal", isLineTotal);
        //设置查询金额单位
        String currencyUnit =(String) this.getModel().getValue("filter_currencyunit");
        queryParam.getFilter().addFilterItem("filter_currencyunit", currencyUnit);
        // The columns are reordered before super.beforeQuery runs, so the query is built on the
        // reordered layout.
        this.initQueryColumn(statdim,queryParam);
        super.beforeQuery(queryParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Assumes the change set holds at least one entry and reads only the first.
        Object newValue = changeData[0].getNewValue();
        if (propName.equals("filter_statcurrency")) { //统计币种
            DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
            // Clearing the currency does nothing here, so no search starts without a currency.
            if (EmptyUtil.isEmpty(currency)) {
                return;
            }
            DynamicObjectCollection companys = (DynamicObjectCollection) this.getModel().getValue("filter_org");
            // With no organization picked, the user must still have at least one authorized
            // organization for this app and form, or a TmcBizException stops the change. The
            // returned ids are only checked for emptiness.
            if (EmptyUtil.isEmpty(companys)) {
                RequestContext context = RequestContext.get();
                String appId = this.getView().getFormShowParameter().getAppId();
                List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(context.getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
                if (EmptyUtil.isEmpty(orgIds)) {
                    throw new TmcBizException(TmcErrorCode.COMMON, new String[]{ResManager.loadKDString("没有有权限的资金组织。", "DetailReportFormListPlugin_0", "tmc-cim-report", new Object[0])});
                }
            }
            ReportFilter rptFilter = this.getControl("reportfilterap");
            if (!EmptyUtil.isEmpty(rptFilter)) {
                rptFilter.search();
            }
        }
        // Each of these fields changes how the result is shown, so the search runs again with the
        // new values.
        if (propName.equals("filter_statdim") || propName.equals("filter_currencyunit") || propName.equals("filter_islinetotal")) {
            ReportFilter rptFilter = this.getControl("reportfilterap");
            if (!EmptyUtil.isEmpty(rptFilter)) {
                rptFilter.search();
            }
        }
        //截止日期选择自定义日期时显示结束日期
        if (propName.equals("filter_querycutoffdate")) {
            // The end-date field shows only for the value "custom". Any other value, including
            // null, hides it.
            if (!"custom".equals(newValue)) {
                this.getView().setVisible(false, new String[]{"filter_enddate"});
            } else {
                this.getView().setVisible(true, new String[]{"filter_enddate"});
            }
        }
    }

    /**
     * 超链接跳转-认购单详情
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "finsubscribeno":
                ReportList reportList = this.getControl("reportlistap");
                IReportListModel reportModel = reportList.getReportModel();
                // The clicked row is the current row of the "reportlistap" entry, and its "id"
                // value becomes the primary key of the bill that opens.
                int rowIdx = this.getView().getModel().getEntryCurrentRowIndex("reportlistap");
                DynamicObject rowData = reportModel.getRowData(rowIdx);
                // 认购单跳转
                BillShowParameter param = new BillShowParameter();
                Object id = rowData.get("id");
                param.setPkId(id);
                param.setStatus(OperationStatus.VIEW);
                // The bill opens read-only in a new main tab.
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.setFormId("cim_finsubscribe");
                getView().showForm(param);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e){
        // Sets the interest-start filter from the caller's parameters before data binding. This
        // happens only when the form is opened from the summary report.
        this.setIntStartDefVal();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Fills the other jump filters and may search. Visibility is then worked out from the
        // bound cut-off value, because propertyChanged only handles it when the value changes.
        this.initSkipQueryParam();
        //截止日期选择自定义日期时显示结束日期
        String queryCutOffDate =(String) this.getModel().getValue("filter_querycutoffdate");
        if (!"custom".equals(queryCutOffDate)) {
            this.getView().setVisible(false, new String[]{"filter_enddate"});
        } else {
            this.getView().setVisible(true, new String[]{"filter_enddate"});
        }
    }

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // Keeps the settings from super and also turns on sorting and filtering for the
        // subscription-number column.
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent event : allColumns) {
            if ("finsubscribeno".equals(event.getColumnName())) {
                event.setSort(true);
                event.setFilter(true);
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject statCurrency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        // A query with no statistics currency is stopped with a tip. Otherwise the decision is
        // left to super.
        if (EmptyUtil.isEmpty(statCurrency)) {
            this.getView().showTipNotification(ResManager.loadKDString("统计币种不能为空。", "DepositDetailFormPlugin_15", "tmc-cim-report", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * 初始化查询列：将统计维度对应的列排在首位
     * @param statdim
     * @param queryParam
     */
    private void initQueryColumn(String statdim,ReportQueryParam queryParam){
        // Only the top-level column groups keyed "finsubscribe" are reordered. Plain columns and
        // other groups keep their order.
        ReportList listTable = this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                ReportColumnGroup group = (ReportColumnGroup)column;
                if("finsubscribe".equals(group.getFieldKey())){
                    //重新排序列的顺序
                    this.reOrderColumn(statdim,group);
                }
            }
        }
    }

    private void reOrderColumn(String statdim,ReportColumnGroup group){
        ReportColumn statColumn = null;
        String statColumKey = "finorginfomain";
        // Maps the statistics dimension to a child column key. Any unlisted value keeps the
        // default "finorginfomain". For example, "currency" gives "currencyname".
        switch (statdim) {
            case "finorginfo": {
                statColumKey = "finorginfomain";
                break;
            }
            case "org": {
                statColumKey = "orgname";
                break;
            }
            case "finaccount": {
                statColumKey = "finaccount";
                break;
            }
            case "investvarieties": {
                statColumKey = "investvarietyname";
                break;
            }
            case "currency": {
                statColumKey = "currencyname";
                break;
            }
            default:
        }
        //获取子列
        List<AbstractReportColumn> children = group.getChildren();
        List<AbstractReportColumn> rebuildColumns = new ArrayList(children.size());
        //过滤统计维度列并新增
        for (AbstractReportColumn column : children) {
            if (column instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn)column;
                if(reportColumn.getFieldKey().equals(statColumKey)){
                    statColumn = reportColumn;
                }
            }
        }
        rebuildColumns.add(statColumn);
        //重组列
        for (AbstractReportColumn column : children) {
            // The contains check skips the column already placed first, and the rest keep their
            // order. For example, [A, currencyname, B] becomes [currencyname, A, B].
            if(!rebuildColumns.contains(column)){
                rebuildColumns.add(column);
            }
        }
        // The list returned by getChildren is cleared and refilled in place with the new order.
        children.clear();
        children.addAll(rebuildColumns);
    }

    private void initSkipQueryParam() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Runs only when the form was opened with a non-empty "skipfromsumrpt" parameter. A normal
        // open leaves the panel alone.
        if (EmptyUtil.isNoEmpty(customParams.get("skipfromsumrpt"))) {
            IDataModel model = this.getModel();
            IReportView view = this.getView();
            // The query way is forced to "org" so that it matches the organization ids passed in
            // next.
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "filter_queryway", "org");
            List<Object> orgIds = (List)customParams.get("filter_org");
            this.setMutiPropValue("bos_org", "filter_org", orgIds.toArray());
            // 查询传参：金融机构
            List<Object> finOrgInfos = (List)customParams.get("filter_lfinorginfo");
            // Optional lists are applied only when present, so values the caller did not send keep
            // their defaults.
            if (EmptyUtil.isNoEmpty(finOrgInfos)) {
                this.setMutiPropValue("bd_finorginfo", "filter_lfinorginfo", finOrgInfos.toArray());
            }
            //查询传参：币种
            List<Object> currencys = (List)customParams.get("filter_lcurrency");
            if (EmptyUtil.isNoEmpty(currencys)) {
                this.setMutiPropValue("bd_currency", "filter_lcurrency", currencys.toArray());
            }
            //查询传参：投资品种
            List<Object> investVarieties = (List)customParams.get("filter_linvestvarieties");
            if (EmptyUtil.isNoEmpty(investVarieties)) {
                this.setMutiPropValue("cim_investvarieties", "filter_linvestvarieties", investVarieties.toArray());
            }
            //查询传参：截止日期
            String queryCutOffDate = (String)customParams.get("filter_querycutoffdate");
            if (EmptyUtil.isNoEmpty(queryCutOffDate)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "filter_querycutoffdate", queryCutOffDate);
            }
            //查询传参：结束日期
            String endDateStr = (String)customParams.get("filter_enddate");
            if (EmptyUtil.isNoEmpty(endDateStr)) {
                // The end date arrives as text in yyyy-MM-dd form and is parsed before it is set.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "filter_enddate", DateUtils.stringToDate(endDateStr,"yyyy-MM-dd"));
            }
            //查询传参：赎回方式
            String redeemway = (String)customParams.get("filter_redeemway1");
            if (EmptyUtil.isNoEmpty(redeemway)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "filter_redeemway1", redeemway);
            }
            //查询传参：是否包含子组织
            boolean isInclude = (Boolean)customParams.get("filter_isinclude");
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "filter_isinclude", isInclude);
            // Searches only after every filter is set, so the first result uses all the passed
            // values.
            this.autoSearch();
        }
    }

    private void setMutiPropValue(String entityName, String propName, Object[] ids) {
        // Returns at once for null or empty ids, so the field keeps its current value.
        if (EmptyUtil.isEmpty(ids)) {
            return;
        }
        // Loads full objects of the given entity for the ids and collects them into a
        // DynamicObjectCollection, as the multi-select field expects. The field is set only if at
        // least one object loaded.
        DynamicObject[] objs = TmcDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityName));
        DynamicObjectCollection objList = new DynamicObjectCollection();
        Arrays.stream(objs).forEach((v) -> {
            objList.add(v);
        });
        if (EmptyUtil.isNoEmpty(objList)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, objList);
        }
    }

    private void autoSearch() {
        ReportFilter rptFilter = this.getControl("reportfilterap");
        if (!EmptyUtil.isEmpty(rptFilter)) {
            // A KDBizException from the search is shown as an error notification instead of being
            // thrown, so the form still opens.
            try {
                rptFilter.search();
            } catch (KDBizException bizEx) {
                this.getView().showErrorNotification(bizEx.getMessage());
            }
        }
    }

    private void setIntStartDefVal() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Does nothing unless the form was opened from the summary report.
        if (EmptyUtil.isEmpty(customParams.get("skipfromsumrpt"))) {
            return;
        }
        String intStart = (String)customParams.get("filter_intstart");
        if (EmptyUtil.isNoEmpty(intStart)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "filter_intstart", intStart);
            // For "custom", the value is also set through the model's setValue, and the custom
            // start and end dates are parsed from yyyy-MM-dd text.
            if ("custom".equals(intStart)) {
                this.getModel().setValue("filter_intstart", intStart);
                this.getModel().setValue("selfdefine_startdate", DateUtils.stringToDate((String)customParams.get("selfdefine_startdate"),"yyyy-MM-dd"));
                this.getModel().setValue("selfdefine_enddate", DateUtils.stringToDate((String)customParams.get("selfdefine_enddate"),"yyyy-MM-dd"));
            }
        }
    }

}
