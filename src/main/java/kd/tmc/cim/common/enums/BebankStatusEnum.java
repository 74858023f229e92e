/*
 * Wraps a single bank status code, TS, and returns its stored text through getValue.
 */
package kd.tmc.cim.common.enums;

public enum BebankStatusEnum {
    TS("TS");

    private final String value;

    BebankStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
