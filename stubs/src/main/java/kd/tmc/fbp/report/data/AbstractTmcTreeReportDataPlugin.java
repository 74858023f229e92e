// Stand-in for the treasury framework (kd.tmc.fbp): the base of tree report data plug-ins (queryDataSet, conversion, subtotals, totals).
package kd.tmc.fbp.report.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * The report pipeline: queryDataSet, then the statistic currency, exchange rate and converted amounts, the org tree
 * when asked, the tree columns (rowid, pid, isgroupnode, level, sumlevel: 0 detail, 1 subtotal, 2 total), subtotal
 * and total rows, the order, and reDealResultDataSet.
 */
public abstract class AbstractTmcTreeReportDataPlugin {

    private static final List<String> TREE_FIELDS = Arrays.asList("rowid", "pid", "isgroupnode", "level", "sumlevel");
    private static final String PERM_ITEM = "47150e89000000ac";

    /** Expression text that starts every generated rowid, e.g. sumField+'_'+'_'+org+'_'+statcurrency. */
    protected String sumField = "'sum'";
    /** The rowid expression of this query's subtotal rows: sumField and the group fields, joined by '_'. */
    protected String uniqueRow;
    private ReportQueryParam queryParam;

    /** The host's entry: keeps the parameter and runs the query. */
    public DataSet query(ReportQueryParam param, Object selectedObj) {
        this.queryParam = param;
        return this.query(param);
    }

    public DataSet query(ReportQueryParam param) {
        this.queryParam = param;
        DataSet dataSet = this.queryDataSet(param);
        if (dataSet == null || dataSet.isEmpty()) {
            return dataSet;
        }
        Map<String, Object> paramMap = new HashMap<>(param.getCustomParam());
        paramMap.putAll(this.transQueryParam(param));
        dataSet = this.addExchangeRateAndCurrencyUnit(dataSet, paramMap);
        dataSet = this.isNeedOrgTree() ? this.addOrgTree(dataSet, paramMap) : addTreeColumns(dataSet);
        this.uniqueRow = this.rowIdExpression(this.groupFields());
        dataSet = this.addSubRowDataSet(dataSet, paramMap);
        dataSet = this.addSumRowDataSet(dataSet, paramMap);
        List<String> orderFields = this.orderByFields();
        if (orderFields != null && !orderFields.isEmpty()) {
            // Total rows stay at the end; the others follow the order fields.
            dataSet = dataSet.copy().filter("sumlevel != 2").orderBy(orderFields.toArray(new String[0]))
                    .union(dataSet.filter("sumlevel = 2"));
        }
        return this.reDealResultDataSet(dataSet, param);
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
        return new ArrayList<>();
    }

    /** The column that takes the subtotal label; none by default. */
    public String subNameField() {
        return null;
    }

    public List<String> orderByFields() {
        return new ArrayList<>();
    }

    /** Whether the base converts the amounts to the statistic currency (statcurrency, rate, converted columns). */
    protected boolean isNeedDimCurrency() {
        return true;
    }

    protected boolean isNeedCurrencyUnit() {
        return true;
    }

    protected boolean isNeedOrgTree() {
        return false;
    }

    /** Whether the org view's root stays the top node; otherwise its children move up and it keeps only its own rows. */
    protected boolean isOrgNeedAddRootNode() {
        return false;
    }

    protected String getCurrencyField() {
        return "currency";
    }

    protected String getReportField(String field) {
        return field + "_report";
    }

    /** The business rows' org id column and the report's org name column. */
    public Pair<String, String> getBizAndReportOrgProp() {
        return Pair.of("org", "orgname");
    }

    /** The business columns the org tree takes, comma separated: every column but the tree columns. */
    public String getBizSelectFields(DataSet dataSet) {
        Set<String> fields = new LinkedHashSet<>(Arrays.asList(dataSet.getRowMeta().getFieldNames()));
        fields.removeAll(TREE_FIELDS);
        return String.join(",", fields);
    }

