// Small working replacement of the maker's gantt framework: the page's big objects (the same store as
// GanttBigObjectCache).
package kd.bd.mpdm.common.gantt.util;

import kd.bos.form.IPageCache;

public final class GanttCacheUtils {
    private GanttCacheUtils() {
    }

    public static void cacheBigObject(String pageId, String key, Object value) {
        GanttBigObjectCache.put(pageId, key, value);
    }

    public static Object getCacheBigObject(String pageId, String key) {
        return GanttBigObjectCache.get(pageId, key);
    }

    /** Caches the rows of a data model of the page; the page has one model, its own data. */
    public static void cacheBigObjectWithDataModel(IPageCache pageCache, String dataModelType, String key, Object value) {
        GanttBigObjectCache.put(pageCache.getPageId(), key, value);
    }
}
