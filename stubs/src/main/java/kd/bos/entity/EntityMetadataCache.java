// Stand-in for the host platform API (kd.bos): entity types by entity number, read from metadata/<entity>.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntityProperty;

public class EntityMetadataCache {

    private static final List<String> KINDS = Arrays.asList("id", "text", "decimal", "integer", "boolean", "date");
    private static final Map<String, EntityType> TYPES = new ConcurrentHashMap<>();

    /**
     * The type described by the resource metadata/&lt;entityNumber&gt;.json: an object mapping each
     * property to its kind (id, text, decimal, integer, boolean, date, combo), to a combo's items
     * ({value: label}), or to the number of the entity it references; or, for a form that shows another
     * entity's rows, that entity's number as a JSON text.
     */
    public static EntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::read);
    }

    private static EntityType read(String entityNumber) {
        InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + entityNumber + ".json");
        if (in == null) {
            throw new IllegalArgumentException("no metadata for entity " + entityNumber);
        }
        EntityType type = new EntityType(entityNumber);
        try (InputStream stream = in) {
            JsonNode root = new ObjectMapper().readTree(stream);
            if (root.isTextual()) {
                return read(root.asText());
            }
            for (Map.Entry<String, JsonNode> entry : root.properties()) {
                type.addProperty(property(entry.getKey(), entry.getValue()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("metadata of " + entityNumber, e);
        }
        return type;
    }

    private static EntityProperty property(String name, JsonNode kind) {
        if (kind.isObject() || "combo".equals(kind.asText())) {
            List<ValueMapItem> items = new ArrayList<>();
            for (Map.Entry<String, JsonNode> item : kind.properties()) {
                items.add(new ValueMapItem(item.getKey(), new LocaleString(item.getValue().asText())));
            }
            return new ComboProp(name, items);
        }
        String text = kind.asText();
        return KINDS.contains(text) ? new EntityProperty(name, text, null) : new EntityProperty(name, "ref", text);
    }
}
