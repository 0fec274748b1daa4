/* Stand-in for the host ERP platform (kd.bos): one named, typed column of an algo RowMeta. */
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataType dataType;

    public Field(String name, DataType type) {
        this.name = name;
        this.dataType = type == null ? DataType.ObjectType : type;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    /** 返回列名，便于拼接表头。 */
    @Override
    public String toString() {
        return name;
    }
}
