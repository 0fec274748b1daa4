/* Stand-in for the host ERP platform (kd.bos): column data types of an algo RowMeta. */
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public final class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType DateType = new DataType("Date", Date.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType ObjectType = new DataType("Object", Object.class);

    private static final DataType[] ALL = {StringType, BigDecimalType, LongType, IntegerType, DateType, BooleanType, ObjectType};

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    /** 按 Java 类型推断列类型（stand-in 辅助方法）。 */
    public static DataType of(Class<?> cls) {
        if (cls == null) return ObjectType;
        if (String.class == cls) return StringType;
        if (BigDecimal.class == cls || Double.class == cls || Float.class == cls) return BigDecimalType;
        if (Long.class == cls) return LongType;
        if (Integer.class == cls || Short.class == cls || Byte.class == cls) return IntegerType;
        if (Date.class.isAssignableFrom(cls)) return DateType;
        if (Boolean.class == cls) return BooleanType;
        return ObjectType;
    }

    public String getName() {
        return name;
    }


    private Object readResolve() {
        for (DataType t : ALL) {
            if (t.name.equals(name)) return t;
        }
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
