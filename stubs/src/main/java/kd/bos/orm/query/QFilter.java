// Stand-in for the host platform API (kd.bos): a query condition; and/or append to the receiver, evaluated left to right.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        this.nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return this.and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        this.nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return this.or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return this.property;
    }

    public String getCP() {
        return this.cp;
    }

    public Object getValue() {
        return this.value;
    }

    /** The appended conditions in order, each {"and"|"or", QFilter}. */
    public List<Object[]> getNests() {
        return this.nests;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(" + this.property + " " + this.cp + " " + this.value + ")");
        for (Object[] nest : this.nests) {
            text.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return text.toString();
    }
}
