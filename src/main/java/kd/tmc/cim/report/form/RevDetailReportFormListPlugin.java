/*
 * Runs a detail report of redeem and revenue records. Before each query, it copies the statistics
 * dimension, currency, line-total flag and amount unit from the filter panel into the query
 * filter, then moves the dimension's column to the front of the "finsubscribe" group. A query
 * needs a statistics currency. Changing the dimension, the unit or the line-total flag starts a
 * new search. Clicking the "opercol" link opens the row's bill as either a redeem bill or a
 * revenue bill, based on the row's source type.
 */
package kd.tmc.cim.report.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RevDetailReportFormListPlugin extends AbstractCimBaseReportFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Registers this plugin on the "reportlistap" list so that link clicks reach
        // hyperLinkClick.
        ReportList reportListAp = this.getView().getControl("reportlistap");
        reportListAp.addHyperClickListener(this);
    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        //设置统计维度
        String statdim = (String) this.getModel().getValue("filter_statdim");
        param.getFilter().addFilterItem("filter_statdim", statdim);
        //设置统计币种
        DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        param.getFilter().addFilterItem("filter_statcurrency", currency);
        //是否显示合计
        Boolean isLineTotal = (Boolean) this.getModel().getValue("filter_islinetotal");
        // Only the line-total item is set here. No subtotal or grand-total items are added.
        param.getFilter().addFilterItem("filter_islinetotal", isLineTotal);
        //设置查询金额单位
        String currencyUnit =(String) this.getModel().getValue("filter_currencyunit");
        param.getFilter().addFilterItem("filter_currencyunit", currencyUnit);
        // The columns are reordered before super.beforeQuery runs.
        this.initQueryColumn(statdim,param);
        super.beforeQuery(param);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        // With no currency, a tip is shown and the query stops. Once a currency is set, this
        // returns true directly.
        if ((EmptyUtil.isEmpty(currency))) {
            this.showStatCurencyTipNoti();
            return false;
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // These three fields change how the result is shown, so the search runs again whenever one
        // changes.
        if (propName.equals("filter_statdim") || propName.equals("filter_currencyunit") || propName.equals("filter_islinetotal")) {
            ReportFilter rptFilter = this.getControl("reportfilterap");
            if (!EmptyUtil.isEmpty(rptFilter)) {
                rptFilter.search();
            }
        }
    }

    /**
     * 超链接跳转-赎回单或收益单详情
     * @param evt
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "opercol":
                ReportList reportList = this.getControl("reportlistap");
                IReportListModel reportModel = reportList.getReportModel();
                // Takes the current row of the report list and uses its "id" as the primary key of
                // the bill that opens.
                int rowIdx = this.getView().getModel().getEntryCurrentRowIndex("reportlistap");
                DynamicObject rowData = reportModel.getRowData(rowIdx);
                BillShowParameter param = new BillShowParameter();
                //单据ID
                Object id = rowData.get("id");
                param.setPkId(id);
                param.setStatus(OperationStatus.VIEW);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                //按收益来源类型打开赎回单或收益单
                param.setFormId("redeem".equals(rowData.get("revsrctype")) ?
                        "cim_redeem" : "cim_revenue");
                getView().showForm(param);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化查询列：将统计维度对应的列排在首位
     * @param statdim
     * @param queryParam
     */
    private void initQueryColumn(String statdim,ReportQueryParam queryParam){
        ReportList listTable = this.getView().getControl("reportlistap");
        List<AbstractReportColumn> columns = listTable.getColumns();
        // Only top-level groups keyed "finsubscribe" are reordered.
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
        // Maps the dimension to a child column key, with "finorginfomain" kept for unlisted
        // values. For example, "org" gives "orgname".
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
            // Puts the matched column first and the rest after it in their old order. For example,
            // [A, orgname, B] becomes [orgname, A, B].
            if(!rebuildColumns.contains(column)){
                rebuildColumns.add(column);
            }
        }
        // The list returned by getChildren is rewritten in place.
        children.clear();
        children.addAll(rebuildColumns);
    }

    /**
     * 统计币种提示信息
     */
    private void showStatCurencyTipNoti(){
        // Shows the localized tip that asks the user to pick a statistics currency. It is used
        // when verifyQuery finds no currency.
        this.getView().showTipNotification(ResManager.loadKDString("请选择统计币种。", "RevDetailReportFormListPlugin_0", "tmc-cim-report", new Object[0]));
    }

    /**
     * 没有资金组织的权限
     */
    private void showNoOrgPermTipNoti(){
        // Shows a localized tip saying the user has no query permission for the related fund
        // organizations.
        this.getView().showTipNotification(ResManager.loadKDString("你没有相关资金组织查询权限。", "RevDetailReportFormListPlugin_1", "tmc-cim-report", new Object[0]));
    }

}
