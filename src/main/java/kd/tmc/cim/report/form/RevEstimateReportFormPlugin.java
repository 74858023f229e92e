/*
 * Drives the revenue estimate report's filter checks, column order and row drill-down. Before each
 * query, the chosen statistic dimension is copied into the query filter, and the matching name
 * column is moved to the front of the report list. A query is blocked until a statistic currency
 * and a valid revenue date range are given. Clicking a row's estimated interest opens a modal card
 * with the recalculated revenue. Clicking its bill number opens the source bill read-only.
 */
package kd.tmc.cim.report.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RevEstimateReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Registering on the "reportlistap" list is what routes row hyperlink clicks to hyperLinkClick
     * below; without it, clicks do nothing here.
     */
    @Override
    public void registerListener(EventObject e) {
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // The dimension is passed in the filter item so the query side can group by it, and the
        // columns are reordered before the base query runs.
        String statdim = (String)this.getModel().getValue("filter_statdim");
        queryParam.getFilter().addFilterItem("filter_statdim",statdim);
        initQueryColumn(statdim);
        super.beforeQuery(queryParam);
    }

    private void initQueryColumn(String statdim){
        //调整 统计维度的显示顺序
        ReportList listTable = this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        reOrderColumn(statdim, columns);
    }

    /**
     * Maps the dimension code to a column field key, falling back to "orgname" for unknown codes.
     * A null statdim makes the string switch throw a NullPointerException.
     */
    private void reOrderColumn(String statdim, List<AbstractReportColumn> columns) {
        ReportColumn statColumn = null;
        String statColumKey = "orgname";
        switch (statdim){
            case "finorginfo":
                statColumKey = "finorginfoname";
                break;
            case "org":
                statColumKey = "orgname";
                break;
            case "investvarieties":
                statColumKey = "investvarietyname";
                break;
            case "currency":
                statColumKey = "currencyname";
                break;
            case "busitype":
                statColumKey = "busitype";
                break;
        }
        // Example: statdim "currency" gives key "currencyname", so columns [orgname, currencyname,
        // amount] become [currencyname, orgname, amount].
        List<AbstractReportColumn> rebuildColumns = new ArrayList<>();
        // Only ReportColumn instances carry a field key. If several match, the last one found is
        // kept.
        for (AbstractReportColumn column:columns) {
            if (!(column instanceof ReportColumn)){
                continue;
            }
            ReportColumn reportColumn = (ReportColumn)column;
            if (reportColumn.getFieldKey().equals(statColumKey)){
                statColumn = reportColumn;
            }
        }
        rebuildColumns.add(statColumn);
        for (AbstractReportColumn column:columns) {
            // The stat column is already at the head, so this skip keeps it from appearing twice
            // while the rest keep their relative order.
            if (!rebuildColumns.contains(column)){
                rebuildColumns.add(column);
            }
        }
        // The list obtained from the control is refilled in place rather than replaced.
        columns.clear();
        columns.addAll(rebuildColumns);

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // 统计币种必录
        DynamicObject statCurrency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        if (EmptyUtil.isEmpty(statCurrency)) {
            this.getView().showTipNotification(ResManager.loadKDString("统计币种不能为空。", "DepositDetailFormPlugin_15", "tmc-cim-report", new Object[0]));
            return false;
        }
        FilterInfo filter = queryParam.getFilter();
        // The end date is read from the query filter, while the start date comes from the model.
        Date filterEndDate = filter.getDate("filter_revenddate");
        Date filterstartDate = (Date) this.getModel().getValue("filter_revstartdate");
        // after() is strict, so equal start and end dates are rejected too. The comparison is
        // skipped when either date is empty.
        if (EmptyUtil.isNoEmpty(filterstartDate) && EmptyUtil.isNoEmpty(filterEndDate) && !filterEndDate.after(filterstartDate)){
            this.getView().showTipNotification(ResManager.loadKDString("收益结束日期必须大于收益开始日期。",
                    "RevEstimateReportFormPlugin_1", "tmc-cim-report", new Object[0]));
            // Clearing without a property-changed event stops propertyChanged from rerunning its
            // own date check on this reset.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "filter_revenddate", null);
            return false;
        }
        if (EmptyUtil.isEmpty(filterEndDate)){
            this.getView().showTipNotification(ResManager.loadKDString("收益结束日期不能为空。",
                    "RevEstimateReportFormPlugin_2", "tmc-cim-report", new Object[0]));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch(propName){
            case "filter_statdim":
                // Changing the dimension reruns the search, which passes through beforeQuery again
                // and reorders the columns.
                ReportFilter rptFilter = this.getControl("reportfilterap");
                if(!EmptyUtil.isEmpty(rptFilter)){
                    rptFilter.search();
                }
                break;
            case "filter_revstartdate":
            case "filter_revenddate":
                Date startDate = (Date)this.getModel().getValue("filter_revstartdate");
                Date endDate = (Date)this.getModel().getValue("filter_revenddate");
                // Applies the same strict date rule as verifyQuery as soon as either date is
                // edited.
                if (EmptyUtil.isNoEmpty(startDate) && EmptyUtil.isNoEmpty(endDate) &&  !endDate.after(startDate)){
                    this.getView().showTipNotification(ResManager.loadKDString("收益结束日期必须大于收益开始日期。",
                            "RevEstimateReportFormPlugin_1", "tmc-cim-report", new Object[0]));
                    // Clears whichever field was just edited. For example, moving the start date
                    // past the end date clears the start date, not the end date.
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), propName, null);
                }
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        ReportList reportList = (ReportList)evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        int rowIndex = evt.getRowIndex();
        String fieldName = evt.getFieldName();
        // Clicks on other fields are ignored.
        switch (fieldName) {
            case "oriestimateint":
                showRevenueDetail( reportModel, rowIndex);
                break;
            case "billno":
                showBill(reportModel, rowIndex);
                break;

        }
    }

    private void showRevenueDetail(IReportListModel reportModel, int rowIndex){
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        IntBillInfo intBillInfo = calcSelectRowRevenue(rowData);
        Map<String, Object> param = new HashMap<>();
        param.put("formId", "cim_revestcaldetailcard");
        // The calculated interest result is passed to the detail card as a JSON string in the
        // "RevEstimateReport" parameter, together with the row's original currency key.
        param.put("RevEstimateReport", SerializationUtils.toJsonString(intBillInfo));
        // The row must have an "oricurrency" value, or getPkValue is called on null and fails.
        param.put("currency", rowData.getDynamicObject("oricurrency").getPkValue());
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(param);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    /**
     * Uses the row's own revenue start and end dates and bill id, not the filter dates. "finance"
     * rows go to the financing revenue helper, and every other business type goes to the deposit
     * helper.
     */
    private IntBillInfo calcSelectRowRevenue(DynamicObject rowData){
        Long pkId = rowData.getLong("id");
        Date revstartdate = rowData.getDate("revstartdate");
        Date revenddate = rowData.getDate("revenddate");
        String busiType = rowData.getString("busitype");
        IntBillInfo intBillInfo;
        switch (busiType){
            case "finance":
                //理财认购单
                intBillInfo = RevenueCalcHelper.callIntForReport(pkId, revstartdate, revenddate);
                break;
            default:
                //通知存款和定期存款
                intBillInfo = DepositHelper.calcDepositBillIntForReport(pkId, revstartdate, revenddate);
                break;
        }
        return intBillInfo;
    }

    private void showBill(IReportListModel reportModel, int rowIndex){
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        // Opens the bill read-only in a new main tab, using the row's id as the bill primary key.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setFormId(getShowFormId(rowData.getString("busitype")));
        parameter.setPkId(rowData.getLong("id"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }
    /**
     * Maps the row's business type to the bill form to show. "notice" and "finance" have their own
     * forms, and any other value, null excepted, falls back to "cim_deposit".
     */
    private String getShowFormId(String busitype){
        String formId;
        switch (busitype){
            case "notice":
                //通知存款查看界面
                formId = "cim_noticedeposit";
                break;
            case "finance":
                //理财认购单查看界面
                formId = "cim_finsubscribe";
                break;
            default:
                formId = "cim_deposit";
                break;
        }
        return formId;
    }
}
