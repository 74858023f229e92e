// Stand-in for the host platform API (kd.bos): the event of a field changed by the user.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntityProperty;

public class PropertyChangedArgs {

    private final EntityProperty property;
    private final ChangeData[] changeSet;

    public PropertyChangedArgs(EntityProperty property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    public EntityProperty getProperty() {
        return this.property;
    }

    public ChangeData[] getChangeSet() {
        return this.changeSet;
    }
}
