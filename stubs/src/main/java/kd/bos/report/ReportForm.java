// Stand-in for the host platform API (kd.bos): the report runtime: opens a report form from its view file, fires its plug-ins' events and runs its queries.
package kd.bos.report;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntityProperty;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * An open report form: the view its plug-in sees, and the user's actions on it. What the user would
 * see (notifications, lists, opened forms) is printed to standard output.
 */
public class ReportForm implements IReportView {

    private static final ObjectMapper PAGE_JSON = new ObjectMapper()
            .setDateFormat(new SimpleDateFormat("yyyy-MM-dd"))
            .enable(DeserializationFeature.USE_LONG_FOR_INTS, DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    private final FormFile file;
    private final FormShowParameter parameter;
    private final AbstractReportFormPlugin plugin;
    private final ReportModel model;
    private final ReportList list = new ReportList("reportlistap");
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Object> customParam = new HashMap<>();
    private final List<FilterItemInfo> headFilters = new ArrayList<>();
    private final Set<String> filterableColumns = new HashSet<>();
    private final Set<String> hidden = new HashSet<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private ReportForm openedReport;
    private List<DynamicObject> listRows = Collections.emptyList();
    private Consumer<DynamicObject> picker;
    private boolean treeList;

    private ReportForm(FormShowParameter parameter) {
        this.file = FormFile.read(parameter.getFormId());
        if (parameter.getAppId() == null) {
            parameter.setAppId(this.file.appId);
        }
        this.parameter = parameter;
        this.plugin = newInstance(this.file.formPlugin);
        this.model = new ReportModel(this.file, this.plugin);
        this.list.getColumns().addAll(this.file.newColumns());
        this.controls.put(this.list.getKey(), this.list);
        this.controls.put("reportfilterap", new ReportFilter("reportfilterap", this::query));
        for (FormFile.Field field : this.file.fields.values()) {
            Control control = "mulbasedata".equals(field.kind) ? new MulBasedataEdit(field.key)
                    : "basedata".equals(field.kind) ? new BasedataEdit(field.key)
                    : field.kind.startsWith("text") ? new TextEdit(field.key) : new Control(field.key);
            this.controls.put(field.key, control);
        }
    }

    /** Opens the report form with that id, as from the menu. */
    public static ReportForm open(String formId) {
        FormShowParameter parameter = new ReportShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    /** Opens the report form the parameter names, with its custom parameters. */
    public static ReportForm open(FormShowParameter parameter) {
        ReportForm form = new ReportForm(parameter);
        AbstractReportFormPlugin plugin = form.plugin;
        plugin.setView(form);
        EventObject event = new EventObject(form);
        plugin.registerListener(event);
        plugin.initDefaultQueryParam(new ReportQueryParam(form.customParam));
        plugin.beforeBindData(event);
        plugin.afterBindData(event);
        TreeReportListEvent tree = new TreeReportListEvent();
        plugin.setTreeReportList(tree);
        form.treeList = tree.isTreeReportList();
        List<SortAndFilterEvent> columns = leaves(form.list.getColumns()).stream()
                .map(c -> new SortAndFilterEvent(c.getFieldKey())).collect(Collectors.toList());
        plugin.setSortAndFilter(columns);
        columns.stream().filter(SortAndFilterEvent::isFilter).forEach(c -> form.filterableColumns.add(c.getColumnName()));
        return form;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
    }

    /** The filter panel's search: verifyQuery, beforeQuery, the data plug-in's query, afterCreateColumn, then the rows. */
    private void query() {
        ReportQueryParam param = new ReportQueryParam(this.customParam);
        for (FormFile.Field field : this.file.fields.values()) {
            if (field.filter) {
                Object value = this.model.getValue(field.key);
                if ("mulbasedata".equals(field.kind)) {
                    value = ((Collection<?>) value).stream().map(e -> ((DynamicObject) e).getDynamicObject("fbasedataid"))
                            .collect(Collectors.toCollection(DynamicObjectCollection::new));
                }
                param.getFilter().addFilterItem(field.key, value);
            }
        }
        param.getFilter().getTableHeadFilterItems().addAll(this.headFilters);
        List<AbstractReportColumn> shown = new ArrayList<>(this.list.getColumns());
        try {
            if (!this.plugin.verifyQuery(param)) {
                return;
            }
            this.list.getColumns().clear();
            this.list.getColumns().addAll(this.file.newColumns());
            this.plugin.beforeQuery(param);
            AbstractTmcTreeReportDataPlugin dataPlugin = newInstance(this.file.dataPlugin);
            DataSet dataSet = dataPlugin.query(param, null);
            this.plugin.afterCreateColumn(new CreateColumnEvent(param, this.list.getColumns()));
            this.fillRows(dataSet);
        } catch (KDBizException e) {
            // The host shows a plug-in's business error to the user; the list stays as it was.
            this.list.getColumns().clear();
            this.list.getColumns().addAll(shown);
            this.showErrorNotification(e.getMessage());
        }
    }

    private void fillRows(DataSet dataSet) {
        Map<String, String> entities = new HashMap<>();
        leaves(this.list.getColumns()).stream().filter(c -> c.getEntity() != null)
                .forEach(c -> entities.put(c.getFieldKey(), c.getEntity()));
        EntityType rowType = new EntityType("reportlistap");
        for (Field field : dataSet.getRowMeta().getFields()) {
            String entity = entities.get(field.getName());
            rowType.addProperty(new EntityProperty(field.getName(), entity != null ? "ref" : field.getDataType().name(), entity));
        }
        Map<String, DynamicObject> loaded = new HashMap<>();
        this.list.getRows().clear();
        for (Row row : dataSet) {
            DynamicObject rowData = new DynamicObject(rowType);
            for (EntityProperty property : rowType.getProperties().values()) {
                Object value = row.get(property.getName());
                if (property.getRefEntity() != null && value != null) {
                    Object pk = value;
                    value = loaded.computeIfAbsent(property.getRefEntity() + "#" + pk, k -> DataStore.get(property.getRefEntity(), pk));
                }
                rowData.set(property.getName(), value);
            }
            this.list.getRows().add(rowData);
        }
        if (this.treeList && rowType.getProperty("rowid") != null && rowType.getProperty("pid") != null) {
            List<DynamicObject> rows = treeOrder(this.list.getRows());
            this.list.getRows().clear();
            this.list.getRows().addAll(rows);
        }
    }

    /** A tree list shows each row under the row whose rowid is its pid, the top rows in their order. */
    private static List<DynamicObject> treeOrder(List<DynamicObject> rows) {
        Set<Object> rowIds = rows.stream().map(r -> Expr.key(r.get("rowid"))).collect(Collectors.toSet());
        Map<Object, List<DynamicObject>> children = new HashMap<>();
        List<DynamicObject> roots = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object pid = Expr.key(row.get("pid"));
            if (pid != null && rowIds.contains(pid) && !pid.equals(Expr.key(row.get("rowid")))) {
                children.computeIfAbsent(pid, k -> new ArrayList<>()).add(row);
            } else {
                roots.add(row);
            }
        }
        List<DynamicObject> ordered = new ArrayList<>();
        for (DynamicObject root : roots) {
            addSubtree(root, children, ordered);
        }
        // Rows of a pid cycle reach no top row; they keep their place at the end.
        children.values().forEach(ordered::addAll);
        return ordered;
    }

    private static void addSubtree(DynamicObject row, Map<Object, List<DynamicObject>> children, List<DynamicObject> ordered) {
        ordered.add(row);
        List<DynamicObject> rowChildren = children.remove(Expr.key(row.get("rowid")));
        if (rowChildren != null) {
            rowChildren.forEach(child -> addSubtree(child, children, ordered));
        }
    }

    private static List<ReportColumn> leaves(List<AbstractReportColumn> columns) {
        List<ReportColumn> leaves = new ArrayList<>();
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                leaves.addAll(leaves(((ReportColumnGroup) column).getChildren()));
            } else if (column != null) {
                leaves.add((ReportColumn) column);
            }
        }
        return leaves;
    }

    // ---- the user's actions

    /** Sets a field as the user types it (see ReportModel.parse); the change fires propertyChanged. */
    public void input(String key, String text) {
        this.model.setValue(key, this.model.parse(key, text));
    }

    /** Clicks the filter panel's search button. */
    public void search() {
        this.<ReportFilter>getControl("reportfilterap").search();
    }

    /** Clicks a hyperlink cell; rows are numbered from 1, as the list model counts them. */
    public void clickHyperlink(String fieldName, int row) {
        ReportColumn column = leaves(this.list.getColumns()).stream().filter(c -> c.getFieldKey().equals(fieldName))
                .findFirst().orElse(null);
        if (column == null || !column.isHyperlink()) {
            throw new IllegalArgumentException("no hyperlink column " + fieldName);
        }
        if (row < 1 || row > this.list.getRows().size()) {
            throw new IllegalArgumentException("no row " + row);
        }
        this.model.setEntryCurrentRowIndex(this.list.getKey(), row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(this.list, fieldName, row);
        for (HyperLinkClickListener listener : this.list.getHyperLinkClickListeners()) {
            listener.hyperLinkClick(event);
        }
    }

    /** Clicks the button of a text-with-button field. */
    public void clickButton(String key) {
        if (!"textbutton".equals(this.model.field(key).kind)) {
            throw new IllegalArgumentException(key + " has no button");
        }
        TextEdit control = this.getControl(key);
        for (ClickListener listener : control.getButtonClickListeners()) {
            listener.click(new EventObject(control));
        }
    }

    /** Opens the picker of a base-data field: fires beforeF7Select, then lists the records its filters let through. */
    public List<DynamicObject> openF7(String key) {
        FormFile.Field field = this.model.field(key);
        if (!field.isBaseData()) {
            throw new IllegalArgumentException(key + " is no base-data field");
        }
        ListShowParameter listParameter = ShowFormHelper.createShowListForm(field.entity, "mulbasedata".equals(field.kind));
        BasedataEdit control = this.getControl(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, this.model.getDataEntityType().getProperty(key), listParameter);
        for (BeforeF7SelectListener listener : control.getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        this.showList(listParameter, record -> this.model.setValue(key, record));
        return this.listRows;
    }

    /** Picks a row (numbered from 1) of the list opened last (a picker or a list form with a callback). */
    public void pick(int index) {
        if (this.picker == null) {
            throw new IllegalStateException("no list to pick from is open");
        }
        Consumer<DynamicObject> action = this.picker;
        this.picker = null;
        // One row is passed on each pick, even when the list was opened for multi-select, where
        // the platform hands over every row the user selected.
        action.accept(this.listRows.get(index - 1));
    }

    /** Sets (or, with no compare type, removes) the table-head filter of a list column; the list is queried again. */
    public void setTableHeadFilter(String column, String compareType, Object value) {
        if (!this.filterableColumns.contains(column)) {
            throw new IllegalArgumentException("column " + column + " has no table-head filter");
        }
        this.headFilters.removeIf(item -> item.getPropName().equals(column));
        if (compareType != null) {
            this.headFilters.add(new FilterItemInfo(column, value, compareType));
        }
        this.query();
    }

    // ---- what the user sees

    public List<DynamicObject> getRows() {
        return this.list.getRows();
    }

    public List<ReportColumn> getVisibleColumns() {
        return leaves(this.list.getColumns()).stream().filter(c -> !c.isHide()).collect(Collectors.toList());
    }

    /** Tip and error notifications shown so far, as "tip: text" and "error: text". */
    public List<String> getNotifications() {
        return this.notifications;
    }

    /** The parameters of every form opened from this one, in order. */
    public List<FormShowParameter> getShownForms() {
        return this.shownForms;
    }

    /** The report opened last from this one, or null. */
    public ReportForm getOpenedReport() {
        return this.openedReport;
    }

    /** The rows of the list (picker or list form) opened last. */
    public List<DynamicObject> getListRows() {
        return this.listRows;
    }

    public boolean isVisible(String key) {
        return !this.hidden.contains(key);
    }

    /** Prints the visible columns and the rows. */
    public void print() {
        List<ReportColumn> columns = this.getVisibleColumns();
        System.out.println(this.file.formId + ": " + this.list.getRows().size() + " rows");
        System.out.println(columns.stream().map(AbstractReportColumn::getFieldKey).collect(Collectors.joining(" | ")));
        for (DynamicObject row : this.list.getRows()) {
            System.out.println(columns.stream().map(c -> text(row.get(c.getFieldKey()))).collect(Collectors.joining(" | ")));
        }
    }

    /** The text the list shows for a value: base data by number, dates yyyy-MM-dd, decimals without trailing zeros. */
    public static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            return record.containsProperty("fbasedataid") ? text(record.get("fbasedataid"))
                    : String.valueOf(record.containsProperty("number") ? record.get("number") : record.getPkValue());
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(ReportForm::text).collect(Collectors.joining(","));
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }

    // ---- the view its plug-in sees

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) this.controls.get(key);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return this.parameter;
    }

    @Override
    public IDataModel getModel() {
        return this.model;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            if (visible) {
                this.hidden.remove(key);
            } else {
                this.hidden.add(key);
            }
        }
    }

    @Override
    public void showErrorNotification(String message) {
        this.notify("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        this.notify("tip: " + message);
    }

    private void notify(String line) {
        this.notifications.add(line);
        System.out.println(line);
    }

    /** A list form lists its rows (a callback makes them pickable), a bill its record, a report opens; any other form prints its parameters. */
    @Override
    public void showForm(FormShowParameter parameter) {
        this.shownForms.add(parameter);
        String formId = parameter.getFormId();
        if (parameter instanceof ListShowParameter) {
            CloseCallBack callBack = ((ListShowParameter) parameter).getCloseCallBack();
            this.showList((ListShowParameter) parameter, callBack == null ? null : record -> {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                rows.add(new ListSelectedRow(record.getPkValue(), record.getString("number")));
                ((AbstractReportFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), rows));
            });
        } else if (parameter instanceof BaseShowParameter) {
            Object pk = ((BaseShowParameter) parameter).getPkId();
            DynamicObject bill = DataStore.get(formId, pk);
            System.out.println("open " + formId + " " + pk + ": " + (bill == null ? "no such record" : bill.getDynamicObjectType()
                    .getProperties().keySet().stream().map(p -> p + "=" + text(bill.get(p))).collect(Collectors.joining(", "))));
        } else if (FormFile.exists(formId)) {
            FormShowParameter report = new ReportShowParameter();
            report.setFormId(formId);
            report.setCustomParams(pageRoundTrip(parameter.getCustomParams()));
            System.out.println("open report " + formId + " " + report.getCustomParams());
            this.openedReport = open(report);
            this.openedReport.print();
        } else {
            System.out.println("open " + formId + " " + parameter.getCustomParams());
        }
    }

    /** Custom parameters as the opened page receives them: through JSON, dates as yyyy-MM-dd text, integers as Long. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> pageRoundTrip(Map<String, Object> params) {
        try {
            return PAGE_JSON.readValue(PAGE_JSON.writeValueAsString(params), Map.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("custom parameters do not pass as JSON: " + params, e);
        }
    }

    private void showList(ListShowParameter listParameter, Consumer<DynamicObject> pickAction) {
        List<QFilter> filters = new ArrayList<>(listParameter.getListFilterParameter().getQFilters());
        if (listParameter.getListFilterParameter().getFilter() != null) {
            filters.add(listParameter.getListFilterParameter().getFilter());
        }
        this.listRows = DataStore.find(listParameter.getFormId(), filters.toArray(new QFilter[0]));
        this.picker = pickAction;
        System.out.println("list " + listParameter.getFormId() + ": " + this.listRows.size() + " rows");
        for (int i = 0; i < this.listRows.size(); i++) {
            DynamicObject record = this.listRows.get(i);
            System.out.println("  " + (i + 1) + ": " + text(record) + " " + text(record.get("name")));
        }
    }
}
