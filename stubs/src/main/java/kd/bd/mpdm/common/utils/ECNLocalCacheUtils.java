// Small working replacement of the maker's ECN page-cache helper: an object kept in a page cache as base64 of
// its raw row (references as primary keys), read back as an object of the entity named by the cache type.
package kd.bd.mpdm.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public final class ECNLocalCacheUtils {
    private ECNLocalCacheUtils() {
    }

    /** The object as base64 text; its entity is the cache type to read it back with. */
    public static String serializeToBase64(DynamicObject obj) {
        String json = JSON.toJSONString(Store.toRaw(obj), SerializerFeature.WriteDateUseDateFormat);
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** The object kept as base64 text, as an object of the entity the cache type names. */
    public static DynamicObject deSerializeFromBase64(String base64, String serializeCacheType) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        String json = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        Map<String, Object> raw = JSON.parseObject(json, JSONObject.class);
        return Store.get().fromRaw(Store.get().type(serializeCacheType), raw);
    }
}
