// Stand-in for the host platform's page cache (not rebuilt): one map of texts per page id.
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/**
 * Each page's texts sit in one map in this process here; the platform keeps page caches in its
 * distributed cache.
 */
public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    public static void clearAll() {
        PAGES.clear();
    }

    private Map<String, String> map() {
        return PAGES.computeIfAbsent(pageId, k -> new LinkedHashMap<>());
    }

    @Override
    public String get(String key) {
        return map().get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            map().remove(key);
        } else {
            map().put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> values) {
        values.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        map().remove(key);
    }

    @Override
    public Map<String, String> getAll() {
        return new LinkedHashMap<>(map());
    }

    @Override
    public String getPageId() {
        return pageId;
    }
}
