// Stand-in for the treasury framework (kd.tmc.fbp): orgs of org views and the orgs a user may see.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class TmcOrgDataHelper {

    /** Permission is a plain stand-in: every org in the store is granted. */
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entityNumber, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : DataStore.find("bos_org")) {
            orgIds.add((Long) org.getPkValue());
        }
        return orgIds;
    }

    public static List<Long> getOrgIds(long orgViewId) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject node : nodes(orgViewId)) {
            orgIds.add(node.getLong("org"));
        }
        return orgIds;
    }

    /** The view's org without a parent, or null. */
    public static Long getOrgRootId(long orgViewId) {
        for (DynamicObject node : nodes(orgViewId)) {
            if (node.get("parent") == null) {
                return node.getLong("org");
            }
        }
        return null;
    }

    /**
     * The view's tree, parents before their children: rowid the org id, orgname, pid the parent
     * org id (0 for the root), isgroupnode "1" when the org has children in the view else "0",
     * and level (1 for the root).
     */
    public static DataSet getOrgDateSet(Long orgViewId) {
        List<Object[]> rows = new ArrayList<>();
        addChildren(nodes(orgViewId), 0L, 1, rows);
        return new DataSet(new RowMeta(new String[]{"rowid", "orgname", "pid", "isgroupnode", "level"},
                new DataType[]{DataType.LongType, DataType.StringType, DataType.LongType, DataType.StringType, DataType.IntegerType}), rows);
    }

    private static void addChildren(List<DynamicObject> nodes, long parentId, int level, List<Object[]> rows) {
        for (DynamicObject node : nodes) {
            if (node.getLong("parent") == parentId) {
                long orgId = node.getLong("org");
                boolean isGroup = nodes.stream().anyMatch(child -> child.getLong("parent") == orgId);
                rows.add(new Object[]{orgId, node.getString("org.name"), parentId, isGroup ? "1" : "0", level});
                addChildren(nodes, orgId, level + 1, rows);
            }
        }
    }

    private static List<DynamicObject> nodes(long orgViewId) {
        return DataStore.find("bos_orgstructure", new QFilter("view", "=", orgViewId));
    }
}
