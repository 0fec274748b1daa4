/*
 * In-memory IPageCache held in one HashMap; plain and big-object entries share that map, so a key
 * written one way can be read or removed the other way. Expiry and saving do nothing, so entries
 * last only as long as the instance.
 */
package kd.fi.frm.mservice.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.IPageCache;

/**
 * @Description api页面缓存
 * 
 */
public class ApiPageCache implements IPageCache {
	private Map<String, String> cacheMap = new HashMap<String, String>(16);

	@Override
	public void put(String keyName, String value) {
		// A null value deletes the key instead of storing null; putBigObject has no such check and
		// stores null as given.
		if (value == null) {
			remove(keyName);
		} else {
			this.cacheMap.put(keyName, value);
		}

	}

	@Override
	public void putBigObject(String keyName, String value) {
		this.cacheMap.put(keyName, value);
	}

	@Override
	public String getBigObject(String keyName) {
		return this.cacheMap.get(keyName);
	}

	@Override
	public void removeBigObject(String keyName) {
		remove(keyName);
	}

	@Override
	public void put(Map<String, String> values) {
		this.cacheMap.putAll(values);
	}

	@Override
	public String get(String key) {
		return this.cacheMap.get(key);
	}

	@Override
	public void remove(String key) {
		this.cacheMap.remove(key);
	}

	@Override
	public void expireAfter(int seconds) {
	}

	@Override
	public Map<String, String> getAll() {
		// Returns the live map, not a copy, so the caller's changes alter the cache.
		return this.cacheMap;
	}

	@Override
	public void saveChanges() {
	}

	@Override
	public void batchRemove(List<String> keys) {
		for (String key : keys) {
			if (key != null)
				remove(key);
		}
	}

	@Override
	public String getPageId() {
		// Builds a new random id on every call, so repeated calls on one instance give different
		// page ids.
		return "frm_" + UUID.randomUUID().toString().replace("-", ""); // 以frm_开头
	}

}
