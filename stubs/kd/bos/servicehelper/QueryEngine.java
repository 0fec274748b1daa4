/* Stand-in for the host ERP platform (kd.bos): the ORM query engine of the stand-in. Runs a select string and
   QFilters over the DataStore rows of an entity: "path alias" columns, numeric constants ("0 debit"), dotted
   paths through base-data references (resolved in the store, "x.id" = pk) and through entries (one output row
   per entry row reached by the select, the filters or the order; entries left-joined). */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

final class QueryEngine {

    /** 结果列 */
    static final class Column {
        final String name;
        final Path path;       // 属性路径；常量列为 null
        final Object constant;

        Column(String name, Path path, Object constant) {
            this.name = name;
            this.path = path;
            this.constant = constant;
        }

        Class<?> valueClass() {
            return path == null ? (constant == null ? Object.class : constant.getClass()) : path.valueClass;
        }
    }

    /** 查询结果：列与行 */
    static final class Result {
        final List<Column> columns;
        final List<Object[]> rows;

        Result(List<Column> columns, List<Object[]> rows) {
            this.columns = columns;
            this.rows = rows;
        }

        RowMeta rowMeta() {
            Field[] fields = new Field[columns.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = new Field(columns.get(i).name, DataType.of(columns.get(i).valueClass()));
            }
            return new RowMeta(fields);
        }
    }

    /** 解析后的属性路径：所在分录链 + 叶子属性 + 经基础资料的后续属性 */
    static final class Path {
        final List<String> chain = new ArrayList<>();
        String chainKey = "";
        DynamicProperty leaf;
        final List<DynamicProperty> steps = new ArrayList<>();
        Class<?> valueClass;
        boolean refPk; // 值为基础资料主键（空引用按 0 返回）
    }

    private final MainEntityType type;
    private final Map<String, Path> paths = new HashMap<>();

    private QueryEngine(String entity) {
        this.type = EntityMetadataCache.getDataEntityType(entity);
    }

    static Result run(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return new QueryEngine(entity).execute(select, filters, orderBy, top);
    }

    static String pkName(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getPrimaryKey().getName();
    }

