// Stand-in for the host platform API (kd.bos): whether a report list shows its rows as a tree.
package kd.bos.report.events;

public class TreeReportListEvent {

    private boolean treeReportList;

    public boolean isTreeReportList() {
        return this.treeReportList;
    }

    public void setTreeReportList(boolean treeReportList) {
        this.treeReportList = treeReportList;
    }
}
