// Stand-in for the host platform's DCXML/JSON serializer (not rebuilt): an object as a map of its bean
// properties, keyed by the property names as the getters write them (getItems gives "Items").
package kd.bos.dataentity.serialization;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DcJsonSerializer {
    public DcJsonSerializer(ListDcxmlBinder binder) {
    }

    /** Every property of the object by name (the stand-in writes them all, whatever the base object). */
    public Map<String, Object> serializeToMap(Object dataEntity, Object baseEntity) {
        Map<String, Object> map = new TreeMap<>();
        for (Method m : dataEntity.getClass().getMethods()) {
            String n = m.getName();
            if (!n.startsWith("get") || n.length() == 3 || m.getParameterCount() > 0 || Modifier.isStatic(m.getModifiers())
                    || m.getDeclaringClass() == Object.class) {
                continue;
            }
            Object v = value(invoke(m, dataEntity));
            if (v != null) {
                map.put(n.substring(3), v);
            }
        }
        return map;
    }

    private Object value(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date
                || v instanceof Enum || v instanceof Map) {
            return v;
        }
        if (v instanceof Collection) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) v) {
                items.add(value(item));
            }
            return items;
        }
        return serializeToMap(v, null);
    }

    private static Object invoke(Method m, Object target) {
        try {
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(m.getName(), e);
        }
    }
}