    private Result execute(String select, QFilter[] filters, String orderBy, int top) {
        List<Column> columns = parseSelect(select);
        List<QFilter> fs = new ArrayList<>();
        Set<String> nodes = new LinkedHashSet<>();
        for (Column c : columns) {
            if (c.path != null) {
                addNodes(nodes, c.path);
            }
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f == null) {
                    continue;
                }
                fs.add(f);
                for (String prop : f.getAllProperties()) {
                    addNodes(nodes, path(prop));
                }
            }
        }
        List<Path> orderPaths = new ArrayList<>();
        List<Boolean> orderDesc = new ArrayList<>();
        parseOrder(orderBy, columns, orderPaths, orderDesc);
        for (Path p : orderPaths) {
            if (p != null) {
                addNodes(nodes, p);
            }
        }
        List<String> nodeList = new ArrayList<>(nodes);
        nodeList.sort((a, b) -> Integer.compare(depth(a), depth(b)));

        List<Map<String, DynamicObject>> matched = new ArrayList<>();
        for (DynamicObject header : DataStore.list(type.getName())) {
            for (Map<String, DynamicObject> ctx : expand(header, nodeList)) {
                boolean ok = true;
                for (QFilter f : fs) {
                    if (!f.test(prop -> value(path(prop), ctx))) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    matched.add(ctx);
                }
            }
        }
        if (!orderPaths.isEmpty()) {
            matched.sort((x, y) -> {
                for (int i = 0; i < orderPaths.size(); i++) {
                    Path p = orderPaths.get(i);
                    int r = p == null ? 0 : compare(value(p, x), value(p, y));
                    if (r != 0) {
                        return orderDesc.get(i) ? -r : r;
                    }
                }
                return 0;
            });
        }
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, DynamicObject> ctx : matched) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                Column c = columns.get(i);
                row[i] = c.path == null ? c.constant : value(c.path, ctx);
            }
            rows.add(row);
        }
        return new Result(columns, rows);
    }

    // ---------- select / order ----------

    private List<Column> parseSelect(String select) {
        List<Column> columns = new ArrayList<>();
        if (select == null || select.trim().isEmpty()) {
            String pk = type.getPrimaryKey().getName();
            columns.add(new Column(pk, path(pk), null));
            return columns;
        }
        for (String item : select.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] tokens = s.split("\\s+");
            String expr = tokens[0];
            String alias = null;
            if (tokens.length == 2) {
                alias = tokens[1];
            } else if (tokens.length == 3 && "as".equalsIgnoreCase(tokens[1])) {
                alias = tokens[2];
            } else if (tokens.length > 2) {
                throw new KDBizException("不支持的查询字段: " + s);
            }
            String name = alias == null ? expr : alias;
            if (expr.matches("-?\\d+(\\.\\d+)?")) {
                columns.add(new Column(name, null, new BigDecimal(expr)));
            } else if (expr.length() >= 2 && expr.startsWith("'") && expr.endsWith("'")) {
                columns.add(new Column(name, null, expr.substring(1, expr.length() - 1)));
            } else {
                columns.add(new Column(name, path(expr), null));
            }
        }
        return columns;
    }

    private void parseOrder(String orderBy, List<Column> columns, List<Path> out, List<Boolean> desc) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        for (String item : orderBy.split(",")) {
            String[] tokens = item.trim().split("\\s+");
            if (tokens[0].isEmpty()) {
                continue;
            }
            Path p = null;
            boolean found = false;
            for (Column c : columns) {
                if (c.name.equals(tokens[0])) {
                    p = c.path;
                    found = true;
                    break;
                }
            }
            out.add(found ? p : path(tokens[0]));
            desc.add(tokens.length > 1 && "desc".equalsIgnoreCase(tokens[1]));
        }
    }

    // ---------- 路径 ----------

    private Path path(String text) {
        String key = text.trim();
        Path p = paths.get(key);
        if (p == null) {
            p = analyze(key);
            paths.put(key, p);
        }
        return p;
    }

    private Path analyze(String text) {
        String[] segs = text.split("\\.");
        Path p = new Path();
        DynamicObjectType cur = type;
        int i = 0;
        while (i < segs.length) {
            DynamicProperty prop = cur.getProperty(segs[i]);
            if (prop == null && i == 0) {
                // 子分录可不带上级分录名直接引用
                List<String> chain = findEntry(type, segs[0]);
                if (chain != null) {
                    p.chain.addAll(chain);
                    cur = entryType(p.chain);
                    i++;
                    continue;
                }
            }
            if (prop == null) {
                throw new KDBizException("实体 " + type.getName() + " 不存在属性 " + text);
            }
            if (prop instanceof EntryProp) {
                p.chain.add(prop.getName());
                cur = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                i++;
                continue;
            }
            p.leaf = prop;
            i++;
            break;
        }
        if (p.leaf == null) {
            p.leaf = cur.getPrimaryKey(); // 路径止于分录：分录主键
        }
        p.chainKey = String.join(".", p.chain);
        DynamicProperty last = p.leaf;
        p.refPk = last instanceof BasedataProp;
        for (; i < segs.length; i++) {
            if (!(last instanceof BasedataProp)) {
                throw new KDBizException("实体 " + type.getName() + " 不存在属性 " + text);
            }
            MainEntityType ref = ((BasedataProp) last).getComplexType();
            DynamicProperty step = ref.getProperty(segs[i]);
            if (step == null || step instanceof EntryProp) {
                throw new KDBizException("实体 " + ref.getName() + " 不存在属性 " + segs[i] + " (" + text + ")");
            }
            p.steps.add(step);
            p.refPk = step instanceof BasedataProp || step == ref.getPrimaryKey();
            last = step;
        }
        p.valueClass = last instanceof BasedataProp
                ? ((BasedataProp) last).getComplexType().getPrimaryKey().getPropertyType() : last.getPropertyType();
        return p;
    }

    private static List<String> findEntry(DynamicObjectType t, String name) {
        for (DynamicProperty prop : t.getProperties()) {
            if (prop instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                if (prop.getName().equals(name)) {
                    List<String> chain = new ArrayList<>();
                    chain.add(name);
                    return chain;
                }
                List<String> sub = findEntry(item, name);
                if (sub != null) {
                    sub.add(0, prop.getName());
                    return sub;
                }
            }
        }
        return null;
    }

    private DynamicObjectType entryType(List<String> chain) {
        DynamicObjectType cur = type;
        for (String name : chain) {
            cur = ((EntryProp) cur.getProperty(name)).getDynamicCollectionItemPropertyType();
        }
        return cur;
    }

    private static void addNodes(Set<String> nodes, Path p) {
        StringBuilder sb = new StringBuilder();
        for (String name : p.chain) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(name);
            nodes.add(sb.toString());
        }
    }

    private static int depth(String node) {
        return node.split("\\.").length;
    }

    /** 表头行按用到的分录展开：每个分录行一个上下文（无分录行时保留一行，分录值为 null） */
    private static List<Map<String, DynamicObject>> expand(DynamicObject header, List<String> nodes) {
        List<Map<String, DynamicObject>> ctxs = new ArrayList<>();
        Map<String, DynamicObject> first = new HashMap<>();
        first.put("", header);
        ctxs.add(first);
        for (String node : nodes) {
            int dot = node.lastIndexOf('.');
            String parentKey = dot < 0 ? "" : node.substring(0, dot);
            String entryName = node.substring(dot + 1);
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> ctx : ctxs) {
                DynamicObject parent = ctx.get(parentKey);
                DynamicObjectCollection rows = parent == null ? null : parent.getDynamicObjectCollection(entryName);
                if (rows == null || rows.isEmpty()) {
                    Map<String, DynamicObject> c = new HashMap<>(ctx);
                    c.put(node, null);
                    next.add(c);
                } else {
                    for (DynamicObject row : rows) {
                        Map<String, DynamicObject> c = new HashMap<>(ctx);
                        c.put(node, row);
                        next.add(c);
                    }
                }
            }
            ctxs = next;
        }
        return ctxs;
    }

    /** 路径在某个行上下文中的值；基础资料取主键（空引用为 0） */
    private static Object value(Path p, Map<String, DynamicObject> ctx) {
        DynamicObject row = ctx.get(p.chainKey);
        if (row == null) {
            return null;
        }
        Object v = row.get(p.leaf.getName());
        DynamicProperty cur = p.leaf;
        for (DynamicProperty step : p.steps) {
            BasedataProp bp = (BasedataProp) cur;
            MainEntityType ref = bp.getComplexType();
            Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            if (step == ref.getPrimaryKey()) {
                v = pk;
            } else {
                if (isEmptyPk(pk)) {
                    return null;
                }
                DynamicObject refRow = v instanceof DynamicObject ? (DynamicObject) v : DataStore.get(ref.getName(), pk);
                if (refRow == null) {
                    return null;
                }
                v = refRow.get(step.getName());
            }
            cur = step;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null && p.refPk && p.valueClass == Long.class) {
            v = 0L;
        }
        return v;
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)
                || (pk instanceof String && ((String) pk).trim().isEmpty());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
