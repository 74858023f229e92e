// Stand-in for the treasury framework (kd.tmc.fbp): loads whole records from the data store.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        throw new UnsupportedOperationException("the data store answers this");
    }

    public static DynamicObject loadSingle(String entityNumber, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("the data store answers this");
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber, String selectFields) {
        throw new UnsupportedOperationException("the data store answers this");
    }

    public static DynamicObject loadSingleFromCache(String entityNumber, QFilter[] filters) {
        throw new UnsupportedOperationException("the data store answers this");
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, QFilter[] filters) {
        throw new UnsupportedOperationException("the data store answers this");
    }

    public static DynamicObject[] load(Object[] pks, EntityType type) {
        throw new UnsupportedOperationException("the data store answers this");
    }
}
