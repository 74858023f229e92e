// Stand-in for the treasury framework (kd.tmc.fbp): creditor types and the entity that holds each.
package kd.tmc.fbp.common.enums;

public enum CreditorTypeEnum {
    BANK("bd_finorginfo");

    private final String formId;

    CreditorTypeEnum(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return this.formId;
    }
}
