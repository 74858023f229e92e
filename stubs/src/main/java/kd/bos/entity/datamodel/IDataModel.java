// Stand-in for the host platform API (kd.bos): the data model of a form: its field values.
package kd.bos.entity.datamodel;

import kd.bos.entity.EntityType;

public interface IDataModel {

    void beginInit();

    void endInit();

    EntityType getDataEntityType();

    int getEntryCurrentRowIndex(String entryKey);

    Object getValue(String key);

    void setItemValueByID(String key, Object id);

    void setValue(String key, Object value);
}
