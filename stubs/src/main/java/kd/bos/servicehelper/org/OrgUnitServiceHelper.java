// Stand-in for the host platform API (kd.bos): org views.
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;

public class OrgUnitServiceHelper {

    public static List<Long> getAllOrg(String orgViewNumber) {
        throw new UnsupportedOperationException("the data store answers this");
    }

    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        throw new UnsupportedOperationException("the data store answers this");
    }
}
