// Stand-in for the host platform's data store (kd.bos): entity rows held in memory, loaded from a JSON data file or from test code.
package kd.bos.orm;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Expr;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntityProperty;
import kd.bos.orm.query.QFilter;

/**
 * Rows are stored typed by the entity metadata (ids Long, decimals BigDecimal, integers Integer,
 * booleans Boolean, dates Date, text and combos String, references the referenced id). A value
 * left out is stored as 0, false or "" for decimals, integers, booleans and text, and as null for
 * dates and references.
 */
public final class DataStore {

    /**
     * All rows live in this static map for the JVM's lifetime and vanish on clear or loadFile;
     * unlike the platform's database, nothing here is persisted.
     */
    private static final Map<String, Map<Long, DynamicObject>> ROWS = new LinkedHashMap<>();
    private static long lastId;

    private DataStore() {
    }

    /**
     * Replaces all rows with those of the data files (paths separated by commas, loaded in order; and sets the request context they name). Each
     * file is a JSON object: each key is an entity number holding an array of rows as
     * {@link #add} takes them; the optional key "context" holds {"userId": .., "orgId": ..}.
     */
    public static void loadFile(String path) {
        clear();
        for (String file : path.split(",")) {
            Map<String, Object> content;
            try {
                content = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, DeserializationFeature.USE_LONG_FOR_INTS)
                        .readValue(new File(file.trim()), new TypeReference<LinkedHashMap<String, Object>>() { });
            } catch (IOException e) {
                throw new UncheckedIOException("data file " + file, e);
            }
            for (Map.Entry<String, Object> entry : content.entrySet()) {
                if ("context".equals(entry.getKey())) {
                    Map<?, ?> context = (Map<?, ?>) entry.getValue();
                    RequestContext.set(new RequestContext(toLong(context.get("userId")), toLong(context.get("orgId"))));
                    continue;
                }
                for (Object row : (List<?>) entry.getValue()) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> values = (Map<String, Object>) row;
                    add(entry.getKey(), values);
                }
            }
        }
    }

    /** Loads the data file named by the system property "tmc.data", when it is set. */
    public static void loadSetting() {
        String path = System.getProperty("tmc.data");
        if (path != null && !path.trim().isEmpty()) {
            loadFile(path.trim());
        }
    }

    public static void clear() {
        ROWS.clear();
        lastId = 0L;
    }

    /**
     * Adds a row given as in the data file: references by id, dates as yyyy-MM-dd (or
     * yyyy-MM-dd HH:mm:ss). A row without an id gets the next free one. Returns the stored record.
     */
    public static DynamicObject add(String entityNumber, Map<String, Object> values) {
        EntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (String name : values.keySet()) {
            if (type.getProperty(name) == null) {
                throw new IllegalArgumentException(entityNumber + " has no property " + name);
            }
        }
        DynamicObject row = new DynamicObject(type);
        for (EntityProperty property : type.getProperties().values()) {
            row.set(property.getName(), typed(property, values.get(property.getName())));
        }
        Long id = (Long) row.getPkValue();
        if (id == null) {
            // An unset id becomes one above the highest id stored so far, so after ids 5 and 9 the
            // next is 10, whereas the platform generates its own long ids.
            id = ++lastId;
            row.set("id", id);
        }
        lastId = Math.max(lastId, id);
        Map<Long, DynamicObject> rows = ROWS.computeIfAbsent(type.getName(), k -> new LinkedHashMap<>());
        if (rows.containsKey(id)) {
            throw new IllegalArgumentException(entityNumber + " already holds id " + id);
        }
        rows.put(id, row);
        return row;
    }

    /** Whole records matching all filters, their references loaded as objects. */
    public static List<DynamicObject> find(String entityNumber, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : select(entityNumber, filters, null)) {
            found.add(load(row, new HashSet<>()));
        }
        return found;
    }

    /** The whole record with that primary key (a Long or its text), or null. */
    public static DynamicObject get(String entityNumber, Object pk) {
        DynamicObject row = stored(EntityMetadataCache.getDataEntityType(entityNumber).getName(), pk);
        return row == null ? null : load(row, new HashSet<>());
    }

    /**
     * The rows matching all filters as a DataSet of the select list: items {@code expr [as] alias},
     * where dotted paths walk through references and a reference gives its id. orderBy is a comma
     * list of paths, each optionally followed by desc; "" or null keeps the stored order.
     */
    public static DataSet query(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        EntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<String> items = new ArrayList<>();
        for (String item : Expr.splitList(selectFields)) {
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        String[] names = new String[items.size()];
        Expr[] exprs = new Expr[items.size()];
        DataType[] types = new DataType[items.size()];
        for (int i = 0; i < names.length; i++) {
            Object[] parsed = Expr.parseItem(items.get(i));
            exprs[i] = (Expr) parsed[0];
            names[i] = (String) parsed[1];
            String path = exprs[i].getIdentifier();
            types[i] = path == null ? null : dataType(property(type, path).getKind());
        }
        List<Object[]> out = new ArrayList<>();
        for (DynamicObject row : select(entityNumber, filters, orderBy)) {
            Object[] values = new Object[exprs.length];
            for (int i = 0; i < exprs.length; i++) {
                values[i] = exprs[i].eval(name -> queried(row, name));
            }
            out.add(values);
        }
        Field[] valueTypes = DataSet.of(names, out).getRowMeta().getFields();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == null) {
                types[i] = valueTypes[i].getDataType();
            }
        }
        return new DataSet(new RowMeta(names, types), out);
    }

    private static List<DynamicObject> select(String entityNumber, QFilter[] filters, String orderBy) {
        EntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<QFilter> conditions = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                matches(new DynamicObject(type), filter);
                conditions.add(filter);
            }
        }
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : ROWS.getOrDefault(type.getName(), Collections.emptyMap()).values()) {
            if (conditions.stream().allMatch(filter -> matches(row, filter))) {
                found.add(row);
            }
        }
        List<String> order = orderBy == null ? Collections.emptyList() : Expr.splitList(orderBy);
        for (int i = order.size() - 1; i >= 0; i--) {
            String[] parts = order.get(i).trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            int sign = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -1 : 1;
            property(type, parts[0]);
            found.sort((a, b) -> sign * Expr.compare(value(a, parts[0]), value(b, parts[0])));
        }
        return found;
    }

    /** and/or nests combine left to right: result = self, then result AND/OR each nest. */
    private static boolean matches(DynamicObject row, QFilter filter) {
        boolean result = test(value(row, filter.getProperty()), filter.getCP(), filter.getValue());
        for (Object[] nest : filter.getNests()) {
            boolean next = matches(row, (QFilter) nest[1]);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static boolean test(Object actual, String cp, Object expected) {
        Object value = expected instanceof DynamicObject ? ((DynamicObject) expected).getPkValue() : expected;
        switch (cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ")) {
            case "=":
                return Expr.valueEquals(actual, value);
            case "!=":
                return actual != null && (value == null || !Expr.valueEquals(actual, value));
            case "<":
                return actual != null && value != null && Expr.compare(actual, value) < 0;
            case "<=":
                return actual != null && value != null && Expr.compare(actual, value) <= 0;
            case ">":
                return actual != null && value != null && Expr.compare(actual, value) > 0;
            case ">=":
                return actual != null && value != null && Expr.compare(actual, value) >= 0;
            case "in":
                return actual != null && contains(value, actual);
            case "like":
                return actual != null && value != null && like(actual, value);
            case "not like":
                return actual != null && value != null && !like(actual, value);
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private static boolean contains(Object values, Object actual) {
        Collection<?> list = values instanceof Collection ? (Collection<?>) values
                : values instanceof Object[] ? Arrays.asList((Object[]) values)
                : values == null ? Collections.emptyList() : Collections.singletonList(values);
        for (Object item : list) {
            if (Expr.valueEquals(actual, item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object actual, Object pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : Expr.text(pattern).toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(Expr.text(actual)).matches();
    }

    /** The property a dotted path ends at; throws when the metadata has no such path. */
    private static EntityProperty property(EntityType type, String path) {
        EntityProperty property = null;
        for (String name : path.split("\\.")) {
            if (property != null) {
                if (property.getRefEntity() == null) {
                    throw new IllegalArgumentException(type.getName() + "." + property.getName() + " is no reference (in " + path + ")");
                }
                type = EntityMetadataCache.getDataEntityType(property.getRefEntity());
            }
            property = type.getProperty(name);
            if (property == null) {
                throw new IllegalArgumentException(type.getName() + " has no property " + name + " (in " + path + ")");
            }
        }
        return property;
    }

    /** The stored value at a dotted path; a reference gives its id. */
    private static Object value(DynamicObject row, String path) {
        property(row.getDynamicObjectType(), path);
        String[] names = path.split("\\.");
        DynamicObject current = row;
        for (int i = 0; i < names.length - 1 && current != null; i++) {
            EntityProperty property = current.getDynamicObjectType().getProperty(names[i]);
            current = stored(property.getRefEntity(), current.get(names[i]));
        }
        return current == null ? null : current.get(names[names.length - 1]);
    }

    /** A query column: the stored value, but an unset reference (or its id) reads 0, as the host's id columns hold. */
    private static Object queried(DynamicObject row, String path) {
        Object value = value(row, path);
        String ref = path.endsWith(".id") ? path.substring(0, path.length() - 3) : path;
        if (value != null || !"ref".equals(property(row.getDynamicObjectType(), ref).getKind())) {
            return value;
        }
        // A longer path through an unset reference stays null.
        int dot = ref.lastIndexOf('.');
        return dot < 0 || value(row, ref.substring(0, dot)) != null ? (Object) 0L : null;
    }

    private static DynamicObject stored(String entityNumber, Object pk) {
        Object id = pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk;
        if (id instanceof String && ((String) id).trim().matches("-?\\d+")) {
            id = Long.valueOf(((String) id).trim());
        }
        if (!(id instanceof Number)) {
            return null;
        }
        return ROWS.getOrDefault(entityNumber, Collections.emptyMap()).get(((Number) id).longValue());
    }

    /** A copy of a stored row whose references are loaded records; a reference back into the path gives a record holding only its id. */
    private static DynamicObject load(DynamicObject row, Set<String> path) {
        EntityType type = row.getDynamicObjectType();
        String key = type.getName() + "#" + row.getPkValue();
        path.add(key);
        DynamicObject loaded = new DynamicObject(type);
        for (EntityProperty property : type.getProperties().values()) {
            Object value = row.get(property.getName());
            if (property.getRefEntity() != null && value != null) {
                DynamicObject target = stored(property.getRefEntity(), value);
                if (target != null && path.contains(property.getRefEntity() + "#" + value)) {
                    DynamicObject idOnly = new DynamicObject(target.getDynamicObjectType());
                    idOnly.set("id", value);
                    value = idOnly;
                } else {
                    value = target == null ? null : load(target, path);
                }
            }
            loaded.set(property.getName(), value);
        }
        path.remove(key);
        return loaded;
    }

    private static Object typed(EntityProperty property, Object given) {
        String kind = property.getKind();
        Object value = given instanceof DynamicObject ? ((DynamicObject) given).getPkValue() : given;
        if (value == null || "".equals(value) && !"text".equals(kind) && !"combo".equals(kind)) {
            switch (kind) {
                case "decimal":
                    return BigDecimal.ZERO;
                case "integer":
                    return 0;
                case "boolean":
                    return false;
                case "text":
                case "combo":
                    return "";
                default:
                    return null;
            }
        }
        switch (kind) {
            case "id":
            case "ref":
                return toLong(value);
            case "decimal":
                return Expr.decimal(value);
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "boolean":
                return toBoolean(property, value);
            case "date":
                return value instanceof Date ? value : toDate(property, value.toString().trim());
            default:
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
    }

    private static long toLong(Object value) {
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    private static Boolean toBoolean(EntityProperty property, Object value) {
        String text = value.toString().trim();
        if ("1".equals(text) || "true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("0".equals(text) || "false".equalsIgnoreCase(text)) {
            return false;
        }
        throw new IllegalArgumentException(property.getName() + " takes a boolean, not " + value);
    }

    private static Date toDate(EntityProperty property, String text) {
        SimpleDateFormat format = new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(property.getName() + " takes a date yyyy-MM-dd, not " + text, e);
        }
    }

    private static DataType dataType(String kind) {
        switch (kind) {
            case "id":
            case "ref":
                return DataType.LongType;
            case "decimal":
                return DataType.BigDecimalType;
            case "integer":
                return DataType.IntegerType;
            case "boolean":
                return DataType.BooleanType;
            case "date":
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }
}
