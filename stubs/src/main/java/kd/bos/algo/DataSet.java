// Stand-in for the host platform API (kd.bos): an in-memory table. Iterating consumes it; copy() and isEmpty() do not.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class DataSet implements Iterable<Row> {

    private final RowMeta rowMeta;
    private List<Object[]> rows;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = new ArrayList<>(rows);
    }

    /** A DataSet of these rows whose columns' types come from the values they hold (the widest type among them). */
    public static DataSet of(String[] names, List<Object[]> rows) {
        DataType[] types = new DataType[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = DataType.AnyType;
            for (Object[] row : rows) {
                types[i] = wider(types[i], DataType.of(row[i]));
            }
        }
        return new DataSet(new RowMeta(names, types), rows);
    }

    private static DataType wider(DataType a, DataType b) {
        if (a == DataType.AnyType || a == b) {
            return b;
        }
        if (b == DataType.AnyType) {
            return a;
        }
        if (a == DataType.BigDecimalType || b == DataType.BigDecimalType) {
            return isNumber(a) && isNumber(b) ? DataType.BigDecimalType : DataType.AnyType;
        }
        if (isNumber(a) && isNumber(b)) {
            return DataType.LongType;
        }
        return DataType.AnyType;
    }

    private static boolean isNumber(DataType type) {
        return type == DataType.IntegerType || type == DataType.LongType || type == DataType.BigDecimalType;
    }

    /** The rows themselves, for the stand-ins built on this engine. */
    public List<Object[]> getRows() {
        return this.rows;
    }

    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    public boolean isEmpty() {
        return this.rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(this.rowMeta, this.rows);
    }

    @Override
    public Iterator<Row> iterator() {
        List<Object[]> taken = this.rows;
        this.rows = new ArrayList<>();
        Iterator<Object[]> it = taken.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(DataSet.this.rowMeta, it.next());
            }
        };
    }

    public void close() {
        this.rows = new ArrayList<>();
    }

    Function<String, Object> resolver(Object[] row) {
        return name -> {
            int index = this.rowMeta.getFieldIndex(name);
            if (index < 0) {
                throw new IllegalArgumentException("no column " + name + " among " + Arrays.toString(this.rowMeta.getFieldNames()));
            }
            return row[index];
        };
    }

    public DataSet filter(String condition) {
        Expr expr = Expr.parse(condition);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : this.rows) {
            if (Expr.isTrue(expr.eval(this.resolver(row)))) {
                kept.add(row);
            }
        }
        return new DataSet(this.rowMeta, kept);
    }

    public DataSet select(String list) {
        return this.select(Expr.splitList(list).toArray(new String[0]));
    }

    public DataSet select(String[] items) {
        String[] names = new String[items.length];
        Expr[] exprs = new Expr[items.length];
        for (int i = 0; i < items.length; i++) {
            Object[] item = Expr.parseItem(items[i]);
            exprs[i] = (Expr) item[0];
            names[i] = (String) item[1];
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : this.rows) {
            Object[] values = new Object[exprs.length];
            for (int i = 0; i < exprs.length; i++) {
                values[i] = exprs[i].eval(this.resolver(row));
            }
            out.add(values);
        }
        return of(names, out);
    }

    public DataSet addField(String expression, String name) {
        return this.addFields(new String[]{expression}, new String[]{name});
    }

    /** Appends one column per expression; a name given twice keeps both columns and reads the first. */
    public DataSet addFields(String[] expressions, String[] names) {
        String[] all = Arrays.copyOf(this.rowMeta.getFieldNames(), this.rowMeta.getFieldNames().length + names.length);
        Expr[] exprs = new Expr[expressions.length];
        for (int i = 0; i < expressions.length; i++) {
            exprs[i] = (Expr) Expr.parseItem(expressions[i])[0];
            all[all.length - names.length + i] = names[i];
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : this.rows) {
            Object[] values = Arrays.copyOf(row, all.length);
            for (int i = 0; i < exprs.length; i++) {
                values[row.length + i] = exprs[i].eval(this.resolver(row));
            }
            out.add(values);
        }
        return of(all, out);
    }

    public DataSet updateField(String name, String expression) {
        return this.updateFields(new String[]{name}, new String[]{expression});
    }

    /** Replaces columns in order; each expression sees the values the earlier ones wrote. */
    public DataSet updateFields(String[] names, String[] expressions) {
        int[] indexes = new int[names.length];
        Expr[] exprs = new Expr[names.length];
        for (int i = 0; i < names.length; i++) {
            indexes[i] = this.rowMeta.getFieldIndex(names[i]);
            if (indexes[i] < 0) {
                throw new IllegalArgumentException("no column " + names[i] + " to update");
            }
            exprs[i] = (Expr) Expr.parseItem(expressions[i])[0];
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : this.rows) {
            Object[] values = row.clone();
            for (int i = 0; i < exprs.length; i++) {
                values[indexes[i]] = exprs[i].eval(this.resolver(values));
            }
            out.add(values);
        }
        return of(this.rowMeta.getFieldNames(), out);
    }

    public DataSet removeFields(String[] names) {
        List<String> removed = Arrays.asList(names);
        String[] all = this.rowMeta.getFieldNames();
        List<String> kept = new ArrayList<>();
        for (String name : all) {
            if (!removed.contains(name)) {
                kept.add(name);
            }
        }
        return this.select(kept.toArray(new String[0]));
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, false);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type == JoinType.LEFT);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, true);
    }

    /** Appends the other's rows by column position; the names are this set's. */
    public DataSet union(DataSet other) {
        int width = this.rowMeta.getFieldNames().length;
        if (other.rowMeta.getFieldNames().length != width) {
            throw new IllegalArgumentException("union of " + Arrays.toString(this.rowMeta.getFieldNames())
                    + " with " + Arrays.toString(other.rowMeta.getFieldNames()));
        }
        List<Object[]> all = new ArrayList<>(this.rows);
        all.addAll(other.rows);
        return of(this.rowMeta.getFieldNames(), all);
    }

    /** A stable sort; each item is a column name, optionally followed by desc or asc. Null sorts lowest. */
    public DataSet orderBy(String[] items) {
        List<Object[]> sorted = new ArrayList<>(this.rows);
        List<int[]> keys = new ArrayList<>();
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            int index = this.rowMeta.getFieldIndex(parts[0]);
            if (index < 0) {
                throw new IllegalArgumentException("no column " + parts[0] + " to order by");
            }
            keys.add(new int[]{index, parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -1 : 1});
        }
        sorted.sort((a, b) -> {
            for (int[] key : keys) {
                int c = Expr.compare(a[key[0]], b[key[0]]);
                if (c != 0) {
                    return c * key[1];
                }
            }
            return 0;
        });
        return new DataSet(this.rowMeta, sorted);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : this.rows) {
            if (seen.add(keyOf(row, null))) {
                kept.add(row);
            }
        }
        return new DataSet(this.rowMeta, kept);
    }

    static List<Object> keyOf(Object[] row, int[] indexes) {
        List<Object> key = new ArrayList<>();
        if (indexes == null) {
            for (Object value : row) {
                key.add(Expr.key(value));
            }
        } else {
            for (int index : indexes) {
                key.add(Expr.key(row[index]));
            }
        }
        return key;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(Arrays.toString(this.rowMeta.getFieldNames()));
        for (Object[] row : this.rows) {
            text.append('\n').append(Arrays.toString(row));
        }
        return text.toString();
    }
}
