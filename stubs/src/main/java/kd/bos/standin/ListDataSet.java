// Stand-in for the host platform's data set (not rebuilt): rows held in a list.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ListDataSet implements DataSet {
    private final List<Map<String, Object>> rows;
    private int at;

    public ListDataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    /** The rows of a query result. */
    public static ListDataSet of(List<DynamicObject> objs) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject o : objs) {
            rows.add(new LinkedHashMap<>(o.values()));
        }
        return new ListDataSet(rows);
    }

    @Override
    public boolean hasNext() {
        return at < rows.size();
    }

    @Override
    public Row next() {
        return new MapRow(rows.get(at++));
    }

    @Override
    public DataSet copy() {
        // The copy resumes at this set's current position and reads the same row list rather than
        // a snapshot of it.
        return new ListDataSet(rows.subList(at, rows.size()));
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /**
     * This does nothing, so the rows can still be read after closing.
     */
    @Override
    public void close() {
    }

    /** A row by field name, case-insensitive as database columns are. */
    static final class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            if (values.containsKey(field)) {
                return values.get(field);
            }
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(field)) {
                    return e.getValue();
                }
            }
            throw new IllegalArgumentException("no field " + field + " in " + values.keySet());
        }

        @Override
        public Object get(int index) {
            return new ArrayList<>(values.values()).get(index);
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : ((Number) (v instanceof Number ? v : new BigDecimal(v.toString()))).longValue();
        }

        @Override
        public Integer getInteger(String field) {
            Long v = getLong(field);
            return v == null ? null : v.intValue();
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : new BigDecimal(v.toString());
        }

        @Override
        public Date getDate(String field) {
            return DynamicProperty.toDate(get(field));
        }
    }
}
