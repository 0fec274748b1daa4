/* Stand-in for the host ERP platform (kd.bos): app-level caches, one in-memory map per app key. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppCache {
	private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

	private AppCache() {
	}

	public static IAppCache get(String appKey) {
		return CACHES.computeIfAbsent(appKey, k -> new MemAppCache());
	}

	private static final class MemAppCache implements IAppCache {
		private final Map<String, Object> map = new ConcurrentHashMap<>();

		@Override
		public void put(String key, Object value) {
			if (value == null) {
				map.remove(key);
			} else {
				map.put(key, value);
			}
		}

		@Override
		public <T> T get(String key, Class<T> type) {
			Object v = map.get(key);
			if (v == null) {
				return null;
			}
			if (type == String.class && !(v instanceof String)) {
				return type.cast(v.toString());
			}
			return type.cast(v);
		}

		@Override
		public void remove(String key) {
			map.remove(key);
		}
	}
}