    protected DataSet addExchangeRateAndCurrencyUnit(DataSet dataSet, Map<String, Object> paramMap) {
        String unit = this.isNeedCurrencyUnit() ? unitDivisor(paramMap.get("filter_currencyunit")) : "1";
        if (!this.isNeedDimCurrency()) {
            // No conversion: the currency unit alone divides the original amount columns in place.
            for (String field : "1".equals(unit) ? Collections.<String>emptyList() : this.orinalAmountField()) {
                dataSet = dataSet.updateField(field, field + "/" + unit);
            }
            return dataSet;
        }
        Long statCurrency = Objects.requireNonNull(idOf(paramMap.get("filter_statcurrency")), "filter_statcurrency");
        String currencyField = this.getCurrencyField();
        Set<Long> currencyIds = new LinkedHashSet<>();
        for (Row row : dataSet.copy()) {
            Long currencyId = row.getLong(currencyField);
            if (currencyId != null) {
                currencyIds.add(currencyId);
            }
        }
        boolean isOrgWay = ReportOrgQueryWayEnum.ORG.getValue().equals(paramMap.get("filter_queryway"));
        DataSet rates = TmcBusinessBaseHelper.getExChangeDataSet(new ArrayList<>(currencyIds), statCurrency,
                exRateOrgId(paramMap, isOrgWay), DateUtils.getCurrentDate(), isOrgWay).select("rate, tarcurrency");
        DataSet withStat = dataSet.addField(statCurrency + "L", "statcurrency");
        // A currency without a rate keeps its rows, with a null rate and null converted amounts.
        DataSet withRate = withStat.leftJoin(rates).on(currencyField, "tarcurrency")
                .select(withStat.getRowMeta().getFieldNames(), new String[]{"rate"}).finish();
        List<String> fields = this.orinalAmountField();
        String[] expressions = new String[fields.size()];
        String[] names = new String[fields.size()];
        for (int i = 0; i < expressions.length; i++) {
            expressions[i] = fields.get(i) + "*rate" + ("1".equals(unit) ? "" : "/" + unit);
            names[i] = this.getReportField(fields.get(i));
        }
        return withRate.addFields(expressions, names);
    }

    protected DataSet addSubRowDataSet(DataSet dataSet, Map<String, Object> paramMap) {
        List<String> groups = this.groupFields();
        if (!Boolean.TRUE.equals(paramMap.get("filter_isshowsubtotal")) || groups == null || groups.isEmpty()) {
            return dataSet;
        }
        return dataSet.union(this.addSubTotalDataSet(dataSet.copy(), groups, this.sumAmountFields(), this.subNameField()));
    }

    /** Adds the total of the top-level rows, one per statistic currency when the rows carry one. */
    protected DataSet addSumRowDataSet(DataSet dataSet, Map<String, Object> paramMap) {
        if (!Boolean.TRUE.equals(paramMap.get("filter_isshowtotal"))) {
            return dataSet;
        }
        List<String> groups = dataSet.getRowMeta().getFieldIndex("statcurrency") >= 0 ? Collections.singletonList("statcurrency") : null;
        return dataSet.union(this.addAllTotalDataSet(dataSet.copy().filter("level = 1"), this.sumAmountFields(), groups, this.sumNameField()));
    }

    /** The filter items by property name; the org view as its id. */
    protected Map<String, Object> transQueryParam(ReportQueryParam param) {
        Map<String, Object> paramMap = new HashMap<>();
        for (FilterItemInfo item : param.getFilter().getFilterItems()) {
            Object value = item.getValue();
            paramMap.put(item.getPropName(), "filter_orgview".equals(item.getPropName()) && value instanceof DynamicObject
                    ? ((DynamicObject) value).getPkValue() : value);
        }
        return paramMap;
    }

