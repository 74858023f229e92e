// Stand-in for the treasury framework (kd.tmc.fbp): the values of a code set.
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    TS("TS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
