/*
 * Builds the ORM filters shared by the investment reports and supplies small report utilities.
 * Both filter builders start from audited bills in the given orgs and AND each optional criterion
 * only when its parameter is non-empty. initReportFilter reads single base-data picks.
 * initMultiReportFilter reads multi-select collections under "l"-prefixed keys and also requires a
 * positive currency. Purchase and expiry ranges go through buildDateSearchRanges, and the rest
 * covers empty DataSets, a default financial institution, clearinghouse type ids, localized
 * strings and a cut-off date.
 */
package kd.tmc.cim.report.helper;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReportHelper {
      
    /**
     * Each parameter value must have the type it is cast to, or a ClassCastException is thrown.
     * Every condition is ANDed, so its order does not change the rows matched.
     */
    public static QFilter initReportFilter(Map<String, Object> paramMap, List<Long> orgIds){
        QFilter filter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        filter.and("org", QCP.in, orgIds);
        DynamicObject investVarieties = (DynamicObject)paramMap.get("filter_investvarieties");
        buildDynamicObjectSearch(filter, investVarieties, "investvarieties");
        DynamicObject finOrgInfo = (DynamicObject)paramMap.get("filter_finorginfo");
        buildDynamicObjectSearch(filter, finOrgInfo, "finorginfo");
        String finAccount = (String)paramMap.get("filter_finaccount");
        if(EmptyUtil.isNoEmpty(finAccount)){
            filter.and("finaccount", QCP.equals, finAccount);
        }
        Object redeemWay = paramMap.get("filter_redeemway");
        if(EmptyUtil.isNoEmpty(redeemWay)){
            filter.and(new QFilter("redeemway", QCP.equals, redeemWay));
        }
        String purRanges = (String)paramMap.get("fpurranges");
        buildDateSearchRanges(filter, "fpurranges", purRanges, "purchasedate", paramMap);
        String expireRanges = (String)paramMap.get("fexpireranges");
        buildDateSearchRanges(filter, "fexpireranges", expireRanges, "expiredate", paramMap);
        // Currency is filtered only when the key exists and buildDynamicObjectSearch finds its
        // value non-empty.
        if(paramMap.containsKey("filter_currency")){
            DynamicObject currency = (DynamicObject)paramMap.get("filter_currency");
            buildDynamicObjectSearch(filter, currency, "currency");
        }
        return filter;
    }
    
    public static QFilter initMultiReportFilter(Map<String, Object> paramMap, List<Long> queryOrgIds){
        QFilter filter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        filter.and("org", QCP.in, queryOrgIds);
        // Collections are matched with IN on their primary keys, so picking several varieties or
        // institutions widens the match within that field.
        DynamicObjectCollection investVarieties = (DynamicObjectCollection)paramMap.get("filter_linvestvarieties");
        buildDynamicObjectSearch(filter, investVarieties, "investvarieties");
        DynamicObjectCollection finOrgInfo = (DynamicObjectCollection)paramMap.get("filter_lfinorginfo");
        buildDynamicObjectSearch(filter, finOrgInfo, "finorginfo");
        String finAccount = (String)paramMap.get("filter_finaccount");
        if(EmptyUtil.isNoEmpty(finAccount)){
            filter.and("finaccount", QCP.equals, finAccount);
        }
        Object redeemWay = paramMap.get("filter_redeemway");
        if(EmptyUtil.isNoEmpty(redeemWay)){
            filter.and(new QFilter("redeemway", QCP.equals, redeemWay));
        }
        String purRanges = (String)paramMap.get("fpurranges");
        buildDateSearchRanges(filter, "fpurranges", purRanges, "purchasedate", paramMap);
        String expireRanges = (String)paramMap.get("fexpireranges");
        buildDateSearchRanges(filter, "fexpireranges", expireRanges, "expiredate", paramMap);
        if(paramMap.containsKey("filter_lcurrency")){
            DynamicObjectCollection currency = (DynamicObjectCollection)paramMap.get("filter_lcurrency");
            buildDynamicObjectSearch(filter, currency, "currency");
        }
        // Keeps only rows whose currency id is above zero, even when no currency was picked.
        filter.and("currency", QCP.large_than, 0);
        return filter;
    }

    /**
     * An empty pick leaves the filter unchanged; otherwise the field must equal the picked
     * object's primary key.
     */
    private static void buildDynamicObjectSearch(QFilter filter, DynamicObject baseData, String filed){
        if(EmptyUtil.isNoEmpty(baseData)){
            filter.and(filed, QCP.equals, baseData.getPkValue());
        }
    }

    /**
     * Gathers every element's primary key into one IN list; an empty collection adds nothing.
     */
    private static void buildDynamicObjectSearch(QFilter filter, DynamicObjectCollection baseData, String filed){
        if(EmptyUtil.isNoEmpty(baseData)){
            List<Object> pkIds = baseData.stream().map(b->b.getPkValue()).collect(Collectors.toList());
            filter.and(filed, QCP.in, pkIds);
        }
    }

    /**
     * Adds an inclusive lower and upper bound on dateField, and an empty or unknown rangeVal
     * leaves the filter untouched. rangeId matters only for custom: for example, "fexpireranges"
     * reads fexpireranges_startdate and fexpireranges_enddate.
     */
    public static void buildDateSearchRanges(QFilter filter, String rangeId, String rangeVal, String dateField, Map<String, Object> paramMap){
        Timestamp currentTime = DateUtils.getCurrentTime();
        if(EmptyUtil.isNoEmpty(rangeVal)){
            switch (rangeVal) {
                case "thismonth":
                    filter.and(dateField, QCP.large_equals, DateUtils.getMinMonthDate(DateUtils.getCurrentDate()));
                    filter.and(dateField, QCP.less_equals, DateUtils.getMaxMonthDate(DateUtils.getCurrentDate()));
                    break;
                case "threemonth":
                    filter.and(dateField, QCP.large_equals, DateUtils.getLastMonth(currentTime, 3));
                    filter.and(dateField, QCP.less_equals, currentTime);
                    break;
                case "sixmonth":
                    filter.and(dateField, QCP.large_equals, DateUtils.getLastMonth(currentTime, 6));
                    filter.and(dateField, QCP.less_equals, currentTime);
                    break;
                case "oneyear":
                    filter.and(dateField, QCP.large_equals, DateUtils.getLastYear(currentTime, 1));
                    filter.and(dateField, QCP.less_equals, currentTime);
                    break;
                case "custom":
                    Date startDate = (Date)paramMap.get(rangeId + "_startdate");
                    Date endDate = (Date)paramMap.get(rangeId + "_enddate");
                    filter.and(dateField, QCP.large_equals, startDate);
                    filter.and(dateField, QCP.less_equals, endDate);
                    break;
            }
        }
    }
    
    /**
     * The DataSet has one string column named "empty", and no rows are added before build.
     */
    public static DataSet createEmptyDS() {
		RowMeta rowMeta = new RowMeta(new String[] { "empty" }, new DataType[] { DataType.StringType });
		DataSet emptyDataSet = Algo.create("EmptyDataSet").createDataSetBuilder(rowMeta).build();
		return emptyDataSet;
	}
    
    public static boolean isEmpty(DataSet dataSet) {
		return null == dataSet || dataSet.isEmpty();
	}
    
    /**
     * Only the ifm app gets a value; every other appId returns null. First choice is the
     * clearinghouse-type institution of the current org. Failing that, it takes the first, by
     * createtime, such institution among orgs the user is authorized for. The collection holds at
     * most one object and is empty when both lookups fail.
     */
    public static DynamicObjectCollection getFinOrgDefaultValue(String appId, String entityName) {
		if (StringUtils.equals("ifm", appId)) {
			long currUserId = RequestContext.get().getCurrUserId();
			DynamicObjectCollection finOrgCols = new DynamicObjectCollection();
			long orgId = RequestContext.get().getOrgId();
			QFilter finOrgFilter = new QFilter("org", QCP.equals, orgId);
			List<Object> finOrgTypeIds = getFinOrgIds();
			QFilter finTypeFilter = new QFilter("finorgtype", QCP.in, finOrgTypeIds);
			DynamicObject finOrgDyn = TmcDataServiceHelper.loadSingleFromCache("bd_finorginfo", new QFilter[] { finOrgFilter, finTypeFilter });
			if (EmptyUtil.isNoEmpty(finOrgDyn)) {
				finOrgCols.add(finOrgDyn);
			} else {
				List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(currUserId, appId, entityName, "47150e89000000ac");
				QFilter allOrgFilter = new QFilter("org", QCP.in, orgIds);
				List<Object> finOrgIds = QueryServiceHelper.queryPrimaryKeys("bd_finorginfo",
						new QFilter[] { allOrgFilter, finTypeFilter },
						"createtime", 1);
				if (EmptyUtil.isNoEmpty(finOrgIds)) {
					finOrgDyn = TmcDataServiceHelper.loadSingle(finOrgIds.get(0), "bd_finorginfo");
					finOrgCols.add(finOrgDyn);
				} 
			} 
			return finOrgCols;
		} 
		return null;
	}
    
    /**
     * Returns the ids of enabled bd_finorgtype rows whose type is clearinghouse;
     * getFinOrgDefaultValue uses them to restrict institutions by type.
     */
    public static List<Object> getFinOrgIds() {
		QFilter finOrgFilter = new QFilter("type", QCP.equals, FinOrgTypeEnum.CLEARINGHOUSE.getValue());
		finOrgFilter.and("enable", QCP.equals, "1");
		List<Object> finOrgTypeIds = QueryServiceHelper.queryPrimaryKeys("bd_finorgtype", finOrgFilter.toArray(), "", -1);
		return finOrgTypeIds;
	} 

    /**
     * Every key is looked up in the tmc-cim-report resource project, with args passed through.
     */
    public static String loadKDString(String description, String resourceID, Object... args) {
		return ResManager.loadKDString(description, resourceID, "tmc-cim-report", args);
	}
    
    /**
     * Unknown values return null, and a missing value throws NullPointerException in the switch.
     * lastday, lastweek and lastyear call getLastDay with 1 on, in turn, today, the week's first
     * day and the year's first day. lastmonth asks for the last date at month offset -1, and
     * custom uses filter_enddate as given.
     */
    public static Date getCutOffDate(Map<String, Object> paramMap){
        String cutOffDateRange = (String) paramMap.get("filter_querycutoffdate");
        Date currentDate = DateUtils.getCurrentDate();
        Date cutOffDate = null;
        switch (cutOffDateRange) {
            case "thisday": cutOffDate = currentDate;              break;
            case "lastday": cutOffDate = DateUtils.getLastDay(currentDate, 1);    break;
            case "lastweek": cutOffDate = DateUtils.getLastDay(DateUtils.getFirstDayOfWeek(currentDate), 1);   break;
            case "lastmonth": cutOffDate = DateUtils.getLastDateOfAnyMonth(currentDate, -1);  break;
            case "lastyear": cutOffDate = DateUtils.getLastDay(DateUtils.getFirstDayOfCurYear(), 1);  break;
            case "custom": cutOffDate = (Date) paramMap.get("filter_enddate"); break;
        }
        return cutOffDate;
    }
}
