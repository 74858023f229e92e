// Stand-in for the host platform API (kd.bos): queries over the data store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return DataStore.query(entityNumber, selectFields, filters, orderBy);
    }

    /** Rows holding the selected fields, in stored order. */
    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        DataSet dataSet = DataStore.query(entityNumber, selectFields, filters, null);
        String[] names = dataSet.getRowMeta().getFieldNames();
        EntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject(type);
            for (String name : names) {
                object.set(name, row.get(name));
            }
            rows.add(object);
        }
        return rows;
    }

    /** Ids of the matching rows in that order; top -1 gives all. */
    public static List<Object> queryPrimaryKeys(String entityNumber, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        for (Row row : DataStore.query(entityNumber, "id", filters, orderBy)) {
            if (top >= 0 && ids.size() >= top) {
                break;
            }
            ids.add(row.get("id"));
        }
        return ids;
    }
}
