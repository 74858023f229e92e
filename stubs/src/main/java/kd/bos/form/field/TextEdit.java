// Stand-in for the host platform API (kd.bos): a text field, here with a button.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {

    private final List<ClickListener> clickListeners = new ArrayList<>();

    public TextEdit(String key) {
        super(key);
    }

    public void addButtonClickListener(ClickListener listener) {
        this.clickListeners.add(listener);
    }

    public List<ClickListener> getButtonClickListeners() {
        return this.clickListeners;
    }
}
