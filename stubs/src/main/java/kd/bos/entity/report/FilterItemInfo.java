// Stand-in for the host platform API (kd.bos): one filter condition: a field, its value and, for table-head filters, the compare type.
package kd.bos.entity.report;

public class FilterItemInfo {

    private final String propName;
    private Object value;
    private final String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return this.propName;
    }

    public Object getValue() {
        return this.value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getCompareType() {
        return this.compareType;
    }
}
