// Stand-in for the host platform API (kd.bos): collects rows into a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public void append(Object[] row) {
        this.rows.add(row.clone());
    }

    public DataSet build() {
        return new DataSet(this.rowMeta, this.rows);
    }
}
