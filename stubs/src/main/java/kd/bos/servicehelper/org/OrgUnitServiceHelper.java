// Stand-in for the host platform API (kd.bos): org views.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** An org view (bos_orgview) is the set of its bos_orgstructure nodes: org and parent org. */
public class OrgUnitServiceHelper {

    public static List<Long> getAllOrg(String orgViewNumber) {
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject node : DataStore.find("bos_orgstructure", new QFilter("view.number", "=", orgViewNumber))) {
            orgIds.add(node.getLong("org"));
        }
        return orgIds;
    }

    /** The node of the view's root org (the one without a parent), or null. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        List<DynamicObject> roots = DataStore.find("bos_orgstructure",
                new QFilter("view.number", "=", param.getOrgViewNumber()), new QFilter("parent", "is null", null));
        return roots.isEmpty() ? null : new TreeNode(String.valueOf(roots.get(0).getLong("org")));
    }
}
