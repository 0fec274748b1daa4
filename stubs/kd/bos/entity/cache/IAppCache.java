/* Stand-in for the host ERP platform (kd.bos): app-level cache region (in-memory map in the stand-in). */
package kd.bos.entity.cache;

public interface IAppCache {

	/** Stores value under key; a null value removes the key. */
	void put(String key, Object value);

	/** Value under key, or null; a String is asked for any stored value's text. */
	<T> T get(String key, Class<T> type);

	void remove(String key);
}
