// Stand-in for the treasury framework (kd.tmc.fbp): the values of a code set.
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {
    NORMAL("normal");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
