// Stand-in for the host platform API (kd.bos): comparison operators of QFilter.
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
    public static final String large_than = ">";
    public static final String large_equals = ">=";
    public static final String less_equals = "<=";
}
