// Stand-in for the treasury framework (kd.tmc.fbp): loads whole records from the data store.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Records are loaded whole, whatever fields are named; a primary key may be a Long or its text. */
public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return DataStore.get(entityNumber, pk);
    }

    /** The first matching record, or null. */
    public static DynamicObject loadSingle(String entityNumber, String selectFields, QFilter[] filters) {
        return loadSingleFromCache(entityNumber, filters);
    }

    /** The record, or null when there is none with that key. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber, String selectFields) {
        return DataStore.get(entityNumber, pk);
    }

    /** The first matching record, or null. */
    public static DynamicObject loadSingleFromCache(String entityNumber, QFilter[] filters) {
        List<DynamicObject> found = DataStore.find(entityNumber, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The matching records keyed by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, QFilter[] filters) {
        Map<Object, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject record : DataStore.find(entityNumber, filters)) {
            records.put(record.getPkValue(), record);
        }
        return records;
    }

    /** The records with those keys, in key order; keys with no record are left out. */
    public static DynamicObject[] load(Object[] pks, EntityType type) {
        List<DynamicObject> records = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject record = DataStore.get(type.getName(), pk);
            if (record != null) {
                records.add(record);
            }
        }
        return records.toArray(new DynamicObject[0]);
    }
}
