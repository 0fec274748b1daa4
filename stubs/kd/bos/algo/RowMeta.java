/* Stand-in for the host ERP platform (kd.bos): the schema (ordered columns) of a DataSet. */
package kd.bos.algo;

import java.io.Serializable;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields == null ? new Field[0] : fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public Field getField(int index) {
        return fields[index];
    }

    /** 列序号，先精确匹配再忽略大小写；不存在返回 -1。 */
    public int getFieldIndex(String name) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) return i;
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) return i;
        }
        return -1;
    }

    /** 列序号，不存在时抛异常。 */
    public int getFieldIndex(String name, boolean failIfMissing) {
        int idx = getFieldIndex(name);
        if (idx < 0 && failIfMissing) {
            throw new IllegalArgumentException("Field not found: " + name + " in " + this);
        }
        return idx;
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(getFieldNames());
    }
}
