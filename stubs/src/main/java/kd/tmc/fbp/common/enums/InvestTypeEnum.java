// Stand-in for the treasury framework (kd.tmc.fbp): investment types of a variety.
package kd.tmc.fbp.common.enums;

public enum InvestTypeEnum {
    notice("notice"),
    fixed("fixed"),
    structure("structure"),
    huge("huge");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    public static boolean isFixed(String value) {
        return fixed.value.equals(value);
    }

    public static boolean isNotice(String value) {
        return notice.value.equals(value);
    }
}
