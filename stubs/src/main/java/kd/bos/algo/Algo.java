// Stand-in for the host platform API (kd.bos): the entry to in-memory DataSets.
package kd.bos.algo;

public class Algo {

    private Algo() {
    }

    public static Algo create(String key) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
