// Stand-in for the host platform API (kd.bos): base data visible to orgs.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeShared) {
        throw new UnsupportedOperationException("the data store answers this");
    }
}
