/*
 * Checks that ApiPageCache keeps string values by key, treats a null value as a delete, removes a
 * batch of keys that may include null, and hands out page ids prefixed "frm_".
 */
package kd.fi.frm.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.fi.frm.mservice.impl.ApiPageCache;

public class ApiPageCacheTest {

    @Test
    void keepsValuesRemovesOnNullAndGivesFrmPageIds() {
        ApiPageCache cache = new ApiPageCache();
        cache.put("a", "1");
        cache.put("b", "2");
        cache.put("c", "3");
        assertEquals("1", cache.get("a"));
        // 放入 null 即删除
        cache.put("a", null);
        assertNull(cache.get("a"));
        assertFalse(cache.getAll().containsKey("a"));
        // The batch holds a null key; the call must still remove "b" without failing.
        cache.batchRemove(Arrays.asList("b", null));
        assertNull(cache.get("b"));
        assertEquals("3", cache.get("c"));
        String pageId = cache.getPageId();
        // The length check rules out an id that is only the bare prefix.
        assertTrue(pageId.startsWith("frm_") && pageId.length() > 4, pageId);
    }
}
