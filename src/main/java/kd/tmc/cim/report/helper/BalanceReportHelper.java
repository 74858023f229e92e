/*
 * Builds the query pieces and figures that balance reports use. It supplies a filter built on
 * ReportHelper's base filter, a DataSet grouped with sums and averages, and field lists chosen per
 * dimension from the "filter_statdim" custom parameter. Three lookups read that parameter and
 * share the same five keys, and each returns null for any other value. Bank balances come from one
 * of two services, picked by the account's interface flag. A missing account and a null result
 * both become zero.
 */
package kd.tmc.cim.report.helper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.CasBusinessHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.service.servicehlper.BankServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class BalanceReportHelper {
    
    /**
     * Starts from ReportHelper.initReportFilter (audited bills in orgIds plus its optional
     * criteria) and ANDs a redeemway match when filter_redeemway is non-empty.
     */
    public static QFilter initBalanceQfilter(Map<String, Object> param, List<Long> orgIds){
        QFilter filter = ReportHelper.initReportFilter(param, orgIds);
        Object redeemWay = param.get("filter_redeemway");
        if(EmptyUtil.isNoEmpty(redeemWay)){
            filter.and(new QFilter("redeemway", QCP.equals, redeemWay));
        }
        return filter;
    }

    /**
     * Adds one sum per sumFields entry and one average per avgFields entry before finish() builds
     * the result, so every aggregate must be registered before finish. An empty array adds no
     * aggregate of that kind.
     */
    public static DataSet groupByAndSum(DataSet dataSet, String[] groupFields, String[] sumFields, String[] avgFields){
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(groupFields);
        for (String field : sumFields) {
            groupbyDataSet.sum(field);
        }
        for (String avgField : avgFields) {
            groupbyDataSet.avg(avgField);
        }
        return groupbyDataSet.finish();
    }

    /**
     * finorginfo, org and investvarieties share the full five-field list, finaccount drops
     * finorginfomain, and currency keeps only the two currency fields. Unknown values return null,
     * and a null parameter makes the String switch throw NullPointerException.
     */
    public static String[] getStatDim(ReportQueryParam param){
        String statDim = (String)param.getCustomParam().get("filter_statdim");
        String[] statDimArr = null; 
        switch (statDim) {
            case "finorginfo": statDimArr = new String[]{"finorginfomain", "finaccount", "finaccountid", "acccurrency", "acccurrencyname"};
            break;
            case "org": statDimArr = new String[]{"finorginfomain", "finaccount", "finaccountid", "acccurrency", "acccurrencyname"};
            break;
            case "investvarieties": statDimArr = new String[]{"finorginfomain", "finaccount", "finaccountid", "acccurrency", "acccurrencyname"};
            break;
            case "finaccount": statDimArr = new String[]{"finaccount", "finaccountid", "acccurrency", "acccurrencyname"};
            break;
            case "currency": statDimArr = new String[]{"acccurrency", "acccurrencyname"};
            break;
        }
        return statDimArr;
    }

    /**
     * The left array's single field is always the first entry of getStatDim's array for the same
     * value, and the right name is another entry of it. For example, finaccount gives
     * ([finaccount], acccurrencyname).
     */
    public static Pair<String[],String> getAllTotalByStatDim(ReportQueryParam param){
        String statDim = (String)param.getCustomParam().get("filter_statdim");
        Pair<String[],String> pairs = null; 
        switch (statDim) {
            case "finorginfo": pairs = Pair.of(new String[]{"finorginfomain"},"finaccount");
            break;
            case "org": pairs = Pair.of(new String[]{"finorginfomain"},"finaccount");
            break;
            case "investvarieties": pairs = Pair.of(new String[]{"finorginfomain"},"finaccount");
            break;
            case "finaccount": pairs = Pair.of(new String[]{"finaccount"},"acccurrencyname");
            break;
            case "currency": pairs = Pair.of(new String[]{"acccurrency"},"acccurrencyname");
            break;
        }
        return pairs;
    }

    /**
     * Left is a select-list fragment that ends in a comma, or is empty, and goes in front of other
     * fields. Right is an order-by list. Each non-empty fragment aliases a name as finorginfomain,
     * the column getStatDim groups on for those three dimensions.
     */
    public static Pair<String,String> getSelectFieldAndOrder(ReportQueryParam param){
        String statDim = (String)param.getCustomParam().get("filter_statdim");
        Pair<String,String> pairs = null; 
        switch (statDim) {
            // finorginfomain takes the bank category name and falls back to the institution's own
            // name when the category name is null.
            case "finorginfo": pairs = Pair.of("case when finorginfo.bank_cate.name is null then finorginfo.name else finorginfo.bank_cate.name end as finorginfomain,finorginfo.bank_cate,", "finorginfo.bank_cate,finaccount");
            break;
            case "org": pairs = Pair.of("org.name as finorginfomain,org,","org,finaccount");
            break;
            case "investvarieties": pairs = Pair.of("investvarieties.name as finorginfomain,finservicestatus,","finservicestatus,finaccount");
            break;
            case "finaccount": pairs = Pair.of("", "finaccount");
            break;
            case "currency": pairs = Pair.of("", "currency");
            break;
        }
        return pairs;
    }

    /**
     * Accounts with issetbankinterface set are read through BankServiceHelper, and the rest
     * through CasBusinessHelper, using the account's company. A KDBizException turns into zero
     * only on the second path. Both ids must be Long at runtime, because the helpers cast them.
     */
    public static BigDecimal getBankAccoutBalance(Object bankAcctId, Object currencyId){
        DynamicObject bankAcct = TmcDataServiceHelper.loadSingleFromCache(bankAcctId, "bd_accountbanks", "id,issetbankinterface,company");
        if(bankAcct == null){
            return BigDecimal.ZERO;
        }
        BigDecimal balance = null;
        boolean isOpenBei = bankAcct.getBoolean("issetbankinterface");
        if(isOpenBei){
            balance = getBeiBankBalance(bankAcct, currencyId);
        }else{
            try {
                balance = getBankBalance(bankAcct, currencyId);
            } catch (KDBizException e) {
                return BigDecimal.ZERO;
            }
        }
        balance = balance == null ? BigDecimal.ZERO : balance;
        return balance;
    }

    private static BigDecimal getBeiBankBalance(DynamicObject bankAcct, Object currencyId){
        BigDecimal balance = BankServiceHelper.getCurBalance((Long)bankAcct.getPkValue(), (Long)currencyId);
        balance = balance == null ? BigDecimal.ZERO : balance;
        return balance;
    }

    private static BigDecimal getBankBalance(DynamicObject bankAcct, Object currencyId){
        BigDecimal balance = CasBusinessHelper.getBalance((Long)bankAcct.get("company.id"), (Long)bankAcct.getPkValue(), (Long)currencyId);
        balance = balance == null ? BigDecimal.ZERO : balance;
        return balance;
    }

    /**
     * Takes the same range keys as ReportHelper.buildDateSearchRanges but returns a start/end
     * pair, or null for an empty or unknown value. currentTime is read once, so both ends of a
     * relative range share it. For custom, rangeId "fpurranges" reads fpurranges_startdate and
     * fpurranges_enddate.
     */
    public static Pair<Date, Date> getDateSearchRanges(String rangeId, Map<String, Object> paramMap){
        Timestamp currentTime = DateUtils.getCurrentTime();
        Pair<Date, Date> dateRange = null;
        String rangeVal = (String)paramMap.get(rangeId);
        if(EmptyUtil.isNoEmpty(rangeVal)){
            switch (rangeVal) {
                case "thismonth":
                    dateRange = Pair.of(DateUtils.getMinMonthDate(DateUtils.getCurrentDate()), DateUtils.getMaxMonthDate(DateUtils.getCurrentDate()));
                    break;
                case "threemonth":
                    dateRange = Pair.of(DateUtils.getLastMonth(currentTime, 3), currentTime);
                    break;
                case "sixmonth":
                    dateRange = Pair.of(DateUtils.getLastMonth(currentTime, 6), currentTime);
                    break;
                case "oneyear":
                    dateRange = Pair.of(DateUtils.getLastYear(currentTime, 1), currentTime);
                    break;
                case "custom":
                    dateRange = Pair.of((Date)paramMap.get(rangeId + "_startdate"), (Date)paramMap.get(rangeId + "_enddate"));
                    break;
            }
        }
        return dateRange;
    }
}
