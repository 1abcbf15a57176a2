// Stand-in for the host platform's client (not rebuilt): the lines the pages print, the pages opened, and
// the reset between runs.
package kd.bos.standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Host {
    private static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());
    private static Consumer<String> echo;
    private static FormView lastShown;
    private static FormView pendingConfirm;

    private Host() {
    }

    public static void log(String line) {
        LINES.add(line);
        if (echo != null) {
            echo.accept(line);
        }
    }

    public static List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static void setEcho(Consumer<String> sink) {
        echo = sink;
    }

    /** Forgets every page, row and line of the last run. */
    public static void reset() {
        LINES.clear();
        Store.reset();
        PageCache.clearAll();
        SessionManager.getCurrent().clear();
        RequestContext.reset();
        kd.bos.servicehelper.permission.PermissionServiceHelper.reset();
        kd.bos.db.DB.reset();
        kd.bos.dataentity.resource.ResManager.setTexts(Map.of());
        lastShown = null;
        pendingConfirm = null;
    }

    /** A page of the kind the parameter asks for. */
    public static FormView create(FormShowParameter p, FormView parent) {
        FormView v = p instanceof ListShowParameter ? new ListView((ListShowParameter) p, parent) : new FormView(p, parent);
        lastShown = v;
        return v;
    }

    public static FormView lastShown() {
        return lastShown;
    }

    public static void setPendingConfirm(FormView view) {
        pendingConfirm = view;
    }

    public static FormView pendingConfirm() {
        return pendingConfirm;
    }

    /** A value as plain JSON data: rows as maps (references two levels deep), texts by language. */
    public static Object plain(Object v) {
        return plain(v, 0, 2);
    }

    private static Object plain(Object v, int depth, int maxDepth) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (depth > maxDepth) {
                return o.getPkValue();
            }
            Map<String, Object> m = new LinkedHashMap<>();
            for (DynamicProperty p : o.getDynamicObjectType().propertyList()) {
                Object x = o.get(p.getName());
                m.put(p.getName(), plain(x, p instanceof BasedataProp ? depth + 1 : depth, maxDepth));
            }
            o.values().forEach((k, x) -> m.putIfAbsent(k, plain(x, depth, maxDepth)));
            return m;
        }
        if (v instanceof LocaleString) {
            return new LinkedHashMap<>((LocaleString) v);
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(k, plain(x, depth, maxDepth)));
            return m;
        }
        if (v instanceof Collection || v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object x : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : (Collection<?>) v) {
                l.add(plain(x, depth, maxDepth));
            }
            return l;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }

    /** A value as one line of JSON, referenced rows as their primary keys. */
    public static String json(Object v) {
        Object p = plain(v, 0, 0);
        return p instanceof String ? (String) p : JSON.toJSONString(p);
    }

    /** Custom parameters as the receiving page gets them: through JSON. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> throughJson(Map<String, Object> params) {
        return (Map<String, Object>) JSON.parse(JSON.toJSONString(plain(params)));
    }
}
