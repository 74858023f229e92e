// Stand-in for the host platform API (kd.bos): a record of an entity, its values held by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityType;

public class DynamicObject extends DataEntityBase {

    private final EntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDynamicObjectType() {
        return this.type;
    }

    @Override
    public Object getPkValue() {
        return this.values.get("id");
    }

    /** Reads a value; a dotted path walks through referenced objects ("company.id"). */
    public Object get(String name) {
        if (this.values.containsKey(name) || name.indexOf('.') < 0) {
            return this.values.get(name);
        }
        int dot = name.indexOf('.');
        Object head = this.values.get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        this.values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return this.values.containsKey(name);
    }

    public long getLong(String name) {
        Object value = this.get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.parseLong(((String) value).trim());
        }
        return 0L;
    }

    public String getString(String name) {
        Object value = this.get(name);
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public boolean getBoolean(String name) {
        Object value = this.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) this.get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) this.get(name);
    }

    @Override
    public String toString() {
        return this.values.toString();
    }
}
