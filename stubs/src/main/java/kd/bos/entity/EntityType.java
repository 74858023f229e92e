// Stand-in for the host platform API (kd.bos): the type of an entity or form: its name and properties.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.property.EntityProperty;

public class EntityType {

    private final String name;
    private final Map<String, EntityProperty> properties = new LinkedHashMap<>();

    public EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /** The property of that name, or null when the type has none. */
    public EntityProperty getProperty(String name) {
        return this.properties.get(name);
    }

    public Map<String, EntityProperty> getProperties() {
        return this.properties;
    }

    public void addProperty(EntityProperty property) {
        this.properties.put(property.getName(), property);
    }
}
