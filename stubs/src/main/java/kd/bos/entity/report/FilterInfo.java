// Stand-in for the host platform API (kd.bos): the filter of a report query; a name given twice reads its last item.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<FilterItemInfo> tableHeadFilterItems = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        this.filterItems.add(new FilterItemInfo(propName, value, "="));
    }

    public List<FilterItemInfo> getFilterItems() {
        return this.filterItems;
    }

    public List<FilterItemInfo> getTableHeadFilterItems() {
        return this.tableHeadFilterItems;
    }

    public FilterItemInfo getFilterItem(String propName) {
        FilterItemInfo found = null;
        for (FilterItemInfo item : this.filterItems) {
            if (item.getPropName().equals(propName)) {
                found = item;
            }
        }
        return found;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = this.getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public boolean getBoolean(String propName) {
        Object value = this.getValue(propName);
        return value instanceof Boolean ? (Boolean) value : value != null && "true".equalsIgnoreCase(value.toString());
    }

    public String getString(String propName) {
        Object value = this.getValue(propName);
        return value == null ? null : value.toString();
    }

    public Date getDate(String propName) {
        return (Date) this.getValue(propName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        return (DynamicObjectCollection) this.getValue(propName);
    }
}
