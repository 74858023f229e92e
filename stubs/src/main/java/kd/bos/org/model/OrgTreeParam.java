// Stand-in for the host platform API (kd.bos): which org view a tree is read from.
package kd.bos.org.model;

public class OrgTreeParam {

    private String orgViewNumber;

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public String getOrgViewNumber() {
        return this.orgViewNumber;
    }
}
