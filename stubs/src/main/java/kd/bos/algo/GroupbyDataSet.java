// Stand-in for the host platform API (kd.bos): grouping with sums and averages; nulls are skipped, null keys form one group.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet input;
    private final String[] fields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet input, String[] fields) {
        this.input = input;
        this.fields = fields;
    }

    public GroupbyDataSet sum(String field) {
        return this.sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        this.aggregates.add(new String[]{"sum", field, alias});
        return this;
    }

    public GroupbyDataSet avg(String field) {
        this.aggregates.add(new String[]{"avg", field, field});
        return this;
    }

    /** The group fields in the given order, then one column per aggregate in call order. */
    public DataSet finish() {
        RowMeta meta = this.input.getRowMeta();
        int[] keyIndexes = indexes(meta, this.fields);
        String[] aggFields = new String[this.aggregates.size()];
        for (int i = 0; i < aggFields.length; i++) {
            aggFields[i] = this.aggregates.get(i)[1];
        }
        int[] aggIndexes = indexes(meta, aggFields);
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : this.input.getRows()) {
            groups.computeIfAbsent(DataSet.keyOf(row, keyIndexes), k -> new ArrayList<>()).add(row);
        }
        String[] names = new String[keyIndexes.length + aggIndexes.length];
        for (int i = 0; i < keyIndexes.length; i++) {
            names[i] = this.fields[i];
        }
        for (int i = 0; i < aggIndexes.length; i++) {
            names[keyIndexes.length + i] = this.aggregates.get(i)[2];
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < keyIndexes.length; i++) {
                values[i] = group.get(0)[keyIndexes[i]];
            }
            for (int i = 0; i < aggIndexes.length; i++) {
                values[keyIndexes.length + i] = aggregate(this.aggregates.get(i)[0], group, aggIndexes[i]);
            }
            out.add(values);
        }
        return DataSet.of(names, out);
    }

    private static int[] indexes(RowMeta meta, String[] names) {
        int[] indexes = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            indexes[i] = meta.getFieldIndex(names[i].trim());
            if (indexes[i] < 0) {
                throw new IllegalArgumentException("no column " + names[i] + " to group by or sum");
            }
        }
        return indexes;
    }

    private static Object aggregate(String kind, List<Object[]> group, int index) {
        BigDecimal total = BigDecimal.ZERO;
        int count = 0;
        boolean integral = true;
        for (Object[] row : group) {
            Object value = row[index];
            if (value == null) {
                continue;
            }
            integral &= value instanceof Integer || value instanceof Long;
            total = total.add(Expr.decimal(value));
            count++;
        }
        if (count == 0) {
            return null;
        }
        if ("avg".equals(kind)) {
            return total.divide(BigDecimal.valueOf(count), MathContext.DECIMAL64);
        }
        return integral ? (Object) total.longValueExact() : total;
    }
}
