// Stand-in for the host platform API (kd.bos): the data model of an open report form: typed field values; a change fires propertyChanged.
package kd.bos.report;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntityProperty;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.util.DateUtils;

final class ReportModel implements IDataModel {

    private final FormFile file;
    private final AbstractReportFormPlugin plugin;
    private final EntityType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Integer> entryRows = new HashMap<>();
    private int initDepth;

    ReportModel(FormFile file, AbstractReportFormPlugin plugin) {
        this.file = file;
        this.plugin = plugin;
        this.type = new EntityType(file.formId);
        for (FormFile.Field field : file.fields.values()) {
            this.type.addProperty(new EntityProperty(field.key, propertyKind(field.kind), field.entity));
            this.values.put(field.key, this.normalize(field, this.defaultValue(field)));
        }
    }

    private static String propertyKind(String kind) {
        switch (kind) {
            case "checkbox":
                return "boolean";
            case "basedata":
                return "ref";
            case "mulbasedata":
                return "mulref";
            case "textbutton":
                return "text";
            default:
                return kind;
        }
    }

    FormFile.Field field(String key) {
        FormFile.Field field = this.file.fields.get(key);
        if (field == null) {
            throw new IllegalArgumentException("form " + this.file.formId + " has no field " + key);
        }
        return field;
    }

    /** The value a user's text gives: base data by number (several comma-separated), dates yyyy-MM-dd ("today"), true/false. */
    Object parse(String key, String text) {
        FormFile.Field field = this.field(key);
        if (text == null || text.isEmpty()) {
            return null;
        }
        switch (field.kind) {
            case "checkbox":
                if (!"true".equals(text) && !"false".equals(text)) {
                    throw new IllegalArgumentException(key + " takes true or false: " + text);
                }
                return Boolean.valueOf(text);
            case "date":
                return "today".equals(text) ? DateUtils.getCurrentDate() : DateUtils.stringToDate(text, "yyyy-MM-dd");
            case "basedata":
                return byNumber(field.entity, text);
            case "mulbasedata":
                DynamicObjectCollection records = new DynamicObjectCollection();
                for (String number : text.split(",")) {
                    records.add(byNumber(field.entity, number.trim()));
                }
                return records;
            default:
                return text;
        }
    }

    /** A base-data default the data lacks leaves the field empty. */
    private Object defaultValue(FormFile.Field field) {
        if (field.def != null && field.isBaseData()) {
            List<DynamicObject> found = DataStore.find(field.entity, new QFilter("number", "=", field.def));
            return found.isEmpty() ? null : found.get(0);
        }
        return field.def == null ? null : this.parse(field.key, field.def);
    }

    private static DynamicObject byNumber(String entity, String number) {
        List<DynamicObject> found = DataStore.find(entity, new QFilter("number", "=", number));
        if (found.isEmpty()) {
            throw new IllegalArgumentException("no " + entity + " numbered " + number);
        }
        return found.get(0);
    }

    /** Multi base data holds entries with the record under fbasedataid; a checkbox is never null; a date may come as yyyy-MM-dd text. */
    private Object normalize(FormFile.Field field, Object value) {
        if ("checkbox".equals(field.kind)) {
            return value == null ? Boolean.FALSE : value;
        }
        if ("date".equals(field.kind) && value instanceof String) {
            return DateUtils.stringToDate((String) value, "yyyy-MM-dd");
        }
        if (!"mulbasedata".equals(field.kind)) {
            return value;
        }
        DynamicObjectCollection entries = new DynamicObjectCollection();
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value == null ? entries : Collections.singletonList(value);
        for (Object item : items) {
            DynamicObject record = (DynamicObject) item;
            if (record.containsProperty("fbasedataid")) {
                entries.add(record);
            } else {
                EntityType entryType = new EntityType(field.key);
                entryType.addProperty(new EntityProperty("fbasedataid", "ref", field.entity));
                DynamicObject entry = new DynamicObject(entryType);
                entry.set("fbasedataid", record);
                entries.add(entry);
            }
        }
        return entries;
    }

    @Override
    public void beginInit() {
        this.initDepth++;
    }

    @Override
    public void endInit() {
        this.initDepth = Math.max(0, this.initDepth - 1);
    }

    @Override
    public EntityType getDataEntityType() {
        return this.type;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return this.entryRows.getOrDefault(entryKey, -1);
    }

    void setEntryCurrentRowIndex(String entryKey, int row) {
        this.entryRows.put(entryKey, row);
    }

    @Override
    public Object getValue(String key) {
        this.field(key);
        return this.values.get(key);
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        this.setValue(key, id == null ? null : DataStore.get(this.field(key).entity, id));
    }

    /** Sets the value; outside beginInit/endInit a change fires propertyChanged on the form plug-in. */
    @Override
    public void setValue(String key, Object value) {
        Object newValue = this.normalize(this.field(key), value);
        Object oldValue = this.values.put(key, newValue);
        if (this.initDepth == 0 && !Objects.equals(oldValue, newValue)) {
            this.plugin.propertyChanged(new PropertyChangedArgs(this.type.getProperty(key),
                    new ChangeData[]{new ChangeData(oldValue, newValue)}));
        }
    }
}
