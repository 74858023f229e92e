// Stand-in for the host platform API (kd.bos): base data visible to orgs.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** Base data created for one of the orgs (its createorg); nothing is shared across orgs here. */
    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeShared) {
        return new QFilter("createorg", "in", orgIds);
    }
}
