/* Stand-in for the host ERP platform (kd.bos): the in-memory database of the stand-in, one list of
   DynamicObjects per entity. Stored rows hold base-data values as the referenced pk; objects are copied
   on the way in (save) and out (load/query), so callers never share a stored row by accident. */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public final class DataStore {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, List<DynamicObject>> ROWS = new ConcurrentHashMap<>();
    private static final Map<String, Map<Object, DynamicObject>> INDEX = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private DataStore() {
    }

    /** 读取 {"entity": [ {prop: value, ...}, ... ], ...} 形式的数据并保存 */
    public static void loadJson(InputStream in) {
        JsonNode root;
        try {
            root = MAPPER.readTree(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("数据文件无法解析: " + e.getMessage(), e);
        }
        for (Entry<String, JsonNode> e : root.properties()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(e.getKey());
            for (JsonNode rowNode : e.getValue()) {
                DynamicObject obj = new DynamicObject(type);
                fill(obj, rowNode);
                save(obj);
            }
        }
    }

    private static void fill(DynamicObject obj, JsonNode rowNode) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Entry<String, JsonNode> f : rowNode.properties()) {
            DynamicProperty p = type.getProperty(f.getKey());
            if (p == null) {
                throw new IllegalArgumentException("数据文件中的属性不存在: " + type.getName() + "." + f.getKey());
            }
            JsonNode v = f.getValue();
            if (p instanceof EntryProp) {
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(p.getName());
                for (JsonNode entryNode : v) {
                    fill(coll.addNew(), entryNode);
                }
            } else if (v.isNull()) {
                obj.set(p.getName(), null);
            } else if (v.isNumber()) {
                obj.set(p.getName(), v.isIntegralNumber() ? (Object) v.longValue() : v.decimalValue());
            } else if (v.isBoolean()) {
                obj.set(p.getName(), v.booleanValue());
            } else if (v.isTextual()) {
                obj.set(p.getName(), v.textValue());
            } else {
                obj.set(p.getName(), v.toString()); // 对象/数组：按 JSON 文本保存（如 gl_assist.value）
            }
        }
    }

    /** 清空全部数据 */
    public static void clear() {
        synchronized (DataStore.class) {
            ROWS.clear();
            INDEX.clear();
        }
    }

    /** 实体的全部行（存储中的行，不可修改），从不为 null */
    public static List<DynamicObject> list(String entity) {
        List<DynamicObject> rows = ROWS.get(entity);
        return rows == null ? Collections.emptyList() : Collections.unmodifiableList(rows);
    }

    /** 按主键取存储中的行，不存在返回 null */
    public static DynamicObject get(String entity, Object pk) {
        Map<Object, DynamicObject> index = INDEX.get(entity);
        if (index == null || pk == null) {
            return null;
        }
        Object key = key(EntityMetadataCache.getDataEntityType(entity), pk);
        return key == null ? null : index.get(key);
    }

    /** 沿 parent 向上：id 本身及其各级上级（遇空、0 或回环即止），由近及远 */
    public static Set<Long> ancestors(String entity, Long id) {
        Set<Long> ids = new LinkedHashSet<>();
        Long cur = id;
        while (cur != null && cur != 0L && ids.add(cur)) {
            DynamicObject row = get(entity, cur);
            cur = row == null ? null : row.getLong("parent");
        }
        return ids;
    }

    /** 新增或按主键替换；为对象及其分录行分配缺少的主键 */
    public static void save(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (!(type instanceof MainEntityType)) {
            throw new IllegalArgumentException("只能保存实体对象: " + type.getName());
        }
        String entity = type.getName();
        assignIds(obj);
        DynamicObject stored = copy(obj);
        Object key = key((MainEntityType) type, obj.getPkValue());
        synchronized (DataStore.class) {
            List<DynamicObject> rows = ROWS.computeIfAbsent(entity, k -> new CopyOnWriteArrayList<>());
            Map<Object, DynamicObject> index = INDEX.computeIfAbsent(entity, k -> new ConcurrentHashMap<>());
            DynamicObject old = index.put(key, stored);
            int pos = old == null ? -1 : rows.indexOf(old);
            if (pos >= 0) {
                rows.set(pos, stored);
            } else {
                rows.add(stored);
            }
        }
    }

    /** 新的长整型主键 */
    public static long genId() {
        return IDS.incrementAndGet();
    }

    /** 对象的深拷贝（分录逐行拷贝，基础资料存为主键） */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObjectType type = src.getDynamicObjectType();
        DynamicObject dst = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            Object v = src.get(p.getName());
            if (p instanceof EntryProp) {
                DynamicObjectCollection target = dst.getDynamicObjectCollection(p.getName());
                if (v != null) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        target.add(copy(row));
                    }
                }
            } else if (p instanceof BasedataProp && v instanceof DynamicObject) {
                dst.set(p.getName(), ((DynamicObject) v).getPkValue());
            } else {
                dst.set(p.getName(), v instanceof java.util.Date ? new java.util.Date(((java.util.Date) v).getTime()) : v);
            }
        }
        return dst;
    }

    private static void assignIds(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        DynamicProperty pk = type.getPrimaryKey();
        if (pk != null) {
            Object v = obj.getPkValue();
            boolean empty = v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L);
            if (empty) {
                long id = genId();
                obj.set(pk.getName(), pk.getPropertyType() == String.class ? String.valueOf(id) : (Object) id);
            } else if (v instanceof Number) {
                long id = ((Number) v).longValue();
                IDS.accumulateAndGet(id, Math::max); // 已有主键之后再分配
            }
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    private static Object key(MainEntityType type, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null) {
            return null;
        }
        DynamicProperty pkProp = type.getPrimaryKey();
        if (pkProp != null && pkProp.getPropertyType() == String.class) {
            return String.valueOf(pk);
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        try {
            return new java.math.BigDecimal(pk.toString().trim()).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
