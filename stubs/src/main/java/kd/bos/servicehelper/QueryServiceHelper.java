// Stand-in for the host platform API (kd.bos): queries over the data store.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException("the data store answers this");
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        throw new UnsupportedOperationException("the data store answers this");
    }

    public static List<Object> queryPrimaryKeys(String entityNumber, QFilter[] filters, String orderBy, int top) {
        throw new UnsupportedOperationException("the data store answers this");
    }
}
