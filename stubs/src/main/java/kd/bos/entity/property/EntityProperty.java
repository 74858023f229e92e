// Stand-in for the host platform API (kd.bos): a property of an entity: its name, kind and referenced entity.
package kd.bos.entity.property;

public class EntityProperty {

    private final String name;
    private final String kind;
    private final String refEntity;

    public EntityProperty(String name, String kind, String refEntity) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
    }

    public String getName() {
        return this.name;
    }

    /** id, text, decimal, integer, boolean, date, combo, ref or mulref. */
    public String getKind() {
        return this.kind;
    }

    public String getRefEntity() {
        return this.refEntity;
    }
}
