// Stand-in for the host platform API (kd.bos): an inner or left join on one or more key pairs; null keys match nothing.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final boolean leftJoin;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right, boolean leftJoin) {
        this.left = left;
        this.right = right;
        this.leftJoin = leftJoin;
    }

    public JoinDataSet on(String leftField, String rightField) {
        this.keys.add(new String[]{leftField, rightField});
        return this;
    }

    /** One list; each name is looked up on the left side first, then on the right. */
    public JoinDataSet select(String[] fields) {
        this.leftItems = fields;
        this.rightItems = new String[0];
        return this;
    }

    /** Left items read the left side first, right items the right side first; both see the whole joined row. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftItems = leftFields;
        this.rightItems = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = this.left.getRowMeta();
        RowMeta rm = this.right.getRowMeta();
        int[] lk = new int[this.keys.size()];
        int[] rk = new int[this.keys.size()];
        for (int i = 0; i < lk.length; i++) {
            lk[i] = index(lm, this.keys.get(i)[0]);
            rk[i] = index(rm, this.keys.get(i)[1]);
        }
        Map<List<Object>, List<Object[]>> byKey = new HashMap<>();
        for (Object[] row : this.right.getRows()) {
            List<Object> key = DataSet.keyOf(row, rk);
            if (!key.contains(null)) {
                byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        if (this.leftItems == null) {
            this.select(lm.getFieldNames(), rm.getFieldNames());
        }
        int width = this.leftItems.length + this.rightItems.length;
        String[] names = new String[width];
        Expr[] exprs = new Expr[width];
        for (int i = 0; i < width; i++) {
            String item = i < this.leftItems.length ? this.leftItems[i] : this.rightItems[i - this.leftItems.length];
            Object[] parsed = Expr.parseItem(item);
            exprs[i] = (Expr) parsed[0];
            names[i] = (String) parsed[1];
        }
        List<Object[]> out = new ArrayList<>();
        Object[] noMatch = new Object[rm.getFieldNames().length];
        for (Object[] l : this.left.getRows()) {
            List<Object> key = DataSet.keyOf(l, lk);
            List<Object[]> matches = key.contains(null) ? Collections.emptyList() : byKey.getOrDefault(key, Collections.emptyList());
            if (matches.isEmpty() && this.leftJoin) {
                matches = Collections.singletonList(noMatch);
            }
            for (Object[] r : matches) {
                Function<String, Object> leftFirst = resolver(lm, l, rm, r);
                Function<String, Object> rightFirst = resolver(rm, r, lm, l);
                Object[] values = new Object[width];
                for (int i = 0; i < width; i++) {
                    values[i] = exprs[i].eval(i < this.leftItems.length ? leftFirst : rightFirst);
                }
                out.add(values);
            }
        }
        return DataSet.of(names, out);
    }

    private static int index(RowMeta meta, String name) {
        int index = meta.getFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("no column " + name + " to join on");
        }
        return index;
    }

    private static Function<String, Object> resolver(RowMeta firstMeta, Object[] first, RowMeta secondMeta, Object[] second) {
        return name -> {
            int index = firstMeta.getFieldIndex(name);
            if (index >= 0) {
                return first[index];
            }
            index = secondMeta.getFieldIndex(name);
            if (index < 0) {
                throw new IllegalArgumentException("no column " + name + " on either side of the join");
            }
            return second[index];
        };
    }
}
