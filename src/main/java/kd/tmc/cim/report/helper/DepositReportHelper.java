/*
 * Static helpers for deposit reports: one returns the root id of a named org view, or null when it
 * has none, and the other turns an amount-unit name into a divisor string.
 */
package kd.tmc.cim.report.helper;

import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class DepositReportHelper extends AbstractReportFormPlugin {
    
    public static String getOrgRootId(String orgViewNumber){
        OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewNumber(orgViewNumber);
		TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		return rootNode != null ? rootNode.getId(): null;
    }

    /**
     * Unknown names give "1"; for example, "TenThousand" gives "10000". A null name throws in the
     * switch.
     */
    public static String getUnit(String currencyUnit) {
        String divisor = "1";
        switch (currencyUnit) {
            case "Billion":divisor = "100000000";break;
            case "Million":divisor = "1000000";break;
            case "TenThousand":divisor = "10000";break;
            case "Thousand":divisor = "1000";break;
        }
        return divisor;
    }
}
