/* Stand-in for the host ERP platform (kd.bos): entity metadata, read once per entity from the classpath file
   metadata/<entity>.json (host entities in stubs/metadata, product entities in src/main/resources/metadata). */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS).enable(JsonReadFeature.ALLOW_TRAILING_COMMA).build();

    private EntityMetadataCache() {
    }

    /** 实体元数据；按 kind 为 BillEntityType / BasedataEntityType / MainEntityType */
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = CACHE.get(entityNumber);
        if (type == null) {
            type = load(entityNumber);
            MainEntityType prev = CACHE.putIfAbsent(entityNumber, type);
            if (prev != null) {
                type = prev;
            }
        }
        return type;
    }

    private static MainEntityType load(String entityNumber) {
        String res = "metadata/" + entityNumber + ".json";
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null || cl.getResource(res) == null) {
            cl = EntityMetadataCache.class.getClassLoader();
        }
        JsonNode root;
        try (InputStream in = entityNumber == null ? null : cl.getResourceAsStream(res)) {
            if (in == null) {
                throw new KDBizException("实体元数据不存在: " + entityNumber + " (classpath " + res + ")");
            }
            root = MAPPER.readTree(in);
        } catch (IOException e) {
            throw new KDBizException("实体元数据读取失败: " + res + ": " + e.getMessage());
        }
        String name = root.path("name").asText(entityNumber);
        LocaleString caption = new LocaleString(root.path("displayName").asText(name));
        String kind = root.path("kind").asText("main");
        MainEntityType type;
        if ("bill".equals(kind)) {
            type = new BillEntityType(name, caption, text(root, "billNo"));
        } else if ("basedata".equals(kind)) {
            type = new BasedataEntityType(name, caption, text(root, "number"), text(root, "nameProp"));
        } else {
            type = new MainEntityType(name, caption);
        }
        String pkName = root.path("pk").asText("id");
        Class<?> pkClass = "string".equals(root.path("pkType").asText("long")) ? String.class : Long.class;
        type.setPrimaryKey(new DynamicProperty(pkName, pkClass, new LocaleString(pkName)));
        addProperties(type, root.path("properties"), res);
        return type;
    }

    private static void addProperties(EntityType owner, JsonNode props, String res) {
        for (JsonNode p : props) {
            String name = p.path("name").asText();
            String kind = p.path("type").asText("string");
            LocaleString caption = new LocaleString(p.path("caption").asText(name));
            if (name.isEmpty()) {
                throw new KDBizException("元数据属性缺少 name: " + res);
            }
            if (owner.getPrimaryKey() != null && name.equals(owner.getPrimaryKey().getName())) {
                continue; // 主键已注册
            }
            switch (kind) {
                case "basedata":
                    String ref = text(p, "ref");
                    if (ref == null) {
                        throw new KDBizException("基础资料属性缺少 ref: " + res + " " + name);
                    }
                    owner.addProperty(new BasedataProp(name, caption, ref));
                    break;
                case "entry":
                    EntryType entry = owner instanceof EntryType
                            ? new SubEntryType(name, caption, owner) : new EntryType(name, caption, owner);
                    entry.setPrimaryKey(new DynamicProperty("id", Long.class, new LocaleString("id")));
                    addProperties(entry, p.path("properties"), res);
                    owner.addProperty(new EntryProp(name, caption, entry));
                    break;
                default:
                    owner.addProperty(new DynamicProperty(name, valueClass(kind, res, name), caption));
            }
        }
    }

    private static Class<?> valueClass(String kind, String res, String name) {
        switch (kind) {
            case "string":
            case "text":
                return String.class;
            case "long":
                return Long.class;
            case "int":
            case "integer":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "date":
            case "datetime":
                return Date.class;
            case "boolean":
                return Boolean.class;
            default:
                throw new KDBizException("未知属性类型 " + kind + ": " + res + " " + name);
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode v = node.get(field);
        return v == null || v.isNull() || v.asText().isEmpty() ? null : v.asText();
    }
}
