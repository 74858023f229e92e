/*
 * Names the two ways a subscription can be redeemed, by amount or by copies, each returning the
 * text stored on bills.
 */
package kd.tmc.cim.common.enums;

public enum RedeemWayEnum {
    amount_redeem("amount_redeem"),
    copies_redeem("copies_redeem");

    private final String value;

    RedeemWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
