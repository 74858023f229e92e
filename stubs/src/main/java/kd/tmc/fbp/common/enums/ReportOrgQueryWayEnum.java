// Stand-in for the treasury framework (kd.tmc.fbp): the values of a code set.
package kd.tmc.fbp.common.enums;

public enum ReportOrgQueryWayEnum {
    ORG("org");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
