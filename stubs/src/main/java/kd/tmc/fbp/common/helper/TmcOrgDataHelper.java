// Stand-in for the treasury framework (kd.tmc.fbp): orgs of org views and the orgs a user may see.
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.algo.DataSet;

public class TmcOrgDataHelper {

    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entityNumber, String permItemId) {
        throw new UnsupportedOperationException("the data store answers this");
    }

    public static List<Long> getOrgIds(long orgViewId) {
        throw new UnsupportedOperationException("the data store answers this");
    }

    public static Long getOrgRootId(long orgViewId) {
        throw new UnsupportedOperationException("the data store answers this");
    }

    public static DataSet getOrgDateSet(Long orgViewId) {
        throw new UnsupportedOperationException("the data store answers this");
    }
}
