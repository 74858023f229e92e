// Stand-in for the host platform API (kd.bos): entity types by entity number.
package kd.bos.entity;

public class EntityMetadataCache {

    public static EntityType getDataEntityType(String entityNumber) {
        throw new UnsupportedOperationException("the data store answers this");
    }
}
