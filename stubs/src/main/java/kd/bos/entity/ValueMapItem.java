// Stand-in for the host platform API (kd.bos): one item of a combo: value and label.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public LocaleString getName() {
        return this.name;
    }
}
