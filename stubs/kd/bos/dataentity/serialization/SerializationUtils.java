/* Stand-in for the host ERP platform (kd.bos): Base64 of Java serialization, and JSON through Jackson. */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Base64;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class SerializationUtils {
	private static final Log log = LogFactory.getLog(SerializationUtils.class);

	/**
	 * JSON 映射：字段可见（含私有字段），getter 不参与序列化，public setter 可用于反序列化；
	 * transient 字段（连同同名 getter/setter）被忽略；未知属性忽略。
	 */
	private static final ObjectMapper MAPPER = JsonMapper.builder()
			.visibility(PropertyAccessor.FIELD, Visibility.ANY)
			.visibility(PropertyAccessor.GETTER, Visibility.NONE)
			.visibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
			.configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.build();

	private SerializationUtils() {
	}

	/** Java-serializes obj and returns the bytes as Base64 text. */
	public static String serializeToBase64(Object obj) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(obj);
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot serialize " + (obj == null ? null : obj.getClass().getName()) + ": " + e, e);
		}
		return Base64.getEncoder().encodeToString(bos.toByteArray());
	}

	/** Inverse of serializeToBase64; throws IllegalArgumentException on text that is not such Base64. */
	@SuppressWarnings("unchecked")
	public static <T> T deSerializeFromBase64(String base64) {
		if (base64 == null) {
			throw new IllegalArgumentException("base64 text is null");
		}
		byte[] bytes = Base64.getDecoder().decode(base64.trim()); // throws IllegalArgumentException on non-base64
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (cl != null) {
					try {
						return Class.forName(desc.getName(), false, cl);
					} catch (ClassNotFoundException e) {
						// fall back to the default resolution
					}
				}
				return super.resolveClass(desc);
			}
		}) {
			return (T) ois.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("not a serialized object: " + e, e);
		}
	}

	/** JSON text of obj; if Jackson cannot write it, obj.toString() (the result is only logged). */
	public static String toJsonString(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (Exception | StackOverflowError e) {
			log.warn("toJsonString falls back to toString for {}: {}", obj == null ? null : obj.getClass().getName(), e.toString());
			return String.valueOf(obj);
		}
	}

	/** Parses JSON into cls (a JSON object asked as Map.class gives a LinkedHashMap); null or blank text gives null. */
	public static <T> T fromJsonString(String json, Class<T> cls) {
		if (json == null || json.trim().isEmpty()) {
			return null;
		}
		try {
			return MAPPER.readValue(json, cls);
		} catch (IOException e) {
			throw new IllegalArgumentException("cannot read JSON as " + cls.getName() + ": " + e.getMessage(), e);
		}
	}
}
