// Stand-in for the treasury framework (kd.tmc.fbp): the values of a code set.
package kd.tmc.fbp.common.enums;

public enum FinOrgTypeEnum {
    CLEARINGHOUSE("2");

    private final String value;

    FinOrgTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
