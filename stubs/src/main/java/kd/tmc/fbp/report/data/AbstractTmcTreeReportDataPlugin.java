// Stand-in for the treasury framework (kd.tmc.fbp): the base of tree report data plug-ins (queryDataSet, conversion, subtotals, totals).
package kd.tmc.fbp.report.data;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;

public abstract class AbstractTmcTreeReportDataPlugin {

    protected String sumField;
    protected String uniqueRow;
    private ReportQueryParam queryParam;

    /** The host's entry: keeps the parameter and runs the query. */
    public DataSet query(ReportQueryParam param, Object selectedObj) {
        this.queryParam = param;
        return this.query(param);
    }

    public DataSet query(ReportQueryParam param) {
        throw new UnsupportedOperationException("the tree report base runs the pipeline");
    }

    public ReportQueryParam getQueryParam() {
        return this.queryParam;
    }

    public abstract DataSet queryDataSet(ReportQueryParam param);

    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam param) {
        return dataSet;
    }

    protected abstract List<String> orinalAmountField();

    public abstract List<String> sumAmountFields();

    public abstract String sumNameField();

    public List<String> groupFields() {
        throw new UnsupportedOperationException();
    }

    public String subNameField() {
        throw new UnsupportedOperationException();
    }

    public List<String> orderByFields() {
        throw new UnsupportedOperationException();
    }

    protected boolean isNeedDimCurrency() {
        return true;
    }

    protected boolean isNeedCurrencyUnit() {
        return true;
    }

    protected boolean isNeedOrgTree() {
        return false;
    }

    protected boolean isOrgNeedAddRootNode() {
        return false;
    }

    protected String getCurrencyField() {
        return "currency";
    }

    protected String getReportField(String field) {
        return field + "_report";
    }

    public Pair<String, String> getBizAndReportOrgProp() {
        throw new UnsupportedOperationException();
    }

    public String getBizSelectFields(DataSet dataSet) {
        throw new UnsupportedOperationException();
    }

    protected DataSet addExchangeRateAndCurrencyUnit(DataSet dataSet, Map<String, Object> paramMap) {
        throw new UnsupportedOperationException();
    }

    protected DataSet addSubRowDataSet(DataSet dataSet, Map<String, Object> paramMap) {
        throw new UnsupportedOperationException();
    }

    protected DataSet addSumRowDataSet(DataSet dataSet, Map<String, Object> paramMap) {
        throw new UnsupportedOperationException();
    }

    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        throw new UnsupportedOperationException();
    }

    protected List<Long> getQueryOrgIds(ReportQueryParam param) {
        throw new UnsupportedOperationException();
    }

    protected DataSet addSubTotalDataSet(DataSet dataSet, List<String> groupFields, List<String> sumFields, String nameField) {
        throw new UnsupportedOperationException();
    }

    protected DataSet addSubTotalDataSet(DataSet dataSet, List<String> groupFields, List<String> sumFields, String nameField, String displayName) {
        throw new UnsupportedOperationException();
    }

    protected String subDisplayName() {
        throw new UnsupportedOperationException();
    }

    protected DataSet addAllTotalDataSet(DataSet dataSet, List<String> sumFields, List<String> groupFields, String nameField) {
        throw new UnsupportedOperationException();
    }

    protected DataSet addAllTotalDataSet(DataSet dataSet, List<String> sumFields, String nameField) {
        throw new UnsupportedOperationException();
    }

    protected DataSet getSumDataSetByLevel(DataSet dataSet, List<String> sumFields, String nameField) {
        throw new UnsupportedOperationException();
    }

    protected DataSet removeNoDataTreeDs(DataSet dataSet, List<String> sumFields) {
        throw new UnsupportedOperationException();
    }
}
