// Stand-in for the host platform API (kd.bos): receives the event before a base-data picker opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
