// Stand-in for the host platform API (kd.bos): one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        int index = this.meta.getFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("no column " + name);
        }
        return this.values[index];
    }

    public Long getLong(String name) {
        Object value = this.get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    public String getString(String name) {
        Object value = this.get(name);
        return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public Date getDate(String name) {
        return (Date) this.get(name);
    }
}
