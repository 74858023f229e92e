/*
 * Drives the investment balance report. Before a query, the statistic dimension, currency,
 * currency unit, line-total and detail flags are copied from the model into the query's custom
 * parameters. Once the columns are built, those same parameters decide which column groups and
 * child columns are removed or re-captioned. A query needs a currency. Changing any of the display
 * options re-runs the search at once.
 */
package kd.tmc.cim.report.form;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.filter.ReportFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 投资余额表
 */
public class BalanceReportFormListPlugin extends AbstractCimBaseReportFormPlugin {

    /**
     * afterCreateColumn reads these custom-parameter keys back, so the names must match on both
     * sides; super runs last, after they are filled.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // 统计维度
        queryParam.getCustomParam().put("filter_statdim", this.getModel().getValue("filter_statdim"));
        // 币种
        queryParam.getCustomParam().put("filter_currency", this.getModel().getValue("filter_currency"));
        // 币种单位
        queryParam.getCustomParam().put("filter_currencyunit", this.getModel().getValue("filter_currencyunit"));
        
        // 是否行合计
        queryParam.getCustomParam().put("filter_islinetotal", this.getModel().getValue("filter_islinetotal"));
        // 是否分明细展示
        queryParam.getCustomParam().put("filter_isshowdetail", this.getModel().getValue("filter_isshowdetail"));
        
        super.beforeQuery(queryParam);
    }
    
    public void afterCreateColumn(CreateColumnEvent event) {
		super.afterCreateColumn(event);
		ReportQueryParam queryParam = event.getQueryParam();
		// This unboxing relies on beforeQuery having stored the detail flag as a Boolean.
		boolean isDetail = (boolean) queryParam.getCustomParam().get("filter_isshowdetail");
		List<AbstractReportColumn> columns = event.getColumns();
		// Walking backwards lets remove(i) drop a group without shifting the indexes still to be
		// visited.
		for (int i = columns.size() - 1; i >= 0; i--) {
			if (columns.get(i) instanceof ReportColumnGroup) {
				ReportColumnGroup column = (ReportColumnGroup) columns.get(i);
				String fieldKey = column.getFieldKey();
				if (!isDetail) {
					// Without detail, the subscription, redemption and revenue groups are dropped
					// whole.
					if ("finsubscribe".equals(fieldKey) || "redeem".equals(fieldKey) || "revenue".equals(fieldKey)) {
						columns.remove(i);
					}
				}
				controlColumns(column,queryParam);
			}
		}
	}
    
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
    	DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_currency");
    	if(EmptyUtil.isEmpty(currency)) {
    		this.getView().showTipNotification(ResManager.loadKDString("请选择币种。", "BalanceReportFormListPlugin_2", "tmc-cim-report", new Object[0]));
    		return false;
    	}
    	return true;
    }

    private void controlColumns(ReportColumnGroup columnGroup, ReportQueryParam queryParam) {
    	String fieldKey = columnGroup.getFieldKey();
    	List<AbstractReportColumn> childrenColumns = columnGroup.getChildren();
    	// The statistic dimension drives the child columns. With "org", finorginfomain is
    	// captioned 公司. With "investvarieties", it becomes 投资品种. With "finaccount", it is removed.
    	// With "currency", finorginfomain, finaccount and accamount are all removed. In the
    	// finsubscribe group, the child whose key equals the dimension is removed.
    	String statDim = (String) queryParam.getCustomParam().get("filter_statdim");
    	// The iterator makes it possible to remove children while looping over them.
    	Iterator<AbstractReportColumn> iterator = childrenColumns.iterator();
    	while(iterator.hasNext()) {
    		// Every child is cast to ReportColumn, so nested groups are not expected here.
    		ReportColumn column = (ReportColumn) iterator.next();
    		String field = column.getFieldKey();
    		if("accountinfo".equals(fieldKey)){
	    		if ("finorginfomain".equals(field)) {
		    		if ("org".equals(statDim)) {
		    			column.setCaption(new LocaleString(ResManager.loadKDString("公司", "BalanceReportFormListPlugin_0", "tmc-cim-report", new Object[0])));
		    		} else if ("investvarieties".equals(statDim)) {
		    			column.setCaption(new LocaleString(ResManager.loadKDString("投资品种", "BalanceReportFormListPlugin_1", "tmc-cim-report", new Object[0])));
		    		} else if ("finaccount".equals(statDim) || "currency".equals(statDim)) {
		    			iterator.remove();
		    		}
	    		} else if("finaccount".equals(field) || "accamount".equals(field)) {
	    			if ("currency".equals(statDim)) {
	    				iterator.remove();
		    		}
	    		}
    		} else if ("finsubscribe".equals(fieldKey)){
    			if (statDim.equals(field)) {
    				iterator.remove();
				}
    		}
    	}
    }
    
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        switch (key) {
        case "filter_islinetotal":// 行合计
        case "filter_isshowdetail":// 分明细展示
        case "filter_statdim":// 统计维度
        case "filter_currencyunit":// 币种单位
        	// Re-runs the query straight away when a display option changes; the search is skipped
        	// if the filter control is absent.
        	ReportFilter rptFilter = this.getControl("reportfilterap");
			if (!EmptyUtil.isEmpty(rptFilter)) {
				rptFilter.search();
			}
            break;
        default:
            break;
        }
    }
}
