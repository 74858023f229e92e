// Stand-in for the host platform's data store (kd.bos): entity rows held in memory, loaded from a JSON data file or from test code.
package kd.bos.orm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private DataStore() {
    }

    /** Replaces all rows with those of the data file (and sets the request context it names). */
    public static void loadFile(String path) {
        throw new UnsupportedOperationException();
    }

    /** Loads the data file named by the system property "tmc.data", when it is set. */
    public static void loadSetting() {
        throw new UnsupportedOperationException();
    }

    public static void clear() {
        throw new UnsupportedOperationException();
    }

    /** Adds a row given as in the data file: references by id, dates as yyyy-MM-dd. */
    public static DynamicObject add(String entityNumber, Map<String, Object> values) {
        throw new UnsupportedOperationException();
    }

    /** Whole records matching all filters, their references loaded as objects. */
    public static List<DynamicObject> find(String entityNumber, QFilter... filters) {
        throw new UnsupportedOperationException();
    }

    /** The whole record with that primary key, or null. */
    public static DynamicObject get(String entityNumber, Object pk) {
        throw new UnsupportedOperationException();
    }
}
