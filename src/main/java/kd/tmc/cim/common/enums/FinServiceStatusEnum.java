/*
 * Wraps the single business status code subscribe_end and returns its stored text through
 * getValue.
 */
package kd.tmc.cim.common.enums;

public enum FinServiceStatusEnum {
    subscribe_end("subscribe_end");

    private final String value;

    FinServiceStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
