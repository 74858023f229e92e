// Stand-in for the host platform API (kd.bos): a multi-select base-data field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {

    public MulBasedataEdit(String key) {
        super(key);
    }
}