    /** The orgs picked in filter_org, else those of the org view (query way other than org), else the permitted orgs. */
    protected List<Long> getQueryOrgIds(ReportQueryParam param) {
        Map<String, Object> paramMap = this.transQueryParam(param);
        List<Long> orgIds = new ArrayList<>();
        Object orgs = paramMap.get("filter_org");
        if (orgs instanceof Collection) {
            for (Object org : (Collection<?>) orgs) {
                boolean entry = org instanceof DynamicObject && ((DynamicObject) org).containsProperty("fbasedataid");
                orgIds.add(idOf(entry ? ((DynamicObject) org).get("fbasedataid") : org));
            }
        }
        if (!orgIds.isEmpty()) {
            return orgIds;
        }
        Long orgView = idOf(paramMap.get("filter_orgview"));
        if (orgView != null && !ReportOrgQueryWayEnum.ORG.getValue().equals(paramMap.get("filter_queryway"))) {
            return new ArrayList<>(TmcOrgDataHelper.getOrgIds(orgView));
        }
        Map<String, Object> custom = param.getCustomParam();
        Object appId = custom.containsKey("appid") ? custom.get("appid") : paramMap.get("filter_appid");
        return TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), (String) appId,
                (String) custom.get("formid"), PERM_ITEM);
    }

    protected DataSet addSubTotalDataSet(DataSet dataSet, List<String> groupFields, List<String> sumFields, String nameField) {
        return this.addSubTotalDataSet(dataSet, groupFields, sumFields, nameField, this.subDisplayName());
    }

    /** One row per group of the detail rows, with the input's columns: sums, group values, the label, sumlevel 1. */
    protected DataSet addSubTotalDataSet(DataSet dataSet, List<String> groupFields, List<String> sumFields, String nameField, String displayName) {
        return this.sumRows(dataSet, groupFields, sumFields, nameField, displayName, 1);
    }

    protected String subDisplayName() {
        return ResManager.loadKDString("小计", "AbstractTmcTreeReportDataPlugin_0", "tmc-fbp-report");
    }

    /** The total of the detail rows (one per group when group fields are given), with the input's columns and sumlevel 2. */
    protected DataSet addAllTotalDataSet(DataSet dataSet, List<String> sumFields, List<String> groupFields, String nameField) {
        String label = ResManager.loadKDString("合计", "AbstractTmcTreeReportDataPlugin_1", "tmc-fbp-report");
        return this.sumRows(dataSet, groupFields, sumFields, nameField, label, 2);
    }

    protected DataSet addAllTotalDataSet(DataSet dataSet, List<String> sumFields, String nameField) {
        return this.addAllTotalDataSet(dataSet, sumFields, null, nameField);
    }

    /**
     * One row per tree node (rowid), in tree order: each sum field adds up the node's rows and all its descendants';
     * rowid, pid and nameField come from the node, other columns keep a value all the node's rows share; level and
     * isgroupnode follow the tree.
     */
    protected DataSet getSumDataSetByLevel(DataSet dataSet, List<String> sumFields, String nameField) {
        RowMeta meta = dataSet.getRowMeta();
        Set<Integer> sumIndexes = indexes(meta, sumFields);
        Set<Integer> nodeIndexes = indexes(meta, Arrays.asList("rowid", "pid", "isgroupnode", "level", nameField));
        int rowid = meta.getFieldIndex("rowid");
        int pid = meta.getFieldIndex("pid");
        Map<Object, Object[]> nodes = new LinkedHashMap<>();
        for (Object[] row : dataSet.copy().getRows()) {
            Object[] node = nodes.get(Expr.key(row[rowid]));
            if (node == null) {
                nodes.put(Expr.key(row[rowid]), row.clone());
                continue;
            }
            for (int i = 0; i < node.length; i++) {
                if (sumIndexes.contains(i)) {
                    node[i] = add(node[i], row[i]);
                } else if (!nodeIndexes.contains(i) && !Expr.valueEquals(node[i], row[i])) {
                    node[i] = null;
                }
            }
        }
        Map<Object, List<Object>> children = new HashMap<>();
        List<Object> roots = new ArrayList<>();
        for (Map.Entry<Object, Object[]> node : nodes.entrySet()) {
            Object parent = Expr.key(node.getValue()[pid]);
            if (nodes.containsKey(parent) && !parent.equals(node.getKey())) {
                children.computeIfAbsent(parent, k -> new ArrayList<>()).add(node.getKey());
            } else {
                roots.add(node.getKey());
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object root : roots) {
            sumSubtree(root, 1, nodes, children, sumIndexes, meta.getFieldIndex("level"), rows);
        }
        return DataSet.of(meta.getFieldNames(), markGroupNodes(meta, rows));
    }

    /** Drops the tree rows whose sum fields are all null (no business below them). */
    protected DataSet removeNoDataTreeDs(DataSet dataSet, List<String> sumFields) {
        StringJoiner hasData = new StringJoiner(" or ");
        for (String field : sumFields) {
            hasData.add(field + " != null");
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : dataSet.filter(hasData.toString()).getRows()) {
            rows.add(row.clone());
        }
        return DataSet.of(dataSet.getRowMeta().getFieldNames(), markGroupNodes(dataSet.getRowMeta(), rows));
    }

    // ---------------------------------------------------------------- the pipeline's own steps

    /** The org view's tree joined with the business rows by org, summed up the tree, empty nodes removed. */
    private DataSet addOrgTree(DataSet bizDs, Map<String, Object> paramMap) {
        Long orgView = idOf(paramMap.get("filter_orgview"));
        if (orgView == null) {
            return addTreeColumns(bizDs);
        }
        String bizOrg = this.getBizAndReportOrgProp().getLeft();
        String nameField = this.getBizAndReportOrgProp().getRight();
        String[] treeItems = {"rowid", nameField, "pid", "isgroupnode", "level"};
        DataSet tree = TmcOrgDataHelper.getOrgDateSet(orgView).select(new String[]{"rowid", "orgname as " + nameField, "pid", "isgroupnode", "level"});
        Long root = TmcOrgDataHelper.getOrgRootId(orgView);
        if (!this.isOrgNeedAddRootNode() && root != null) {
            tree = tree.updateField("pid", "case when pid = " + root + "L then 0L else pid end");
        }
        List<String> bizFields = new ArrayList<>();
        for (String field : this.getBizSelectFields(bizDs).split(",")) {
            if (!field.trim().isEmpty() && !TREE_FIELDS.contains(field.trim()) && !nameField.equals(field.trim())) {
                bizFields.add(field.trim());
            }
        }
        for (String field : this.sumAmountFields()) {
            if (!bizFields.contains(field)) {
                bizFields.add(field);
            }
        }
        DataSet joined = tree.leftJoin(bizDs).on("rowid", bizOrg).select(treeItems, bizFields.toArray(new String[0])).finish();
        Long statCurrency = idOf(paramMap.get("filter_statcurrency"));
        if (statCurrency != null && joined.getRowMeta().getFieldIndex("statcurrency") >= 0) {
            // A node without business of its own carries the statistic currency as the rows it sums do.
            joined = joined.updateField("statcurrency", "case when statcurrency = null then " + statCurrency + "L else statcurrency end");
        }
        DataSet summed = this.getSumDataSetByLevel(joined, this.sumAmountFields(), nameField);
        return this.removeNoDataTreeDs(summed, this.sumAmountFields()).addField("0", "sumlevel");
    }

    /** Flat rows: a running rowid, pid 0, no group node, level 1, sumlevel 0 (columns the rows already have stay). */
    private static DataSet addTreeColumns(DataSet dataSet) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        List<String> all = new ArrayList<>(Arrays.asList(names));
        for (String field : TREE_FIELDS) {
            if (!all.contains(field)) {
                all.add(field);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        long rowid = 0;
        for (Object[] row : dataSet.copy().getRows()) {
            Object[] values = Arrays.copyOf(row, all.size());
            rowid++;
            for (int i = names.length; i < values.length; i++) {
                String field = all.get(i);
                values[i] = "rowid".equals(field) ? (Object) rowid : "pid".equals(field) ? (Object) 0L
                        : "isgroupnode".equals(field) ? "0" : "level".equals(field) ? (Object) 1 : (Object) 0;
            }
            rows.add(values);
        }
        return DataSet.of(all.toArray(new String[0]), rows);
    }

    private DataSet sumRows(DataSet dataSet, List<String> groupFields, List<String> sumFields, String nameField, String label, int sumLevel) {
        List<String> groups = groupFields == null ? Collections.emptyList() : groupFields;
        // Only detail rows are added up, so subtotal or total rows already in the input do not count twice.
        DataSet details = dataSet.getRowMeta().getFieldIndex("sumlevel") >= 0 ? dataSet.filter("sumlevel = 0 or sumlevel = null") : dataSet;
        GroupbyDataSet grouped = details.groupBy(groups.toArray(new String[0]));
        for (String field : sumFields) {
            grouped.sum(field);
        }
        String[] names = dataSet.getRowMeta().getFieldNames();
        String[] items = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            if (name.equals(nameField)) {
                items[i] = "'" + label + "' as " + name;
            } else if (groups.contains(name) || sumFields.contains(name)) {
                items[i] = name;
            } else if ("sumlevel".equals(name)) {
                items[i] = sumLevel + " as sumlevel";
            } else if ("rowid".equals(name)) {
                items[i] = this.rowIdExpression(groups) + " as rowid";
            } else {
                items[i] = ("isgroupnode".equals(name) ? "'0'" : "pid".equals(name) || "level".equals(name) ? "0" : "null") + " as " + name;
            }
        }
        return grouped.finish().select(items);
    }

    private String rowIdExpression(List<String> groupFields) {
        StringBuilder expression = new StringBuilder(this.sumField).append("+'_'");
        if (groupFields != null) {
            for (String field : groupFields) {
                expression.append("+'_'+").append(field);
            }
        }
        return expression.toString();
    }

    private static void sumSubtree(Object key, int level, Map<Object, Object[]> nodes, Map<Object, List<Object>> children,
                                   Set<Integer> sumIndexes, int levelIndex, List<Object[]> out) {
        Object[] node = nodes.get(key);
        node[levelIndex] = level;
        out.add(node);
        for (Object child : children.getOrDefault(key, Collections.emptyList())) {
            sumSubtree(child, level + 1, nodes, children, sumIndexes, levelIndex, out);
            for (int i : sumIndexes) {
                node[i] = add(node[i], nodes.get(child)[i]);
            }
        }
    }

    /** isgroupnode is "1" on the rows some other row names as its pid. */
    private static List<Object[]> markGroupNodes(RowMeta meta, List<Object[]> rows) {
        int rowid = meta.getFieldIndex("rowid");
        int pid = meta.getFieldIndex("pid");
        int group = meta.getFieldIndex("isgroupnode");
        Set<Object> parents = new HashSet<>();
        for (Object[] row : rows) {
            parents.add(Expr.key(row[pid]));
        }
        for (Object[] row : rows) {
            row[group] = parents.contains(Expr.key(row[rowid])) ? "1" : "0";
        }
        return rows;
    }

    private static Object add(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        if ((a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer)) {
            return ((Number) a).longValue() + ((Number) b).longValue();
        }
        return Expr.decimal(a).add(Expr.decimal(b));
    }

    private static Set<Integer> indexes(RowMeta meta, List<String> names) {
        Set<Integer> indexes = new HashSet<>();
        for (String name : names) {
            int index = name == null ? -1 : meta.getFieldIndex(name);
            if (index >= 0) {
                indexes.add(index);
            }
        }
        return indexes;
    }

    /** The exchange-rate org: the query's own, else the org view's root (query way other than org), else the current org. */
    private static long exRateOrgId(Map<String, Object> paramMap, boolean isOrgWay) {
        Long orgId = idOf(paramMap.containsKey("exRateOrgId") ? paramMap.get("exRateOrgId") : paramMap.get("filter_useorg"));
        Long orgView = idOf(paramMap.get("filter_orgview"));
        if (orgId == null && !isOrgWay && orgView != null) {
            orgId = TmcOrgDataHelper.getOrgRootId(orgView);
        }
        return orgId != null ? orgId : RequestContext.get().getOrgId();
    }

    private static String unitDivisor(Object unit) {
        switch (String.valueOf(unit)) {
            case "Billion":
                return "100000000";
            case "Million":
                return "1000000";
            case "TenThousand":
                return "10000";
            case "Thousand":
                return "1000";
            default:
                // A combo whose values are the divisors themselves gives its value.
                return String.valueOf(unit).matches("[1-9][0-9]*") ? String.valueOf(unit) : "1";
        }
    }

    private static Long idOf(Object value) {
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        return id == null || id.toString().trim().isEmpty() ? null : Long.valueOf(id.toString().trim());
    }
}
