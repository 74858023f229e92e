// Stand-in for the host platform API (kd.bos): fired before a base-data picker opens; its list parameter may be narrowed.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.property.EntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private final transient EntityProperty property;
    private final transient FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, EntityProperty property, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.formShowParameter = formShowParameter;
    }

    public EntityProperty getProperty() {
        return this.property;
    }

    public FormShowParameter getFormShowParameter() {
        return this.formShowParameter;
    }
}
