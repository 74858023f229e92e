/*
 * Sets up and checks the shared filter panel for report forms. At load it defaults the org filter
 * to the login org and fills the currency from that org's base currency. Changing the org or org
 * view re-derives the currency and clears the bank account. The account field's button opens a
 * bank-account list, and the close callback writes the chosen account back. The model fields
 * filter_org, filter_orgview, filter_currency and filter_finaccount are the shared state. Before a
 * query runs, the filter items are flattened into a map and custom date ranges are checked.
 */
package kd.tmc.cim.report.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.cim.common.errorcode.ReportErrorCode;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractCimBaseReportFormPlugin extends AbstractReportFormPlugin {
	
	/*
	 * registerListener(订阅事件)
	 */
	@SuppressWarnings("unchecked")
	@Override
    public void registerListener(EventObject e) {
        // Without this listener the account field's button never reaches click, and the account
        // list cannot open.
        TextEdit finAccount = this.getControl("filter_finaccount");
        finAccount.addButtonClickListener(this);
    }
	
	/*
	 * initDefaultQueryParam(初始化默认查询参数)
	 */
	@Override
	public void initDefaultQueryParam(ReportQueryParam queryParam)
    {
        super.initDefaultQueryParam(queryParam);
        
        this.getModel().beginInit();
		this.getModel().endInit();
		
        //组织默认当前登录组织
        if (EmptyUtil.isEmpty(this.getModel().getValue("filter_org"))) {
            // filter_org holds a collection of org rows; it is seeded with the login org's id only
            // when empty, so a value already present is kept.
            this.getModel().setItemValueByID("filter_org", RequestContext.get().getOrgId());
        }
        
        // Runs after the org default so the currency is derived from the org just set.
        defaultCurrency();
    }
	
	/*
	 * propertyChanged(改变数据)
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        switch (propName) {
            case "filter_org":
            case "filter_orgview":
            	// The account list in showF7AccountBank is scoped by these two org fields, so the
            	// account is cleared and the currency re-derived whenever either changes.
            	defaultCurrency();
            	this.getModel().setValue("filter_finaccount", null);
                break;
            default:
                break;
        }
        
        
    }
	
	/*
	 * click(点击银行账户按钮调用showF7AccountBank(key)弹出银行账户列表，key：filter_finaccount)
	 */
	public void click(EventObject evt) {
        if (evt.getSource() instanceof Control) {
            String key = ((Control) evt.getSource()).getKey();
            if ("filter_finaccount".equals(key)) {
            	showF7AccountBank(key);
            }
        }
    }
	
	
	/*
	 * verifyQuery(日期确认)
	 */
	@Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
		// 验证条件是否有效
		verifyQueryParam(transQueryParam(queryParam));
		// A failed check throws TmcBizException from verifyQueryParam instead of returning false,
		// so reaching this line means the ranges passed.
		return true;
    }
	
	private void showF7AccountBank(String key) {
		
		//调起银行账户标准F7列表
		ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_accountbanks", false);
		// The field key is the action id that closedCallBack matches to route the selection back.
		showParameter.setCloseCallBack(new CloseCallBack(this, key));
		
		//获取当前的财务组织数据 currentCompany
		DynamicObjectCollection companyList = (DynamicObjectCollection) this.getModel().getValue("filter_org");
		// Each selected org row carries its org reference in fbasedataid; its primary key is the
		// org id.
		List<Long> orgIds = companyList.stream().map(s -> (Long) s.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
		// With no org selected, the ids come from every org under the chosen org view, looked up
		// by the view's number; with neither set the list stays empty.
		if(companyList.isEmpty()) {
			
			//组织视图
			DynamicObject orgView = (DynamicObject) this.getModel().getValue("filter_orgview");
			if(EmptyUtil.isNoEmpty(orgView)) {
				String companyViewNum = orgView.getString("number");
				orgIds = OrgUnitServiceHelper.getAllOrg(companyViewNum);
			}
		}
		// Restricts the list to accounts the collected orgs may use, then keeps only accounts
		// whose status is NORMAL.
		QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", orgIds, true);
		QFilter acctStatusFilter = new QFilter("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
		qFilter = acctStatusFilter.and(qFilter);
		
		//银行账户权限添加，根据查账权限添加company过滤
		RequestContext context = RequestContext.get();
		String appId = this.getView().getFormShowParameter().getAppId();
		// Orgs whose bank data the current user may see, for this app, this form's entity and the
		// given permission item.
		List<Long> permorgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(context.getCurrUserId(), appId,
				this.getModel().getDataEntityType().getName(), "47150e89000000ac");
		qFilter.and(new QFilter("company", "in", permorgIds));
		
		showParameter.getListFilterParameter().setFilter(qFilter);
		this.getView().showForm(showParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		super.closedCallBack(e);
		if(StringUtils.equals("filter_finaccount", e.getActionId())) {
			// Only the first returned row is used, and its number rather than its id is stored in
			// the account field.
			ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
			if(EmptyUtil.isNoEmpty(rows)) {
				ListSelectedRow selectedRow = rows.get(0);
				String number = selectedRow.getNumber();
				
				this.getModel().setValue(e.getActionId(), number);//银行账户
			}
		}
	}
	
	/*
	 * 根据企业组织或者组织视图默认带出币种
	 */
	private void defaultCurrency() {
		DynamicObjectCollection companyList = (DynamicObjectCollection) this.getModel().getValue("filter_org");
		// With several orgs selected, the first one decides. For example, if orgs A and B are
		// selected, A's base currency is used. If no currency is found, the current value stays.
		if (companyList != null && companyList.size() > 0) {
			
			//根据企业组织带出默认币种
			DynamicObject currency = TmcBusinessBaseHelper.getBaseCurrency(companyList.get(0).getDynamicObject("fbasedataid").getLong("id"));
			if(EmptyUtil.isNoEmpty(currency)) {
				this.getModel().setValue("filter_currency", currency);
			}
		}else {
		
			//根据企业组织视图带出默认币种
			DynamicObject orgView = (DynamicObject) this.getModel().getValue("filter_orgview");
			if(EmptyUtil.isNoEmpty(orgView)) {
				String companyViewNum = orgView.getString("number");
				// For an org view, the first org id returned for the view supplies the base
				// currency.
				List<Long> allOrgIds = OrgUnitServiceHelper.getAllOrg(companyViewNum);
				DynamicObject currency = TmcBusinessBaseHelper.getBaseCurrency(allOrgIds.get(0));
				if(EmptyUtil.isNoEmpty(currency)) {
					this.getModel().setValue("filter_currency", currency);
				}
			}
		}
	}
	
	/*
	 * transQueryParam(获取查询参数)
	 */
	protected Map<String, Object> transQueryParam(ReportQueryParam param) {
		// Each filter item's property name maps to its value; if a name repeats, the later item
		// overwrites the earlier one.
		Map<String, Object> paramMap = new HashMap<>(param.getFilter().getFilterItems().size());
		for (FilterItemInfo filterItem : param.getFilter().getFilterItems()) {
			paramMap.put(filterItem.getPropName(), filterItem.getValue());
		}
		return paramMap;
	}
	
	/*
	 * verifyQueryParam(验证查询条件)
	 */
	protected void verifyQueryParam(Map<String, Object> paramMap) {
		// For every key ending in "ranges" whose value is CUSTOM, the keys key+"_startdate" and
		// key+"_enddate" must both be non-empty. For example, a custom "filter_dateranges" with
		// only "filter_dateranges_startdate" set throws DEFINEDATE_NULL.
		ReportErrorCode reportErrorCode = new ReportErrorCode();
		// 验证显示日期区间条件
		for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (key.endsWith("ranges") && RptDateRangeEnum.CUSTOM.getValue().equals(value)
					&& (EmptyUtil.isEmpty(paramMap.get(key + "_startdate"))
							|| EmptyUtil.isEmpty(paramMap.get(key + "_enddate")))) {
				throw new TmcBizException(reportErrorCode.DEFINEDATE_NULL());
			}
		}
	}
	
	
}
