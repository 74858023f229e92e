// Stand-in for the host platform API (kd.bos): column types of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public enum DataType {
    StringType,
    LongType,
    BigDecimalType,
    IntegerType,
    BooleanType,
    DateType,
    AnyType;

    /** The type of a value; null gives AnyType. */
    public static DataType of(Object value) {
        if (value instanceof String) {
            return StringType;
        }
        if (value instanceof Long) {
            return LongType;
        }
        if (value instanceof Integer) {
            return IntegerType;
        }
        if (value instanceof BigDecimal || value instanceof Number) {
            return BigDecimalType;
        }
        if (value instanceof Boolean) {
            return BooleanType;
        }
        if (value instanceof Date) {
            return DateType;
        }
        return AnyType;
    }
}
