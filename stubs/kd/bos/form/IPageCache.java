/* Stand-in for the host ERP platform (kd.bos): page-level cache contract (implemented by the product's ApiPageCache). */
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {

	void put(String key, String value);

	void put(Map<String, String> values);

	String get(String key);

	void remove(String key);

	void putBigObject(String key, String value);

	String getBigObject(String key);

	void removeBigObject(String key);

	void expireAfter(int seconds);

	Map<String, String> getAll();

	void saveChanges();

	void batchRemove(List<String> keys);

	String getPageId();
}
