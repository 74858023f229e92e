// Stand-in for the treasury framework (kd.tmc.fbp): the values of a code set.
package kd.tmc.fbp.common.enums;

public enum RptDateRangeEnum {
    CUSTOM("custom");

    private final String value;

    RptDateRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
