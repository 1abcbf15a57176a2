// Stand-in for the host platform's query filter (not rebuilt): property, compare operator and value, joined
// with and/or, evaluated in memory on the store's rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Rows;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", "%" + value + "%");
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter f) {
        nests.add(new Object[] {"and", f});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        nests.add(new Object[] {"or", f});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Every property path the filter names. */
    public List<String> paths() {
        List<String> ps = new ArrayList<>();
        if (property != null) {
            ps.add(property);
        }
        for (Object[] n : nests) {
            ps.addAll(((QFilter) n[1]).paths());
        }
        return ps;
    }

    public boolean test(Rows.Ctx ctx) {
        boolean r = testSelf(ctx);
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            r = "and".equals(n[0]) ? r && f.test(ctx) : r || f.test(ctx);
        }
        return r;
    }

    private boolean testSelf(Rows.Ctx ctx) {
        if (property == null) {
            return true;
        }
        List<Object> vs = ctx.values(property);
        if (vs.isEmpty()) {
            vs = new ArrayList<>();
            vs.add(null);
        }
        boolean negative = cp.equals("!=") || cp.equals("<>") || cp.equals("not in") || cp.equals("is not null")
                || cp.equals("not like");
        for (Object v : vs) {
            if (matches(Rows.plain(v)) != negative) {
                return !negative;
            }
        }
        return negative;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
                return same(v, value);
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
            case "not in":
                for (Object x : items(value)) {
                    if (same(v, x)) {
                        return true;
                    }
                }
                return false;
            case "is null":
            case "is not null":
                return v == null || "".equals(v);
            case "like":
            case "not like":
            case "ftlike":
                String p = String.valueOf(value);
                if ("ftlike".equals(cp) && !p.contains("%")) {
                    p = "%" + p + "%";
                }
                return v != null && Pattern.compile(Pattern.quote(p).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
                        Pattern.DOTALL).matcher(v.toString()).matches();
            default:
                throw new IllegalArgumentException("compare operator " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                l.add(java.lang.reflect.Array.get(value, i));
            }
            return l;
        }
        return value == null ? List.of() : List.of(value);
    }

    private static Object norm(Object v) {
        v = Rows.plain(v);
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        if ("true".equals(v) || "false".equals(v)) {
            return "true".equals(v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return v;
    }

    public static boolean same(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        if (x == null || y == null) {
            // an empty reference or number is stored as 0
            Object o = x == null ? y : x;
            return o == null || o instanceof BigDecimal && ((BigDecimal) o).signum() == 0;
        }
        return x.toString().equals(y.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Comparable && x.getClass() == y.getClass()) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }

    public String toSerializedString() {
        JSONObject o = new JSONObject();
        o.put("p", property);
        o.put("c", cp);
        o.put("v", value instanceof Object[] ? Arrays.asList((Object[]) value) : value);
        JSONArray ns = new JSONArray();
        for (Object[] n : nests) {
            ns.add(new Object[] {n[0], ((QFilter) n[1]).toSerializedString()});
        }
        o.put("n", ns);
        return o.toJSONString();
    }

    public static QFilter fromSerializedString(String s) {
        JSONObject o = JSON.parseObject(s);
        QFilter f = new QFilter(o.getString("p"), o.getString("c"), o.get("v"));
        for (Object n : o.getJSONArray("n")) {
            JSONArray a = (JSONArray) n;
            QFilter nest = fromSerializedString(a.getString(1));
            f.nests.add(new Object[] {a.getString(0), nest});
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value)));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
