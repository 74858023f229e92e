// Stand-in for the host platform API (kd.bos): the columns of a DataSet; a repeated name resolves to its first column.
package kd.bos.algo;

public class RowMeta {

    private final Field[] fields;

    public RowMeta(String[] names, DataType[] types) {
        this.fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            this.fields[i] = new Field(names[i], types[i]);
        }
    }

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[this.fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = this.fields[i].getName();
        }
        return names;
    }

    public Field[] getFields() {
        return this.fields.clone();
    }

    /** The first column of that name, or -1. */
    public int getFieldIndex(String name) {
        for (int i = 0; i < this.fields.length; i++) {
            if (this.fields[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
