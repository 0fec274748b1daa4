/* Stand-in for the host ERP platform (kd.bos): a data row (entity object, entry row or plain query row).
   Values are kept by property name; base-data values are the referenced pk (or a DynamicObject) and are
   resolved through the in-memory DataStore; getters convert leniently. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.impl.ValueUtils;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.DataStore;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        boolean entity = type instanceof EntityType;
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType()));
            } else if (entity) {
                // 与数据库列默认值一致：数值 0，布尔 false，其余 null
                Class<?> c = p.getPropertyType();
                Object dv = null;
                if (c == Long.class) {
                    dv = 0L;
                } else if (c == Integer.class) {
                    dv = 0;
                } else if (c == BigDecimal.class) {
                    dv = BigDecimal.ZERO;
                } else if (c == Boolean.class) {
                    dv = Boolean.FALSE;
                }
                values.put(p.getName(), dv);
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return values.get(pk == null ? "id" : pk.getName());
    }

    /** 原始值；支持 "bizobj.number"、"org.id" 这类穿过基础资料的路径 */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p instanceof EntryProp ? getDynamicObjectCollection(name) : null;
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0) {
            return getPath(name.substring(0, dot), name.substring(dot + 1));
        }
        throw new IllegalArgumentException("属性不存在: " + type.getName() + "." + name);
    }

    private Object getPath(String head, String rest) {
        Object v = get(head);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).get(rest);
        }
        DynamicProperty p = type.getProperty(head);
        if (p instanceof BasedataProp) {
            MainEntityType refType = ((BasedataProp) p).getComplexType();
            if (refType.getPrimaryKey() != null && rest.equals(refType.getPrimaryKey().getName())) {
                return v;
            }
            DynamicObject ref = getDynamicObject(head);
            return ref == null ? null : ref.get(rest);
        }
        throw new IllegalArgumentException("属性不存在: " + type.getName() + "." + head + "." + rest);
    }

    /** 设置值，按属性类型转换（基础资料可给 pk 或 DynamicObject） */
    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("属性不存在: " + type.getName() + "." + name);
        }
        values.put(name, convert(p, value));
    }

    private static Object convert(DynamicProperty p, Object value) {
        if (p instanceof EntryProp) {
            if (value instanceof DynamicObjectCollection) {
                return value;
            }
            DynamicObjectCollection coll = new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType());
            if (value instanceof Collection) {
                for (Object o : (Collection<?>) value) {
                    coll.add((DynamicObject) o);
                }
            }
            return coll;
        }
        if (p instanceof BasedataProp) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            DynamicProperty refPk = ((BasedataProp) p).getComplexType().getPrimaryKey();
            if (refPk != null && refPk.getPropertyType() == String.class) {
                return String.valueOf(value);
            }
            return toLongObj(value);
        }
        Class<?> c = p.getPropertyType();
        if (value == null || c == Object.class) {
            return value;
        }
        if (c == Long.class) {
            return toLongObj(value);
        } else if (c == Integer.class) {
            Long l = toLongObj(value);
            return l == null ? null : l.intValue();
        } else if (c == BigDecimal.class) {
            return ValueUtils.toBigDecimal(value);
        } else if (c == Date.class) {
            return toDate(value);
        } else if (c == Boolean.class) {
            return toBoolean(value);
        } else if (c == String.class) {
            return toStr(value);
        }
        return value;
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    public long getLong(String name) {
        Long l = toLongObj(get(name));
        return l == null ? 0L : l;
    }

    public long getLong(DynamicProperty property) {
        Long l = toLongObj(property.getValueFast(this));
        return l == null ? 0L : l;
    }

    public int getInt(String name) {
        Long l = toLongObj(get(name));
        return l == null ? 0 : l.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return ValueUtils.toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        Boolean b = toBoolean(get(name));
        return b != null && b;
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    /** 基础资料引用对象（从数据仓库取副本）；空引用返回 null */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        DynamicProperty p = type.getProperty(name);
        if (p instanceof BasedataProp) {
            if ("".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L)) {
                return null;
            }
            DynamicObject row = DataStore.get(((BasedataProp) p).getBaseEntityId(), v);
            return row == null ? null : DataStore.copy(row);
        }
        throw new ClassCastException(type.getName() + "." + name + " 不是基础资料");
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicProperty p = type.getProperty(name);
        if (v == null && p instanceof EntryProp) {
            DynamicObjectCollection coll = new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType());
            values.put(name, coll);
            return coll;
        }
        if (v == null && p == null) {
            throw new IllegalArgumentException("属性不存在: " + type.getName() + "." + name);
        }
        throw new ClassCastException(type.getName() + "." + name + " 不是分录");
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    // ---------- 宽松转换 ----------

    private static Long toLongObj(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return toLongObj(((DynamicObject) v).getPkValue());
        }
        try {
            return ValueUtils.toLong(v);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("不是数值: " + v.toString().trim(), e);
        }
    }

    private static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String pattern = s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(s.replace('T', ' '));
        } catch (ParseException e) {
            throw new IllegalArgumentException("不是日期: " + s, e);
        }
    }

    private static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return toStr(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String s = f.format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        return ValueUtils.toStr(v);
    }
}
